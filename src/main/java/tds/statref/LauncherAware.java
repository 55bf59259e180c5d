/*
 * Lets a component receive the Launcher it uses to open screens.
 */
package tds.statref;

public abstract interface LauncherAware
{
	public abstract void setLauncher(Launcher launcher);
}
