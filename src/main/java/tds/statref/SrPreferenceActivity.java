/*
 * Shows the app's settings screen from the preferences XML resource and keeps the summary text of
 * four preferences (interface layout, document font size, speech speed and speech pitch) matched
 * to their stored values. onCreate fills these summaries once from storage, and
 * onSharedPreferenceChanged refreshes only the one whose key changed. It also shows an alert for
 * layout and font-size changes. The change listener is registered only between onResume and
 * onPause, so it fires only while this screen is in the foreground.
 */
package tds.statref;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import tds.statref.model.LinkResolver;
import tds.statref.util.AppSettings;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public class SrPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated before findPreference can return any of the keys used
        // below; findPreference returns null for a key the resource does not define.
        addPreferencesFromResource(R.xml.preferences);

        findPreference("pref_interface_layout").setSummary(
                getPreferenceScreen().getSharedPreferences().getString("pref_interface_layout", ""));
        findPreference("pref_doc_font_size").setSummary(
                getPreferenceScreen().getSharedPreferences().getString("pref_doc_font_size", "")
                + "\nAffects text size in documents and search results.");
        // The speed summary shows the result of AppSettings.parseZoomScale on the stored string
        // (default "1.0") as text, not the raw stored string.
        findPreference("pref_tts_speed").setSummary(String.valueOf(AppSettings.parseZoomScale(
                getPreferenceScreen().getSharedPreferences().getString("pref_tts_speed", "1.0"))));
        findPreference("pref_tts_pitch").setSummary(
                getPreferenceScreen().getSharedPreferences().getString("pref_tts_pitch", "Normal"));

        // Outside debug mode the Wi-Fi-only bundle download setting is taken off the screen, so it
        // can be neither seen nor changed here.
        if (!LinkResolver.debugMode) {
            Preference pref = findPreference("pref_bundle_downloads_wifi_only");
            getPreferenceScreen().removePreference(pref);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not matched below, including the Wi-Fi-only download setting, leave every summary
        // as it was.
        if (key.equals("pref_interface_layout")) {
            Preference pref = findPreference(key);
            String layout = sharedPreferences.getString(key, "");
            // An empty layout value leaves the summary empty rather than showing the note alone;
            // the alert below is shown either way.
            pref.setSummary((StringUtils.isEmpty(layout)) ? layout : layout + ".  Changes take effect when you return to the login screen.");
            Utilities.showAlert(this, "Changes to the interface layout take effect when you return to the login screen.");
        }
        else if (key.equals("pref_doc_font_size")) {
            findPreference(key).setSummary(sharedPreferences.getString(key, "")
                    + "\nAffects text size in documents and search results.");
            Utilities.showAlert(this, "Note: Changing the font size does not affect pages which are already open.");
        }
        else if (key.equals("pref_tts_speed")) {
            findPreference(key).setSummary(String.valueOf(AppSettings.parseZoomScale(sharedPreferences.getString(key, "1.0"))));
        }
        else if (key.equals("pref_tts_pitch")) {
            findPreference(key).setSummary(sharedPreferences.getString(key, "Normal"));
        }
    }
}
