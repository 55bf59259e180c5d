/*
 * Distinct consecutive int ids from 0 to 20. The uppercase names and the lowercase ones such as
 * config and trackerId share one sequence. Being compile-time constants, they are inlined into
 * callers, so a changed value takes effect only once those callers are recompiled.
 */
package tds.statref.util;

/**
 * Identifiers of the screens and events passed to Tracker.
 */
public final class TrackerConfig {
	public static final int ACTIVITY = 0;
	public static final int DEFAULT = 1;
	public static final int EVENT_DOCUMENT_LOADED = 2;
	public static final int HTTP_SERVER = 3;
	public static final int LIFECYCLE = 4;
	public static final int RESOURCE = 5;
	public static final int RESOURCE_LOAD = 6;
	public static final int SCREEN_DOCUMENT = 7;
	public static final int SCREEN_ON = 8;
	public static final int SEARCH_SCREEN = 9;
	public static final int SETTINGS = 10;
	public static final int TOC = 11;
	public static final int WIFI_CHANGE = 12;
	public static final int config = 13;
	public static final int defaultConfig = 14;
	public static final int defaultLevel = 15;
	public static final int defaults = 16;
	public static final int instance = 17;
	public static final int lifecycle = 18;
	public static final int screen = 19;
	public static final int trackerId = 20;
}
