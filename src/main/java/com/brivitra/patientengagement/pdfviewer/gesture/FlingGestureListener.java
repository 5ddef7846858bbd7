/*
 * Turns touch gestures into scrolling. Drags pass straight to the callback, while flings are
 * simulated by an OverScroller bounded by the callback's limits. The owner must call advanceFling
 * repeatedly to deliver each fling step until the scroller finishes. A new touch-down stops any
 * running fling.
 */
package com.brivitra.patientengagement.pdfviewer.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.OverScroller;

public class FlingGestureListener implements GestureDetector.OnGestureListener {

    private OverScroller scroller;

    private FlingCallback callback;

    public FlingGestureListener(Context context, FlingCallback callback) {
        this.scroller = new OverScroller(context);
        this.callback = callback;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // onFlingPaused is reported only if a fling was actually running.
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
            callback.onFlingPaused();
        }

        // Returning true claims the gesture, so later scroll and fling events are delivered.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        callback.onDrag(distanceX, distanceY);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Any fling still running is stopped before a new one starts.
        scroller.forceFinished(true);

        int startX = callback.getFlingStartX(),
                startY = callback.getFlingStartY(),
                minX = callback.getFlingMinX(),
                maxX = callback.getFlingMaxX(),
                minY = callback.getFlingMinY(),
                maxY = callback.getFlingMaxY();

        // Negating the velocities moves the position against the finger, so a leftward swipe
        // increases X.
        scroller.fling(startX, startY, (int) -velocityX, (int) -velocityY,
                minX, maxX, minY, maxY);
        // Delivers the first step at once.
        advanceFling();

        return true;
    }

    public void advanceFling() {
        // computeScrollOffset returns false once the fling has ended, so no further steps are
        // sent.
        if (scroller.computeScrollOffset()) {

            float startX = scroller.getCurrX(),
                    startY = scroller.getCurrY(),
                    endX = scroller.getFinalX(),
                    endY = scroller.getFinalY();

            callback.onFling(startX, startY, endX, endY);
        }
    }

    @Override public void onShowPress(MotionEvent e) {}
    @Override public boolean onSingleTapUp(MotionEvent e) { return true; }
    @Override public void onLongPress(MotionEvent e) {}
}
