/*
 * These scenarios cover push messaging end to end. They tick and untick a product's push checkbox,
 * move a registration to a new token, and turn a push message into a notification that opens its
 * alert. They also handle an ended session or an unreachable server. Once the user logs in again,
 * the alert must open once in the phone and tablet shells. tapPush delivers a message intent to
 * FcmListenerService as the platform would, checks the one notification it posts, sends its
 * content intent and builds the GotoAlertActivity that starts. unregister calls the server
 * directly to find out which tokens it still holds for a product.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.google.firebase.messaging.FirebaseMessagingService;

import standin.WebApiServer;
import tds.statref.alerts.AlertArticle;
import tds.statref.alerts.PushRegistration;
import tds.statref.model.LinkResolver;
import tds.statref.model.StatRefClient;
import tds.statref.model2.ApiMethod;

/** Job 22: push for a product on and off; a push message's notification opens its alert. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	static CheckBox pushBox(AlertListActivity list) {
		// The push checkbox is the second child of the alert list's rows.
		return (CheckBox) AlertsTest.rows(list).getChildAt(1);
	}

	/** Hands a news push message to the app as Play services does, checks its notification and taps it. */
	static Activity tapPush(String articleId, String text) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The intent is built with the messaging action and the extras the service reads, so it
		// passes through the service's normal message handling.
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
				.putExtra("from", "1234567890").putExtra("google.message_id", "0:1")
				.putExtra("system", "2").putExtra("articleId", articleId).putExtra("articleTypeId", "2").putExtra("text", text);
		// Resolving through the package manager checks that the manifest routes this action to the
		// app's service.
		assertEquals(FcmListenerService.class.getName(), app.getPackageManager().resolveService(message, 0).serviceInfo.name);
		Robolectric.buildService(FcmListenerService.class, message).create().startCommand(0, 1);

		List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
		// Exactly one notification is expected, so no earlier notification may remain in the
		// manager.
		assertEquals(1, shown.size());
		assertEquals(text, shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the content intent records the started activity on the application's shadow, and
		// the GotoAlertActivity is built from that intent.
		shown.get(0).contentIntent.send();
		return Robolectric.buildActivity(GotoAlertActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void tickingRegistersThePushOfTheProductAndUntickingUnregistersIt() {
		AlertListActivity list = AlertsTest.list(1);
		pushBox(list).performClick();
		// The first click without a profile does not tick the box; the tick appears only after
		// returning from the profile login.
		assertFalse(pushBox(list).isChecked());
		AlertsTest.returnTo(list, AlertsTest.profileLogin(list));
		assertTrue(pushBox(list).isChecked());

		// The alerts home now shows the product's unread count, which the server keeps for pushes.
		AlertHomeActivity home = Robolectric.buildActivity(AlertHomeActivity.class).setup().get();
		ViewGroup products = AlertsTest.products(home);
		// The unread counts load asynchronously, so they are read only after the task finishes.
		Driver.waitFor(() -> home.homeFragment.unreadCountTask.isFinished());
		assertEquals("1", AlertsTest.text(products.getChildAt(1), R.id.txtUnread));
		// Product 1 has one unread item; product 2 has no push registration and shows an empty
		// count.
		assertEquals("", AlertsTest.text(products.getChildAt(2), R.id.txtUnread));

		pushBox(list).performClick();
		assertFalse(pushBox(list).isChecked());
		list.findViewById(R.id.ivRefresh).performClick();
		// Refreshing reloads the state from the server, and the box staying unticked shows the
		// registration was really dropped.
		assertFalse(pushBox(list).isChecked());
	}

	/** Asks the server to drop a product's push registration; its answer tells whether it had it. */
	static String unregister(int product, String token) {
		StatRefClient server = LinkResolver.instance.serverConfig;
		// The request URL carries the product number and token; the reply body is decoded as UTF-8
		// text.
		return new String(server.sendRequest(server.buildRequestUrl(ApiMethod.UnregisterForPush, "" + product, token), null, null).body, StandardCharsets.UTF_8);
	}

	@Test
	public void aNewTokenMovesTheRegistrationAtTheServerWhenTheArticleListOpens() {
		AlertListActivity list = AlertsTest.list(1);
		pushBox(list).performClick();
		AlertsTest.returnTo(list, AlertsTest.profileLogin(list));
		assertTrue(pushBox(list).isChecked());
		String old = PushRegistration.getRegistrationId(list);

		// the platform hands the app's messaging service a new token
		Intent token = new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "token-" + System.nanoTime());
		Robolectric.buildService(FcmListenerService.class, token).create().startCommand(0, 1);
		list.findViewById(R.id.ivRefresh).performClick();
		// The list moves the registration only when it refreshes, so the code waits until the
		// stored id equals the new token.
		Driver.waitFor(() -> token.getStringExtra("token").equals(PushRegistration.getRegistrationId(list)));
		assertEquals("Not Registered", unregister(1, old));
		// The old token is no longer known to the server and the new one is, which shows the
		// registration moved.
		assertEquals("Unregistered", unregister(1, token.getStringExtra("token")));
	}

	@Test
	public void aPushMessageShowsANotificationThatOpensItsArticle() throws Exception {
		Driver.logIn("reader", "reader123");
		Activity go = tapPush("N2002", "Blood pressure checks move into pharmacies");
		AlertArticleActivity article = Driver.as(AlertArticleActivity.class, Driver.next(go));
		assertTrue(go.isFinishing());
		WebView page = article.findViewById(R.id.wvDocument);
		Driver.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertEquals("Medical News Feed", AlertsTest.text(article.getWindow().getDecorView(), R.id.lblAlertTitle));
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("A pilot scheme lets pharmacists measure and record blood pressure."));
	}

	@Test
	public void aNotificationOpenedAfterTheSessionEndedAsksToLogIn() throws Exception {
		Driver.logIn("reader", "reader123");
		// Expiring all sessions on the web API server makes the app's session invalid before the
		// notification is tapped.
		WebApiServer.expireAllSessions();
		Activity go = tapPush("N2002", "Blood pressure checks move into pharmacies");
		Driver.waitFor(() -> shadowOf(go).peekNextStartedActivity() != null);
		Intent login = shadowOf(go).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("Please log in to view the alert.", login.getStringExtra("errormessage"));
		// The login intent carries the error text and the article, so the alert can open after the
		// login.
		assertEquals("N2002", ((AlertArticle) login.getSerializableExtra("articleinfo")).articleId);
		assertTrue(go.isFinishing());
	}

	/** Without a connection the app asks to log in; closing that question with back leaves the alert. */
	@Test
	public void closingTheLoginQuestionWithBackLeavesTheAlert() throws Exception {
		Driver.logIn("reader", "reader123");
		StatRefClient server = LinkResolver.instance.serverConfig;
		String url = server.mobileDataUrl;
		// Port 1 on the loopback address has no listener, so every request fails to connect.
		server.mobileDataUrl = "https://127.0.0.1:1/MobileData/"; // nothing answers there
		try {
			Activity go = tapPush("N2002", "Blood pressure checks move into pharmacies");
			Driver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& "Go to login?".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
			// Dismissing the dialog with back must finish the GotoAlertActivity instead of going
			// to login.
			ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
			Driver.waitFor(go::isFinishing);
		} finally {
			server.mobileDataUrl = url;
		}
	}

	/** Taps a push after the session ended and logs in again; returns the intent of the screen the login opens. */
	private static Intent logInForPush(String layout) throws Exception {
		// A null value removes the key, which leaves the default layout; "Tablet Layout" makes the
		// login open the tablet shell.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_interface_layout", layout).commit();
		Driver.logIn("reader", "reader123");
		WebApiServer.expireAllSessions();
		Activity go = tapPush("N2002", "Blood pressure checks move into pharmacies");
		LoginActivity login = Driver.as(LoginActivity.class, Driver.next(go));
		UserLoginActivity tab = Driver.tab(login, UserLoginActivity.class);
		Driver.type(tab, R.id.txtUser, "reader");
		Driver.type(tab, R.id.txtPass, "reader123");
		LoginActivity.resetCheckTimer(false); // as a fresh login screen, not one login within ten seconds of the last
		tab.findViewById(R.id.btnUserLogin).performClick();
		Driver.waitFor(() -> shadowOf(tab).peekNextStartedActivity() != null);
		return shadowOf(tab).getNextStartedActivity();
	}

	/** The alert of a notification opened through the login opens once, not again when the title list is re-created. */
	@Test
	public void theTitleListOpensANotificationsAlertOnceNotAgainWhenReCreated() throws Exception {
		// The title list is built from the intent the login started, which carries the alert to
		// open.
		ActivityController<TitleListActivity> titles = Robolectric.buildActivity(TitleListActivity.class, logInForPush(null)).setup();
		assertEquals(AlertArticleActivity.class.getName(), shadowOf(titles.get()).getNextStartedActivity().getComponent().getClassName());
		titles.recreate();
		// After recreation the alert is not started a second time.
		assertNull(shadowOf(titles.get()).peekNextStartedActivity());
	}

	/** In the tablet shell the alert opens in the right pane once; a document opened after it stays when the shell is re-created. */
	@Test
	public void theTabletShellOpensANotificationsAlertOnceNotAgainWhenReCreated() throws Exception {
		ActivityController<TabletActivity> shell = Robolectric.buildActivity(TabletActivity.class, logInForPush("Tablet Layout")).setup();
		// In the tablet shell the alert opens in the right pane and not as a separate screen.
		assertEquals(AlertArticleFragment.class, TabletTest.right(shell.get()).getClass());
		TabletTest.open(shell.get(), 101, 1);
		shell.recreate();
		// After recreation the right pane still holds the document opened later, not the alert.
		assertEquals(DocumentFragment.class, TabletTest.right(shell.get()).getClass());
	}
}
