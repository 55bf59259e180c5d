/*
 * Checks the title list after login: five titles by name in order, each row with its cover, and a
 * re-created list that still opens a title's contents. coversShown builds each row from the
 * adapter and waits until its cover is a bitmap of the server's cover size, counting only rows
 * that have a cover view.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/** Job 8: the title list with its cover images. */
@RunWith(RobolectricTestRunner.class)
public class TitleListTest {

	@Test
	public void theAccountsTitlesShowWithNamesAndCovers() {
		TitleListActivity screen = Driver.as(TitleListActivity.class, Driver.logIn("reader", "reader123"));
		ListView list = screen.findViewById(R.id.titleList);
		Driver.waitFor(() -> list.getAdapter() != null);
		String[] names = { "Clinical Practice Handbook", "Emergency Care Manual", "Medical Calculators", "Pharmacology Pocket Guide",
				"Pocket Medical Dictionary" };
		for (int i = 0; i < names.length; i++) {
			// Rows come straight from the adapter, so the names are checked in adapter order.
			assertEquals(names[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.titleButton)).getText().toString());
		}
		// Every named title must show a cover, so the count of covered rows equals the number of
		// names.
		assertEquals(names.length, coversShown(screen));
	}

	/** Waits for the title list's rows to show their covers from the server; returns how many covers there are. */
	static int coversShown(TitleListActivity screen) {
		ListView list = screen.findViewById(R.id.titleList);
		Driver.waitFor(() -> list.getAdapter() != null);
		int shown = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ImageView cover = list.getAdapter().getView(i, null, list).findViewById(R.id.titleImage);
			// A row without the cover view is skipped and not counted, so the result can be below
			// the row count.
			if (cover != null) {
				Driver.waitFor(() -> isCover(cover.getDrawable()));
				shown++;
			}
		}
		return shown;
	}

	/** A cover from the server: its 60x80 image. */
	static boolean isCover(Drawable d) {
		// Anything but a bitmap drawable, null included, counts as no cover, and a bitmap of any
		// size other than 60 by 80 fails too.
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		return b != null && b.getWidth() == 60 && b.getHeight() == 80;
	}

	/** Re-created, the title list keeps one working list: a title still opens its contents. */
	@Test
	public void aReCreatedTitleListKeepsOneWorkingList() {
		UserLoginActivity login = Driver.typed("reader", "reader123");
		login.findViewById(R.id.btnUserLogin).performClick();
		// The login click starts the title list, and the controller lets it be re-created before
		// use.
		ActivityController<TitleListActivity> titles = Driver.recreatable(login, TitleListActivity.class);
		titles.recreate();
		// One fragment in the container and no stray screen after re-creation; then the first
		// title must still open its contents.
		assertEquals(1, Driver.inContainer(titles.get(), R.id.toc_fragment_container));
		assertNull(shadowOf(titles.get()).peekNextStartedActivity());
		TocTest.row(titles.get(), R.id.titleList, 0).performClick();
		Driver.as(TocActivity.class, Driver.next(titles.get()));
	}
}
