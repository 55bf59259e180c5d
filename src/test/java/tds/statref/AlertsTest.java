/*
 * Robolectric tests that drive the alerts screens as a user would. Helpers log in, open the alerts
 * home from the title list menu, tap a product row, and follow each started activity with
 * Driver.next. A finished screen's result reaches its parent only when returnTo replays it, so
 * changed filters reach the article list only after leaving, when rows waits for the reload.
 * Helpers wait with Driver.waitFor for a request or a filled view before reading, and ListView
 * rows exist only after populateItems. The fixed strings match the articles and filter choices
 * served for the accounts used here.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

/** Jobs 18 to 21: alerts home, a product's article list, an article, the filters. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

	/** Logs in, opens the alerts home from the title list's menu and waits for its product rows (1 and 2). */
	static ViewGroup home() {
		// Waits for hasTitles so the title list's request has finished before the menu is opened.
		TitleListActivity titles = Driver.as(TitleListActivity.class, Driver.logIn("reader", "reader123"));
		Driver.waitFor(() -> titles.titleListFragment.hasTitles);
		titles.openOptionsMenu();
		// The title of item 3 is checked before it is clicked, so a reordered menu fails here
		// instead of opening another screen.
		assertEquals("Alerts", shadowOf(titles).getOptionsMenu().findItem(3).getTitle().toString());
		shadowOf(titles).clickMenuItem(3);
		return products(Driver.as(AlertHomeActivity.class, Driver.next(titles)));
	}

	static ViewGroup products(AlertHomeActivity home) {
		ViewGroup root = (ViewGroup) home.homeFragment.getView();
		// Child 0 is not a product row, so a count above one means at least one product row has
		// been added.
		Driver.waitFor(() -> root.getChildCount() > 1);
		return root;
	}

	/** A view's text as shown, "" when hidden. */
	static String text(View in, int id) {
		TextView view = in.findViewById(id);
		// A hidden view gives "" instead of its old text, so a test can assert that a label is not
		// shown.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** Opens a product's article list from the alerts home (1 evidence, 2 news). */
	static AlertListActivity list(int product) {
		// home() logs in again on every call, so each list() call starts from a new login.
		View row = home().getChildAt(product);
		row.performClick();
		// The row's context is the alerts home activity, which started the list.
		return Driver.as(AlertListActivity.class, Driver.next((Activity) row.getContext()));
	}

	/** The list's rows once its request has answered: filters link, push box, then the articles. */
	static ListView rows(AlertListActivity list) {
		ListView view = list.findViewById(R.id.alertList);
		// Both conditions must hold, because reading the children before the request has finished
		// and the adapter is set would see no article rows.
		Driver.waitFor(() -> list.listFragment.pendingTask.isFinished() && view.getAdapter() != null);
		// Robolectric does not lay out the ListView on its own, and populateItems builds the child
		// views so that getChildAt returns rows.
		shadowOf(view).populateItems();
		return view;
	}

	/** Logs the device in to the profile on the login screen the list opened. */
	static Activity profileLogin(AlertListActivity list) {
		MySTATRefAccountLoginActivity login = Driver.as(MySTATRefAccountLoginActivity.class, Driver.next(list));
		Driver.type(login, R.id.txtUser, "pat.lee@example.org");
		Driver.type(login, R.id.txtPass, "alerts123");
		login.findViewById(R.id.btnLogin).performClick();
		// The login screen finishing itself is what signals that the profile login was accepted.
		Driver.waitFor(login::isFinishing);
		return login;
	}

	/** Hands the finished screen's result back to the screen that started it. */
	static void returnTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// Robolectric does not deliver onActivityResult by itself, so this passes the child's
		// result code and intent to the parent.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Leaves the filters; the list gets the result of the screen it started, and reloads. */
	static ListView leave(AlertFiltersActivity filters, AlertListActivity list, Activity started) {
		filters.findViewById(R.id.btnBack).performClick();
		// The list started the login screen, not the filters, so the list receives the login
		// screen's result.
		returnTo(list, started);
		return rows(list);
	}

	/** "Tap Here to Configure Filters" without a profile: the profile login, then the filters. */
	static ListView withProfile(AlertListActivity list) {
		// Row 0 is the filters link, which opens the profile login first when there is no profile.
		rows(list).getChildAt(0).performClick();
		Activity login = profileLogin(list);
		return leave(Driver.as(AlertFiltersActivity.class, Driver.next(login)), list, login);
	}

	/** The names of the filter sections shown. */
	static String sections(AlertFiltersActivity filters) {
		Driver.waitFor(() -> filters.filtersFragment.filterData != null);
		String names = "";
		// There are four fixed section slots, and hidden ones are skipped, so the result lists
		// only the shown sections, for example "Disciplines Categories Populations".
		for (int id : new int[] {R.id.rlAlertFiltersCategory0, R.id.rlAlertFiltersCategory1, R.id.rlAlertFiltersCategory2, R.id.rlAlertFiltersCategory3}) {
			View section = filters.findViewById(id);
			names += section.getVisibility() == View.VISIBLE ? text(section, R.id.lblCategoryName) + " " : "";
		}
		return names.trim();
	}

	/** The choices of the first filter section, as "name=selected ...". */
	static String choices(AlertFiltersActivity filters) {
		ListView list = filters.findViewById(R.id.listAlertFiltersCategory);
		shadowOf(list).populateItems();
		String shown = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			// Every row of the category list is cast to a CheckBox, so a row of any other kind
			// fails the test here.
			CheckBox box = (CheckBox) list.getChildAt(i);
			shown += box.getText() + "=" + box.isChecked() + " ";
		}
		return shown.trim();
	}

	@Test
	public void theMenuOpensTheProductsOfTheAccount() {
		ViewGroup home = home();
		// Three children: the non-product row 0 plus the two products.
		assertEquals(3, home.getChildCount());
		assertEquals("Evidence Alerts", text(home.getChildAt(1), R.id.productButton));
		assertEquals("Medical News Feed", text(home.getChildAt(2), R.id.productButton));
	}

	@Test
	public void aProductListsItsArticlesAndRefreshes() {
		AlertListActivity list = list(1);
		// Before any filter is set, child 2, just after the filters link and push box, is the
		// notice that no filters are configured.
		assertEquals("No matching articles found because you have not yet configured any filters.", text(rows(list).getChildAt(2), R.id.lblNone));

		// Once withProfile has saved the filters, child 2 is the first article.
		View article = withProfile(list).getChildAt(2);
		assertEquals("Rate control first for older patients with atrial fibrillation", text(article, R.id.titleButton));
		// The date label holds day, month and year on separate lines; it is joined here with the
		// journal and the primary category.
		assertEquals("2\nMay\n2024 Heart Rhythm Review Cardiology", text(article, R.id.dateButton) + " "
				+ text(article, R.id.journalButton) + " " + text(article, R.id.primaryCategoryButton));

		list.findViewById(R.id.ivRefresh).performClick();
		// This is asserted before rows() waits, because the title reads Refreshing... only while
		// the reload runs and returns to the product name afterwards.
		assertEquals("Refreshing...", text(list.getWindow().getDecorView(), R.id.lblTitle));
		assertEquals("Heart Rhythm Review", text(rows(list).getChildAt(2), R.id.journalButton));
		assertEquals("Evidence Alerts", text(list.getWindow().getDecorView(), R.id.lblTitle));
	}

	@Test
	public void anArticleOpensAndItsLinkAsksBeforeLeaving() {
		AlertListActivity list = list(2);
		withProfile(list).getChildAt(2).performClick();
		AlertArticleActivity article = Driver.as(AlertArticleActivity.class, Driver.next(list));
		WebView page = article.findViewById(R.id.wvDocument);
		// The article HTML is read only after the web view has received it through
		// loadDataWithBaseURL.
		Driver.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertEquals("Regulator updates warning on a common painkiller", text(article.getWindow().getDecorView(), R.id.lblAlertTitle));
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("New labels advise a lower daily limit for patients with liver disease."));

		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		assertTrue(link.find());
		// A true result means the web view does not load the link itself, and a confirmation
		// dialog opens instead.
		assertTrue(article.articleFragment.webViewClient.shouldOverrideUrlLoading(page, link.group(1)));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Follow Link?", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
		// read its URL.
		Driver.waitFor(() -> shadowOf(article).peekNextStartedActivity() != null);
		assertEquals("https://news.example.org/painkiller-warning", shadowOf(article).getNextStartedActivity().getDataString());
	}

	@Test
	public void newsFiltersAreSavedWhenLeavingAndShapeTheList() {
		AlertListActivity list = list(2);
		// This test logs in step by step instead of calling withProfile, so that a choice can be
		// changed on the filters screen before leaving.
		rows(list).getChildAt(0).performClick();
		Activity login = profileLogin(list);
		AlertFiltersActivity filters = Driver.as(AlertFiltersActivity.class, Driver.next(login));
		assertEquals("Categories", sections(filters));
		assertEquals("Cardiology=true Oncology=false Public Health=false Drug Safety=true", choices(filters));
		((ListView) filters.findViewById(R.id.listAlertFiltersCategory)).getChildAt(0).performClick();
		ListView rows = leave(filters, list, login);
		// A count of 3 is the filters link, the push box and a single article.
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals("Regulator updates warning on a common painkiller", text(rows.getChildAt(2), R.id.titleButton));
	}

	@Test
	public void evidenceFiltersShowThreePrimaryCategoriesWithAllAndNone() {
		AlertListActivity list = list(1);
		rows(list).getChildAt(0).performClick();
		AlertFiltersActivity filters = Driver.as(AlertFiltersActivity.class, Driver.next(profileLogin(list)));
		assertEquals("Disciplines Categories Populations", sections(filters));
		assertEquals("Cardiology=true Infectious Disease=false Endocrinology=false", choices(filters));
		// Picking another primary category swaps the set of sections shown, so Nursing shows four
		// sections.
		filters.findViewById(R.id.rbNursing).performClick();
		assertEquals("Specialties Categories Populations Settings", sections(filters));
		filters.findViewById(R.id.rbRehab).performClick();
		// All and None act on the first section's list, checking or clearing every choice in it.
		filters.findViewById(R.id.lblAll).performClick();
		assertEquals("Physical Therapy=true Occupational Therapy=true", choices(filters));
		filters.findViewById(R.id.lblNone).performClick();
		assertEquals("Physical Therapy=false Occupational Therapy=false", choices(filters));
	}

	/** Turns a screen (recreated from its saved state): it keeps one fragment, which still goes back. */
	private static void turnAndGoBack(ActivityController<? extends FragmentActivity> screen) {
		// recreate() runs the save and restore path as a rotation would. The count of one fails if
		// both a restored fragment and a newly added one remain.
		FragmentActivity turned = screen.recreate().get();
		assertEquals(1, turned.getSupportFragmentManager().getFragments().size());
		turned.findViewById(R.id.btnBack).performClick();
		assertTrue(turned.isFinishing());
	}

	@Test
	public void alertScreensKeepOneWorkingFragmentWhenTurned() {
		AlertListActivity list = list(2);
		withProfile(list).getChildAt(2).performClick();
		// The intent that opened the article is kept so that the article screen can be rebuilt
		// from it alone.
		Intent article = shadowOf(list).getNextStartedActivity();
		turnAndGoBack(Robolectric.buildActivity(AlertHomeActivity.class).setup());
		// The list screen is rebuilt from the intent of the list opened earlier.
		turnAndGoBack(Robolectric.buildActivity(AlertListActivity.class, list.getIntent()).setup());
		turnAndGoBack(Robolectric.buildActivity(AlertArticleActivity.class, article).setup());
	}

	/** Started without an article (or with rank -1), the article screen closes. */
	@Test
	public void anArticleScreenWithoutAnArticleCloses() {
		// setup() runs the screen through create and resume, and with no article it finishes
		// itself during that run.
		assertTrue(Robolectric.buildActivity(AlertArticleActivity.class).setup().get().isFinishing());
	}

	/** Re-created by the system (a rotation), the filters keep one working fragment with the lists of the primary category picked. */
	@Test
	public void aReCreatedFiltersScreenShowsThePrimaryCategoryPicked() {
		AlertListActivity list = list(1);
		rows(list).getChildAt(0).performClick();
		Activity login = profileLogin(list);
		// A controller for the filters screen that the login started, so that recreate() can be
		// called on it.
		ActivityController<AlertFiltersActivity> c = Driver.recreatable(login, AlertFiltersActivity.class);
		assertEquals("Disciplines Categories Populations", sections(c.get()));
		c.get().findViewById(R.id.rbNursing).performClick();
		// After recreate, c.get() returns the new instance, so every later read goes through c
		// instead of an older reference.
		c.recreate();
		AlertFilterListFragment restored = (AlertFilterListFragment) c.get().getSupportFragmentManager().getFragments().get(0);
		Driver.waitFor(() -> restored.filterData != null);
		// The Nursing choice survives recreation, and the first section being Specialties shows
		// the lists loaded are Nursing's, not the default's.
		assertTrue(((RadioButton) restored.getView().findViewById(R.id.rbNursing)).isChecked());
		assertEquals("Specialties", text(restored.getView().findViewById(R.id.rlAlertFiltersCategory0), R.id.lblCategoryName));
		// Index 0 used above is the only fragment, so the restored screen did not add a second
		// one.
		assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
		restored.getView().findViewById(R.id.btnBack).performClick();
		assertTrue(c.get().isFinishing());
	}
}
