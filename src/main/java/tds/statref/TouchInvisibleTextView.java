package tds.statref;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A TextView without touch events.
 */
public class TouchInvisibleTextView extends TextView {

    // These are the other TextView constructors required for inflating views from XML.
    public TouchInvisibleTextView(Context context) {
        super(context);
    }
    public TouchInvisibleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public TouchInvisibleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning false leaves the touch unhandled, so the gesture goes to the parent and this view
     * receives no further events of it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ignore all touch events
        return false;
    }

}
