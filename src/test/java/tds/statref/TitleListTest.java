package tds.statref;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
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
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.titleButton)).getText().toString());
			ImageView cover = row.findViewById(R.id.titleImage);
			Driver.waitFor(() -> isCover(cover.getDrawable()));
		}
	}

	/** A cover from the server: its 60x80 image. */
	static boolean isCover(Drawable d) {
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		return b != null && b.getWidth() == 60 && b.getHeight() == 80;
	}
}
