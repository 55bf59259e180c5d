/*
 * Checks the spelling-suggestions screen that a search with no hits opens from the title list,
 * reusing SearchTest's login, search and view-finding helpers. Tapping a suggestion copies it into
 * the search box, and the search button then runs it to a results screen. A query with neither
 * hits nor suggestions only shows a toast, and the suggestions screen still works after
 * re-creation.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 13: spelling suggestions for a misspelt query, and search again with one. */
@RunWith(RobolectricTestRunner.class)
public class SpellingTest {

	@Test
	public void aChosenSuggestionSearchesAgain() {
		TitleListActivity list = SearchTest.titles();
		SearchTest.search(list, "fevr");
		SpellingSuggestionsActivity spelling = Driver.as(SpellingSuggestionsActivity.class, Driver.next(list));
		// The heading fills in once the suggestions arrive, so waiting on it keeps the lookup
		// below from running on an empty table.
		Driver.waitFor(() -> Driver.text(spelling, R.id.txtHeading).startsWith("No results were found for \"fevr\""));
		// withText returns null when no suggestion reads exactly "fever", and the click then fails
		// the test.
		SearchTest.withText(spelling.findViewById(R.id.tblSpellingSuggestions), "fever").performClick();
		assertEquals("fever", Driver.text(spelling, R.id.txtSearch));
		spelling.findViewById(R.id.btnSearch).performClick();
		ResultActivity results = Driver.as(ResultActivity.class, Driver.next(spelling));
		assertTrue(SearchTest.page(results, R.id.wvResults, "ResultClicked").contains("Fever After Surgery"));
		assertEquals("3 Results for: fever", Driver.text(results, R.id.lblTitle));
	}

	@Test
	public void aQueryWithNoHitsAndNoSuggestionsShowsAToast() {
		TitleListActivity list = SearchTest.titles();
		SearchTest.search(list, "qwxzk");
		// No screen is taken from Driver.next here; the toast is the only outcome checked.
		assertEquals("No results were found.", Driver.toast());
	}

	/** Re-created, the suggestions screen keeps one working fragment: a chosen suggestion still searches. */
	@Test
	public void aReCreatedSuggestionsScreenKeepsOneWorkingFragment() {
		TitleListActivity list = SearchTest.titles();
		SearchTest.search(list, "fevr");
		ActivityController<SpellingSuggestionsActivity> spelling = Driver.recreatable(list, SpellingSuggestionsActivity.class);
		// Re-created once before use, so the rebuilt screen must load its own suggestions and
		// search with them.
		spelling.recreate();
		assertEquals(1, Driver.inContainer(spelling.get(), R.id.generic_container));
		Driver.waitFor(() -> Driver.text(spelling.get(), R.id.txtHeading).startsWith("No results were found for \"fevr\""));
		SearchTest.withText(spelling.get().findViewById(R.id.tblSpellingSuggestions), "fever").performClick();
		spelling.get().findViewById(R.id.btnSearch).performClick();
		Driver.as(ResultActivity.class, Driver.next(spelling.get()));
	}
}
