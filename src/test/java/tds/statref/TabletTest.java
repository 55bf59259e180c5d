/*
 * Runs the tablet shell that login opens when the layout preference asks for it, with a tab host
 * on the left and fragments in a right pane. shell writes the preference, logs in, checks that the
 * started intent is TabletActivity and builds that activity from it. tab and right flush pending
 * fragment transactions before looking up the tab fragment by tag or the pane fragment by id, and
 * right also idles a second for the fade. loaded finishes the pane's page and replays its
 * DocInfoReceived call so the title shows. open and startScreen hand the shell a bundle with fxid
 * and docid.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

/** Job 24: the tablet shell, its tabs (titles, search, bookmarks, alerts) and its right pane. */
@RunWith(RobolectricTestRunner.class)
public class TabletTest {

	/** Sets the layout preference (null: Automatic), logs in and starts the screen the login opens. */
	static ActivityController<TabletActivity> shell(String layout) {
		// Android treats putString with null as removing the key, which is how null leaves the
		// layout at Automatic; commit writes at once, before the login reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_interface_layout", layout).commit();
		UserLoginActivity login = Driver.typed("reader", "reader123");
		login.findViewById(R.id.btnUserLogin).performClick();
		// The next screen's intent is awaited, then taken, and the test builds the shell from it
		// itself.
		Driver.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(TabletActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(TabletActivity.class, next).setup();
	}

	static TabletActivity tablet() {
		return shell("Tablet Layout").get();
	}

	static TextView text(View in, int id) {
		return in.findViewById(id);
	}

	/** Picks a tab (0 titles, 1 search, 2 bookmarks, 3 alerts); Robolectric's TabHost draws no indicators. */
	static void tap(TabletActivity t, int index) {
		((TabHost) t.findViewById(android.R.id.tabhost)).setCurrentTab(index);
	}

	static Fragment tab(TabletActivity t, String tag) {
		// Without executing pending transactions, a lookup right after a tab switch could return
		// the previous fragment or null.
		t.getSupportFragmentManager().executePendingTransactions();
		return t.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The right pane's fragment, once its fade has ended. */
	static Fragment right(TabletActivity t) {
		t.getSupportFragmentManager().executePendingTransactions();
		// A second of looper time lets the pane's fade finish, so the fragment found is the one
		// now shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return t.getSupportFragmentManager().findFragmentById(R.id.rightFrame);
	}

	/** A list row of the fragment the tab shows. */
	static View row(TabletActivity t, String tab, int listId, int position) {
		ListView list = tab(t, tab).getView().findViewById(listId);
		Driver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		// getView with no recycled view builds a fresh, unattached row for that position.
		return list.getAdapter().getView(position, null, list);
	}

	/** Lets the right pane's page report its details as its script does; returns the title shown. */
	static String loaded(TabletActivity t) throws Exception {
		View pane = right(t).getView();
		WebView view = pane.findViewById(R.id.wvDocument);
		Driver.waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		// The shadow web view never finishes a page by itself, so onPageFinished is called with
		// the view before the page's detail report is replayed.
		shadowOf(view).getWebViewClient().onPageFinished(view, null);
		SearchTest.script(t, R.id.wvDocument, "DocInfoReceived", "DocInfoReceived");
		return text(pane, R.id.txtDocTitle).getText().toString();
	}

	/** Opens a document as a screen's launcher does. */
	static String open(TabletActivity t, int fxid, int docid) throws Exception {
		Bundle b = new Bundle();
		b.putInt("fxid", fxid);
		b.putInt("docid", docid);
		// The bundle names document 2 of title 101 or similar pairs; launch takes it as the phone
		// screens would, and here it lands in the right pane.
		t.launch(DocumentActivity.class, b);
		return loaded(t);
	}

	@Test
	public void aTitlesContentsFillTheTabItsDocumentsTheRightPaneAndTheContentsFollow() throws Exception {
		TabletActivity t = tablet();
		// Until a document opens, the pane shows the splash fragment.
		assertEquals(SplashFragment.class, right(t).getClass());
		// The second title's direct-to-document button opens Airway Assessment, and the contents
		// tab follows to that section.
		row(t, "toc", R.id.titleList, 1).findViewById(R.id.directToDocument).performClick();
		assertEquals("Airway Assessment", loaded(t));
		// the tab's contents follow the document to its section, and go back up to its title
		assertEquals("Airway Assessment", TocTest.text(row(t, "toc", R.id.tocList, 0), R.id.titleButton));
		tab(t, "toc").getView().findViewById(R.id.btnBack).performClick();
		assertEquals("Circulation", TocTest.text(row(t, "toc", R.id.tocList, 2), R.id.titleButton));

		// Back up to the title list, then into the first title, its third contents row and that
		// row's second entry, which is a document.
		tab(t, "toc").getView().findViewById(R.id.btnBack).performClick();
		row(t, "toc", R.id.titleList, 0).performClick();
		row(t, "toc", R.id.tocList, 2).performClick();
		row(t, "toc", R.id.tocList, 1).performClick();
		assertEquals("Replacing Fluids", loaded(t));
		// a document opened from the contents leaves them in place
		assertEquals("Assessing Hydration", TocTest.text(row(t, "toc", R.id.tocList, 0), R.id.titleButton));
	}

	@Test
	public void theSearchTabSearchesShowsResultsAndOpensOneInTheRightPane() throws Exception {
		TabletActivity t = tablet();
		tap(t, 1);
		View search = tab(t, "search").getView();
		Driver.waitFor(() -> search.findViewById(R.id.btnSearch).getVisibility() == View.VISIBLE);
		text(search, R.id.txtSearch).setText("hypoglycemia");
		search.findViewById(R.id.btnSearch).performClick();
		Driver.waitFor(() -> tab(t, "search") instanceof ResultFragment);
		SearchTest.script(t, R.id.wvResults, "ResultClicked", "ResultClicked");
		assertEquals("Insulin", loaded(t));
	}

	@Test
	public void theBookmarksTabOpensABookmarkAndEditsItInTheRightPane() throws Exception {
		TabletActivity t = tablet();
		open(t, 101, 2);
		// CreateNote is called on the page bridge as the page would, for anchor "3" with the note
		// text Monitoring.
		right(t).getView().findViewById(R.id.ivBookmarkAdd).performClick();
		((DocumentFragment.DocumentJavascriptInterface) shadowOf((WebView) t.findViewById(R.id.wvDocument)).getJavascriptInterface("interface")).CreateNote("3", "Monitoring");
		assertEquals("Bookmark Saved: Monitoring", Driver.toast());
		// Another document is opened first, so opening the bookmark has to replace the pane.
		open(t, 101, 1);

		tap(t, 2);
		Fragment shown = right(t);
		row(t, "bookmarks", android.R.id.list, 0).findViewById(R.id.rlNoteButton).performClick();
		// The old pane fragment is kept so the wait ends when a new one replaces it; the bookmark
		// then scrolls to its saved anchor 3.
		Driver.waitFor(() -> right(t) != shown);
		assertEquals("Assessing Hydration", loaded(t));
		assertEquals("javascript:AndroidScrollTo('3', false, 'unspecified');", shadowOf((WebView) t.findViewById(R.id.wvDocument)).getLastLoadedUrl());

		// Edit shows the note in the right pane; after back, the changed text must appear in the
		// bookmark row and the pane return to the document.
		row(t, "bookmarks", android.R.id.list, 0).findViewById(R.id.btnEdit).performClick();
		TextView note = text(right(t).getView(), R.id.txtNote);
		assertEquals("Monitoring", note.getText().toString());
		note.setText("Weigh daily");
		right(t).getView().findViewById(R.id.btnBack).performClick();
		assertEquals(DocumentFragment.class, right(t).getClass());
		assertEquals("Weigh daily", TocTest.text(row(t, "bookmarks", android.R.id.list, 0), R.id.txtBody));
	}

	@Test
	public void theAlertsTabShowsProductsArticlesFiltersAndAnArticleInTheRightPane() {
		// The controller is kept because the shell is paused and resumed after the account login.
		ActivityController<TabletActivity> c = shell("Tablet Layout");
		TabletActivity t = c.get();
		tap(t, 3);
		ViewGroup products = (ViewGroup) tab(t, "alerts").getView();
		// Child 2 exists only once the product list has loaded, hence the count wait before
		// tapping it.
		Driver.waitFor(() -> products.getChildCount() > 2);
		products.getChildAt(2).performClick();
		row(t, "alerts", R.id.alertList, 0).findViewById(R.id.btnConfigureFilters).performClick();

		// Configuring filters first needs the account login, a separate screen started from the
		// shell, whose result AlertsTest.returnTo hands back.
		MySTATRefAccountLoginActivity login = Driver.as(MySTATRefAccountLoginActivity.class, Driver.next(t));
		Driver.type(login, R.id.txtUser, "pat.lee@example.org");
		Driver.type(login, R.id.txtPass, "alerts123");
		login.findViewById(R.id.btnLogin).performClick();
		Driver.waitFor(login::isFinishing);
		AlertsTest.returnTo(t, login);
		// The shell is paused and resumed after that result, before the filter fragment is read
		// from the alerts tab.
		c.pause().resume();
		AlertFilterListFragment filters = (AlertFilterListFragment) tab(t, "alerts");
		Driver.waitFor(() -> filters.filterData != null);
		filters.getView().findViewById(R.id.btnBack).performClick();

		// Row 2 of the alert list is an article, and tapping it must show that same title in the
		// right pane.
		View article = row(t, "alerts", R.id.alertList, 2);
		assertEquals("Regulator updates warning on a common painkiller", AlertsTest.text(article, R.id.titleButton));
		article.performClick();
		View pane = right(t).getView();
		Driver.waitFor(() -> shadowOf((WebView) pane.findViewById(R.id.wvDocument)).getLastLoadDataWithBaseURL() != null);
		assertEquals("Regulator updates warning on a common painkiller", AlertsTest.text(pane, R.id.lblAlertTitle));
	}

	@Test
	public void backStepsThroughTheRightPanesHistoryAndThenAsksToLogOut() throws Exception {
		TabletActivity t = tablet();
		open(t, 101, 1);
		open(t, 102, 1);
		// Two opens make a history of two; each back press steps one entry, to the first title's
		// Preface and then to the splash.
		right(t).getView().findViewById(R.id.btnBack).performClick();
		assertEquals("Preface", loaded(t));
		right(t).getView().findViewById(R.id.btnBack).performClick();
		assertEquals(SplashFragment.class, right(t).getClass());

		// With the pane's history empty, back asks to log out, and confirming finishes the shell.
		t.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure?", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(t.isFinishing());
	}

	/** shell() checks that the login opens the tablet shell. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void automaticOpensTheTabletShellOnATabletSizedScreen() {
		// A null layout removes the preference; on this xlarge landscape screen, shell's own
		// assertion is what shows the tablet shell was chosen.
		shell(null);
	}

	/** Re-created by the system, the shell with its idle pane goes back to the login instead of crashing. */
	@Test
	public void aReCreatedShellReturnsToTheLoginScreen() {
		ActivityController<TabletActivity> c = shell("Tablet Layout");
		right(c.get());
		// Re-created once its pane has settled, the shell must start the login screen.
		c.recreate();
		assertEquals(LoginActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/** A document shown through startScreen, without a history entry, loads in the right pane. */
	@Test
	public void aDocumentShownWithoutAHistoryEntryLoads() throws Exception {
		TabletActivity t = tablet();
		Bundle b = new Bundle();
		b.putInt("fxid", 101);
		b.putInt("docid", 1);
		// The bundle goes straight to startScreen, skipping launch, and the pane must still load
		// the Preface.
		t.startScreen(b);
		assertEquals("Preface", loaded(t));
	}
}
