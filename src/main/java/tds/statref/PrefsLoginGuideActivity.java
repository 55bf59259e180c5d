/*
 * Shows the server's login guide page in a WebView under an app title and version line, with text
 * sized from the document font setting. On a load error the page is replaced by a fixed message,
 * and the loading indicators are hidden whenever a page finishes. Each pause records "other" as
 * the login tab in the account settings.
 */
package tds.statref;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import tds.statref.model.AccountSettings;
import tds.statref.model.LinkResolver;
import tds.statref.model2.ApiMethod;
import tds.statref.util.AppSettings;
import tds.statref.util.ClientConfig;
import tds.statref.util.LoadingDialog;
import tds.statref.util.Tracker;
import tds.statref.util.TrackerConfig;
import tds.statref.util.UserAgent;

public class PrefsLoginGuideActivity extends TDSActivity {
    /**
     * Reloaded and saved on every pause to record the login tab.
     */
    AccountSettings accountPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker.track(TrackerConfig.DEFAULT);
        accountPrefs = new AccountSettings(this);

        setContentView(R.layout.other_login_screen);
        Resources resources = getResources();

        TextView lblVersionInfo = ((TextView) this.findViewById(R.id.lblVersionInfo));
        lblVersionInfo.setText(resources.getString(R.string.sr_android_title) + " - " + resources.getString(R.string.sr_version_label) + " " + UserAgent.getAppVersion());
        if (ClientConfig.isMediumScreen)
            lblVersionInfo.setTextAppearance(this, android.R.style.TextAppearance_Medium);
        // Checked after the medium size, so if both flags are set the large text style wins.
        if (ClientConfig.isLargeScreen)
            lblVersionInfo.setTextAppearance(this, android.R.style.TextAppearance_Large);

        float contentFontModifier = AppSettings.getDocFontSize();

        WebView wv = (WebView) this.findViewById(R.id.wvOtherLoginInfo);

        wv.getSettings().setBuiltInZoomControls(false);
        wv.getSettings().setSupportZoom(false);
        // Base size 16 scaled by the document font setting and truncated, for example 1.1 gives
        // 17.6 and so 17.
        wv.getSettings().setDefaultFontSize((int) (16 * contentFontModifier));

        wv.setWebViewClient(webViewClient);

        // The guide URL is built by the shared server config for the LoginGuide method.
        wv.loadUrl(LinkResolver.instance.serverConfig.buildRequestUrl(ApiMethod.LoginGuide));
    }


    /**
     * A field initializer, so it already exists when onCreate attaches it.
     */
    public WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Also runs after the error text below is loaded, so the loading indicators hide on
            // failure too.
            super.onPageFinished(view, url);
            ((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.lblLoading)).setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            view.loadData("Unable to load mobile login options guide. Please check your internet connection.", "text/html", "UTF-8");
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case 1:
                i = new Intent(this, SrPreferenceActivity.class);
                startActivity(i);
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onPause() {
        Tracker.track(TrackerConfig.DEFAULT);
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        // Loading first keeps the other stored settings current, so saving only changes the login
        // tab.
        accountPrefs.load();
        accountPrefs.loginTab = "other";
        accountPrefs.save();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Tracker.track(TrackerConfig.DEFAULT);
        // The static flag is cleared on every resume of this screen.
        LoginActivity.isFirstResume = false;
    }

    private LoadingDialog progressDialog;
}
