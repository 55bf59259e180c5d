package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

/** Job 10: read a document, opened by ids, by address or by URL, and its headings. Its search neighbours: SearchTest. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

	/** Opens a document from the screen as its launcher does, with the arguments given as name, value, ... */
	static DocumentActivity open(Activity from, Object... args) {
		Bundle b = new Bundle();
		for (int i = 0; i < args.length; i += 2) {
			b.putSerializable((String) args[i], (Serializable) args[i + 1]);
		}
		((Launcher) from).launch(DocumentActivity.class, b);
		return Driver.as(DocumentActivity.class, Driver.next(from));
	}

	/** Waits for the page, lets it finish and report its details as its script does; returns its HTML. */
	static String loaded(DocumentActivity doc) {
		WebView view = doc.findViewById(R.id.wvDocument);
		ShadowWebView page = shadowOf(view);
		Driver.waitFor(() -> page.getLastLoadDataWithBaseURL() != null);
		String html = page.getLastLoadDataWithBaseURL().data;
		page.getWebViewClient().onPageFinished(view, page.getLastLoadDataWithBaseURL().baseUrl);
		Matcher m = Pattern.compile("DocInfoReceived\\('(.*?)'\\);").matcher(html);
		assertTrue(html, m.find());
		String[] a = m.group(1).split("', '", -1);
		((DocumentFragment.DocumentJavascriptInterface) page.getJavascriptInterface("interface"))
				.DocInfoReceived(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9], a[10], a[11], a[12], a[13]);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return html;
	}

	@Test
	public void aDocumentOpensByIdsByAddressOrByUrlWithItsTitleAndItsHeadingsScrollIt() {
		Activity titles = Driver.logIn("reader", "reader123");
		Object[][] cases = { { "Insulin", "fxid", 102, "docid", 1 },
				{ "Airway Assessment", "documenturl", "https://127.0.0.1:8443/MobileData/Doc.aspx?fxid=103&docid=1" },
				{ "Assessing Hydration", "docaddress", "101-2" } };
		DocumentActivity doc = null;
		for (Object[] c : cases) {
			doc = open(titles, java.util.Arrays.copyOfRange(c, 1, c.length));
			assertTrue(loaded(doc).contains("<h2 class=\"blk\" id=\"a0\">" + c[0] + "</h2>"));
			assertEquals(c[0], doc.getTitle().toString());
		}
		FragmentManager fm = doc.getSupportFragmentManager();
		View toc = doc.findViewById(R.id.ivToc);
		Driver.waitFor(() -> { // "Heading information loading..." until the headings have come
			toc.performClick();
			fm.executePendingTransactions();
			return fm.findFragmentByTag("localTocFragment") != null;
		});
		ListView headings = ((DialogFragment) fm.findFragmentByTag("localTocFragment")).getView().findViewById(R.id.listLocalToc);
		assertEquals("Monitoring", headings.getItemAtPosition(1).toString());
		shadowOf(headings).performItemClick(1);
		assertEquals("javascript:AndroidScrollTo('4', false, 'unspecified');", shadowOf((WebView) doc.findViewById(R.id.wvDocument)).getLastLoadedUrl());
	}
}
