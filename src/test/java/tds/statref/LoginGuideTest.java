/*
 * Checks that the Help tab loads the login guide from the server. Since the shadow WebView never
 * fetches anything, the test requests the URL itself and checks the HTML that comes back.
 */
package tds.statref;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.webkit.WebView;

import tds.statref.model.LinkResolver;
import tds.statref.util.Utilities;

/** Job 5: the Help tab loads the login guide page from the server. */
@RunWith(RobolectricTestRunner.class)
public class LoginGuideTest {

	@Test
	public void theHelpTabLoadsTheGuideFromTheServer() {
		PrefsLoginGuideActivity tab = Driver.tab(Driver.loginScreen(), PrefsLoginGuideActivity.class);
		String url = shadowOf((WebView) tab.findViewById(R.id.wvOtherLoginInfo)).getLastLoadedUrl();
		// The request goes through the app's own server configuration, using the URL the tab
		// handed to its WebView.
		String page = Utilities.bytesToString(LinkResolver.instance.serverConfig.sendRequest(url, null, null).body);
		assertTrue(page, page.contains("<h2>Logging in</h2>"));
	}
}
