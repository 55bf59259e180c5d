/*
 * Checks user-name login: a good password opens the title list, a wrong one shows the server's
 * message, and an empty field is refused before any request is made.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 2: log in with a user name and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void aGoodPasswordOpensTheTitleList() {
		Driver.as(TitleListActivity.class, Driver.logIn("reader", "reader123"));
	}

	@Test
	public void aWrongPasswordShowsTheServersMessage() {
		UserLoginActivity tab = Driver.typed("reader", "reader12");
		tab.findViewById(R.id.btnUserLogin).performClick();
		assertEquals("The user name or password is incorrect.", Driver.toast());
		// A refused login starts no screen.
		assertNull(shadowOf(tab).getNextStartedActivity());
	}

	@Test
	public void anEmptyFieldShowsTheAppsToastAndSendsNothing() {
		// Each case is a user name, a password and the toast expected: an empty name first, then
		// an empty password.
		String[][] cases = { { "", "reader123", "Please enter a user name." }, { "reader", "", "Please enter a password." } };
		for (String[] c : cases) {
			Driver.typed(c[0], c[1]).findViewById(R.id.btnUserLogin).performClick();
			assertEquals(c[2], Driver.toast());
		}
		// No dialog of any kind was shown in either case.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
