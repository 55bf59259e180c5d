/*
 * These scenarios run the My STAT!Ref profile flows in the phone shell: profile login from an
 * alert list's filter button, account creation, editing, the account settings page with forgetting
 * the device, the need for a session, and state kept across recreation. Navigation is chained
 * through helpers: alertList goes from the title list's menu to the first product's alerts,
 * profileLogin presses the filter button, myAccount opens settings and picks the "My account" row,
 * and edit waits until the form holds the server's data. Results between screens are delivered by
 * back, because Robolectric does not hand them over by itself. The shared
 * LinkResolver.instance.serverConfig.hasProfile flag is the state checked after login, creation
 * and forgetting.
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.app.Dialog;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import tds.statref.model.LinkResolver;

/** Job 23: log in to a profile, create one, edit it, account settings (phone shell). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Test
	public void theFilterButtonLogsInToAProfileAndOpensTheFilters() {
		Activity login = profileLogin(alertList(Driver.logIn("reader", "reader123")));
		login.findViewById(R.id.btnLogin).performClick();
		// Empty fields are rejected on the screen itself with a toast, before any request is sent.
		assertEquals("Please provide a user name and password", Driver.toast());
		submit(login, "pat.lee@example.org", "wrong");
		// A wrong password is answered asynchronously by the server, so the code waits until the
		// failure toast appears.
		Driver.waitFor(() -> Driver.toast().equals("Profile login failed"));
		submit(login, "pat.lee@example.org", "alerts123");
		Driver.as(AlertFiltersActivity.class, Driver.next(login));
		// A successful login finishes the login screen and records on the shared configuration
		// that the device has a profile.
		assertTrue(login.isFinishing() && LinkResolver.instance.serverConfig.hasProfile);
	}

	@Test
	public void createAccountNowMakesAProfileAndLogsInWithIt() {
		Activity login = profileLogin(alertList(Driver.logIn("reader", "reader123")));
		login.findViewById(R.id.btnCreateAccountNow).performClick();
		Activity form = Driver.next(login);
		// The country list arrives asynchronously; a count of 5 shows it is loaded, so submitting
		// cannot race it.
		Driver.waitFor(() -> ((Spinner) form.findViewById(R.id.spinnerCountry)).getCount() == 5);
		form.findViewById(R.id.btnSubmit).performClick();
		assertEquals("You have not entered anything.", alert());
		Driver.type(form, R.id.txtUser, "sam.new@example.org");
		Driver.type(form, R.id.txtPass, "secret1");
		Driver.type(form, R.id.txtPassRetype, "secret2");
		Driver.type(form, R.id.txtFirstName, "Sam");
		Driver.type(form, R.id.txtLastName, "New");
		form.findViewById(R.id.btnSubmit).performClick();
		// The password match is checked only after the empty-form check passes, so all required
		// fields are filled first.
		assertEquals("Password and Retype Password do not match", alert());
		Driver.type(form, R.id.txtPassRetype, "secret1");
		form.findViewById(R.id.btnSubmit).performClick();
		Driver.waitFor(form::isFinishing);
		// Handing the finished form's result to the login screen lets that screen continue to the
		// filters, as it would on a device.
		back(login, form);
		Driver.as(AlertFiltersActivity.class, Driver.next(login));
		assertTrue(LinkResolver.instance.serverConfig.hasProfile);
	}

	@Test
	public void editingTheProfileSavesAChange() {
		Activity titles = Driver.logIn("reader", "reader123");
		Activity login = profileLogin(alertList(titles));
		submit(login, "pat.lee@example.org", "alerts123");
		Driver.waitFor(login::isFinishing);
		// From the title list the settings are menu item 4; from the login tab they are item 1.
		Activity settings = myAccount(titles, 4);
		Activity form = edit(settings);
		assertEquals("pat.lee@example.org", Driver.text(form, R.id.txtUser));
		// The country is preselected from the profile's stored details.
		assertEquals("United States", ((Spinner) form.findViewById(R.id.spinnerCountry)).getSelectedItem());
		Driver.type(form, R.id.txtState, "Iowa");
		form.findViewById(R.id.btnSubmit).performClick();
		Driver.waitFor(form::isFinishing);
		// A second Edit fetches the details again, so the new state shows the change was saved.
		assertEquals("Iowa", Driver.text(edit(settings), R.id.txtState));
	}

	@Test
	public void accountSettingsShowTheProfileAndForgetTheDevice() {
		Activity titles = Driver.logIn("reader", "reader123");
		Activity list = alertList(titles);
		// Ticking push while the device has no profile opens the profile login as the next screen.
		ProfileTest.<CheckBox>found(list, R.id.cbPushNewArticles).setChecked(true);
		Activity login = Driver.next(list);
		submit(login, "pat.lee@example.org", "alerts123");
		Driver.waitFor(login::isFinishing);
		back(list, login);
		// After the login result is delivered, the list ticks the box asynchronously, so the code
		// waits for it.
		Driver.waitFor(() -> ProfileTest.<CheckBox>found(list, R.id.cbPushNewArticles).isChecked());
		Activity settings = myAccount(titles, 4);
		Driver.waitFor(() -> Driver.text(settings, R.id.lblAssignedAccountEmail).equals("pat.lee@example.org"));
		// Edit is available while a profile is assigned; Forget is tested next, on the same
		// settings screen.
		Driver.as(MySTATRefAccountCreateOrEditActivity.class, edit(settings));
		settings.findViewById(R.id.lblAssignedAccountForget).performClick();
		// Forgetting is complete once the no-account label is shown; the alert and the cleared
		// profile flag are checked after that.
		Driver.waitFor(() -> settings.findViewById(R.id.lblNoAccountLabel).isShown());
		assertEquals("This device has been unregistered for push notifications from STAT!Ref Alerts.", alert());
		assertFalse(LinkResolver.instance.serverConfig.hasProfile);
	}

	@Test
	public void accountSettingsNeedASession() {
		// Without a logged-in session the settings screen refuses with a toast and finishes
		// itself.
		Activity settings = myAccount(Driver.tab(Driver.loginScreen(), UserLoginActivity.class), 1);
		assertEquals("You must be logged in before you can manage your My STAT!Ref account.", Driver.toast());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void theProfileScreensKeepOneWorkingFragmentAndWhatWasTypedWhenTurned() {
		Activity list = alertList(Driver.logIn("reader", "reader123"));
		found(list, R.id.btnConfigureFilters).performClick();
		// The controller lets the screen be recreated from its saved state, as a device rotation
		// does.
		ActivityController<MySTATRefAccountLoginActivity> login = Driver.recreatable(list, MySTATRefAccountLoginActivity.class);
		turned(login);
		Driver.type(login.get(), R.id.txtUser, "sam.new@example.org");
		// Typed text must survive recreation through the saved state.
		assertEquals("sam.new@example.org", Driver.text(turned(login), R.id.txtUser));
		login.get().findViewById(R.id.btnCreateAccountNow).performClick();

		ActivityController<MySTATRefAccountCreateOrEditActivity> form = Driver.recreatable(login.get(), MySTATRefAccountCreateOrEditActivity.class);
		Driver.type(form.get(), R.id.txtFirstName, "Sam");
		assertEquals("Sam", Driver.text(turned(form), R.id.txtFirstName));
		Driver.type(form.get(), R.id.txtFirstName, "Samuel");
		assertEquals("Samuel", Driver.text(turned(form), R.id.txtFirstName));
		// The old-password field is hidden only on the create form, so this shows recreation did
		// not switch the form to edit mode.
		assertEquals(View.GONE, form.get().findViewById(R.id.txtOldPass).getVisibility()); // still the create form
	}

	@Test
	public void turningAccountSettingsMidRequestLeavesNoDialogShowing() {
		Driver.logIn("reader", "reader123");
		// An executor that drops every task leaves the status request pending, so its progress
		// dialog stays open.
		ShadowPausedAsyncTask.overrideExecutor(request -> { }); // the status request stays unanswered
		ActivityController<MySTATRefAccountSettingsActivity> settings = Robolectric.buildActivity(MySTATRefAccountSettingsActivity.class).setup();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		settings.recreate();
		// Recreating must dismiss the old screen's dialog, and the new screen then shows its own
		// dialog for the still-pending request.
		assertFalse(progress.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Turns a screen (recreated from its saved state); it keeps a single fragment. */
	private static FragmentActivity turned(ActivityController<? extends FragmentActivity> screen) {
		FragmentActivity turned = screen.recreate().get();
		// Exactly one fragment after recreation means the restored fragment was reused and no
		// second one was added.
		assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
		return turned;
	}

	/** The first product's alert list, opened from the title list's menu and alerts home. */
	private static Activity alertList(Activity titles) {
		// On the title list's menu, item 3 opens the alerts home; the first product button there
		// opens that product's alert list.
		shadowOf(titles).clickMenuItem(3);
		Activity home = Driver.next(titles);
		found(home, R.id.productButton).performClick();
		return Driver.next(home);
	}

	/** The profile login, opened by the alert list's filter button while the device has no profile. */
	private static Activity profileLogin(Activity list) {
		found(list, R.id.btnConfigureFilters).performClick();
		return Driver.as(MySTATRefAccountLoginActivity.class, Driver.next(list));
	}

	private static void submit(Activity login, String user, String password) {
		Driver.type(login, R.id.txtUser, user);
		Driver.type(login, R.id.txtPass, password);
		login.findViewById(R.id.btnLogin).performClick();
	}

	/** The settings screen (menu item) and its "My account" entry. */
	private static Activity myAccount(Activity from, int settingsItem) {
		shadowOf(from).clickMenuItem(settingsItem);
		PreferenceActivity prefs = Driver.as(SrPreferenceActivity.class, Driver.next(from));
		ListView rows = prefs.getListView();
		// The list may hold items that are not Preference objects, so they are skipped; the
		// matching row is clicked with its position as its id.
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemAtPosition(i) instanceof Preference && "My account".contentEquals(((Preference) rows.getItemAtPosition(i)).getTitle())) {
				rows.performItemClick(null, i, i);
			}
		}
		return Driver.as(MySTATRefAccountSettingsActivity.class, Driver.next(prefs));
	}

	/** The settings screen's Edit: the form, once the server's details are in it. */
	private static Activity edit(Activity settings) {
		Driver.waitFor(() -> settings.findViewById(R.id.lblCurrentAccountEdit).isShown());
		settings.findViewById(R.id.lblCurrentAccountEdit).performClick();
		Activity form = Driver.next(settings);
		Driver.waitFor(() -> !Driver.text(form, R.id.txtFirstName).isEmpty());
		return form;
	}

	/** Hands a finished screen's result to the one that started it, as the system does. */
	private static void back(Activity caller, Activity done) {
		// Robolectric does not deliver results by itself; the finished screen's starting intent
		// identifies the request, and its result code and data are passed back.
		shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	/** A view of a list row, once the list has it. */
	private static <T extends View> T found(Activity a, int id) {
		// List rows are built after asynchronous loading, so the view is returned only once it
		// exists.
		Driver.waitFor(() -> a.findViewById(id) != null);
		return a.findViewById(id);
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
