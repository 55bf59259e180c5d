/*
 * Logs in on the IP tab with a group alias and checks either the title list it opens or the
 * server's message shown as a toast.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: log in by IP group alias. */
@RunWith(RobolectricTestRunner.class)
public class IpLoginTest {

	/**
	 * Returns the tab once the button is tapped. Callers then wait either for the started screen
	 * or for the toast.
	 */
	static IPLoginActivity logIn(String alias) {
		IPLoginActivity tab = Driver.tab(Driver.loginScreen(), IPLoginActivity.class);
		Driver.type(tab, R.id.txtGrpAlias, alias);
		tab.findViewById(R.id.btnIPLogin).performClick();
		return tab;
	}

	@Test
	public void aKnownAliasLogsIn() {
		Driver.as(TitleListActivity.class, Driver.next(logIn("wardgroup")));
	}

	@Test
	public void anUnknownAliasShowsTheServersMessage() {
		logIn("nosuchgroup");
		assertEquals("The group alias \"nosuchgroup\" was not recognised.", Driver.toast());
	}
}
