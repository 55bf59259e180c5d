/*
 * A login for an account that has an offline certificate requests that certificate, and the server
 * refuses it. The login tab then shows the verification error toast and starts no further screen,
 * the offline-mode button stays hidden, and no server configuration is recorded.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;

import tds.statref.model.LinkResolver;

/** Job 25: an account with an offline certificate asks for it and is refused. */
@RunWith(RobolectricTestRunner.class)
public class OfflineModeTest {

	@Test
	public void theRefusedCertificateKeepsTheLoginScreenWithoutOfflineMode() {
		UserLoginActivity tab = Driver.typed("clinic", "clinic123");
		tab.findViewById(R.id.btnUserLogin).performClick();
		assertEquals("An error occured verifying the offline account information file.  Please try again later."
				+ "  Contact technical support if the problem persists.", Driver.toast());
		// A null next activity means the refused login did not move on to any shell.
		assertNull(shadowOf(tab).getNextStartedActivity());
		assertEquals(View.GONE, tab.findViewById(R.id.btnOfflineMode).getVisibility());
		assertFalse(LinkResolver.instance.isServerConfigured());
	}
}
