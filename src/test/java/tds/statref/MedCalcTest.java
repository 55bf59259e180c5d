package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.webkit.WebView;

/** Job 16: MedCalc: open it, search it, open a result page (served through the local HttpServer). */
@RunWith(RobolectricTestRunner.class)
public class MedCalcTest {

	@Test
	public void calculatorsOpenSearchAndShowAResult() throws Exception {
		TitleListActivity list = SearchTest.titles();
		SearchTest.row(list.findViewById(R.id.titleList), "Medical Calculators").performClick();
		TocActivity toc = Driver.as(TocActivity.class, Driver.next(list));
		Driver.waitFor(() -> SearchTest.row(toc.findViewById(R.id.tocList), "Open Medical Calculators") != null);
		SearchTest.row(toc.findViewById(R.id.tocList), "Open Medical Calculators").performClick();
		MedCalcActivity calc = Driver.as(MedCalcActivity.class, Driver.next(toc));
		SearchTest.page(calc, R.id.wvMedCalc, "Choose a calculator");

		// The page's image comes from the app's local server, which fetches it from the web API.
		String base = shadowOf((WebView) calc.findViewById(R.id.wvMedCalc)).getLastLoadDataWithBaseURL().baseUrl;
		try (InputStream image = new URL(base + "img/scale.png").openStream()) {
			assertEquals('P', image.readAllBytes()[1]);
		}

		SearchTest.search(calc, "pressure");
		SearchTest.page(calc, R.id.wvMedCalc, "ResultClicked");
		assertEquals("2 Results for: pressure", Driver.text(calc, R.id.txtMedCalcTitle));
		SearchTest.script(calc, R.id.wvMedCalc, "ResultClicked", "ResultClicked");
		assertTrue(SearchTest.page(calc, R.id.wvMedCalc, "Systolic").contains("Mean Arterial Pressure"));

		calc.findViewById(R.id.btnBack).performClick();
		SearchTest.page(calc, R.id.wvMedCalc, "ResultClicked");
	}
}
