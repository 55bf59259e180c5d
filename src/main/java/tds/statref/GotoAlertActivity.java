/*
 * Handles a tap on an alert notification by cancelling that notification, reading the alert target
 * from the intent extras, asking the server whether the session is active, and then opening the
 * alert screen or the login prompt before finishing. onCreate passes its own intent to
 * onNewIntent, which fills articleInfo. onResume starts the session check once and shows a loading
 * dialog while it runs. The check reports to onResult, which routes on the response text and the
 * tablet flag, or to onFailure, which asks about logging in and receives the answer in
 * onConfirmed. Both of these read articleInfo, so it must be set first.
 */
package tds.statref;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tds.statref.model.Resource;
import tds.statref.model.TextResponse;
import tds.statref.model2.ApiMethod;
import tds.statref.alerts.AlertArticle;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.api.RemoteApi;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class GotoAlertActivity extends Activity implements ResultListener, ConfirmDialog.ConfirmCallback {

    private RemoteApi presenter;
	private LoadingDialog progressDialog;
	/**
	 * Stays null until the first onResume; once set, later resumes reuse it instead of starting
	 * another session check.
	 */
	private RequestTask session = null;
	/**
	 * Replaced on every intent that carries extras, so only the latest notification's target is
	 * routed.
	 */
	private AlertArticle articleInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Tracker.logScreen(TrackerConfig.DEFAULT);
		setContentView(R.layout.alert_loading_screen);

		presenter = new RemoteApi(this);
    	
    	onNewIntent(getIntent());
	}
	
	@Override
	public void onNewIntent(Intent intent) {
	    Tracker.logScreen(TrackerConfig.DEFAULT);
		Bundle b = intent.getExtras();
		if(b != null) {
		    // A missing id gives -1; any exception while cancelling is ignored, so a failed cancel
		    // never blocks opening the alert.
		    int notificationId = b.getInt("notification_id", -1);
		    try {
				NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel(notificationId);
		    }catch(Exception e) {}
			int systemId;
			String articleId, typeId;
			// A missing or non-numeric "system" value becomes -1.
			systemId = Utilities.parseIntOrDefault(b.getString("system"), -1);
			articleId = b.getString("articleId");
			typeId = b.getString("articleTypeId");

			articleInfo = new AlertArticle(systemId, articleId, typeId);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
        Tracker.logScreen(TrackerConfig.DEFAULT);
		dismissProgress();
	}
	
	@Override
	public void onResume() {
		super.onResume();
        Tracker.logScreen(TrackerConfig.DEFAULT);
        // checkSessionActive may return null, which the next check allows for by showing no
        // dialog.
        if(session == null)
			session = presenter.checkSessionActive();
		// The dialog is shown only while the request is still running, so a finished check does
		// not leave a dialog open.
		if(session != null && session.isFinished() == false) {
			// Any dialog left from an earlier resume is closed first, so only one is ever showing.
			dismissProgress();
			progressDialog = LoadingDialog.show(this, "");
		}
	}
	
	/**
	 * Can be called at any time, since it does nothing when no dialog exists or none is showing.
	 */
	private void dismissProgress() {
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	// Answer to the login prompt: on confirm, opens the login screen with the alert to show afterwards.
	@Override
	public void onConfirmed(String tag, boolean confirmed, Object data) {
		// A declined prompt or another tag skips navigation, but the activity still finishes
		// below.
		if(confirmed && "gotologin".equals(tag)) {
			Bundle extras = new Bundle();
			// A rank of 1 or 2 with no article id passes only "systemid"; with an id it passes the
			// whole article; any other rank asks for the alert home.
			if(articleInfo.rank == 1 || articleInfo.rank == 2) {
    			if (StringUtils.isEmpty(articleInfo.articleId)) {
    				extras.putInt("systemid", articleInfo.rank);
    			} else {
    				extras.putSerializable("articleinfo", articleInfo);
				}
			} else {
    			extras.putBoolean("goto_alert_home", true);
			}

			Utilities.showLoginMessage(this, "", extras);
		}
		// Finishes whether or not the user agreed, since this screen is only a relay.
		finish();
	}
	
	@Override
	public void onResult(ApiMethod method, Resource resource) {
		dismissProgress();
		if(method == ApiMethod.IsSessionActive) {
			TextResponse response = (TextResponse)resource;
			Bundle extras = new Bundle();
			// Unlike onConfirmed, a rank of 1 or 2 always adds "systemid" here, plus the article
			// when its id is present.
			if(articleInfo.rank == 1 || articleInfo.rank == 2) {
    			if (!StringUtils.isEmpty(articleInfo.articleId)) {
    				extras.putSerializable("articleinfo", articleInfo);
    			}
				extras.putInt("systemid", articleInfo.rank);
			} else {
    			extras.putBoolean("goto_alert_home", true);
			}
			// Case-insensitive: "True" or "TRUE" count as an active session, and any other text
			// leads to the login message.
			if(response.text.toLowerCase().equals("true")) {
				// On tablets every route goes to TabletActivity, which receives the extras and
				// picks the alert view itself.
				if(ClientConfig.isTablet) {
					Intent intent = new Intent(this, TabletActivity.class);
					// CLEAR_TOP brings back an existing TabletActivity in the task, closing the
					// activities above it, instead of stacking another copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtras(extras);
					startActivity(intent);
				} else {
    				// On phones, a rank of 1 or 2 opens the alert list when there is no article id
    				// and the single article otherwise; any other rank opens the alert home.
    				if (articleInfo.rank == 1 || articleInfo.rank == 2) {
    					Intent intent = null;
    					if(StringUtils.isEmpty(articleInfo.articleId)) {
    						intent = new Intent(this, AlertListActivity.class);
    					} else {
    						intent = new Intent(this, AlertArticleActivity.class);
    					}
    					intent.putExtras(extras);
    					startActivity(intent);
    				} else {
    					startActivity(new Intent(this, AlertHomeActivity.class));
    				}
				}
			} else {
				Utilities.showLoginMessage(this, "Please log in to view the alert.", extras);
			}
		}
		// Reached after every result, so the activity closes even for methods other than
		// IsSessionActive.
		finish();
	}

	@Override
	public void onFailure(ApiMethod method, Resource resource) {
		dismissProgress();
		// articleInfo is handed on as the dialog data, and the answer comes back to onConfirmed
		// through the "gotologin" tag.
		ConfirmDialog.showConfirm("gotologin", this, this, "Go to login?", 
				"In order to view this alert, you must log in to STAT!Ref.  Do you want to continue?", articleInfo);
	}
}
