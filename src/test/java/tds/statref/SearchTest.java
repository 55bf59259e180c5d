/*
 * Drives searches from the title list, a table of contents, the advanced search screen and the
 * results screen, and checks hit counts, paging, opening a hit and what survives re-creation.
 * Robolectric's web view runs no page script, so page waits for HTML holding a marker. script then
 * finds the first call of a bridge function in that HTML, and call invokes the method of that name
 * on the view's "interface" object and idles the main looper. titles logs in and waits for titles,
 * search types a query and taps the search icon, and openFirstResult chains these to a document
 * screen.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import tds.statref.model.LinkResolver;

/** Job 12: search from the title list, a table of contents and the search screen; result pages; open a result. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	static TitleListActivity titles() {
		TitleListActivity list = Driver.as(TitleListActivity.class, Driver.logIn("reader", "reader123"));
		Driver.waitFor(() -> list.titleListFragment.hasTitles);
		return list;
	}

	/** The HTML the web view was last given, once it holds the text. */
	static String page(Activity a, int id, String text) {
		WebView view = a.findViewById(id);
		// Both tests are needed: before the first load the shadow holds no record, and an earlier
		// load may lack the text, so the wait ends only on a load that holds it.
		Driver.waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null && shadowOf(view).getLastLoadDataWithBaseURL().data.contains(text));
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/** Once the page holds the text, calls the app's script interface as its first call "fn('a', 'b', ...)" would. */
	static void script(Activity a, int id, String text, String fn) throws Exception {
		String html = page(a, id, text);
		// The lazy group stops at the first "')", so only the first call is used. For
		// ResultClicked('1', '1', '0', '') the group is "1', '1', '0', '", and the split gives 1,
		// 1, 0 and an empty string. The -1 limit keeps that trailing empty string, so four
		// arguments still match a four-parameter method.
		Matcher m = Pattern.compile(fn + "\\('(.*?)'\\)").matcher(html);
		// A page that holds the text but no such call fails here instead of silently calling
		// nothing.
		assertTrue(m.find());
		call(a, id, fn, m.group(1).split("', ?'", -1));
	}

	/** Calls the app's script interface "interface" of the web view as the page's script does. */
	static void call(Activity a, int id, String fn, Object... args) throws Exception {
		Object bridge = shadowOf((WebView) a.findViewById(id)).getJavascriptInterface("interface");
		for (Method method : bridge.getClass().getMethods()) {
			// Methods are chosen by name and argument count only, so every overload of that arity
			// is invoked, and when none matches nothing is called and no error is raised.
			if (method.getName().equals(fn) && method.getParameterCount() == args.length) {
				method.invoke(bridge, args);
			}
		}
		// Idling the main looper runs whatever the bridge posted, such as starting the next
		// screen, before the caller looks for it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static View row(ListView list, String text) {
		// The shadow list builds its rows only when asked, so they are populated before the text
		// lookup.
		shadowOf(list).populateItems();
		return shadowOf(list).findItemContainingText(text);
	}

	/** The first view under the root that shows exactly this text. */
	static View withText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		// Depth-first, children in order; the instanceof test in the loop condition stops at
		// leaves, and null means no view under root shows exactly that text.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Types the query in the screen's search box and taps its search button. */
	static void search(Activity screen, String query) {
		Driver.type(screen, R.id.txtSearch, query);
		screen.findViewById(R.id.ivSearchButton).performClick();
	}

	/** Searches from the title list and opens the first result's document. */
	static DocumentActivity openFirstResult(String query) throws Exception {
		TitleListActivity list = titles();
		search(list, query);
		ResultActivity results = Driver.as(ResultActivity.class, Driver.next(list));
		// Marker and function share a name: the page is awaited until it holds a ResultClicked
		// call, and that first call is made, standing for a tap on the first result.
		script(results, R.id.wvResults, "ResultClicked", "ResultClicked");
		return Driver.as(DocumentActivity.class, Driver.next(results));
	}

	@Test
	public void quickSearchFromTheTitleListPagesOpensAHitAndStepsOn() throws Exception {
		TitleListActivity list = titles();
		search(list, "the");
		ResultActivity results = Driver.as(ResultActivity.class, Driver.next(list));
		page(results, R.id.wvResults, "ResultClicked");
		// Twelve hits give two page buttons; page two shows the twelfth row, and back on page one
		// the tenth row is awaited before the first result there is opened.
		assertEquals("12 Results for: the", Driver.text(results, R.id.lblTitle));
		ViewGroup pages = results.findViewById(R.id.hllPageNumbers);
		assertEquals(2, pages.getChildCount());
		pages.getChildAt(1).performClick();
		page(results, R.id.wvResults, "12.</td>");
		pages.getChildAt(0).performClick();
		script(results, R.id.wvResults, "10.</td>", "ResultClicked");
		DocumentActivity doc = Driver.as(DocumentActivity.class, Driver.next(results));
		// Replaying the document's detail report makes the screen select the first match; the
		// match arrow steps SelectMatch from index 0 to 1, and the result arrow opens the next hit
		// as a new document screen.
		script(doc, R.id.wvDocument, "DocInfoReceived", "DocInfoReceived");
		WebView page = doc.findViewById(R.id.wvDocument);
		assertEquals("javascript:SelectMatch('1', 0, false);", shadowOf(page).getLastLoadedUrl());
		doc.findViewById(R.id.imgMatchRight).performClick();
		assertEquals("javascript:SelectMatch('2', 1, false);", shadowOf(page).getLastLoadedUrl());
		doc.findViewById(R.id.imgResultRight).performClick();
		DocumentActivity next = Driver.as(DocumentActivity.class, Driver.next(doc));
		assertTrue(page(next, R.id.wvDocument, "DocInfoReceived").contains("id=\"hit1\""));
		// a new query from the results searches again there
		search(results, "fever");
		Driver.waitFor(() -> Driver.text(results, R.id.lblTitle).equals("3 Results for: fever"));
	}

	@Test
	public void searchFromATableOfContentsKeepsToItsTitle() throws Exception {
		TitleListActivity list = titles();
		row(list.findViewById(R.id.titleList), "Clinical Practice Handbook").performClick();
		TocActivity toc = Driver.as(TocActivity.class, Driver.next(list));
		search(toc, "fever");
		ResultActivity results = Driver.as(ResultActivity.class, Driver.next(toc));
		assertTrue(page(results, R.id.wvResults, "ResultClicked").contains("Fever After Surgery"));
		assertEquals("1 Result for: fever", Driver.text(results, R.id.lblTitle));
	}

	@Test
	public void advancedSearchHonoursTitleStemmingAndFilters() throws Exception {
		TitleListActivity list = titles();
		// Menu item 1 of the title list opens the advanced search screen, whose search button
		// stays hidden until it is ready, hence the visibility wait.
		shadowOf(list).clickMenuItem(1);
		SearchActivity search = Driver.as(SearchActivity.class, Driver.next(list));
		Driver.waitFor(() -> search.findViewById(R.id.btnSearch).getVisibility() == View.VISIBLE);
		// With one title picked and stemming ticked, the plural query is expected to give exactly
		// one hit, from that title.
		pick(search.findViewById(R.id.spinnerTitles), "Pharmacology Pocket Guide");
		((CheckBox) search.findViewById(R.id.cbStemming)).setChecked(true);
		((CheckBox) search.findViewById(R.id.cbHeadings)).setChecked(true);
		Driver.type(search, R.id.txtSearch, "hypoglycemias");
		search.findViewById(R.id.btnSearch).performClick();
		ResultActivity results = Driver.as(ResultActivity.class, Driver.next(search));
		assertTrue(page(results, R.id.wvResults, "ResultClicked").contains("Insulin"));
		assertEquals("1 Result for: hypoglycemias", Driver.text(results, R.id.lblTitle));
	}

	/** Picks the title in the search screen's title spinner. */
	private static void pick(Spinner titles, String title) {
		// Only an exact match selects; an unknown title leaves the spinner as it was without
		// failing, so a later assertion has to catch a wrong name.
		for (int i = 0; i < titles.getCount(); i++) {
			if (titles.getItemAtPosition(i).equals(title)) {
				titles.setSelection(i);
			}
		}
	}

	/** Re-created twice, the search and result screens keep one working fragment with the latest state. */
	@Test
	public void reCreatedSearchAndResultScreensKeepOneWorkingFragmentWithTheirLatestState() throws Exception {
		TitleListActivity list = titles();
		shadowOf(list).clickMenuItem(1);
		// Two re-creations with a new query typed between them check that the latest text, not the
		// first, comes back, that the container holds one fragment, and that the picked title and
		// search button still work.
		ActivityController<SearchActivity> search = Driver.recreatable(list, SearchActivity.class);
		Driver.waitFor(() -> search.get().findViewById(R.id.btnSearch).getVisibility() == View.VISIBLE);
		pick(search.get().findViewById(R.id.spinnerTitles), "Pharmacology Pocket Guide");
		Driver.type(search.get(), R.id.txtSearch, "fever");
		search.recreate();
		Driver.type(search.get(), R.id.txtSearch, "insulin");
		search.recreate();
		assertEquals(1, Driver.inContainer(search.get(), R.id.generic_container));
		assertEquals("insulin", Driver.text(search.get(), R.id.txtSearch));
		Driver.waitFor(() -> search.get().findViewById(R.id.btnSearch).getVisibility() == View.VISIBLE);
		assertEquals("Pharmacology Pocket Guide", ((Spinner) search.get().findViewById(R.id.spinnerTitles)).getSelectedItem());
		search.get().findViewById(R.id.btnSearch).performClick();
		Driver.as(ResultActivity.class, Driver.next(search.get()));

		// The same check for the results screen, which reloads its page after each re-creation
		// before the next query is typed.
		search(list, "the");
		ActivityController<ResultActivity> results = Driver.recreatable(list, ResultActivity.class);
		page(results.get(), R.id.wvResults, "ResultClicked");
		Driver.type(results.get(), R.id.txtSearch, "fever");
		results.recreate();
		page(results.get(), R.id.wvResults, "ResultClicked");
		Driver.type(results.get(), R.id.txtSearch, "insulin");
		results.recreate();
		assertEquals(1, Driver.inContainer(results.get(), R.id.generic_container));
		assertEquals("insulin", Driver.text(results.get(), R.id.txtSearch));
		script(results.get(), R.id.wvResults, "ResultClicked", "ResultClicked");
		Driver.as(DocumentActivity.class, Driver.next(results.get()));
	}

	@Test
	public void aSearchThatCannotReachTheServerClosesItsProgress() {
		TitleListActivity list = titles();
		shadowOf(list).clickMenuItem(1);
		SearchActivity search = Driver.as(SearchActivity.class, Driver.next(list));
		Driver.waitFor(() -> search.findViewById(R.id.btnSearch).getVisibility() == View.VISIBLE);
		// The server address sits on a shared static, so it is saved first and put back in
		// finally, even when the assertion fails, so nothing later reads the changed address.
		String api = LinkResolver.instance.serverConfig.mobileDataUrl;
		try {
			// the network is lost: nothing answers on the server's address
			LinkResolver.instance.serverConfig.mobileDataUrl = api.replace(":8443/", ":9/");
			// Old toasts are cleared so the toast read below can only come from this search.
			ShadowToast.reset();
			Driver.type(search, R.id.txtSearch, "fever");
			search.findViewById(R.id.btnSearch).performClick();
			assertEquals("Unable to reach the server. Please check your internet connection.", Driver.toast());
		} finally {
			LinkResolver.instance.serverConfig.mobileDataUrl = api;
		}
		// Checked once the address is restored: the progress dialog opened by the search must be
		// closed after the failure is reported.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aResultTappedAsTheResultsCloseOpensNothing() throws Exception {
		TitleListActivity list = titles();
		search(list, "fever");
		ActivityController<ResultActivity> results = Driver.recreatable(list, ResultActivity.class);
		page(results.get(), R.id.wvResults, "ResultClicked");
		Object bridge = shadowOf((WebView) results.get().findViewById(R.id.wvResults)).getJavascriptInterface("interface");
		// The bridge is taken before the screen is torn down, standing for a tap that arrives as
		// the screen closes; the call made after destroy must start no activity.
		results.pause().stop().destroy();
		bridge.getClass().getMethod("ResultClicked", String.class, String.class, String.class, String.class).invoke(bridge, "1", "1", "0", "");
		assertNull(shadowOf(results.get()).getNextStartedActivity());
	}
}
