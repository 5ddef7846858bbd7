/*
 * Stand-in for the video SDK's rendering view (com.vidyo, which no package registry serves).
 * It is a plain view that reports its size, its drawing and its touches to the Callback that hosts it,
 * the activity that the layout inflates it into; the real SDK draws the call's video through native code.
 */
package com.vidyo.LmiDeviceManager;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class LmiDeviceManagerView extends View {

    public interface Callback {
        void LmiDeviceManagerViewRender();

        void LmiDeviceManagerViewResize(int width, int height);

        void LmiDeviceManagerViewRenderRelease();

        void LmiDeviceManagerViewTouchEvent(int action, int id, int x, int y);
    }

    private final Callback callback;
    private boolean paused;

    public LmiDeviceManagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        callback = context instanceof Callback ? (Callback) context : null;
    }

    public void onPause() {
        paused = true;
        if (callback != null) {
            callback.LmiDeviceManagerViewRenderRelease();
        }
    }

    public void onResume() {
        paused = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (callback != null) {
            callback.LmiDeviceManagerViewResize(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (callback != null && !paused) {
            callback.LmiDeviceManagerViewRender();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (callback == null) {
            return super.onTouchEvent(event);
        }
        int index = event.getActionIndex();
        callback.LmiDeviceManagerViewTouchEvent(event.getActionMasked(), event.getPointerId(index),
                (int) event.getX(index), (int) event.getY(index));
        return true;
    }
}
