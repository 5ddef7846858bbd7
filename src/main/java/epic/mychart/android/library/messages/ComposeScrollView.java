/*
 * A scroll view that intercepts touches only for drags that its gesture detector judges more
 * vertical than horizontal, so mostly sideways drags stay with child views.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ComposeScrollView extends ScrollView {

    private final GestureDetector gestureDetector;

    public ComposeScrollView(Context context) {
        super(context);

        gestureDetector = new GestureDetector(context, new ScrollGestureListener());
    }

    public ComposeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, new ScrollGestureListener());
    }

    public ComposeScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        gestureDetector = new GestureDetector(context, new ScrollGestureListener());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && short-circuits, so the detector only sees events that ScrollView itself would
        // intercept, and both must agree before the scroll is taken.
        return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
    }

    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Example: distanceX 12 and distanceY 5 give false, so the child keeps the swipe;
            // distanceY 20 and distanceX 3 give true.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
}
