/*
 * Drives the app under Robolectric from login into a title's table of contents. Both tests tap the
 * first title and then follow each screen that a tap opens, fetching it through Driver.next. The
 * row helper reads every entry by building it through the list's adapter, with no view to reuse,
 * so assertions see freshly bound rows.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/** Job 9: a title's table of contents, down a level and back up, and on to a document. */
@RunWith(RobolectricTestRunner.class)
public class TocTest {

	/** The list row at the position, once the list has it. */
	static View row(Activity screen, int listId, int position) {
		ListView list = screen.findViewById(listId);
		// Waits until both hold, so there is never a null adapter or an index past the end;
		// getCount must exceed position, so position 2 needs at least three rows.
		Driver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aTitleOpensItsLevelsAndADocument() {
		Activity titles = Driver.logIn("reader", "reader123");
		row(titles, R.id.titleList, 0).performClick();
		TocActivity toc = Driver.as(TocActivity.class, Driver.next(titles));
		// Row 0 carries the title itself in txtTitle and imgTitle, while later rows show entries
		// in titleButton; the title text and the cover are waited for together, not asserted at
		// once.
		Driver.waitFor(() -> text(row(toc, R.id.tocList, 0), R.id.txtTitle).equals("Clinical Practice Handbook")
				&& TitleListTest.isCover(((ImageView) row(toc, R.id.tocList, 0).findViewById(R.id.imgTitle)).getDrawable()));
		assertTrue(text(row(toc, R.id.tocList, 0), R.id.txtDescription).contains("3rd edition"));
		assertEquals("Preface", text(row(toc, R.id.tocList, 1), R.id.titleButton));

		// Entry 2 must open another TocActivity one level down, whose row 1 leads on to a
		// DocumentActivity.
		row(toc, R.id.tocList, 2).performClick();
		TocActivity section = Driver.as(TocActivity.class, Driver.next(toc));
		assertEquals("Assessing Hydration", text(row(section, R.id.tocList, 0), R.id.titleButton));
		row(section, R.id.tocList, 1).performClick();
		Driver.as(DocumentActivity.class, Driver.next(section));

		// Back finishes only the section screen, and the contents it came from stay open, which is
		// the way back up a level.
		section.findViewById(R.id.btnBack).performClick();
		assertTrue(section.isFinishing());
		assertFalse(toc.isFinishing());
	}

	/** Re-created twice, the contents keep one working list and the text last typed in their search box. */
	@Test
	public void reCreatedContentsKeepOneWorkingListAndTheirLatestState() {
		Activity titles = Driver.logIn("reader", "reader123");
		row(titles, R.id.titleList, 0).performClick();
		// Through a controller, the contents can be re-created; toc.get() is read again after
		// every recreate, because it then returns the new instance.
		ActivityController<TocActivity> toc = Driver.recreatable(titles, TocActivity.class);
		Driver.type(toc.get(), R.id.txtSearch, "fever");
		toc.recreate();
		Driver.type(toc.get(), R.id.txtSearch, "sepsis");
		toc.recreate();
		// A count of 1 after two re-creations means that re-creating never stacks a second
		// contents list on the first.
		assertEquals(1, Driver.inContainer(toc.get(), R.id.toc_fragment_container));
		// Only the text typed last must come back, not the earlier "fever".
		assertEquals("sepsis", Driver.text(toc.get(), R.id.txtSearch));
		assertEquals("Preface", text(row(toc.get(), R.id.tocList, 1), R.id.titleButton));
		// The re-created list must still respond to a tap, not merely show its rows.
		row(toc.get(), R.id.tocList, 2).performClick();
		Driver.as(TocActivity.class, Driver.next(toc.get()));
	}
}
