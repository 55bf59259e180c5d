/*
 * Every method takes a TrackerConfig id and returns at once without reading or writing anything.
 * The id is never checked, so any int, including one outside TrackerConfig, is accepted, and calls
 * have no effect in any order or from any thread.
 */
package tds.statref.util;

/**
 * Stands in for the app's usage analytics: screens, lifecycle steps and events are reported here
 * with a TrackerConfig id. This build sends no analytics, so every call does nothing.
 */
public final class Tracker {
	public static void begin(int id) {
	}

	public static void count(int id) {
	}

	public static void enter(int id) {
	}

	public static void logEvent(int id) {
	}

	public static void logLoginScreen(int id) {
	}

	public static void logScreen(int id) {
	}

	public static void pause(int id) {
	}

	public static void setScreen(int id) {
	}

	public static void startScreen(int id) {
	}

	public static void trace(int id) {
	}

	public static void traceLifecycle(int id) {
	}

	public static void track(int id) {
	}

	public static void trackActivity(int id) {
	}

	public static void trackEvent(int id) {
	}

	public static void trackFragment(int id) {
	}

	public static void trackLoad(int id) {
	}

	public static void trackScreen(int id) {
	}

	public static void trackScreenEvent(int id) {
	}

	public static void update(int id) {
	}
}
