/*
 * Login screen that signs in with a group alias and the device id. It builds on LoginActivityBase,
 * using its accountPrefs, loginTask, loginRequest, showLoggingIn and updateOfflineButtons. The
 * typed alias is written to accountPrefs on pause and restored on resume. A button click first
 * passes the LoginActivity.isCheckDue gate, rejects an empty alias with a toast, and otherwise
 * clears the offline flags and starts an IP login.
 */
package tds.statref;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tds.statref.model.LinkResolver;
import tds.statref.util.AppSettings;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

public class IPLoginActivity extends LoginActivityBase {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Tracker.logLoginScreen(TrackerConfig.DEFAULT);
		setContentView(R.layout.ip_login_screen);

		Button btn = (Button)findViewById(R.id.btnIPLogin);
		btn.setOnClickListener(loginClickListener);
		
	}
	
	/**
	 * The alias and the "ip" login tab are stored on every pause, so onResume() can put the
	 * typed alias back.
	 */
	@Override
	public void onPause() {
	    Tracker.logLoginScreen(TrackerConfig.DEFAULT);
		TextView tv = (TextView)findViewById(R.id.txtGrpAlias);
		accountPrefs.groupAlias = tv.getText().toString();
		accountPrefs.loginTab = "ip";
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    Tracker.logLoginScreen(TrackerConfig.DEFAULT);
		TextView tv = (TextView)findViewById(R.id.txtGrpAlias);
		tv.setText(accountPrefs.groupAlias);
		// Clearing this shared static flag marks that a login screen has already resumed once.
		LoginActivity.isFirstResume = false;
		updateOfflineButtons();
	}
	public View.OnClickListener loginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // When isCheckDue returns false the click is ignored silently, with no toast and no
            // request.
            if(!LoginActivity.isCheckDue())
                return;

			TextView tv = (TextView)findViewById(R.id.txtGrpAlias);
			String alias = tv.getText().toString();
			if(StringUtils.isEmpty(alias)) {
				Utilities.showToastWithDuration(IPLoginActivity.this, "Please enter a group alias.", true);
				
			} else {
				// Both LinkResolver flags are static, so clearing them switches content lookup
				// back to online for the whole app before the login starts.
				LinkResolver.offlineDisabled = false;
				LinkResolver.useLocalAssets = false;
				showLoggingIn();
				// The returned request is kept in the base class field loginRequest, and
				// showLoggingIn has already shown progress before the call.
				loginRequest = loginTask.ipLogin(AppSettings.getDeviceId(), alias);
			}
		}
	};
}
