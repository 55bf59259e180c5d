/*
 * Static helpers for several jobs: number and date parsing with fallbacks, packing two ints into a
 * long, editing URL query strings, text wrapping and tag stripping, file reads and writes, and
 * user-facing messages. Messages go out through toasts, alert dialogs or a redirect to
 * LoginActivity. The static dialogShowing flag ties the dialog and toast paths together:
 * buildAlert raises it and the dialog's listeners clear it, while toasts are centered only when it
 * is false. handleMessage and checkSubscription sit on top, turning a MessageResponse or cached
 * subscription and sync state into a login redirect, dialog or toast.
 */
package tds.statref.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tds.statref.LoginActivity;
import tds.statref.model.Resource;
import tds.statref.model.StorageHelper;
import tds.statref.model.LinkResolver;
import tds.statref.model.MessageResponse;
import tds.statref.model.NotificationDuration;
import tds.statref.model.ResourceCache;
import tds.statref.imagecache.TocInfo;

public final class Utilities {

	/**
	 * Set true just before a dialog is shown, and cleared by its OK button or dismissal.
	 */
	public static boolean dialogShowing = false;

	public static String lastMessage;

	/**
	 * A density of 1.5 gives 15.
	 */
	public static int getDensityTenths() {
		return Math.round(ClientConfig.density * 10);
	}

	/**
	 * The product is truncated, so 3 dp at density 1.33 gives 3 (from 3.99).
	 */
	public static int dpToPx(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Only an exact Integer is accepted; a Long, a Short or the string "5" all give defaultValue.
	 */
	public static int getIntOrDefault(Object obj, int defaultValue) {
		if (obj == null)
			return defaultValue;
		else if (obj.getClass() == Integer.class) {
			return (Integer) obj;
		} else {
			return defaultValue;
		}
	}

	/**
	 * Integer.valueOf does not trim, so " 5" falls back to defaultValue, as do overflow and
	 * non-digits.
	 */
	public static int parseIntOrDefault(String s, int defaultValue) {
		if (StringUtils.isEmpty(s))
			return defaultValue;
		int oint;
		try {
			oint = Integer.valueOf(s);
		} catch (Exception x) {
			oint = defaultValue;
		}
		return oint;
	}

	// Packs two ints into one long: high in the upper 32 bits, low in the lower 32 bits
	public static long packLongs(int high, int low) {
		// The cast to long comes before the shift so that high fills the upper 32 bits.
		long packed = ((long) high << 32) & 0xFFFFFFFF00000000L;

		// Masking low stops sign extension: without it, low = -1 would set all 64 bits.
		// packLongs(1, -1) gives 0x00000001FFFFFFFF.
		packed = packed | ((long) low & 0xFFFFFFFFL);

		return packed;
	}

	public static long parseLongOrDefault(String s, long defaultValue) {
		if (StringUtils.isEmpty(s))
			return defaultValue;
		Long olong;
		try {
			olong = Long.valueOf(s);
		} catch (Exception e) {
			olong = defaultValue;
		}
		return olong;
	}

	public static AlertDialog showDialog(Context context, String message,
			Integer iconResid, String title) {
		return buildAlert(context, message, iconResid, title);
	}

	public static Toast showToast(Context context, String message) {
		return showToastWithDuration(context, message, false);
	}

	public static Toast showToastWithDuration(Context context, String message,
			boolean isLongDuration) {
		// A toast is centered only while no dialog is flagged as showing.
		return makeToast(context, message, isLongDuration, !dialogShowing);
	}

	/**
	 * Any failure in creating or showing the toast yields null rather than an exception.
	 */
	private static Toast makeToast(Context context, String message,
			boolean isLongDuration, boolean centered) {
		try {
			Toast toast = Toast.makeText(context, message, isLongDuration ?
					Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			if (centered)
				toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return toast;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Rounds half up, so 1 of 3 gives "33%" and 2 of 3 gives "67%". A zero total returns "0%"
	 * instead of dividing.
	 */
	public static String percentage(double part, double total) {
		if (total == 0d || part == 0)
			return "0%";
		double pctDec = part / total;
		long pct = Math.round(pctDec * 100);
		return String.valueOf(pct) + "%";
	}

	/**
	 * Months are zero-based, as in Calendar.MONTH; values outside 0..11 give "---".
	 */
	public static String monthAbbreviation(int month) {
		switch (month) {
		case 0:
			return "Jan";
		case 1:
			return "Feb";
		case 2:
			return "Mar";
		case 3:
			return "Apr";
		case 4:
			return "May";
		case 5:
			return "Jun";
		case 6:
			return "Jul";
		case 7:
			return "Aug";
		case 8:
			return "Sep";
		case 9:
			return "Oct";
		case 10:
			return "Nov";
		case 11:
			return "Dec";
		}
		return "---";
	}

	/**
	 * Accepts "1" or any casing of "true"; "yes" is false.
	 */
	public static boolean isTrue(String value) {
		if (value == null)
			return false;
		return value.equals("1")
				|| value.toLowerCase(Locale.US).equals("true");
	}

	public static boolean isTrueOrEmpty(String value) {
		if (StringUtils.isEmpty(value))
			return true;
		return value.equals("1")
				|| value.toLowerCase(Locale.US).equals("true");
	}

	public static boolean getBooleanOrDefault(Object obj, boolean defaultValue) {
		if (obj == null)
			return defaultValue;
		else if (obj.getClass() == Boolean.class) {
			return (Boolean) obj;
		} else {
			return defaultValue;
		}
	}

	public static String nullToEmpty(String s) {
		if (s == null)
			return "";
		else
			return s;
	}

	/**
	 * A range that is negative, empty or past the end leaves s unchanged instead of throwing.
	 */
	private static String removeRange(String s, int start, int length) {
		if (start >= 0 && length > 0 && start + length <= s.length()) {
			return s.substring(0, start) + s.substring(start + length);
		}
		return s;
	}

	/**
	 * Indexes outside 0..target.length() return target unchanged.
	 */
	private static String insertAt(String target, int index, String source) {
		if (index > target.length()) {
			return target;
		} else if (index < 0)
			return target;
		else {
			StringBuffer sb = new StringBuffer(target.length() + source.length())
					.append(target.substring(0, index))
					.append(source)
					.append(target.substring(index));
			return sb.toString();
		}
	}

	/**
	 * The new parameter always goes first. Without a '?', "?q" is inserted right after the first
	 * ".aspx", which such URLs are expected to contain. With a '?', "q&" is inserted right after
	 * it, so "a.aspx?x=1" plus "y=2" gives "a.aspx?y=2&x=1".
	 */
	public static String appendQueryParam(String url, String queryString) {
		int index = url.indexOf('?');
		String connector;
		if (index == -1) {
			connector = "?" + queryString;
			index = url.indexOf(".aspx") + 5;
		} else {
			connector = queryString + "&";
			index++;
		}
		return insertAt(url, index, connector);
	}

	/**
	 * Matching ignores case. The method first looks for "param&" so the trailing ampersand goes
	 * with it. Otherwise it removes the bare match plus a preceding '&' or '?'. For
	 * "p.aspx?a=1&b=2", removing "b=2" finds index 11, and the '&' at 10 is then dropped too,
	 * leaving "p.aspx?a=1".
	 */
	public static String removeQueryParam(String url, String queryString) {
		String lowerUrl = url.toLowerCase(Locale.US);
		String lowerQuery = queryString.toLowerCase(Locale.US);
		int index = lowerUrl.indexOf(lowerQuery + "&");
		if (index >= 0) {
			return removeRange(url, index, queryString.length() + 1);
		}
		index = lowerUrl.indexOf(lowerQuery);
		if (index < 0) {
			return url;
		} else {
			String result = removeRange(url, index, queryString.length());
			int checkIndex = index - 1;
			if (checkIndex < result.length() && checkIndex >= 0 && (result
					.charAt(checkIndex) == '&' || result.charAt(checkIndex) ==
					'?'))
				result = removeRange(result, checkIndex, 1);
			return result;
		}
	}

	/**
	 * Searches only after the first "aspx?"; an index of 4 means indexOf returned -1. The name
	 * gets a trailing '=' and matches case-insensitively. The value runs to the next '&', else
	 * '#', else the end, and is not URL-decoded. For "x.aspx?A=1&id=7#top" and "id", the result is
	 * "7". Any exception gives "".
	 */
	public static String getQueryParam(String url, String queryParam) {
		try {
			if (!queryParam.endsWith("="))
				queryParam = queryParam + "=";
			int index = url.indexOf("aspx?") + 5;
			if (index == 4)
				return "";
			String querypart = url.substring(index);
			int index2 = querypart.toLowerCase(Locale.US).indexOf(queryParam
					.toLowerCase(Locale.US));
			if (index2 == -1)
				return "";
			index2 = index2 + queryParam.length();
			int ampIndex = querypart.indexOf('&', index2);
			if (ampIndex == -1) {
				ampIndex = querypart.indexOf('#', index2);
			}
			if (ampIndex == -1) {
				ampIndex = querypart.length();
			}
			return querypart.substring(index2, ampIndex);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Replaces only the first literal occurrence; an empty toReplace leaves target as it is.
	 */
	public static String replaceOnce(String target, String toReplace, String
			replacement) {
		if (StringUtils.isEmpty(toReplace))
			return target;
		int index = target.indexOf(toReplace);
		if (index == -1)
			return target;
		return target.substring(0, index) + replacement + target
				.substring(index + toReplace.length());
	}

	/**
	 * Inserts a space, not a newline, once a run of non-space characters exceeds 25. The run then
	 * restarts at 1, because the current character begins the new run. With embeddedHTML,
	 * characters from '<' through '>' do not count and reset the run. A 30-letter word gets a
	 * space before its 26th letter.
	 */
	public static String insertLineBreaks(String str, boolean embeddedHTML) {
		final int maxWordLength = 25;
		StringBuilder result = new StringBuilder(str.length() + 5);
		int wordLength = 0;
		boolean inTag = false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == ' ') {
				wordLength = 0;
			} else if (embeddedHTML && c == '<') {
				inTag = true;
			} else if (embeddedHTML && c == '>') {
				inTag = false;
			} else {
				wordLength++;
			}
			if (embeddedHTML && inTag) {
				wordLength = 0;
			}
			if (wordLength > maxWordLength) {
				result.append(' ');
				wordLength = 1;
			}
			result.append(c);
		}
		return result.toString();
	}

	/**
	 * Uses form encoding, so a space becomes '+'. If UTF-8 were unsupported, the input would come
	 * back unencoded.
	 */
	public static String urlEncode(String param) {
		try {
			return URLEncoder.encode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return param;
		}
	}

	public static String urlDecode(String param) {
		try {
			return URLDecoder.decode(param, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return param;
		}
	}

	/**
	 * Pairs appear in the map's iteration order, with keys and values encoded separately.
	 */
	public static String buildQueryString(Map<String, String> params) {
		List<String> list = new ArrayList<String>();
		for (String key : params.keySet()) {
			list.add(urlEncode(key) + "=" + urlEncode(params.get(key)));
		}
		return StringUtils.join("&", list);
	}

	public static String bytesToString(byte[] input) {
		if (input == null || input.length <= 0)
			return "";
		try {
			return new String(input, "UTF-8");
		} catch (UnsupportedEncodingException e) {}
		return "";
	}

	public static boolean arrayContains(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value)
				return true;
		}
		return false;
	}

	// Splits a long into its high and low 32-bit halves
	public static int[] unpackLongs(long value) {
		return new int[] { (int) (value >> 32 & 0xFFFFFFFFL),
				(int) (value & 0xFFFFFFFFL) };
	}

	public static String[] toStringArray(Set<String> set) {
		String[] array = new String[set.size()];
		set.toArray(array);
		return array;
	}

	/**
	 * Null entries are dropped, and the set's iteration order is kept.
	 */
	public static ArrayList<String> nonNullList(Set<String> set) {
		String[] array = set.toArray(new String[set.size()]);
		ArrayList<String> list = new ArrayList<String>(array.length);
		for (int i = 0; i < array.length; i++) {
			if (array[i] != null)
				list.add(array[i]);
		}
		return list;
	}

	public static String wrapText(String input) {
		return insertLineBreaks(input, false);
	}

	// Parses a date in year/month/day form
	public static long parseDate(String date) {
		if (date == null)
			return 0;
		String[] parts = date.split("/", -1);
		if (parts.length != 3)
			return 0;
		int year = parseIntOrDefault(parts[0], -1);
		int month = parseIntOrDefault(parts[1], -1) - 1;
		int day = parseIntOrDefault(parts[2], -1);
		if (month == -1 || day == -1)
			return 0;
		if (year == -1)
			return 0;
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, 0, 0, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Everything from '<' through the next '>' is dropped, and entities are decoded only
	 * afterwards. An encoded "&lt;b&gt;" therefore survives as literal "<b>". A '<' that is never
	 * closed drops the rest of the text.
	 */
	public static String stripTags(String html) {
		String result = "";
		if (StringUtils.isEmpty(html))
			return EntityDecoder.decodeEntities(result);
		StringBuffer sb = new StringBuffer(html.length());
		boolean keep = true;
		int i = -1;
		int len = html.length();
		// A '>' is dropped even when no '<' came before it, so "a > b" becomes "a  b".
		while (++i < len) {
			char c = html.charAt(i);
			switch (c) {
			case '<':
				keep = false;
				break;
			case '>':
				keep = true;
				break;
			default:
				if (keep) {
					sb.append(c);
				}
				break;
			}
		}
		result = sb.toString();
		return EntityDecoder.decodeEntities(result);
	}

	/**
	 * Builds a fresh formatter per call, because SimpleDateFormat holds mutable state. Fields are
	 * unpadded and use a 12-hour clock.
	 */
	public static DateFormat dateFormat() {
		return new SimpleDateFormat("M/d/y h:m:s a");
	}

	/**
	 * Known codes map to fixed text. Any other code starting with '#' loses all leading '#', has
	 * '_' turned into spaces and is lowercased, so "##SOME_CODE" becomes "some code". Text without
	 * '#' is returned as it is.
	 */
	public static String translateErrorCode(String error) {
		if (StringUtils.isEmpty(error))
			return "";
		if (error.equals("Access Denied"))
			return error;
		if (error.equals("##NOT_SUPPORTED")) {
			return "Internal server error: not supported";
		}
		if (error.equals("##PARAMETER_ERROR")) {
			return "Internal server error: parameter error";
		}
		if (error.equals("##SESSION_NOT_ACTIVE")) {
			return "Your server session has expired.  Please return to the login screen and log back in to continue.";
		}
		if (error.equals("##TITLE_NOT_AVAILABLE")) {
			return "Internal server error: title not available";
		}
		if (error.startsWith("##Missing arguments")) {
			return "Missing arguments";
		}
		if (error.equals("##PROFILE_LOGIN_FAILED")) {
			return "Profile login failed";
		}
		if (error.equals("##MISSING_DEVICE_ID")) {
			return "Missing device id";
		}
		if (error.startsWith("#")) {
			while (error.startsWith("#")) {
				error = error.substring(1);
			}
			error = error.replace('_', ' ').toLowerCase(Locale.US);
		}
		return error;
	}

	/**
	 * A missing file gives an empty array rather than an error. Contents are read in 8 KB chunks.
	 * A read failure is rethrown with the file name, and the finally block closes both streams
	 * while ignoring close errors.
	 */
	private static byte[] readFileBytes(String filename) throws Exception {
		File f = new File(filename);
		if (!f.exists()) {
			return new byte[0];
		}
		FileInputStream fin = new FileInputStream(f);
		ByteArrayOutputStream bout = null;
		try {
			try {
				bout = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int length = 0;
				while ((length = fin.read(buf, 0, buf.length)) != -1) {
					bout.write(buf, 0, length);
				}
				byte[] result = bout.toByteArray();
				return result;
			} catch (Exception ex) {
				try {
					fin.close();
				} catch (Exception closeEx) {
					throw new Exception("Exception thrown when closing file " + f
							.getName(), closeEx);
				}
				throw new Exception("Exception thrown when reading file " + f
						.getName(), ex);
			}
		} finally {
			try {
				fin.close();
			} catch (Exception ex) {}
			if (bout != null) {
				try {
					bout.close();
				} catch (Exception ex) {}
			}
		}
	}

	/**
	 * A missing or empty file gives "".
	 */
	public static String readFileAsString(String filename) throws Exception {
		byte[] bytes = readFileBytes(filename);
		return bytesToString(bytes);
	}

	public static void writeFile(String filename, byte[] bytes) throws Exception
	{
		writeBytes(filename, bytes);
	}

	/**
	 * An existing file is deleted first. Otherwise the parent folder is created through
	 * StorageHelper.ensureDir, and the method throws if that fails. Write failures are rethrown
	 * with the file name.
	 */
	private static void writeBytes(String filename, byte[] bytes) throws
			Exception {
		FileOutputStream fos = null;
		File f = new File(filename);
		if (f.exists()) {
			f.delete();
		} else {
			String parentFolder = f.getParent();
			if (!StorageHelper.ensureDir(parentFolder)) {
				throw new Exception(
						"Could not access path " + f.getAbsolutePath());
			}
		}
		try {
			try {
				fos = new FileOutputStream(f, false);
				fos.write(bytes);
				fos.flush();
			} catch (Exception ex) {
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception closeEx) {
						throw new Exception("Exception thrown when closing file " + f
								.getName(), closeEx);
					}
				}
				throw new Exception("Exception thrown when writing file " + f.getName
						(), ex);
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {}
			}
		}
	}

	public static void writeStringFile(String filename, String contents) throws
			Exception {
		// Null contents produce an empty file.
		writeFile(filename, nullToEmpty(contents).getBytes("UTF-8"));
	}

	/**
	 * Only shows a toast; it does not open the login screen.
	 */
	public static void showLoginMessageRes(Context context, int messageId,
			boolean showLong) {
		Resources res = context.getResources();
		String m = res.getString(messageId);
		showToastWithDuration(context, m, showLong);
	}

	public static void collectGarbage() {
		System.gc();
	}

	public static void showLoginMessage(Context context, String error, Bundle
			extras) {
		launchLogin(context, error, false, NotificationDuration.UntilDismissed,
				extras);
	}

	public static void showLoginError(
			Context context, String error,
			boolean clearSessionID) {
		launchLogin(context, error, clearSessionID, NotificationDuration
				.UntilDismissed, null);
	}

	/**
	 * A null context does nothing. The error extras are added only for a non-empty error, and the
	 * caller's extras come next and can override them. "clearsessionid" is written last, so it
	 * always wins. FLAG_ACTIVITY_CLEAR_TOP reuses an existing LoginActivity and removes the
	 * activities above it.
	 */
	private static void launchLogin(Context context, String error, boolean
			clearSessionID, NotificationDuration length, Bundle extras) {
		if (context == null)
			return;
		Intent intent = new Intent(context, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (!StringUtils.isEmpty(error)) {
			intent.putExtra("errormessage", error);
			intent.putExtra("errormessageshowlong", length);
		}
		if (extras != null)
			intent.putExtras(extras);
		intent.putExtra("clearsessionid", clearSessionID);
		context.startActivity(intent);
	}

	public static AlertDialog showAlert(Context context, String message) {
		return buildAlert(context, message, null, null);
	}

	/**
	 * An empty message throws inside the try, so the catch block shows nothing and returns null.
	 * Other failures fall back to a long toast of the message.
	 */
	private static AlertDialog buildAlert(Context context, String message,
			Integer iconResid, String title) {
		try {
			if (StringUtils.isEmpty(message)) {
				throw new Exception("Tried to show a " + (message == null ?
						"null" : "empty") + " message in a dialog! Dialog was " +
						"not displayed to the user.");
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (iconResid != null)
				builder.setIcon(iconResid);
			if (!StringUtils.isEmpty(title))
				builder.setTitle(title);
			builder.setMessage(message).setPositiveButton("OK", new
					DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialogShowing = false;
					dialog.cancel();
				}
			}).setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					dialogShowing = false;
				}
			});
			dialogShowing = true;
			return builder.show();
		} catch (Exception ex) {
			// Fall back to a toast when a non-empty message could not be shown in a dialog
			if (!StringUtils.isEmpty(message))
				showToastWithDuration(context, message, true);
			return null;
		}
	}

	/**
	 * Unparseable text also yields 0.0f.
	 */
	public static float parseFloatOrZero(String s) {
		if (StringUtils.isEmpty(s))
			return 0.0f;

		float value = 0.0f;
		try {
			value = Float.valueOf(s);
		} catch (Exception ex) {
		}
		return value;
	}

	/**
	 * Returns true for any MessageResponse with a non-null context, and false otherwise.
	 * clearSession goes to login and clears the session, UntilDismissed shows a dialog, and
	 * anything else shows a toast, long only for LongTime.
	 */
	public static boolean handleMessage(Resource r, Context activityContext) {
		if (activityContext != null && r != null && r instanceof
				MessageResponse) {
			MessageResponse m = (MessageResponse) r;
			if (m.clearSession) {
				launchLogin(activityContext, m.message, true, m.duration, null);
				return true;
			} else if (m.duration == NotificationDuration.UntilDismissed) {
				if (!StringUtils.isEmpty(m.message)) {
					buildAlert(activityContext, m.message, null, null);
				}
				return true;
			} else {
				boolean showLongDuration = m.duration == NotificationDuration
						.LongTime;
				// The toast is suppressed only for offlineOnly messages while useLocalAssets and
				// offlineDisabled are both true.
				if (!(LinkResolver.useLocalAssets && LinkResolver
						.offlineDisabled) || !m.offlineOnly) {
					if (!StringUtils.isEmpty(m.message)) {
						showToastWithDuration(activityContext, m.message,
								showLongDuration);
					}
				}

			}
			return true;
		} else {
			return false;
		}
	}

	public static long currentTimeMillis() {
		Calendar instance = Calendar.getInstance();
		long l = instance.getTimeInMillis();
		return l;
	}

	/**
	 * Runs only in local-assets mode. An expired or erroring cache sends the user to login but
	 * does not stop the method. A sync result above 1 saves the message, clears the config files
	 * and redirects to login without starting SyncTask. Otherwise a SyncTask is started.
	 */
	public static void checkSubscription(Context context) {
		if (!LinkResolver.useLocalAssets) {
			return;
		}
		ResourceCache.loadCache();
		TocInfo toc = ResourceCache.getCache();
		if (toc.isExpired) {
			showLoginError(context, "Your subscription has expired.  If you " +
					"believe this is in error, please verify the current date " +
					"and time in your device's settings, then try logging in " +
					"with your account credentials.", true);
		} else if (!StringUtils.isEmpty(toc.errorMessage)) {
			showLoginError(context, toc.errorMessage, true);
		}

		int sync = SyncState.checkSync(context);
		if (sync > 1) {
			String message = "System clock manipulation was detected.  Offline " +
					"mode will be inaccessible until you have logged in with " +
					"your account credentials.";
			StorageHelper.writeErrorMessage(message);
			StorageHelper.clearConfigFiles();
			showLoginError(context, message, true);
			return;
		}
		SyncTask task = new SyncTask(context);
		task.start();
	}
}
