/*
 * Opens documents through the title list and contents pages and checks what the document screen
 * shows. open taps one row per contents level, and loaded waits for the page HTML and then plays
 * the page's finish callback and its DocInfoReceived call. It parses the arguments for that call
 * from the HTML, because the WebView runs no script. Other tests use both helpers to reach a ready
 * document.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

/**
 * Job 10: read a document opened from its title's contents (by ids), and its headings. Opened by address (a
 * neighbouring result) and with its search hits: SearchTest; by URL (a link): LinksTest.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

	/** Opens a document through the contents: the title list's row, then a row on each contents page. */
	static DocumentActivity open(Activity titles, int title, int... rows) {
		// Each tap starts the next screen, which Driver.next builds. With rows 2, 0, for example,
		// row 2 of the first contents page opens a second page, and row 0 there opens the
		// document.
		TocTest.row(titles, R.id.titleList, title).performClick();
		Activity page = Driver.next(titles);
		for (int row : rows) {
			TocTest.row(page, R.id.tocList, row).performClick();
			page = Driver.next(page);
		}
		// Fails unless the last screen started is exactly a DocumentActivity.
		return Driver.as(DocumentActivity.class, page);
	}

	/** Waits for the page, lets it finish and report its details as its script does; returns its HTML. */
	static String loaded(DocumentActivity doc) {
		WebView view = doc.findViewById(R.id.wvDocument);
		ShadowWebView page = shadowOf(view);
		// The HTML comes from a background request, so it may not be there yet.
		Driver.waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
		String html = page.getLastLoadDataWithBaseURL().data;
		// Called by hand because the shadow WebView never finishes loading a page itself.
		page.getWebViewClient().onPageFinished(view, page.getLastLoadDataWithBaseURL().baseUrl);
		// The reluctant group stops at the first "');", so it captures only the quoted argument
		// list of the script's own call.
		Matcher m = Pattern.compile("DocInfoReceived\\('(.*?)'\\);").matcher(html);
		assertTrue(html, m.find());
		// A limit of -1 keeps empty fields, including trailing ones. For example, "'a', '', 'c'"
		// with its outer quotes already stripped by the pattern gives a, empty and c, three
		// values. The call below needs at least fourteen.
		String[] a = m.group(1).split("', '", -1);
		((DocumentFragment.DocumentJavascriptInterface) page.getJavascriptInterface("interface"))
				.DocInfoReceived(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12], a[13]);
		// Runs what the callback posted to the main thread before the caller checks the screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return html;
	}

	@Test
	public void aDocumentOpenedFromItsContentsShowsItsTitleAndItsHeadingsScrollIt() {
		DocumentActivity doc = open(Driver.logIn("reader", "reader123"), 0, 2, 0);
		assertTrue(loaded(doc).contains("<h2 class=\"blk\" id=\"a0\">Assessing Hydration</h2>"));
		assertEquals("Assessing Hydration", doc.getTitle().toString());
		FragmentManager fm = doc.getSupportFragmentManager();
		View toc = doc.findViewById(R.id.ivToc);
		Driver.waitFor(() -> { // "Heading information loading..." until the headings have come
			toc.performClick();
			fm.executePendingTransactions();
			// Until the headings have come, a tap only shows a loading message and adds no
			// fragment, so the tap is repeated on every round.
			return fm.findFragmentByTag("localTocFragment") != null;
		});
		ListView headings = ((DialogFragment) fm.findFragmentByTag("localTocFragment")).getView().findViewById(R.id.listLocalToc);
		assertEquals("Monitoring", headings.getItemAtPosition(1).toString());
		shadowOf(headings).performItemClick(1);
		// Heading 1, "Monitoring", scrolls the page to anchor '4'.
		assertEquals("javascript:AndroidScrollTo('4', false, 'unspecified');", shadowOf((WebView) doc.findViewById(R.id.wvDocument)).getLastLoadedUrl());
	}

	/** Re-created with its headings open, the document screen shows the same document in one working fragment, and the headings. */
	@Test
	public void aReCreatedDocumentScreenShowsTheSameDocumentInOneFragmentAndItsHeadings() {
		Activity titles = Driver.logIn("reader", "reader123");
		TocTest.row(titles, R.id.titleList, 0).performClick();
		Activity toc = Driver.next(titles);
		TocTest.row(toc, R.id.tocList, 2).performClick();
		Activity section = Driver.next(toc);
		TocTest.row(section, R.id.tocList, 0).performClick();
		// Built with a controller rather than Driver.next, so that the same screen can be
		// re-created below.
		ActivityController<DocumentActivity> doc = Driver.recreatable(section, DocumentActivity.class);
		loaded(doc.get());
		FragmentManager fm = doc.get().getSupportFragmentManager();
		Driver.waitFor(() -> {
			doc.get().findViewById(R.id.ivToc).performClick();
			fm.executePendingTransactions();
			return fm.findFragmentByTag("localTocFragment") != null;
		});
		doc.recreate();
		// One child in the container means the re-created screen did not add a second document
		// fragment next to the restored one.
		assertEquals(1, Driver.inContainer(doc.get(), R.id.document_fragment_container));
		// The re-created screen shows the document itself instead of starting another screen.
		assertNull(shadowOf(doc.get()).peekNextStartedActivity());
		// The re-created screen has a new WebView, so its page is loaded and reported again.
		assertTrue(loaded(doc.get()).contains("<h2 class=\"blk\" id=\"a0\">Assessing Hydration</h2>"));
		assertEquals("Assessing Hydration", doc.get().getTitle().toString());
		assertNotNull(doc.get().getSupportFragmentManager().findFragmentByTag("localTocFragment"));
	}
}
