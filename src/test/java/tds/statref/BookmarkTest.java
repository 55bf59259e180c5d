/*
 * Drives the bookmark screens end to end against WebApiServer. openDocument reaches a loaded
 * document, and addBookmark presses the bookmark button and then plays the page script's
 * CreateNote callback by hand, returning the toast. bookmarks opens BookmarkListActivity from a
 * screen's menu, row builds a list row from the adapter, and edit moves from a row to
 * BookmarkEditActivity. Every later step needs a document whose page has been through
 * DocumentTest.loaded. The last test changes the shared LinkResolver.instance.serverConfig address
 * and puts it back in a finally block.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import tds.statref.model.LinkResolver;
import tds.statref.model.StatRefClient;
import tds.statref.util.LoadingDialog;

/** Job 15: bookmarks, added from a document, listed, opened, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	/** Logs in and opens a document of the first title through its contents (DocumentTest's helpers), its page loaded. */
	static DocumentActivity openDocument(String user, int... rows) {
		// The password is always the user name followed by "123". The rows are contents rows
		// tapped in order under title 0: for example 2, 0 taps row 2, then row 0 on the page it
		// opens, which here reaches "Assessing Hydration".
		DocumentActivity doc = DocumentTest.open(Driver.logIn(user, user + "123"), 0, rows);
		// Runs the page's finish and DocInfoReceived callbacks before anything is bookmarked, so
		// the screen is in the state a shown page leaves it in.
		DocumentTest.loaded(doc);
		return doc;
	}

	/** Taps the bookmark button; the page's script hands the top block's anchor and text to the app. */
	static String addBookmark(DocumentActivity doc, String anchor, String text) {
		// Driver.toast returns as soon as any toast exists. Without this reset, a toast from an
		// earlier bookmark would be returned straight away.
		ShadowToast.reset();
		doc.findViewById(R.id.ivBookmarkAdd).performClick();
		ShadowWebView page = shadowOf((WebView) doc.findViewById(R.id.wvDocument));
		// The button saves nothing itself. It asks the page's script, and that request is checked
		// here as the last URL loaded into the WebView.
		assertEquals("javascript:AndroidCreateNote();", page.getLastLoadedUrl());
		((DocumentFragment.DocumentJavascriptInterface) page.getJavascriptInterface("interface")).CreateNote(anchor, text);
		// The text comes from the save's outcome, for example "Bookmark Saved: Monitoring" or the
		// server's refusal.
		return Driver.toast();
	}

	/** Opens the bookmark list from a screen's menu. */
	static ActivityController<BookmarkListActivity> bookmarks(Activity from) {
		// Item Menu.FIRST + 1 is the one that opens the bookmark list. Robolectric only records
		// the started intent, so the list is built from it next.
		shadowOf(from).clickMenuItem(Menu.FIRST + 1);
		// getNextStartedActivity consumes the intent, so a second call would not see this one
		// again.
		return Robolectric.buildActivity(BookmarkListActivity.class, shadowOf(from).getNextStartedActivity()).setup();
	}

	/**
	 * Builds a new view from the adapter's current data (no view to reuse) rather than reading the
	 * one on screen, so it reflects the list after a reload. Clicks on it reach whatever listeners
	 * the adapter attaches.
	 */
	static View row(ActivityController<BookmarkListActivity> list, int position) {
		ListView rows = list.get().findViewById(android.R.id.list);
		return rows.getAdapter().getView(position, null, rows);
	}

	/** Taps a row's edit button: the list gives way to the edit screen. */
	static ActivityController<BookmarkEditActivity> edit(ActivityController<BookmarkListActivity> list, int position) {
		row(list, position).findViewById(R.id.btnEdit).performClick();
		// Stops the list as the system would when another screen covers it, so the
		// restart/start/resume calls later bring it back the way a real return does.
		list.pause().stop();
		return Robolectric.buildActivity(BookmarkEditActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
	}

	/**
	 * Confirms the latest dialog and runs the main looper, so work posted by the positive button
	 * (a delete, a message) has finished when this returns.
	 */
	static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aBookmarkAddedInADocumentIsListedAndOpensItsDocumentAtTheBookmarkedPlace() {
		DocumentActivity doc = openDocument("reader", 2, 0);
		assertEquals("Bookmark Saved: Monitoring", addBookmark(doc, "3", "Monitoring"));
		ActivityController<BookmarkListActivity> list = bookmarks(doc);
		View row = row(list, 0);
		assertEquals("Assessing Hydration", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
		row.findViewById(R.id.rlNoteButton).performClick();
		// The row's note button starts the document the bookmark belongs to.
		DocumentActivity opened = Driver.as(DocumentActivity.class, Driver.next(list.get()));
		DocumentTest.loaded(opened);
		assertEquals("Assessing Hydration", opened.getTitle().toString());
		// The reopened document scrolls to the saved anchor, '3', the same anchor passed to
		// addBookmark.
		assertEquals("javascript:AndroidScrollTo('3', false, 'unspecified');", shadowOf((WebView) opened.findViewById(R.id.wvDocument)).getLastLoadedUrl());
	}

	@Test
	public void editsAreKeptAndDeletesAskFirst() {
		// Rows 3, 1 reach a document whose blocks 0, 2 and 4 are bookmarked. In the list they come
		// in that order: row 0 "Early fever", row 1 "Later fever", row 2 "Surgical Wards Audit
		// Team.".
		DocumentActivity doc = openDocument("reader", 3, 1);
		addBookmark(doc, "0", "Early fever");
		addBookmark(doc, "2", "Later fever");
		addBookmark(doc, "4", "Surgical Wards Audit Team.");
		ActivityController<BookmarkListActivity> list = bookmarks(doc);

		ActivityController<BookmarkEditActivity> edit = edit(list, 0);
		Driver.type(edit.get(), R.id.txtNote, "Early fever is inflammatory");
		// Leaving with Back is what keeps the typed note; then the list is resumed so that it
		// reloads and shows the new text.
		edit.get().onBackPressed();
		edit.pause();
		list.restart().start().resume();
		assertEquals("Early fever is inflammatory", ((TextView) row(list, 0).findViewById(R.id.txtBody)).getText().toString());

		edit = edit(list, 1);
		edit.get().findViewById(R.id.btnDelete).performClick();
		yes();
		assertTrue(edit.get().isFinishing());
		list.restart().start().resume();
		// With "Later fever" deleted, the entry that was row 2 moves up to row 1.
		assertEquals("Surgical Wards Audit Team.", ((TextView) row(list, 1).findViewById(R.id.txtBody)).getText().toString());

		// Once two bookmarks are left, the adapter's position 2 is a button rather than a bookmark
		// row.
		assertEquals("Delete all bookmarks", ((Button) row(list, 2)).getText().toString());
		row(list, 2).performClick();
		yes();
		// A count of 0 shows that the delete-all button row goes as well once nothing is left.
		assertEquals(0, ((ListView) list.get().findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void theServerRefusesAnotherAccountsBookmarkAndAFullStore() {
		// The reader's bookmark is kept on the device. The student, on another document, still
		// sees it as row 0, and opening it brings the server's refusal.
		addBookmark(openDocument("reader", 2, 0), "3", "Monitoring");
		DocumentActivity doc = openDocument("student", 3, 0);
		ShadowToast.reset();
		row(bookmarks(doc), 0).findViewById(R.id.rlNoteButton).performClick();
		assertEquals("This bookmark was not found on the server.", Driver.toast());
		addBookmark(doc, "0", "When to clean hands");
		addBookmark(doc, "1", "Clean hands before and after every patient contact");
		addBookmark(doc, "2", "Video: hand washing technique");
		// Three bookmarks are accepted for this account; the fourth is refused with the server's
		// message.
		assertEquals("You have too many notes.  Please delete some, then try again.", addBookmark(doc, "3", "The national guidance is online"));
	}

	@Test
	public void theBookmarkScreensKeepOneWorkingFragmentWhenTurned() {
		DocumentActivity doc = openDocument("reader", 2, 0);
		addBookmark(doc, "3", "Monitoring");
		ActivityController<BookmarkListActivity> list = bookmarks(doc);
		// A re-created screen that added its fragment again on top of the restored one would count
		// two.
		assertEquals(1, list.recreate().get().getSupportFragmentManager().getFragments().size());

		ActivityController<BookmarkEditActivity> edit = edit(list, 0);
		assertEquals(1, edit.recreate().get().getSupportFragmentManager().getFragments().size());
		Driver.type(edit.get(), R.id.txtNote, "Monitoring every hour");
		edit.get().onBackPressed();
		edit.pause();
		list.restart().start().resume();
		assertEquals("Monitoring every hour", ((TextView) row(list, 0).findViewById(R.id.txtBody)).getText().toString());
	}

	/** After a save that failed (no connection), the bookmark button starts a new bookmark. */
	@Test
	public void aBookmarkThatCouldNotBeSavedCanBeAddedAgain() {
		DocumentActivity doc = openDocument("reader", 2, 0);
		StatRefClient server = LinkResolver.instance.serverConfig;
		String url = server.mobileDataUrl;
		// Sending the save to an address with no listener makes the request fail.
		server.mobileDataUrl = "https://127.0.0.1:1/MobileData/"; // nothing answers there
		try {
			doc.findViewById(R.id.ivBookmarkAdd).performClick();
			// Kept so the wait below can tell a dialog opened by a later tap from the one this
			// first tap showed.
			Dialog saving = ShadowDialog.getLatestDialog();
			((DocumentFragment.DocumentJavascriptInterface) shadowOf((WebView) doc.findViewById(R.id.wvDocument)).getJavascriptInterface("interface")).CreateNote("3", "Monitoring");
			// Taps the button again on every round until a tap opens a new LoadingDialog, which
			// shows the button works again after the failed save.
			Driver.waitFor(() -> {
				doc.findViewById(R.id.ivBookmarkAdd).performClick();
				return ShadowDialog.getLatestDialog() != saving && ShadowDialog.getLatestDialog() instanceof LoadingDialog;
			});
		} finally {
			// Restored even when the wait times out, so the shared configuration is left as other
			// code expects.
			server.mobileDataUrl = url;
		}
	}
}
