/*
 * Checks the maintenance words typed into the user-name field. They list, move and clear the
 * bookmarks stored on the device and show the EULA again; anything else is treated as a user name.
 * say types a word, taps Log In and returns the alert's message. It resets shared dialog and timer
 * state first, so each word is judged alone.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;

import tds.statref.model.AccountSettings;

/** Job 26: maintenance words typed in the user-name field of the login screen. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceWordsTest {

	/** Types a word in the user-name field and taps Log In; returns the alert it shows, if any. */
	static String say(UserLoginActivity tab, String word) {
		// Reset before every word, as Driver.loginScreen does, so an earlier tap leaves no timer
		// running into this one.
		LoginActivity.resetCheckTimer(false);
		// Without this reset, a null result could not tell that no alert was shown, because the
		// alert of the previous word would be returned.
		ShadowAlertDialog.reset();
		Driver.type(tab, R.id.txtUser, word);
		tab.findViewById(R.id.btnUserLogin).performClick();
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static boolean eulaAccepted(Activity screen) {
		// Reads the stored settings afresh, so the check sees what the screens saved rather than a
		// copy held in memory.
		AccountSettings prefs = new AccountSettings(screen);
		prefs.load();
		return prefs.acceptedEula;
	}

	@Test
	public void wordsListMoveAndClearTheDevicesBookmarksAndShowTheEula() {
		// Stores one bookmark on the device first, which is then listed under "Android".
		BookmarkTest.addBookmark(BookmarkTest.openDocument("reader", 2, 0), "3", "Monitoring");
		UserLoginActivity tab = Driver.tab(Driver.loginScreen(), UserLoginActivity.class);

		assertTrue(say(tab, "bookmarks list").startsWith("The following subscriptions have bookmarks stored on this device:\n\nAndroid\n\n"));
		// With two names, the first subscription's bookmarks go to the second: here 1 bookmark
		// from Android to Riverside.
		assertTrue(say(tab, "bookmarks move Android Riverside").startsWith("1 bookmark was transfered from Android to Riverside\n"));
		assertTrue(say(tab, "bookmarks list").contains(":\n\nRiverside\n\n"));
		assertEquals("Are you sure you want to delete all bookmarks for all subscriptions?", say(tab, "bookmarks clear"));
		// Clearing asks first; confirming then shows a count of what was deleted.
		BookmarkTest.yes();
		assertEquals("1 bookmark was deleted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("No bookmarks were found on this device.", say(tab, "bookmarks list"));

		say(tab, "show eula");
		// Showing the EULA again clears its acceptance until the user accepts it again.
		assertFalse(eulaAccepted(tab));
		ShadowActivity.IntentForResult eula = shadowOf(tab).getNextStartedActivityForResult();
		EulaActivity shown = Robolectric.buildActivity(EulaActivity.class, eula.intent).setup().get();
		shown.findViewById(R.id.btnAccept).performClick();
		// Feeds the EULA screen's own result code back to the tab, as the system would when the
		// screen finishes.
		shadowOf(tab).receiveResult(eula.intent, shadowOf(shown).getResultCode(), null);
		assertTrue(eulaAccepted(tab));
	}

	@Test
	public void wrongWordsAreRefused() {
		UserLoginActivity tab = Driver.tab(Driver.loginScreen(), UserLoginActivity.class);
		// "move" with only one subscription name is refused.
		assertTrue(say(tab, "bookmarks move Android").startsWith("Syntax error."));
		// Not a maintenance word, so it is taken as a user name, and the space brings a toast
		// instead of an alert.
		assertEquals(null, say(tab, "pat lee"));
		assertEquals("User names may not contain spaces.", Driver.toast());
	}

	@Test
	public void anAlertClosedWithBackLeavesLaterToastsCentred() {
		UserLoginActivity tab = Driver.tab(Driver.loginScreen(), UserLoginActivity.class);
		assertEquals("No bookmarks were found on this device.", say(tab, "bookmarks list"));
		// Closes the alert with Back instead of a button, then runs the main looper so the close
		// has finished.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		say(tab, "pat lee");
		assertEquals("User names may not contain spaces.", Driver.toast());
		// After an alert closed with Back, the next toast still shows in the centre.
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
	}
}
