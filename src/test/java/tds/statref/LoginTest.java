package tds.statref;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: log in with a user name and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void aGoodPasswordOpensTheTitleList() {
		Driver.as(TitleListActivity.class, Driver.logIn("reader", "reader123"));
	}
}
