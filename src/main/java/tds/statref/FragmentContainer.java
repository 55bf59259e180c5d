/*
 * Full-size FrameLayout created in code that always carries the fragment_container id.
 */
package tds.statref;

import android.content.Context;
import android.widget.FrameLayout;

public final class FragmentContainer extends FrameLayout
{
	public FragmentContainer(Context context)
	{
		super(context);
		setId(R.id.fragment_container);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}
}
