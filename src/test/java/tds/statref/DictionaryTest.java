/*
 * Checks dictionary lookups started from a document page. A word reaches the app through the
 * page's word-click callback or through a typed-word dialog; the app then shows a DialogFragment
 * tagged "dictDialog" and loads its results into that dialog's WebView. The results arrive from a
 * background request, so each check waits by polling the HTML loaded into that WebView.
 */
package tds.statref;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.EditText;

import tds.statref.model.LinkResolver;
import tds.statref.model.StatRefClient;

/** Job 14: dictionary lookup from a document: one match, several, none. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {

	static DialogFragment dialog(DocumentActivity doc) {
		// Null until the lookup has added the dialog, which is why touch waits on it.
		return (DialogFragment) doc.getSupportFragmentManager().findFragmentByTag("dictDialog");
	}

	/** Waits for the dictionary dialog's page to show the text. */
	static WebView definition(DocumentActivity doc, String text) {
		WebView page = dialog(doc).getView().findViewById(R.id.wvDocument);
		// Both checks are needed: nothing may have been loaded yet, and an earlier load (such as a
		// match list) may still be the last one.
		Driver.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null && shadowOf(page).getLastLoadDataWithBaseURL().data.contains(text));
		return page;
	}

	/** Arms word touch and touches the word on the page. */
	static void touch(DocumentActivity doc, String word) throws Exception {
		doc.findViewById(R.id.ivDictionary).performClick();
		// Plays the page's word-click callback with the word, as a touch on the page would once
		// word touch is armed.
		SearchTest.call(doc, R.id.wvDocument, "DocumentWordClick", word);
		Driver.waitFor(() -> dialog(doc) != null);
	}

	static void close(DocumentActivity doc) {
		dialog(doc).getView().findViewById(R.id.btnClose).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void wordsOfADocumentAreLookedUp() throws Exception {
		DocumentActivity doc = SearchTest.openFirstResult("shock");
		SearchTest.page(doc, R.id.wvDocument, "cold skin");

		touch(doc, "cold");
		WebView list = definition(doc, "invoke://dictResult?1");
		shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "invoke://dictResult?1");
		definition(doc, "The common cold");
		close(doc);

		touch(doc, "skin");
		// A word without a match still opens the dialog, with a not-found message in place of a
		// definition.
		definition(doc, "skin was not found in the dictionary.");
		close(doc);

		// The first tap arms word touch; tapping the armed button again asks for a word to be
		// typed instead.
		doc.findViewById(R.id.ivDictionary).performClick();
		doc.findViewById(R.id.ivDictionary).performClick();
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText("fever");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Driver.waitFor(() -> dialog(doc) != null);
		definition(doc, "A body temperature above 38 degrees Celsius.");
	}

	/** A lookup that fails (no connection) closes its loading dialog. */
	@Test
	public void aFailedLookupClosesItsLoadingDialog() throws Exception {
		DocumentActivity doc = BookmarkTest.openDocument("reader", 2, 0);
		StatRefClient server = LinkResolver.instance.serverConfig;
		String url = server.mobileDataUrl;
		server.mobileDataUrl = "https://127.0.0.1:1/MobileData/"; // nothing answers there
		try {
			touch(doc, "skin");
			// Takes the most recent ProgressDialog shown; reduce keeps the last of the stream.
			Dialog loading = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).reduce((a, b) -> b).get();
			// The lookup fails in the background, so the test waits for that failure to dismiss
			// the dialog.
			Driver.waitFor(() -> !loading.isShowing());
		} finally {
			server.mobileDataUrl = url;
		}
	}
}
