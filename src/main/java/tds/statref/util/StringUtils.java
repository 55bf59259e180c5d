/*
 * Static string helpers for trimming a set of characters from both ends, joining lists or arrays
 * with a delimiter, blank and empty checks, null-safe equality, and comparing raw UTF-8 bytes with
 * a string. The methods share no state. The list and String[] join overloads delegate to bounded
 * variants. The two UTF-8 helpers settle null or empty input through isEmpty before they decode
 * anything.
 */
package tds.statref.util;

import java.util.List;

public final class StringUtils {

	/**
	 * Trims from both ends every character that occurs anywhere in chars. For example,
	 * trimChars("--ab-", "-") stops the front scan at 2 and the back scan at 3, returning "ab".
	 * When nothing is trimmed, the same instance is returned, and an all-trimmable source gives
	 * "".
	 */
	public static String trimChars(String source, String chars) {
		int start = 0;
		int end = source.length() - 1;
		while (start < source.length() && chars.indexOf(source.charAt(start)) !=
				-1)
			start++;
		// If the front scan consumed everything, the back scan is skipped.
		if (start == source.length())
			return "";
		while (end >= 0 && chars.indexOf(source.charAt(end)) != -1)
			end--;
		if (end < 0)
			return "";
		if (start == 0 && end == source.length() - 1)
			// nothing to trim
			return source;
		else
			return source.substring(start, end + 1);
	}

	public static String join(String delim, List<String> values) {
		return join(delim, values, 0, values.size());
	}

	/**
	 * Joins at most length items starting at startIndex, clamped to the list size, with the
	 * delimiter only between items. For example, startIndex 1 and length 5 on a 3-item list join
	 * items 1 and 2.
	 */
	public static String join(String delim, List<String> values, int startIndex,
			int length) {
		if (values == null)
			return "";
		StringBuilder sb = new StringBuilder();
		int endIndex = Math.min(values.size(), startIndex + length);
		for (int a = startIndex; a < endIndex; a++) {
			if (a != startIndex)
				sb.append(delim);
			sb.append(values.get(a));
		}
		return sb.toString();
	}

	public static String join(String delim, int[] array) {
		if (array == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int a = 0; a < array.length; a++) {
			if (a != 0)
				sb.append(delim);
			sb.append(array[a]);
		}
		return sb.toString();
	}

	public static String join(String delim, String[] array) {
		if (array == null)
			return "";
		return join(delim, array, array.length);
	}

	/**
	 * Joins the first length elements, clamped to the array length; a length of 0 gives "".
	 */
	public static String join(String delim, String[] array, int length) {
		if (array == null)
			return "";
		StringBuilder sb = new StringBuilder();
		int endIndex = Math.min(array.length, length);
		for (int a = 0; a < endIndex; a++) {
			if (a != 0)
				sb.append(delim);
			sb.append(array[a]);
		}
		return sb.toString();
	}

	/**
	 * Only space, tab, CR and LF count as blank, so a form feed or non-breaking space makes the
	 * string non-blank. Null and "" are blank.
	 */
	public static boolean isBlank(String str) {
		if (str == null)
			return true;
		for (int i = 0; i < str.length(); i++) {
			switch (str.charAt(i)) {
			case ' ':
			case '\t':
			case '\r':
			case '\n':
				break;
			default:
				return false;
			}
		}
		return true;
	}

	public static boolean isEmpty(String value) {
		return value == null || value.equals("");
	}

	/**
	 * A null or empty array matches only a null or empty string. Otherwise the bytes are decoded
	 * as UTF-8 and compared, and a decode failure counts as no match. The length shortcut holds
	 * because each Java char needs at most 3 UTF-8 bytes.
	 */
	public static boolean equalsUtf8(byte[] array, String str) {
		if (array == null || array.length == 0) {
			return isEmpty(str);
		} else if (isEmpty(str)) {
			return false;
		} else if (str.length() * 3 < array.length) {
			// string is too short to possibly represent the byte array
			return false;
		} else {
			try {
				return new String(array, "UTF-8").equals(str);
			} catch (Exception e) {
				return false;
			}
		}
	}

	public static boolean equalsNullSafe(String str1, String str2) {
		if (str1 == null && str2 == null) {
			return true;
		}
		if (str1 == null || str2 == null) {
			return false;
		}
		return str1.equals(str2);
	}

	/**
	 * An empty str is a prefix of any non-empty array, so it returns true, while an empty array
	 * matches only an empty str.
	 */
	public static boolean startsWithUtf8(byte[] array, String str) {
		if (array == null || array.length == 0) {
			return isEmpty(str);
		} else if (isEmpty(str)) {
			return true;
		} else {
			try {
				return new String(array, "UTF-8").startsWith(str);
			} catch (Exception e) {
				return false;
			}
		}
	}

}
