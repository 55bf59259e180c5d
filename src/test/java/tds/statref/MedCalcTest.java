/*
 * Robolectric scenarios walk from the title list through the contents to the medical calculator
 * screen, then check its web page before a search, after a search, after a result is opened and
 * after going back. The local HttpServer is checked in two ways: a file fetched from the page's
 * base URL, and a listener that comes back after its socket is closed. Shared helpers in Driver
 * and SearchTest wait for each started screen and for page content, so every step runs after the
 * asynchronous work it depends on.
 */
package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import android.webkit.WebView;

import tds.http.HttpServer;

/** Job 16: MedCalc: open it, search it, open a result page (served through the local HttpServer). */
@RunWith(RobolectricTestRunner.class)
public class MedCalcTest {

	@Test
	public void calculatorsOpenSearchAndShowAResult() throws Exception {
		TitleListActivity list = SearchTest.titles();
		SearchTest.row(list.findViewById(R.id.titleList), "Medical Calculators").performClick();
		TocActivity toc = Driver.as(TocActivity.class, Driver.next(list));
		// The contents rows load asynchronously, so the row is looked up only after it exists; an
		// earlier lookup would return null and the click would throw.
		Driver.waitFor(() -> SearchTest.row(toc.findViewById(R.id.tocList), "Open Medical Calculators") != null);
		SearchTest.row(toc.findViewById(R.id.tocList), "Open Medical Calculators").performClick();
		MedCalcActivity calc = Driver.as(MedCalcActivity.class, Driver.next(toc));
		SearchTest.page(calc, R.id.wvMedCalc, "Choose a calculator");

		// The page's image comes from the app's local server, which fetches it from the web API.
		String base = shadowOf((WebView) calc.findViewById(R.id.wvMedCalc)).getLastLoadDataWithBaseURL().baseUrl;
		// The base URL is the one the web view last got with loadDataWithBaseURL, so relative
		// paths in the page resolve against the local server; fetching from it shows the server
		// answers outside the web view too.
		try (InputStream image = new URL(base + "img/scale.png").openStream()) {
			// A PNG stream starts with a byte followed by the letters P, N, G, so a 'P' at index 1
			// tells an image apart from an error page.
			assertEquals('P', image.readAllBytes()[1]);
		}

		SearchTest.search(calc, "pressure");
		SearchTest.page(calc, R.id.wvMedCalc, "ResultClicked");
		// The title reflects how many entries the search returned; two are expected for this
		// query.
		assertEquals("2 Results for: pressure", Driver.text(calc, R.id.txtMedCalcTitle));
		SearchTest.script(calc, R.id.wvMedCalc, "ResultClicked", "ResultClicked");
		// The page helper returns the loaded page text once it holds the marker, so the
		// calculator's name can be checked on that same text.
		assertTrue(SearchTest.page(calc, R.id.wvMedCalc, "Systolic").contains("Mean Arterial Pressure"));

		calc.findViewById(R.id.btnBack).performClick();
		// Back leaves the calculator page and shows the result list again, which is recognised by
		// its click hook.
		SearchTest.page(calc, R.id.wvMedCalc, "ResultClicked");
	}

	/** The system closes the local server's listening socket: the server listens again on a new one. */
	@Test
	public void theLocalServerListensAgainWhenItsSocketIsClosed() throws Exception {
		// The close must reach a listener already blocked in accept; closing earlier would not
		// exercise the re-listen path.
		Driver.waitFor(MedCalcTest::appsListenerAccepts);
		// The listening socket is a private field of the shared HttpServer.instance, so it is read
		// by reflection.
		ServerSocket closed = ReflectionHelpers.getField(HttpServer.instance, "serverSocket");
		closed.close();
		// Both conditions are needed: a different socket object shows a new listener was made, and
		// a port of 0 is treated as not yet bound.
		Driver.waitFor(() -> ReflectionHelpers.getField(HttpServer.instance, "serverSocket") != closed && HttpServer.instance.getPort() != 0);
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + HttpServer.instance.getPort() + "/").openConnection();
		// A bare request to "/" gets 400, which is enough to prove the new socket accepts
		// connections and the server answers on them.
		assertEquals(400, c.getResponseCode());
	}

	/** Whether this app's listener, the newest (earlier tests' apps left theirs), waits for connections. */
	private static boolean appsListenerAccepts() {
		// Listener threads from earlier scenarios stay alive, and thread ids grow, so the highest
		// id picks this app's listener; a stack frame named accept means it is waiting, and with
		// no listener at all the result is false.
		return Thread.getAllStackTraces().entrySet().stream()
				.filter(e -> e.getKey().getName().equals("tds.http.HttpServer.ListenThread"))
				.max(Comparator.comparingLong(e -> e.getKey().getId()))
				.map(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getMethodName().equals("accept"))).orElse(false);
	}
}
