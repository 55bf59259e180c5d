/*
 * Builds and holds a user agent string that describes the OS release, device, screen size, locale,
 * network, carrier, time zone and app version. It lives in static fields that keep their defaults
 * until initUserAgent runs. initUserAgent reads values from ClientConfig, so those must be filled
 * in first for the string to reflect them. Free-text parts go through sanitizeHeader so they
 * cannot break the "(a; b; ...)" layout.
 */
package tds.statref.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public final class UserAgent {
	private static String userAgent = "Android (STAT!Ref)";
	private static int sdkVersion = 9;
	private static String appVersion = "";

	public static String getAppVersion() {
		return appVersion;
	}

	/**
	 * Null becomes "", and '(' ')' ';' become '_', so "Foo (x)" becomes "Foo _x_".
	 */
	private static String sanitizeHeader(String header) {
		if (header == null)
			header = "";
		header = header.replace('(', '_');
		header = header.replace(')', '_');
		header = header.replace(';', '_');
		return header;
	}

	public static void initUserAgent(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo
					(context.getPackageName(), 0);
			// If the package lookup fails, appVersion keeps its previous value.
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		sdkVersion = Build.VERSION.SDK_INT;
		// Screen size and locale are inserted without sanitizing.
		userAgent = "Android/" + sanitizeHeader(Build.VERSION.RELEASE) + " (" +
				sanitizeHeader(Build.MANUFACTURER) + "; " +
				sanitizeHeader(Build.DEVICE) + "; " +
				sanitizeHeader(Build.MODEL) + "; " +
				sanitizeHeader(Build.PRODUCT) + "; " +
				sanitizeHeader(Build.BRAND) + "; " +
				ClientConfig.screenWidth + "x" + ClientConfig.screenHeight +
				"; " + ClientConfig.locale + "; " +
				sanitizeHeader(ClientConfig.connectionType) + "; " +
				sanitizeHeader(ClientConfig.carrier) + "; " +
				sanitizeHeader(ClientConfig.timezone) + "; STAT!Ref " +
				sanitizeHeader(appVersion) + ")";
		// Over 200 characters, the string is rebuilt without manufacturer, model, product and
		// brand. The shorter result is not measured again.
		if (userAgent.length() > 200) {
			userAgent = "Android/" + sanitizeHeader(Build.VERSION.RELEASE) + " (" +
					sanitizeHeader(Build.DEVICE) + "; " +
					ClientConfig.screenWidth + "x" + ClientConfig.screenHeight +
					"; " + ClientConfig.locale + "; " +
					sanitizeHeader(ClientConfig.connectionType) + "; " +
					sanitizeHeader(ClientConfig.carrier) + "; " +
					sanitizeHeader(ClientConfig.timezone) + "; STAT!Ref " +
					sanitizeHeader(appVersion) + ")";
		}
	}

	public static String getUserAgent() {
		return userAgent;
	}
}
