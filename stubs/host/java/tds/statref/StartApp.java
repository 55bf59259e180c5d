package tds.statref;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import standin.WebApiServer;

/**
 * The start: does the host's part and no more. It starts the web API stand-in (the app's server
 * settings in res/values/settings.xml point at it on this machine), launches the launcher activity
 * the way Robolectric launches an app, follows the activity it opens (the EULA on a fresh install),
 * prints the screen's visible text and saves a screenshot to target/start.png.
 * Run with: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		WebApiServer.start();
		Activity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next != null) {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().get();
		}
		View root = screen.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		collectText(root, text);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + text);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void collectText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			String html = null;
			if (shadowOf((WebView) view).getLastLoadData() != null) {
				html = shadowOf((WebView) view).getLastLoadData().data;
			} else if (shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
				html = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
			}
			if (html != null) {
				text.append(Html.fromHtml(html.replaceAll("(?s)<style.*?</style>", "")).toString().replaceAll("\\s+", " ").trim()).append('\n');
			}
		} else if (view instanceof TextView) {
			CharSequence value = ((TextView) view).getText();
			if (value != null && value.length() > 0) {
				text.append(value).append('\n');
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), text);
			}
		}
	}
}
