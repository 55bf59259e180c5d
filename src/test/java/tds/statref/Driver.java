/*
 * Runs the app's screens the way a user and the system would. loginScreen sets the shared static
 * settings and starts WebApiServer. tab and next build each following activity from the intent
 * recorded by Robolectric, which starts nothing by itself. waitFor is the one place that runs the
 * main looper while background requests finish, and the other helpers depend on it.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import standin.WebApiServer;
import tds.statref.model.AccountSettings;
import tds.statref.model.LinkResolver;

/** Drives the app as a user does: the login screen, its tabs, and the screens they open. */
final class Driver {
	private Driver() {
	}

	/** The login screen of an install whose EULA was accepted, with the stand-in running. */
	static LoginActivity loginScreen() {
		// These settings are static or stored, so they carry over from earlier tests in the same
		// process. Each is set before the login screen is built.
		WebApiServer.start();
		AccountSettings prefs = new AccountSettings(org.robolectric.RuntimeEnvironment.getApplication());
		prefs.load();
		prefs.acceptedEula = true;
		prefs.save();
		LoginActivity.resetCheckTimer(false);
		LinkResolver.instance.serverConfig.setSessionId("");
		LinkResolver.useLocalAssets = false;
		LinkResolver.offlineDisabled = false;
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * A tab's activity (UserLoginActivity, IPLoginActivity, PrefsLoginGuideActivity), hosted by the
	 * login screen as its TabHost does (Robolectric's TabHost starts no tab activities itself).
	 */
	static <T extends Activity> T tab(LoginActivity login, Class<T> type) {
		org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type);
		// The parent is set before setup, so the tab's creation already sees the login screen as
		// its host.
		shadowOf(c.get()).setParent(login);
		return c.setup().get();
	}

	/** The user tab with a name and password typed in; the login button is left to the caller. */
	static UserLoginActivity typed(String user, String password) {
		UserLoginActivity tab = tab(loginScreen(), UserLoginActivity.class);
		type(tab, R.id.txtUser, user);
		type(tab, R.id.txtPass, password);
		return tab;
	}

	/** Logs in on the user tab and returns the screen it opens. */
	static Activity logIn(String user, String password) {
		UserLoginActivity tab = typed(user, password);
		tab.findViewById(R.id.btnUserLogin).performClick();
		return next(tab);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Runs the main looper until the condition holds, letting background requests finish. */
	static void waitFor(BooleanSupplier condition) {
		// Gives up after 20 seconds; fail throws, so the loop never runs past the deadline.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Each round runs main-thread work that background requests have posted, then sleeps
			// briefly to give those threads time.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the activity to start another one and starts it as the system would. */
	static Activity next(Activity from) {
		ShadowActivity shadow = shadowOf(from);
		// peek leaves the intent in place; get below consumes it, so the next call waits for a
		// newly started screen.
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		Intent intent = shadow.getNextStartedActivity();
		try {
			// The screen's class is taken from the intent's component, so any activity the app
			// starts can be built.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen the activity started, set up with its controller so that it can be re-created. */
	static <T extends Activity> ActivityController<T> recreatable(Activity from, Class<T> type) {
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
	}

	/** The number of views in the screen's fragment container: one fragment's. */
	static int inContainer(Activity screen, int containerId) {
		// Each fragment adds one view to the container, so a count of 2 would mean a second
		// fragment was added.
		return ((ViewGroup) screen.findViewById(containerId)).getChildCount();
	}

	/** Waits for a toast and returns its text. */
	static String toast() {
		// The latest toast is never cleared here; callers reset ShadowToast first when an older
		// toast must not count.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Compares the exact class, so a subclass of the expected type fails too.
	 */
	static <T> T as(Class<T> type, Object screen) {
		assertNotNull(screen);
		assertEquals(type, screen.getClass());
		return type.cast(screen);
	}
}
