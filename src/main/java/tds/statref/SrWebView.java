package tds.statref;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ZoomButtonsController;

import java.lang.reflect.Method;

import tds.statref.util.ClientConfig;
import tds.statref.util.Utilities;

/**
 * WebView with an overlay scroll indicator at its right edge. Dragging it scrolls the page through
 * the page's ScrollToPercent script function.
 */
public class SrWebView extends WebView {

    // The scroll indicator that appears when scrolling, and its width and height
    protected ImageView indicatorView;
    /**
     * -1 until the indicator is first shown, which sets them from its bitmap, since the overlay
     * view has no size before its first layout.
     */
    int indicatorWidth = -1;
    int indicatorHeight = -1;
    int indicatorOffsetX;
    int indicatorOffsetY;
    int[] indicatorLocation = new int[] { 0, 0 }; // X and Y position of the indicator, in case it's touched
    /**
     * Last reported page position, clamped to [0, 1]. Reused when the indicator is shown again.
     */
    float scrollFraction = 0.0f;

    boolean draggingIndicator = false; // If the indicator is being dragged

    protected Activity activity = null;
    protected Refreshable listener = null;
    long lastScrollTime = 0;
    private HideIndicatorTask hideIndicatorTask = new HideIndicatorTask();

    public boolean indicatorEnabled = true;
    
    // The JavasScript interface allows web page javascript to call native code.
    // The page calls srinterface.Scrolled() with its current scroll position.
    final class SrWebViewJavascriptInterface {
        @JavascriptInterface
        public final void Scrolled(String percent) {
            if (activity != null) {
                activity.runOnUiThread(new ScrollToPercentTask(percent));
            }
        }
    }

    // Hides the scrolling indicator; moveIndicator() reposts it 2500 ms after each move.
    private final class HideIndicatorTask implements Runnable {
        public HideIndicatorTask() {
            lastScrollTime = Utilities.currentTimeMillis();
        }

        public final void run() {
            long curTime = Utilities.currentTimeMillis();
            // Hides only when more than 2000 ms have passed since lastScrollTime, which is set
            // when this task is created.
            if (lastScrollTime + 2500 - 500 < curTime) {
                hideIndicator();
            }
        }
    }
    
    // Moves the scroll indicator to the position reported by the page's scroll callback.
    private final class ScrollToPercentTask implements Runnable {
        String scrollPercent; // Run this on the UI thread (see runOnUiThread)

        public ScrollToPercentTask(String percent) {
            scrollPercent = percent;
        }

        public final void run() {
            try {
                // Any exception while moving the indicator is swallowed.
                float pos = Utilities.parseFloatOrZero(scrollPercent);

                showIndicator();
                moveIndicator(pos);
                if (listener != null) listener.refresh();
            } catch (Exception e) {}
        }
    }

    public SrWebView(Context context) {
        super(context);
        init();
    }

    public SrWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SrWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The page reaches this object as the JavaScript global srinterface.
        addJavascriptInterface(new SrWebViewJavascriptInterface(), "srinterface");
        handler = new Handler();
    }

    public final void setActivity(Activity activity) {
        this.activity = activity;
    }
    
    public final void setScrollListener(Refreshable listener) {
        this.listener = listener;
    }

    public final void setZoomControlsEnabled(boolean enable)
    {
        getSettings().setSupportZoom(enable);
        getSettings().setBuiltInZoomControls(enable);

        if (ClientConfig.hasZoomControls) {
            // Suppress the 'Zoom Controls' that appear on Android >= 11.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The Runnable runs at once on the calling thread. Any exception from
                // setDisplayZoomControls is ignored.
                new Runnable() {
                    public final void run() {
                        try { getSettings().setDisplayZoomControls(false); } 
                        catch (Exception ignore) {}
                    };
                }.run();
            } else {
                // Suppress the 'Zoom Controls' that appear on older Android versions
                try {
                    // Looked up by reflection. If the method is missing or the call fails, the
                    // zoom buttons stay as they are.
                    Class<?> klass = SrWebView.class;
                    Method method = klass.getMethod("getZoomButtonsController");
                    ZoomButtonsController zbc = (ZoomButtonsController)method.invoke(this);
                    zbc.getContainer().setVisibility(View.GONE);
                } catch (Exception ignore) {}
            }
        }
    }

    // Removes the scrolling indicator before destroying the view
    @Override
    public void destroy() {
        // The indicator is a separate window added to the WindowManager, so it is removed before
        // the view is destroyed.
        hideIndicator();
        super.destroy();
    }

    // Hide scrolling indicator if one is visible
    public final void hideIndicator() {
        if (indicatorView != null && activity != null) {
            indicatorView.setVisibility(View.GONE);
            WindowManager w = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
            w.removeView(indicatorView);
            indicatorView.setImageDrawable(null);
            indicatorView = null;
        }
    }

    // Show the indicator that allows the view to drag up and down if it's scrolled way down the page
    private void showIndicator() {
        if (indicatorView != null || activity == null) return;
        if (!indicatorEnabled) return;
        // Shown only when the content is more than three times the view height.
        if (getHeight() * 3 >= getContentHeight() * getScale()) return; // Don't bother for pages with little content to drag through
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_updown);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // NOT_TOUCHABLE lets touches pass through to the web view. onTouchEvent does its own hit
        // test on the indicator.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = 0;

        ImageView view = new ImageView(activity);
        view.setImageBitmap(b);
        WindowManager w = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        w.addView(view, params);

        // The view's screen origin is stored so the indicator window, placed in screen
        // coordinates, lines up with this view.
        int[] loc = new int[] { 0, 0};
        getLocationOnScreen(loc);
        indicatorOffsetX = loc[0];
        indicatorOffsetY = loc[1];
        indicatorWidth = b.getWidth();
        indicatorHeight = b.getHeight();
        indicatorView = view;  // Assign last so we know it's ready
        moveIndicator(scrollFraction); // move to current position and start 2500ms timer to auto-hide
    }

    //  Moves the scroll indicator to a given part of the page.
    //  fraction is a percentage of the current page, [0.0 .. 1.0]
    private void moveIndicator(float fraction) {
    	if (fraction < 0) {
    		fraction = 0.0f;
    	}
    	
    	if (fraction > 1.0f) {
    		fraction  = 1.0f;
    	}

        this.scrollFraction = fraction;
        if (indicatorView == null) return;
        if (activity == null) return;
        int h = getHeight();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams)indicatorView.getLayoutParams();
        // Example: with a view 1000 high, an indicator 100 high and fraction 0.5, y =
        // indicatorOffsetY + 450. x puts the indicator's right edge at the view's right edge.
        params.x = indicatorOffsetX + (getWidth() - indicatorWidth);
        params.y = indicatorOffsetY + ((int)((h - indicatorHeight) * fraction));
        WindowManager w = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        w.updateViewLayout(indicatorView, params);

        // After some time it will hide
        handler.removeCallbacks(hideIndicatorTask);
        handler.postDelayed(hideIndicatorTask, 2500);
    }

    /**
     * Created in init(). moveIndicator posts the auto-hide task on it.
     */
    Handler handler;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
        	// Multi-touch gestures such as pinch zoom always go straight to the WebView.
        	if (event.getPointerCount() != 1) {
                return super.onTouchEvent(event);
        	}
        		
            float x = event.getX();
            boolean isDragEnabled;

            // A touch within ClientConfig.touchEdgeWidth of the right edge brings up the
            // indicator.
            if (x > getWidth() - ClientConfig.touchEdgeWidth) {
                showIndicator();
            }

            if (indicatorView != null) {
                if (indicatorWidth <= 0 || indicatorHeight <= 0) {
                    indicatorWidth = indicatorView.getWidth();
                    indicatorHeight = indicatorView.getHeight();
                }           		
            }

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float y = event.getY();
                isDragEnabled = false;

                // See if touch down was in the scroll indicator
                if (indicatorView != null && activity != null) {
                    indicatorLocation[0] = indicatorLocation[1] = 0;
                    indicatorView.getLocationOnScreen(indicatorLocation);
                    // Converts the indicator's screen position to view coordinates to match
                    // event.getX/getY. The hit area is widened by 10 px on every side.
                    indicatorLocation[0] -= (indicatorOffsetX + 10);
                    indicatorLocation[1] -= (indicatorOffsetY + 10);
                    isDragEnabled = (x >= indicatorLocation[0] && x < indicatorLocation[0] + indicatorWidth + 20
                                 && y >= indicatorLocation[1] && y < indicatorLocation[1] + indicatorHeight + 20);
                }

                if (isDragEnabled) {
                    // Don't pass to web view
                    draggingIndicator = true;
                }
                else {
                    return super.onTouchEvent(event);
                }
                // fall through: scroll to the touched position right away
            case MotionEvent.ACTION_MOVE:
                if (draggingIndicator) {
                    // Move the view to the page fraction under the finger
                    int yOffset = indicatorHeight / 2; // Simulate grabbing the middle of the indicator
                    // Example: with a view 1000 high and an indicator 100 high, a finger at y 550
                    // gives (550 - 50) / 900 ≈ 0.56.
                    float fraction = (event.getY() - yOffset) / (getHeight() - indicatorHeight);
                    if (fraction < 0.0f) fraction = 0.0f;
                    // The upper bound of 1.05 lets a drag go a little past the end of the range.
                    // moveIndicator still clamps the shown position to 1.0.
                    if (fraction > 1.05f) fraction = 1.05f;
                    loadUrl("javascript:ScrollToPercent(" + fraction + ");");

                    // Don't update the indicator position here; wait for the scroll notify callback
                }
                else {
                    return super.onTouchEvent(event);
                }

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Ends the drag and consumes the event, so the WebView, which never saw the down,
                // does not get the release either.
                if (draggingIndicator) {
                    draggingIndicator = false;
                    return true;
                }
                else {
                    return super.onTouchEvent(event);
                }

            default:
                return super.onTouchEvent(event);
            }

            return true;
        } catch (Exception ignore) {
            return false;
        }
    }
}
