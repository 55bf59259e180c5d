/*
 * Wraps a map from header name to values and looks names up tolerantly. getHeader tries the key as
 * given, then lowercase, then uppercase, then with the first letter and every letter after "-" or
 * "_" capitalized. It returns the first value found, or "" when no form matches.
 */
package tds.statref.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public final class Headers {

	private Map<String, List<String>> headers;
	
	public Headers() {
		headers = new TreeMap<String, List<String>>();
	}

	public Headers(Map<String, List<String>> headers) {
		this.headers = headers;
	}

	private final String firstValue(String key) {
		List<String> list = headers.get(key);
		if (list != null && list.size() > 0) {
			// An empty first value is normalized to "", while null is kept to mean absent so
			// getHeader tries the next spelling.
			return ( StringUtils.isEmpty(list.get(0)) ? "" : list.get(0));
		}
		return null;
	}

	public final String getHeader(String key) {
		String value = firstValue(key);
		if (value == null) {
			value = firstValue(key.toLowerCase(Locale.US));
		}
		if (value == null) {
			value = firstValue(key.toUpperCase(Locale.US));
		}
		if (value == null) {
			// Only the capitalize step changes letters; for example "content-type" becomes
			// "Content-Type" and "x_user_id" becomes "X_User_Id".
			boolean capitalizeNext = true;
			StringBuilder sb = new StringBuilder(key);
			for (int i = 0; i < sb.length(); i++) {
				char c = sb.charAt(i);
				if (c == '-' || c == '_') {
					capitalizeNext = true;
					continue;
				}
				if(capitalizeNext) {
					capitalizeNext = false;
					sb.setCharAt(i, Character.toUpperCase(c));
				}
			}
			key = sb.toString();
			value = firstValue(key);
		}
		return (value == null ? "" : value);
	}
	
	public final ArrayList<String> getHeaderNames() {
        return Utilities.nonNullList(headers.keySet());
	}
	
	/**
	 * Same lookup as getHeader, with the value URL-decoded.
	 */
	public final String getHeaderValue(String key) {
		return Utilities.urlDecode(getHeader(key));
	}
}
