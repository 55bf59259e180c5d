package tds.statref;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.Serializable;

import tds.statref.api.RemoteApi;
import tds.statref.model.AccountSettings;
import tds.statref.model.FxDownloader;
import tds.statref.model.LinkResolver;
import tds.statref.model.NotificationDuration;
import tds.statref.util.ClientConfig;
import tds.statref.util.StringUtils;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.Utilities;

/**
 * Login screen with user/pass, IP and help tabs.
 */
public class LoginActivity extends TDSTabActivity implements OnClickListener, TabHost.OnTabChangeListener {
    public Bundle extras;
    public static boolean isFirstResume = false;
    public static boolean resumeSuppressed = false;
	/**
	 * Starts 100 s in the past so the first isCheckDue() call passes the 10 s gap at once.
	 */
	private static long lastCheckTime = Utilities.currentTimeMillis() - 100000;//init to a value that permits first check
	
	public static void resetCheckTimer(boolean delayNext)
	{
		// With delayNext the last check is set 8 s ago, so the next check is due after about 2 more
		// seconds. Without one it is set 100 s ago, so the next check is due at once.
		lastCheckTime = Utilities.currentTimeMillis() - (delayNext?8000:100000);
	}
	
	/** Throttles actions to at most one every ten seconds. */
	public static boolean isCheckDue()
	{
		long now = Utilities.currentTimeMillis();
		// If the clock went backwards, the stored time is moved to a minute ago so checks are not
		// blocked until the clock catches up.
		if (lastCheckTime > now) lastCheckTime = now - 60*1000;
		// The test is strict: a call exactly 10000 ms after the last one still returns false.
		if (lastCheckTime + 10000 < now)
		{
			// Only the call that returns true starts the next 10 s window.
			lastCheckTime = now;
			return true;
		}
		return false;
	}

    /**
     * Handles the result of the EULA activity: acceptance is persisted, rejection finishes this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the EULA launch at the end of onCreate.
        if (requestCode == 0) //EulaActivity
        {
            if (resultCode == RESULT_OK) {
                // user accepted -- just update persisted bool
                AccountSettings prefs = new AccountSettings(this);
                prefs.load();
                prefs.acceptedEula = true;
                prefs.save();
                return;
            }
            if (resultCode == RESULT_CANCELED) {
                // user did not accept -- close the login screen
                finish();
            }
        }
    }

    /** When the menu button is clicked */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivMenuOpen) {
            getLocalActivityManager().getCurrentActivity().openOptionsMenu();
        }
    }

    /**
     * Sets up the login tabs and the menu button.
     * @param savedInstanceState May carry an error message to show or a request to clear the session.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Tracker.enter(TrackerConfig.instance);

        isFirstResume = true;
        setContentView(R.layout.login_screen);

		// Without saved state, the launching intent's extras are read, so the keys below can come
		// from either source.
		if (savedInstanceState == null) {
			savedInstanceState = this.getIntent().getExtras();
		}

		//check to see if this is a re-entrant call and use the preserved settings.
		boolean showingError = false;
		if (savedInstanceState != null) {
			isFirstResume = Utilities.getBooleanOrDefault(savedInstanceState.getSerializable("isfirstresume"), isFirstResume);

			String errorMessage = Utilities.nullToEmpty((String) savedInstanceState.getSerializable("errormessage"));
			if (!StringUtils.isEmpty(errorMessage)) {
                NotificationDuration liveTime = NotificationDuration.LongTime;
                Serializable duration = savedInstanceState.getSerializable("errormessageshowlong");
                // Only an exact NotificationDuration is used. Any other value keeps the LongTime
                // default.
                if (duration != null && duration.getClass() == NotificationDuration.class) {
                    liveTime = (NotificationDuration) duration;
                }
                if (liveTime == NotificationDuration.UntilDismissed) {
                    Utilities.showAlert(this, errorMessage);
                } else {
                    Utilities.showToastWithDuration(this, errorMessage, liveTime == NotificationDuration.LongTime);
                }
				showingError = true;
			}

			boolean cleanup = Utilities.getBooleanOrDefault(savedInstanceState.getSerializable("clearsessionid"), false);
			if (cleanup) {
				// The live server session id comes first and the persisted key is the fallback.
				// Both are cleared before the logout is sent with the key found.
				String sessionKey = LinkResolver.instance.serverConfig.getSessionId();

				AccountSettings prefs = new AccountSettings(this);
				prefs.load();
				if (StringUtils.isEmpty(sessionKey)) {
					sessionKey = prefs.sessionId;
				}
				prefs.sessionId = "";
				prefs.save();

				//clear out the server session id
				LinkResolver.instance.serverConfig.setSessionId("");

				//send a background logout command to the server
				RemoteApi api = new RemoteApi(null);
				api.logout(sessionKey);
			}
		}
		else savedInstanceState=new Bundle();//some book-keeping below in hope of simplification
        // extras is never null after this, because an empty bundle replaces a missing one.
        // LoginActivityBase reads and removes entries from it.
        extras = savedInstanceState;

		((ImageView)this.findViewById(R.id.ivMenuOpen)).setOnClickListener(this);

        Resources res = getResources();
        TabHost tabHost = getTabHost();   // The activity TabHost
        TabHost.TabSpec spec;            // Reusable TabSpec for each tab

        // Create an Intent to launch an Activity for the tab (to be reused)
        Intent intent = new Intent().setClass(this, UserLoginActivity.class);
        // Tab order user, ip, other gives the indices 0, 1, 2 used when restoring the saved tab
        // below.
        spec = tabHost.newTabSpec("user").setIndicator("User/Pass", res.getDrawable(R.drawable.ic_tab_user_login)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, IPLoginActivity.class);
        spec = tabHost.newTabSpec("ip").setIndicator("IP", res.getDrawable(R.drawable.ic_tab_ip_login)).setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, PrefsLoginGuideActivity.class);
        spec = tabHost.newTabSpec("other").setIndicator("Help", res.getDrawable(R.drawable.ic_tab_other_login)).setContent(intent);
        tabHost.addTab(spec);

		AccountSettings prefs = new AccountSettings(this);
		prefs.load();
		// Offline mode is switched off whenever an error is being shown or the EULA has not been
		// accepted.
		if (showingError || !prefs.acceptedEula) {
			prefs.offlineEnabled = false;
			prefs.save();
		}

        String desiredTab = prefs.loginTab;
        if(desiredTab.equals("user")) {
            tabHost.setCurrentTab(0);
        }
        else if (desiredTab.equals("ip")) {
            tabHost.setCurrentTab(1);
        }
        else if (desiredTab.equals("other")) {
            tabHost.setCurrentTab(2);
        }
        else {
            // An unknown stored tab name falls back to the first tab.
            tabHost.setCurrentTab(0);
        }
        // The listener is attached after the tab is selected, so the selection does not fire it.
        // It is then called once by hand to style the titles.
        tabHost.setOnTabChangedListener(this);
        onTabChanged("");

		if (!prefs.acceptedEula) {
			Intent eulaIntent = new Intent(this, EulaActivity.class);
			startActivityForResult(eulaIntent, 0);
		}
    }
    
    @Override
    public void onDestroy(){
    	Tracker.enter(TrackerConfig.instance);

		super.onDestroy();
		finish();
    }

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH: {
				onSearchRequested();
				return true;
			}
		}
		return super.onKeyLongPress(keyCode, event);
	}

    @Override
    public void onPause() {
        super.onPause();

		Tracker.pause(TrackerConfig.instance);
        // LoginActivityBase sets this flag when it opens the title list. It is cleared whenever
        // this screen pauses or resumes.
        resumeSuppressed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
		Tracker.enter(TrackerConfig.instance);

        resumeSuppressed = false;
        
        TitleListFragment.resetScrollState();
		
		//clear the FX download state
		FxDownloader.stopAll();
		FxDownloader.clearStatuses();
		FxDownloader.clearPendingSizes();

        ClientConfig.load(this);
        // Tablets are locked to landscape. Other devices follow the sensor and user settings.
        if (ClientConfig.isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Stores the first-resume flag for later retrieval
     */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); 
        Tracker.enter(TrackerConfig.instance);
        // Only isFirstResume is kept across recreation. Error and session extras are handled once
        // in onCreate.
        outState.putSerializable("isfirstresume", isFirstResume);
    }
	 
    /**
     * Search is disabled on the login screen
     */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

    @Override
    public void onTabChanged(String tabId) {
        final TabHost tabHost = getTabHost();
        // Every tab title is restyled whichever tab was picked, so the tabId argument is unused
        // and "" is acceptable.
        for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
        {
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(Color.parseColor("#FFFFFF"));
            tv.setShadowLayer(3f, 1f, 1f, Color.BLACK);
        }
    }
}
