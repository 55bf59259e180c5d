/*
 * Checks that a login with remember-password and auto-login ticked leaves a later login screen
 * with the name and password filled in and logging in by itself. logIn ticks the given boxes on
 * the user tab, clicks login and takes the following screen from Driver.next. Only then does it
 * pause the tab, so anything the tab stores when paused is in place before the test opens a fresh
 * login screen.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

/** Job 3: remember the password and log in automatically. */
@RunWith(RobolectricTestRunner.class)
public class RememberPasswordTest {

	/** Logs in on the tab with the boxes ticked; the login screen goes to the background behind the title list. */
	static Activity logIn(UserLoginActivity tab, int... boxes) {
		for (int box : boxes) {
			((CheckBox) tab.findViewById(box)).setChecked(true);
		}
		tab.findViewById(R.id.btnUserLogin).performClick();
		Activity titles = Driver.next(tab);
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(tab);
		return titles;
	}

	@Test
	public void afterARestartTheFieldsAreFilledAndAutoLoginLogsIn() {
		logIn(Driver.typed("reader", "reader123"), R.id.cbRememberPassword, R.id.cbAutoLogin);
		UserLoginActivity again = Driver.tab(Driver.loginScreen(), UserLoginActivity.class);
		assertEquals("reader", ((TextView) again.findViewById(R.id.txtUser)).getText().toString());
		assertEquals("reader123", ((TextView) again.findViewById(R.id.txtPass)).getText().toString());
		// Nothing is clicked on the new tab, so a title list as its next screen is what shows that
		// auto-login ran.
		Driver.as(TitleListActivity.class, Driver.next(again));
	}
}
