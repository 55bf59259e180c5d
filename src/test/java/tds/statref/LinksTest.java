/*
 * Follows links found in a loaded document's HTML. Each link is passed to the WebView client's
 * shouldOverrideUrlLoading, as a tap would. Document links open a DocumentActivity; external and
 * video links first ask for confirmation and then start a system view intent.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

/** Job 11: follow a document's links to another document, an external page and a video. */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	/** Taps the page's link whose address holds the text, as the WebView hands it to the app. */
	static void tap(DocumentActivity doc, String html, String part) {
		// Pattern.quote makes the given text, such as "Video.aspx", match literally inside any
		// href value.
		Matcher m = Pattern.compile("href=\"([^\"]*" + Pattern.quote(part) + "[^\"]*)\"").matcher(html);
		assertTrue(m.find());
		WebView view = doc.findViewById(R.id.wvDocument);
		// The HTML escapes & in attributes, but the WebView hands the app the unescaped address.
		// The true result shows the app handled the link itself.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, m.group(1).replace("&amp;", "&")));
	}

	@Test
	public void aDocumentLinkOpensItAndExternalAndVideoLinksAskFirstThenGoToTheSystem() {
		Activity titles = Driver.logIn("reader", "reader123");
		DocumentActivity doc = DocumentTest.open(titles, 0, 1);
		tap(doc, DocumentTest.loaded(doc), "fxid=102");
		DocumentActivity other = Driver.as(DocumentActivity.class, Driver.next(doc));
		DocumentTest.loaded(other);
		assertEquals("Insulin", other.getTitle().toString());

		DocumentActivity hygiene = DocumentTest.open(titles, 0, 3, 0);
		String html = DocumentTest.loaded(hygiene);
		// Each case gives text that picks the link, then text the view intent's data must contain.
		String[][] cases = { { "example.org", "https://www.example.org/hand-hygiene" }, { "Video.aspx", "html5=true" } };
		for (String[] c : cases) {
			tap(hygiene, html, c[0]);
			// Nothing starts until the confirmation dialog is accepted.
			assertNull(shadowOf(hygiene).getNextStartedActivity());
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Driver.waitFor(() -> shadowOf(hygiene).peekNextStartedActivity() != null);
			Intent view = shadowOf(hygiene).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertTrue(view.getDataString(), view.getDataString().contains(c[1]));
		}
	}

	/** A document link whose query holds a slash, here a date before the ids, still opens the document. */
	@Test
	public void aDocumentLinkWithASlashInItsQueryOpensTheDocument() {
		DocumentActivity doc = DocumentTest.open(Driver.logIn("reader", "reader123"), 0, 1);
		Matcher m = Pattern.compile("href=\"([^\"]*fxid=102[^\"]*)\"").matcher(DocumentTest.loaded(doc));
		assertTrue(m.find());
		WebView view = doc.findViewById(R.id.wvDocument);
		// Puts a parameter whose value holds slashes directly after the '?', ahead of the document
		// ids, so the ids must still be found after it.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, m.group(1).replace("&amp;", "&").replace("?", "?d=2024/01/05&")));
		DocumentActivity other = Driver.as(DocumentActivity.class, Driver.next(doc));
		DocumentTest.loaded(other);
		assertEquals("Insulin", other.getTitle().toString());
	}
}
