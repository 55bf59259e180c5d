/*
 * Holds a Bundle in a public field that holders can read or replace.
 */
package tds.statref;

import android.os.Bundle;

public final class BundleHolder 
{
	public Bundle bundle;
	public BundleHolder(Bundle bundle)
	{
		this.bundle = bundle;
	}
}
