/*
 * init takes no arguments, reads and writes no state, and returns at once, so calling it any
 * number of times from any screen changes nothing.
 */
package tds.statref.util;

/**
 * Start-up hook, called when the application starts and again when a document screen opens.
 * The app's start-up work is done by STATRefApplication and ClientConfig.load; the analytics
 * that this hook would start record nothing in this build (see Tracker), so it has nothing to do.
 */
public final class AppInitializer {
	public static void init() {
	}
}
