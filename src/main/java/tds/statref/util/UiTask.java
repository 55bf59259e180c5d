/*
 * Subclasses read their inputs from the public args array, which stays null until a caller assigns
 * it.
 */
package tds.statref.util;

/**
 * A Runnable for the UI thread, given its arguments in args before it is posted.
 */
public abstract class UiTask implements Runnable {
	public Object[] args;
}
