/*
 * Checks how a session ends. Leaving the title list with Back, and the tab receiving its result,
 * clears the server configuration. When WebApiServer expires every session, the next request
 * either renews the session with the remembered password or sends the user to the login screen
 * with a toast.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.widget.CheckBox;

import androidx.test.platform.app.InstrumentationRegistry;

import standin.WebApiServer;
import tds.statref.model.LinkResolver;

/** Job 7: log out by leaving the title list; an ended session is renewed, or sends the user to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

	@Test
	public void leavingTheTitleListEndsTheSession() {
		UserLoginActivity tab = Driver.typed("reader", "reader123");
		// Logs in through RememberPasswordTest's helper and returns the title list it opens.
		Activity titles = RememberPasswordTest.logIn(tab);
		assertTrue(LinkResolver.instance.isServerConfigured());
		titles.onBackPressed();
		assertTrue(titles.isFinishing());
		// Hands the title list's cancelled result back to the login tab, as the system does when
		// the list finishes. It is this result that ends the session.
		shadowOf(tab).receiveResult(titles.getIntent(), Activity.RESULT_CANCELED, null);
		assertFalse(LinkResolver.instance.isServerConfigured());
	}

	@Test
	public void anEndedSessionIsRenewedWithTheRememberedPassword() {
		Activity titles = RememberPasswordTest.logIn(Driver.typed("reader", "reader123"), R.id.cbRememberPassword);
		WebApiServer.expireAllSessions();
		// Opening a title needs a server request, which meets the expired session.
		TocTest.row(titles, R.id.titleList, 0).performClick();
		TocActivity toc = Driver.as(TocActivity.class, Driver.next(titles));
		// The contents still load, so the session was renewed without the user.
		assertEquals("Preface", TocTest.text(TocTest.row(toc, R.id.tocList, 1), R.id.titleButton));
	}

	/** Ends the session, then opens a title: the login screen opens with the app's message. */
	static void expiresToTheLoginScreen(Activity titles) {
		WebApiServer.expireAllSessions();
		ShadowToast.reset();
		TocTest.row(titles, R.id.titleList, 0).performClick();
		// The title list starts a screen, and that screen then starts the login screen, so next is
		// called twice.
		Driver.as(LoginActivity.class, Driver.next(Driver.next(titles)));
		assertEquals("Your session has expired and could not be automatically renewed.", Driver.toast());
		assertFalse(LinkResolver.instance.isServerConfigured());
	}

	@Test
	public void anEndedSessionThatCannotBeRenewedOpensTheLoginScreenWithItsMessage() {
		expiresToTheLoginScreen(Driver.logIn("reader", "reader123"));
	}

	@Test
	public void anEndedSessionOfAUserNameLoginAfterAnIpLoginIsNotRenewedWithTheGroupAlias() {
		IPLoginActivity ip = IpLoginTest.logIn("wardgroup");
		TitleListTest.coversShown(Driver.as(TitleListActivity.class, Driver.next(ip)));
		// Pauses the IP tab, as leaving it for the user tab would.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(ip);
		// the password is not remembered
		UserLoginActivity tab = Driver.typed("reader", "reader123");
		((CheckBox) tab.findViewById(R.id.cbRememberPassword)).setChecked(false);
		expiresToTheLoginScreen(RememberPasswordTest.logIn(tab));
	}
}
