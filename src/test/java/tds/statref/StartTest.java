/*
 * Checks the first start: a fresh LoginActivity requests the EULA with a result, and the answer
 * decides whether the login tabs stay or the app closes. answerEula builds the EULA screen from
 * the requested intent and presses a button. It then passes the EULA's result code and intent back
 * to the login screen by hand, since each activity here is built alone. An accepted EULA is
 * remembered, so a second login screen requests nothing.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.TabHost;
import androidx.test.platform.app.InstrumentationRegistry;

/** Job 1: the application starts to the EULA over the login screen with its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** Opens the EULA that the login screen starts on a fresh install and presses one of its buttons. */
	private static LoginActivity answerEula(int button) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		// Fails unless the first request for a result targets the EULA screen.
		assertEquals(EulaActivity.class.getName(), request.intent.getComponent().getClassName());
		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, request.intent).setup().get();
		eula.findViewById(button).performClick();
		// Either button must finish the EULA; its result is read only after that.
		assertTrue(eula.isFinishing());
		shadowOf(login).receiveResult(request.intent, shadowOf(eula).getResultCode(), shadowOf(eula).getResultIntent());
		return login;
	}

	@Test
	public void acceptingTheEulaShowsTheLoginTabsAndIsNotAskedAgain() {
		LoginActivity login = answerEula(R.id.btnAccept);
		assertFalse(login.isFinishing());
		TabHost tabs = login.getTabHost();
		// Each pair is a tab tag and its label; afterwards the user tab must be current and hold
		// UserLoginActivity.
		String[][] expected = { { "user", "User/Pass" }, { "ip", "IP" }, { "other", "Help" } };
		for (String[] tab : expected) {
			assertEquals(tab[1], shadowOf(shadowOf(tabs).getSpecByTag(tab[0])).getIndicatorLabel());
		}
		assertEquals("user", tabs.getCurrentTabTag());
		assertEquals(UserLoginActivity.class.getName(),
				shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());

		// A new login screen in the same test sees the stored acceptance and starts no EULA
		// request.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivityForResult());
	}

	@Test
	public void decliningTheEulaClosesTheApp() {
		LoginActivity login = answerEula(R.id.btnDecline);
		// Declining must finish the login screen itself, not only the EULA.
		assertTrue(login.isFinishing());
		// once closed, the screen's end reaches those that watch it, as for any activity
		List<Activity> destroyed = new ArrayList<>();
		login.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle state) { }
			public void onActivityStarted(Activity a) { }
			public void onActivityResumed(Activity a) { }
			public void onActivityPaused(Activity a) { }
			public void onActivityStopped(Activity a) { }
			public void onActivitySaveInstanceState(Activity a, Bundle state) { }
			public void onActivityDestroyed(Activity a) { destroyed.add(a); }
		});
		// Destroying the finished screen by hand must reach registered lifecycle callbacks exactly
		// once, with this activity.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(login);
		assertEquals(Arrays.asList(login), destroyed);
	}
}
