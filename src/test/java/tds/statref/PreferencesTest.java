/*
 * Preference changes made through the real settings screen are checked three ways: they persist,
 * they update their summaries, and later screens follow them. The helpers open the settings from
 * the login tab's menu, set a value by clicking its row and picking the entry label in the dialog,
 * and read summaries. A login reports which shell was started. Other scenarios reuse open and set,
 * so those two helpers must keep working from a fresh login screen.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.preference.ListPreference;
import android.widget.CheckBox;
import android.widget.ListView;

/** Job 6: the preferences keep their values and summaries; the layout, document font size and search defaults follow them. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/** Taps the preference's row; a list preference's dialog then gets the entry picked, as a user does. */
	static void set(SrPreferenceActivity prefs, String key, String entry) {
		ListView rows = prefs.getListView();
		// Populating makes the shadow list create its row views, so performItemClick below has a
		// view for the matched position.
		shadowOf(rows).populateItems();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are compared by identity with the Preference object, so only the row of that
			// key is clicked.
			if (rows.getItemAtPosition(i) == prefs.findPreference(key)) {
				shadowOf(rows).performItemClick(i);
			}
		}
		// A null entry is for checkbox preferences: the row click alone toggles them and no dialog
		// opens. For example, stemming set this way ends up unchecked on the search screen.
		if (entry != null) {
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// The clicked position is the label's index in the preference's entries, so "Large"
			// selects whichever position that label holds.
			shadowOf(dialog.getListView()).performItemClick(Arrays.asList(((ListPreference) prefs.findPreference(key)).getEntries()).indexOf(entry));
			dialog.dismiss(); // what the click posts to the dialog's window, which Robolectric leaves unattached
		}
		// Running the main looper's posted work lets the new value and summary settle before the
		// caller reads them.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String summary(SrPreferenceActivity prefs, String key) {
		return prefs.findPreference(key).getSummary().toString();
	}

	/** The preferences, from the login screen's menu. */
	static SrPreferenceActivity open() {
		UserLoginActivity tab = Driver.tab(Driver.loginScreen(), UserLoginActivity.class);
		// On the login tab's menu, item 1 opens the preferences.
		shadowOf(tab).clickMenuItem(1);
		return Driver.as(SrPreferenceActivity.class, Driver.next(tab));
	}

	/** Logs in on a new login screen and returns the name of the shell it opens. */
	static String shellAfterLogin() {
		UserLoginActivity tab = Driver.typed("reader", "reader123");
		tab.findViewById(R.id.btnUserLogin).performClick();
		// Login finishes asynchronously, so the started activity is read only after it appears.
		Driver.waitFor(() -> shadowOf(tab).peekNextStartedActivity() != null);
		return shadowOf(tab).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void preferencesKeepTheirValuesAndSetTheLayoutFontAndSearchDefaults() {
		SrPreferenceActivity prefs = open();
		set(prefs, "pref_interface_layout", "Tablet Layout");
		assertEquals("Tablet Layout.  Changes take effect when you return to the login screen.", summary(prefs, "pref_interface_layout"));
		assertEquals(TabletActivity.class.getName(), shellAfterLogin());

		set(prefs, "pref_interface_layout", "Phone Layout");
		set(prefs, "pref_doc_font_size", "Large");
		set(prefs, "pref_tts_speed", "125%");
		set(prefs, "pref_tts_pitch", "High");
		set(prefs, "pref_stemming", null);
		set(prefs, "pref_filter_headings", null);
		// A newly opened settings screen reads the stored values, which proves they were saved and
		// not just kept in the old screen.
		SrPreferenceActivity again = open();
		assertEquals("Phone Layout", summary(again, "pref_interface_layout"));
		assertEquals("Large\nAffects text size in documents and search results.", summary(again, "pref_doc_font_size"));
		// The "125%" entry stores a value whose summary reads 1.25.
		assertEquals("1.25", summary(again, "pref_tts_speed"));
		assertEquals("High", summary(again, "pref_tts_pitch"));

		TitleListActivity titles = SearchTest.titles();
		DocumentActivity doc = DocumentTest.open(titles, 0, 1);
		// The Large font size also changes the CSS injected into the document, here the contents
		// path at 12.0pt.
		assertTrue(DocumentTest.loaded(doc).contains(".tocPath{font-size: 12.0pt;}"));
		assertEquals(24, ((android.webkit.WebView) doc.findViewById(R.id.wvDocument)).getSettings().getDefaultFontSize());
		shadowOf(titles).clickMenuItem(1);
		SearchActivity search = Driver.as(SearchActivity.class, Driver.next(titles));
		// Both checkboxes were toggled once with a null entry: stemming shows unchecked and
		// headings checked. Tables was never touched and stays unchecked.
		assertFalse(((CheckBox) search.findViewById(R.id.cbStemming)).isChecked());
		assertTrue(((CheckBox) search.findViewById(R.id.cbHeadings)).isChecked());
		assertFalse(((CheckBox) search.findViewById(R.id.cbTables)).isChecked());
	}
}
