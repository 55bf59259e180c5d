/*
 * Static fields that describe the screen, locale and network, plus layout flags, all set in one
 * pass by load. load reads the Context's display metrics, its configuration, two system services
 * and the AppSettings layout preference. Every layout flag is copied from isTablet, so isTablet
 * must be settled first, and a change to its rule changes the whole layout. The document width,
 * the zooms and the image widths derive from the screen sides in dp. Until load runs, every field
 * keeps its initial value.
 */
package tds.statref.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The device's screen and network facts and the layout chosen from them, read by the screens
 * and the user agent. Filled by load, which runs when the app starts and again on the login
 * screen, so a changed interface-layout preference takes effect there.
 */
public final class ClientConfig {
	/**
	 * The tablet layout (TabletActivity with its panes) is used; false for the phone layout.
	 * Set from the pref_interface_layout preference; "Automatic" takes it for a large or
	 * extra-large screen.
	 */
	public static boolean isTablet = false;

	/**
	 * Raw pixel size and density as DisplayMetrics reports them for the current orientation; zero
	 * and 1.0 until load runs.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static float density = 1.0f;
	public static int densityDpi = DisplayMetrics.DENSITY_DEFAULT;
	public static float xdpi = DisplayMetrics.DENSITY_DEFAULT;
	/** Large screen (about 7 inches and up). */
	public static boolean isMediumScreen = false;
	/** Extra-large screen (about 10 inches and up). */
	public static boolean isLargeScreen = false;

	/**
	 * These stay empty until load runs. connectionType stays empty whenever no network is active.
	 */
	public static String locale = "";
	public static String timezone = "";
	public static String carrier = "";
	public static String connectionType = "";

	// Layout choices that follow from isTablet. On the tablet the panes have no menu button and
	// a fixed landscape orientation, and the document shows its title in its own top bar.
	public static boolean singlePane = false;
	public static boolean dualPane = false;
	public static boolean tabletLayout = false;
	public static boolean clientFlag = false;
	public static boolean hideMenu = false;
	public static boolean hideTopBar = false;
	public static boolean compactHeader = false;
	public static boolean showDocTitle = false;
	public static boolean closeDialogsOnLaunch = false;
	public static boolean dismissAfterSearch = true;
	public static boolean compactLayout = true;
	public static boolean wideLayout = false;
	/** Room for two columns of spelling suggestions (at least 480 dp wide). */
	public static boolean multiColumn = false;
	/** The web views hide the on-screen zoom buttons and keep pinch zoom. */
	public static boolean hasZoomControls = true;
	/** Width in px of the right edge strip of a document that brings up the scroll indicator. */
	public static int touchEdgeWidth = 30;

	// Document page (DocumentFragment, DictionaryDialogFragment). The page is laid out docWidth
	// CSS px wide: the portrait width on a phone, the right pane on the tablet. On a phone in
	// landscape the page is zoomed so that the same layout fills the wider screen.
	public static String viewportDensity = "device-dpi";
	public static String targetDensityDpi = "device-dpi";
	public static String viewportWidth = "device-width";
	/**
	 * Initial values used before load. load recomputes cappedImageWidth and ttImageWidth from
	 * docWidth.
	 */
	public static int docWidth = 320;
	public static int cappedImageWidth = 300;
	public static int ttImageWidth = 160;
	public static float portraitZoom = 1.0f;
	public static float landscapeZoom = 1.0f;

	public static void load(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		density = metrics.density;
		densityDpi = metrics.densityDpi;
		xdpi = metrics.xdpi;

		// The size bucket sits in the low bits of screenLayout, and the mask keeps only those
		// bits, so the comparisons below see one of SMALL, NORMAL, LARGE, XLARGE or UNDEFINED.
		int screenSize = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		isMediumScreen = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE;
		isLargeScreen = screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;

		// Any preference value other than 1 or 2, including an unknown one, falls through to
		// Automatic.
		switch (AppSettings.getInterfaceLayout()) {
			case 1: // Tablet Layout
				isTablet = true;
				break;
			case 2: // Phone Layout
				isTablet = false;
				break;
			default: // Automatic
				isTablet = isMediumScreen || isLargeScreen;
				break;
		}

		locale = Locale.getDefault().toString();
		timezone = TimeZone.getDefault().getID();
		carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
		NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and connectionType is then
		// the empty string.
		connectionType = (network != null) ? network.getTypeName() : "";

		singlePane = isTablet;
		dualPane = isTablet;
		tabletLayout = isTablet;
		clientFlag = isTablet;
		hideMenu = isTablet;
		hideTopBar = isTablet;
		compactHeader = isTablet;
		showDocTitle = isTablet;
		closeDialogsOnLaunch = isTablet;
		dismissAfterSearch = !isTablet;
		compactLayout = !isTablet;
		wideLayout = isTablet;
		// Replaces the initial 30 px with 30 dp converted to pixels for this density, for example
		// 90 px at density 3.
		touchEdgeWidth = Utilities.dpToPx(context, 30);

		// These sides are in dp and do not depend on orientation. For example, 1080x1920 px at
		// density 3 gives shortSide 360 and longSide 640.
		float shortSide = Math.min(screenWidth, screenHeight) / density;
		float longSide = Math.max(screenWidth, screenHeight) / density;
		// A short side of 360 dp gives false and one of 600 dp gives true.
		multiColumn = shortSide >= 480;
		if (isTablet) {
			// the right pane: two thirds of the landscape width beside a 2 dp divider
			docWidth = (int) ((longSide - 2) * 2 / 3);
			portraitZoom = 1.0f;
			landscapeZoom = 1.0f;
		} else {
			docWidth = (int) shortSide;
			portraitZoom = 1.0f;
			// Example: 360 x 640 dp gives docWidth 360 and landscapeZoom 640 / 360, about 1.78.
			// The check on shortSide keeps the zoom at 1 instead of a non-finite float when the
			// metrics report no size.
			landscapeZoom = (shortSide > 0) ? longSide / shortSide : 1.0f;
		}
		// Math.max stops a page narrower than 20 from giving a negative width. docWidth 360 gives
		// 340 here and 180 for ttImageWidth, because the integer halving means 361 also gives 180.
		cappedImageWidth = Math.max(docWidth - 20, 0);
		ttImageWidth = docWidth / 2;

		// The user agent carries the screen, locale and network facts set above.
		UserAgent.initUserAgent(context);
	}
}
