/*
 * A ListView that sizes itself to the full height of all its rows, so it does not scroll by
 * itself. onMeasure passes a very large AT_MOST height to ListView and then stores the measured
 * height in its layout params.
 */
package tds.statref;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Non scrolling list view that stops at the last item on the list.
 */
public class NonScrollListView extends ListView {

    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSpec;

        // MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, as its top two bits carry the
        // mode, so AT_MOST with it lets every row be measured.
        heightSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightSpec);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Assumes the view already has layout params; pinning their height keeps later layouts at
        // this full height.
        params.height = getMeasuredHeight();
    }

}
