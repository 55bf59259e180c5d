/*
 * Drives each login tab's flow after a login request is sent: results and failures from RemoteApi
 * arrive in onResult and onFailure, which save the session, download an offline account
 * certificate when the server offers one, and then open the title list. The offline section of the
 * layout is shown or hidden from the state of the local resource cache, and its buttons either
 * start offline mode or, after confirmation, delete the offline files through a background task.
 * Progress dialogs are tied to the running tasks, so pausing dismisses them and resuming shows
 * them again while a task is still unfinished. State shared with the enclosing LoginActivity
 * includes its extras bundle, its check timer and its resumeSuppressed flag.
 */
package tds.statref;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import tds.jni.ShadowSvrInterface;
import tds.statref.api.RemoteApi;
import tds.statref.api.RequestTask;
import tds.statref.api.ResultListener;
import tds.statref.imagecache.TocInfo;
import tds.statref.model.AccountSettings;
import tds.statref.model.CreateSessionResponse;
import tds.statref.model.FxBundle;
import tds.statref.model.FxDownloader;
import tds.statref.model.LinkResolver;
import tds.statref.model.NoteStore;
import tds.statref.model.OfflineAccountResource;
import tds.statref.model.Resource;
import tds.statref.model.ResourceCache;
import tds.statref.model.ResourceRequest;
import tds.statref.model.ResultPage;
import tds.statref.model.StorageHelper;
import tds.statref.model.TextResponse;
import tds.statref.model2.ApiMethod;
import tds.statref.model2.ContentType;
import tds.statref.model2.DeleteResultCode;
import tds.statref.model2.ProfileState;
import tds.statref.util.AppSettings;
import tds.statref.util.ClientConfig;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

/**
 * Base class of the login tabs: handles login results, offline mode and launching the title list.
 */
public class LoginActivityBase extends TDSActivity implements OnCancelListener, ResultListener, ConfirmDialog.ConfirmCallback {
	/**
	 * Set by subclasses when they send a login; only cancelled here, when the user cancels the
	 * progress dialog.
	 */
	protected RequestTask loginRequest = null;
	/**
	 * Holds the certificate download started after a successful session, so onResume can show its
	 * progress dialog again.
	 */
	protected RequestTask accountDownloadTask = null;
	protected RequestTask deactivateTask = null;
	/**
	 * Holds the running file delete; while it is unfinished, onResult keeps the progress dialog up
	 * and onCancel asks it to stop.
	 */
	private RequestTask deleteTask = null;
	ProgressDialog progressDialog;
	RemoteApi loginTask;
	/**
	 * Created in onCreate; every use in this class depends on that having run first.
	 */
	AccountSettings accountPrefs;
	
	/**
	 * Moves one extra from the parent LoginActivity's bundle into the intent and removes it from
	 * the bundle, so a later launch of the title list does not receive it again.
	 */
	private void copyExtraFromParent(Intent intent, String name) {
		Bundle parentExtras = ((LoginActivity)this.getParent()).extras;
		if (parentExtras.containsKey(name)) {
			Serializable data = parentExtras.getSerializable(name);
			intent.putExtra(name, data);
			parentExtras.remove(name);
		}
	}

	/**
	 * Any dialog already shown is dismissed first, so only one progress dialog is tracked in
	 * progressDialog at a time.
	 */
	private void showProgress(String text, boolean indeterminate) {
		this.dismissProgress();
		if (!indeterminate) {
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setMessage(text);
			dlg.setIndeterminate(false);
			dlg.setCancelable(true);
			dlg.setOnCancelListener(this);
			dlg.setCanceledOnTouchOutside(false);

			// A determinate dialog reports progress on a scale of 0 to 10000.
			dlg.setMax(10000);
			dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dlg.show();
			this.progressDialog = dlg;
		}
		else {
			// Cancelable, with this activity as cancel listener, so onCancel runs when the user
			// backs out.
			this.progressDialog = ProgressDialog.show(this, "", text, true, true, this);
			this.progressDialog.setCanceledOnTouchOutside(false);
		}
	}

	private static void addIfExists(List<String> lines, String filePath) {
		File file = new File(filePath);
		if (file.exists()) {
			lines.add(filePath);
		}
	}
	
	/**
	 * A null task counts as not running.
	 */
	private static boolean isTaskRunning(RequestTask task) {
		return (task != null && !task.isFinished());
	}

	/**
	 * Clears the stored session, the server config session and the cached files together, so a
	 * failed offline setup leaves no session behind.
	 */
	private void resetSession() {
		this.accountPrefs.sessionId = "";
		this.accountPrefs.save();
		LinkResolver.instance.serverConfig.setSessionId("");

		this.loginTask.deleteCachedFiles();
	}

	private void goToTitleList() {
        FxDownloader.clearStatuses();
        // Marks that the title list is being opened from here before it starts.
        LoginActivity.resumeSuppressed = true;

        ResultPage.setLastClicked(0,0,0);
        Intent resultsIntent;
        if (ClientConfig.isTablet) {
            resultsIntent = new Intent(this, TabletActivity.class);
        }
        else {
            resultsIntent = new Intent(this, TitleListActivity.class);
            resultsIntent.putExtra("articleinfo", ((LoginActivity)this.getParent()).extras.getSerializable("articleinfo"));
        }
        // On a phone articleinfo was already put above; this call puts the same value again and
        // also removes it from the parent bundle, which the tablet path needs too.
        copyExtraFromParent(resultsIntent, "articleinfo");
        copyExtraFromParent(resultsIntent, "systemid");
        copyExtraFromParent(resultsIntent, "goto_alert_home");

        // Request code 0 means that when the title list returns, onActivityResult takes its
        // non-EULA branch and clears the session.
        startActivityForResult(resultsIntent, 0);
	}

	private void dismissProgress() {
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
		}
	}
	
	/**
	 * Starts from the list FxBundle returns and appends only those of the five config files under
	 * the internal directory that exist on disk, so an empty result means nothing is left to
	 * delete.
	 */
	private static List<String> collectOfflineFiles() {
		List<String> filePaths = FxBundle.getAllPaths();

		String dirPath = StorageHelper.getDirPath(ContentType.Internal);
		addIfExists(filePaths, dirPath + "config");
		addIfExists(filePaths, dirPath + "config_s");
		addIfExists(filePaths, dirPath + "config_k");
        addIfExists(filePaths, dirPath + "subscriptionid");
		addIfExists(filePaths, dirPath + "errmsg");

		return filePaths;
	}
	
	/**
	 * Chooses one of three states from the loaded cache: no error shows the offline button, an
	 * expired cache shows the delete button, and any other error or an exception hides the whole
	 * section.
	 */
	protected final void updateOfflineButtons() {
		LinearLayout leftside = (LinearLayout) this.findViewById(R.id.login_root_left);
		Button btnOffline = (Button)this.findViewById(R.id.btnOfflineMode);
		TextView txtOffline = (TextView)this.findViewById(R.id.txtOfflineMode);
		Button btnDelete = (Button)this.findViewById(R.id.btnOfflineExpired);
		TextView txtDelete = (TextView)this.findViewById(R.id.txtOfflineExpired);

		try {
			ResourceCache.loadCache();
			TocInfo info = ResourceCache.getCache();
			if (StringUtils.isEmpty(info.errorMessage)) {
				// no error means we're good for offline mode.
				//Enable offline button
				if (leftside != null) leftside.setVisibility(View.VISIBLE);
				if (btnOffline != null) {
					btnOffline.setVisibility(View.VISIBLE);
					btnOffline.setOnClickListener(offlineClickListener);
				}
				if (txtOffline != null) txtOffline.setVisibility(View.VISIBLE);
						
				//Disable the expired button
				if (btnDelete != null) btnDelete.setVisibility(View.GONE);
				if (txtDelete != null) txtDelete.setVisibility(View.GONE);
				return;
			}
			
			if (info.isExpired) {
				if (leftside != null) leftside.setVisibility(View.VISIBLE);
				if (btnDelete != null) {
					btnDelete.setVisibility(View.VISIBLE);
					btnDelete.setOnClickListener(offlineClickListener);
				}
				if (txtDelete != null) txtDelete.setVisibility(View.VISIBLE);
						
				if (btnOffline != null) btnOffline.setVisibility(View.GONE);
				if (txtOffline != null) txtOffline.setVisibility(View.GONE);
				return;
			}
		}
		catch (Exception e) {
			/* no action */
		}
		finally {
			// Runs on both early returns, so debugMode ends true when a button is shown; on
			// fall-through it is set back to false just below.
			LinkResolver.debugMode = true;
		}

		LinkResolver.debugMode = false;

		//disable the offline mode section entirely
		if (leftside != null) leftside.setVisibility(View.GONE);

		if (btnOffline != null) btnOffline.setVisibility(View.GONE);
		if (txtOffline != null) txtOffline.setVisibility(View.GONE); 

		if (btnDelete != null) btnDelete.setVisibility(View.GONE);
		if (txtDelete != null) txtDelete.setVisibility(View.GONE);
	}

	@Override
    public final void onConfirmed(String key, boolean accepted, Object extraData) {
    	// Dialog keys are matched exactly; an unknown key or a refusal does nothing.
    	if (key.equals("deleteall")) {
    		if (accepted) {
    			//actually delete the stuff
    			FxDownloader.stopAll();
    			
    			// Downloads are stopped first so they do not write new files while these are being
    			// deleted.
    			List<String> filePaths = collectOfflineFiles();
    			String[] files = filePaths.toArray(new String[filePaths.size()]);

    			// A determinate dialog, unlike the others, because the delete task can report
    			// progress.
    			this.showProgress("Deleting files...", false);
    			this.deleteTask = this.loginTask.deleteFiles(files);
    		}
    	}
    	else if (key.equals("deletebookmarks")) {
			//actually delete the stuff
			if (accepted) {
				NoteStore store = new NoteStore(this, "orphaned_bookmarks");
				String subscriptionId = (String) extraData;
				// For example, 1 gives "1 bookmark was deleted." and 0 gives "0 bookmarks were
				// deleted." followed by the case-sensitivity hint.
				int numRemoved = store.deleteNotes(subscriptionId);
    			Utilities.showAlert(this, numRemoved + " bookmark" + (numRemoved == 1?" was":"s were") + " deleted." + 
    					(numRemoved > 0?"":"\n\n(Subscription names are CaSe SeNSiTiVe in this command)"));
			}
		}
    }
    
	/**
	 * Fires when a web request or other task successfully completes, like deleting cached files.
	 *
	 * While a delete is still running, its progress dialog stays up.
	 */
	@Override
	public final void onResult(ApiMethod apiMethod, Resource genericResp) {
		// The dialog may be showing the delete's progress, so a result from another request must
		// not close it while the delete runs.
		if (deleteTask == null || deleteTask.isFinished()) {
			this.dismissProgress();
		}
		
		if (genericResp == null) {
			// With no response the check timer is reset so the next login attempt is allowed at
			// once.
			LoginActivity.resetCheckTimer(false);
			return;
		}

		if (apiMethod == ApiMethod.CreateSession) {
			// The session key arrives in the message field when the status is ACTIVE; otherwise
			// that field holds the text shown to the user.
			CreateSessionResponse resp = (CreateSessionResponse) genericResp;
            if (resp.status != ProfileState.ACTIVE) {
				LoginActivity.resetCheckTimer(false);
				Utilities.showToastWithDuration(this, resp.message, true);
				return;
			}
			
			// Adds the retrieved session key to the account settings
			this.accountPrefs.sessionId = resp.message;
			this.accountPrefs.save();

			LinkResolver.offlineDisabled = false;
			LinkResolver.useLocalAssets = false;

			if (resp.hasCertificate) {
				//request the certificate
				String oldCertificate = ResourceCache.readConfigKey();
				// A new certificate is fetched only when a deactivation key and an old certificate
				// both exist and the account key differs from the stored one; then the old config
				// files are cleared and the signed key is sent with the old certificate.
				if (!StringUtils.isEmpty(resp.deactivationKey) && !StringUtils.isEmpty(oldCertificate) && !resp.accountKey.equals(oldCertificate)) {
		        	StorageHelper.clearConfigFiles();

	        		//sign the deactivation key
        			String signature = ShadowSvrInterface.signString(resp.deactivationKey);

					this.showProgress("Downloading new account information...", true);
					this.accountDownloadTask = this.loginTask.fetchNewCertificate(oldCertificate, signature);
				}
				else {
					this.showProgress("Downloading account information...", true);
					this.accountDownloadTask = this.loginTask.fetchCertificate();
				}
			}
			else {
				//otherwise, fetch the timezone and go to the title list
				this.loginTask.fetchTimezone();
								
				// Without a certificate the app stays online: both LinkResolver flags were set to
				// false above.
				this.goToTitleList();
			}
			return;
		}
		else if (apiMethod == ApiMethod.Certificate) {
			try {
				// Each failure below resets the session and the check timer and stops before the
				// title list is opened.
				OfflineAccountResource resp = (OfflineAccountResource) genericResp;
				if (!StringUtils.isEmpty(resp.errorMessage)) {
					//reset the stored session
					this.resetSession();
					
					new StringBuilder("Certificate Resource acquisition failed: ").append(resp.errorMessage);
					Utilities.showToastWithDuration(this, resp.errorMessage, true);
					LoginActivity.resetCheckTimer(false);
					return;
				}

				if (!ResourceCache.saveConfig(resp)) {
					//reset the stored session
					this.resetSession();
					
					Utilities.showToastWithDuration(this, "Unable to write to internal storage! Aborting...", true);
					LoginActivity.resetCheckTimer(false);
					return;
				}

				//make sure the internal storage directory exists
				if (!StorageHelper.ensureDir(StorageHelper.getDirPath(ContentType.Internal))) {
					//reset the stored session
					this.resetSession();

					Utilities.showToastWithDuration(this, "Unable to write to internal storage! Aborting...", true);
					LoginActivity.resetCheckTimer(false);
					return;
				}

				// Reloads the cache from the config just saved, so an error in the new files is
				// caught before offline content is used.
				ResourceCache.loadCache();
				TocInfo locSet = ResourceCache.getCache();
				if (!StringUtils.isEmpty(locSet.errorMessage)) {
					//reset the stored session
					this.resetSession();
					
					Utilities.showAlert(this, locSet.errorMessage);
					LoginActivity.resetCheckTimer(false);
					return;
				}

				AppSettings.sharedFlag = true;
				LinkResolver.offlineDisabled = false;
				// Online mode with local assets; startOfflineMode instead sets offlineDisabled to
				// true.
				LinkResolver.useLocalAssets = true;
				this.goToTitleList();
			}
			catch (Exception e) {
				this.resetSession();
				
				LoginActivity.resetCheckTimer(false);
				Utilities.showAlert(this, "An unknown error occurred while trying to use this account in offline mode.  Please restart this device and try again.  Contact technical support if the problem persists.");
				return;
			}
			finally {
				// Runs on every exit from the try, including the early returns, so the offline
				// section always reflects the new cache.
				this.updateOfflineButtons();
			}
			return;
		}
		else if (apiMethod == ApiMethod.FXDelete || apiMethod == ApiMethod.FileDelete) {
			ResourceRequest resp = (ResourceRequest) genericResp;
			
			// Other result kinds show no message, but the offline buttons are still refreshed.
			if (resp.kind == DeleteResultCode.DEFAULT) {
				FxDownloader.clearStatuses(); 
				
				// fileCount counts the files that could not be deleted. For example, 0 gives the
				// success text and 3 gives "3 files could not be deleted!".
				Utilities.showToastWithDuration(this, (resp.fileCount <= 0)?
						"The files were deleted successfully.":"" + resp.fileCount + " file" + (resp.fileCount>1?"s":"") + " could not be deleted!", true);
			}

			updateOfflineButtons();
			return;
		}
		else if (apiMethod == ApiMethod.Timezone) {
			TextResponse text = (TextResponse)genericResp;
			String data = text.text;
			// Only a value starting with GMT is kept; any other reply leaves lastMessage
			// unchanged.
			if (data.startsWith("GMT")) {
				Utilities.lastMessage = data;
			}
			return;
		}
	}
	
    /**
     * Enters offline mode without an online session and opens the title list
     */
	protected final void startOfflineMode()
	{
		// The online session is dropped both in settings and in the server config, so content is
		// served only from local assets.
		this.loginTask.deleteCachedFiles();
		this.accountPrefs.sessionId = "";//make sure the online session gets cleared
		
		this.accountPrefs.offlineEnabled = false;
		this.accountPrefs.save();

		LinkResolver.instance.serverConfig.setSessionId(""); //disable session id

		LinkResolver.offlineDisabled = true;
		LinkResolver.useLocalAssets = true; 
		
		//now go to the title list
		this.goToTitleList();
	}
	
    /**
     * Fires when an error happens during a web request
     */
	@Override
	public final void onFailure(ApiMethod apiMethod, Resource genericResp) {
		// Every failure allows an immediate retry, including a failed timezone fetch that is
		// otherwise silent.
		LoginActivity.resetCheckTimer(false);
		
		this.dismissProgress();
		if (apiMethod == ApiMethod.Timezone) return;//do not report fetch timezone errors

		// The offline buttons are refreshed only when handleMessage returns false for the
		// response.
		if (!Utilities.handleMessage(genericResp, this)) {
			updateOfflineButtons();
		}
	}

	/**
	 * Indeterminate and cancelable, so backing out calls onCancel, which cancels loginRequest.
	 */
	protected final void showLoggingIn() {
		this.dismissProgress();
		this.progressDialog = ProgressDialog.show(this, "", "Logging in...", true, true, this);
		this.progressDialog.setCanceledOnTouchOutside(false);
	}
    
    /**
     * Shared by both offline buttons; the view id picks the action.
     */
    private OnClickListener offlineClickListener = new OnClickListener() {
		@Override
		public final void onClick(View v) {
	    	if (v.getId() == R.id.btnOfflineMode) {
				// Throttled by the parent's check timer, so repeated taps within ten seconds are
				// ignored.
				if (!LoginActivity.isCheckDue()) return;

	    		startOfflineMode();
	    	}
	    	else if (v.getId() == R.id.btnOfflineExpired) {
	    		//Launch dialog to confirm this event.
	    		List<String> filePaths = collectOfflineFiles();
	    		if (filePaths.size() == 0) {
	    			Utilities.showAlert(LoginActivityBase.this, "All offline-mode files have already been deleted.");
	    			return;
	    		}

	    		String sizeStr = StorageHelper.formatListSize(filePaths);

	    		String body = "This will delete all files used by your offline mode account and free up about " +
	    				sizeStr + " of storage space.  Do you want to do this?";
		    	body += "\n\nIf you intend to resubscribe or have already resubscribed, press 'No'.";

		    	// The deletion itself happens in onConfirmed under the key "deleteall".
		    	ConfirmDialog.showConfirm("deleteall", LoginActivityBase.this, LoginActivityBase.this, "Delete offline-mode content?", body, null);
	    	}
		}
    };

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Tracker.enter(TrackerConfig.instance);
        // Request code 1 is the EULA here; LoginActivity itself uses 0 for the EULA, and 0 here is
        // the title list.
        if (requestCode == 1)
		{
			if (resultCode == RESULT_OK) {// user accepted
				this.accountPrefs.load();
				this.accountPrefs.acceptedEula = true;
				this.accountPrefs.save();
				return;
			}
			if (resultCode == RESULT_CANCELED) {// user did not accept
				this.accountPrefs.load();
				this.accountPrefs.acceptedEula = false;
				this.accountPrefs.save();
			
				this.finish();
				return;
			}
		}
		else {
	        // Reached on return from the title list or any other request, whatever the result, so
	        // leaving the title list logs out locally.
	        this.loginTask.deleteCachedFiles();
			this.accountPrefs.load();
			this.accountPrefs.sessionId = "";
			this.accountPrefs.save();
			LinkResolver.instance.serverConfig.setSessionId("");
		}
    }

	@Override
    public void onCancel(DialogInterface dialog) {
        LoginActivity.resetCheckTimer(false);
        
		// The login request is cancelled without interrupting it. The delete is only asked to stop, so
		// files removed so far stay removed.
		if (this.loginRequest != null && !this.loginRequest.isFinished()) {
			this.loginRequest.cancel(false);
		}
		if (this.deleteTask != null && !this.deleteTask.isFinished()) {
			this.deleteTask.requestStop();
			Utilities.showAlert(this, "Content deletion was aborted, but some content files may have already been deleted.");
		}
    }

	/**
	 * Creates the account settings and the request controller
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Tracker.enter(TrackerConfig.instance);

		// Settings are only created here; onResume loads them before they are read.
		this.accountPrefs = new AccountSettings(this);
		this.loginTask = new RemoteApi(this);
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item id 1 is the one onMenuItemSelected answers by opening the preferences screen.
		menu.add(0, 1, 0, R.string.settings);
		return true;
	}

	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == 1) {
			Intent i = new Intent(this, SrPreferenceActivity.class);
			startActivity(i);
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

		
	/** Stores the current session */
    @Override
    public void onPause() {
        super.onPause();
        // Dismissed so the dialog does not outlive the window; onResume shows it again if its task
        // is still running.
        this.dismissProgress();
		Tracker.enter(TrackerConfig.instance);//re-enter debug context

		//Persist any session ID right away
		String sessionId = LinkResolver.instance.serverConfig.getSessionId();
		// An empty server session leaves the stored session id as it was.
		if (!StringUtils.isEmpty(sessionId)) {
			this.accountPrefs.sessionId = sessionId;
		}

        this.accountPrefs.save();
    }

	/** Reloads the settings and shows progress again for a task still running */
    @Override
    public void onResume() {
        super.onResume();
        Tracker.enter(TrackerConfig.instance);//re-enter debug context
        // Reloaded because the EULA result or the preferences screen may have changed the saved
        // settings.
        this.accountPrefs.load();

        //in case of a pending operation
        if (isTaskRunning(this.deleteTask)) {
        	this.showProgress("Deleting files...", false);
        }
        else if (isTaskRunning(this.accountDownloadTask)) {
        	this.showProgress("Downloading account information...", true);
        }
        else if (isTaskRunning(this.deactivateTask)) {
        	this.showProgress("Deactivating deleted content...", true);
        }
    }
}
