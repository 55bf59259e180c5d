package tds.statref;

import android.content.Context;
import android.widget.FrameLayout;

public final class FragmentContainer extends FrameLayout
{
	public FragmentContainer(Context context)
	{
		super(context);
		// Every instance carries this same fixed id.
		setId(R.id.fragment_container);
		// -1 is MATCH_PARENT for both width and height.
		setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
	}
}
