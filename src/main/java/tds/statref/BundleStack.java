package tds.statref;

import android.os.Bundle;

import java.util.Stack;

/**
 * A stack of Bundles that can be saved to and restored from a single Bundle.
 */
public final class BundleStack
{
	/**
	 * Held in push order: the last element is the top, and save() writes them bottom first.
	 */
	protected Stack<BundleHolder> entries;

	public BundleStack()
	{
		entries = new Stack<BundleHolder>();
	}

	/**
	 * Returns null on an empty stack instead of throwing.
	 */
	public final Bundle peekBundle()
	{
		if (entries.size() > 0)
		{
			return entries.peek().bundle;
		}
		return null;
	}

	/**
	 * Like peekBundle, an empty stack gives null rather than EmptyStackException.
	 */
	public final Bundle pop()
	{
		if (entries.size() > 0)
		{
			return entries.pop().bundle;
		}
		return null;
	}

	public final void push(Bundle bundle)
	{
		entries.push(new BundleHolder(bundle));
	}

	/**
	 * Pushes bdl0 first, so the bundle saved last ends on top again. Existing entries are not
	 * cleared first and stay below the restored ones.
	 */
	public final void restore(Bundle oldStates)
	{
		if (oldStates != null)
		{
			int entriesCount = oldStates.getInt("size");
			for (int i = 0; i < entriesCount; i++)
			{
				Bundle b = oldStates.getBundle("bdl" + i);
				// A pushed null bundle is saved as null and reads back null here, so it empties
				// the whole stack, including entries present before this call.
				if (b == null)
				{
					// an incomplete saved state is discarded
					entries.clear();
					return;
				}
				push(b);
			}
		} else
		{
			entries.clear();
		}
	}

	/**
	 * Drops every bundle whose "fxid" equals fxidToDrop. A bundle without "fxid" reads as 0, so
	 * passing 0 also drops those.
	 */
	public final void restoreExcept(int fxidToDrop)
	{
		// get the saved state of the bundle Stack
		Bundle oldValues = save();

		// clear the current stack and reload with the saved stack, but exclude
		// the bundles of that title
		this.entries.clear();

		int entriesCount = oldValues.getInt("size");
		for (int i = 0; i < entriesCount; i++)
		{
			Bundle b = oldValues.getBundle("bdl" + i);
			if (b == null)
			{
				continue;
			}

			if (b.getInt("fxid", 0) == fxidToDrop)
			{
				// don't restore this bundle
				continue;
			}

			this.push(b);
		}

	}

	public final Bundle save()
	{
		Bundle b = new Bundle();
		// Stack.toArray gives bottom-to-top order. With A pushed before B: size 2, bdl0 = A, bdl1
		// = B.
		BundleHolder[] holders = new BundleHolder[entries.size()];
		BundleHolder[] entriesArr = entries.toArray(holders);
		b.putInt("size", entriesArr.length);
		for (int i = 0; i < entriesArr.length; i++)
		{
			b.putBundle("bdl" + i, entriesArr[i].bundle);
		}
		return b;
	}

	public final void clear()
	{
		entries.clear();
	}
}
