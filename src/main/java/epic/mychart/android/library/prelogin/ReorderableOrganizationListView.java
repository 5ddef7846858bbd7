package epic.mychart.android.library.prelogin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.ItemCallback;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * List that lets the user drag rows by a handle while edit mode is on and a drag listener is set.
 * The dragged row is shown as a translucent snapshot in its own window.
 */
public class ReorderableOrganizationListView extends ListView {

    private ImageView dragImageView;

    private ItemCallback dragListener;

    private int pressedPosition;
    private int dragPosition;
    private boolean editMode;

    private int activePointerId;

    private int touchOffsetY;
    private int windowOffsetY;

    private boolean scrollingUp;
    private boolean scrollingDown;
    private final Handler handler;
    /**
     * The initial jump when edge scrolling starts is 30 pixels. Later ticks of autoScrollRunnable
     * move 20 pixels every 50 ms.
     */
    private final int scrollStep = 30;
    private final Runnable autoScrollRunnable;
    private MotionEvent lastTouchEvent;
    private int pointerIndex;

    /**
     * Edge scrolling moves the list once immediately, then waits this long before the repeating
     * ticks begin.
     */
    private final int edgeScrollDelayMillis = 500;

    public ReorderableOrganizationListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        scrollingUp = false;
        scrollingDown = false;
        pressedPosition = ListView.INVALID_POSITION;
        dragPosition = 0;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        handler = new Handler();

        // Each tick scrolls 20 pixels and moves the snapshot to the last touch, then schedules
        // itself again. It stops when scrolling stops or when no second child is visible. It
        // passes true to updateDrag so the tick does not restart or cancel edge scrolling.
        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (scrollingUp) {
                    if (!scrollListByPixels(-20)) {
                        return;
                    }
                    updateDrag(pointerIndex, lastTouchEvent, true);
                    handler.postDelayed(this, 50);
                } else if (scrollingDown) {
                    if (!scrollListByPixels(20)) {
                        return;
                    }
                    updateDrag(pointerIndex, lastTouchEvent, true);
                    handler.postDelayed(this, 50);
                }
            }
        };
    }

    public ReorderableOrganizationListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        scrollingUp = false;
        scrollingDown = false;
        pressedPosition = ListView.INVALID_POSITION;
        dragPosition = 0;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        handler = new Handler();

        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (scrollingUp) {
                    if (!scrollListByPixels(-20)) {
                        return;
                    }
                    updateDrag(pointerIndex, lastTouchEvent, true);
                    handler.postDelayed(this, 50);
                } else if (scrollingDown) {
                    if (!scrollListByPixels(20)) {
                        return;
                    }
                    updateDrag(pointerIndex, lastTouchEvent, true);
                    handler.postDelayed(this, 50);
                }
            }
        };
    }

    public ReorderableOrganizationListView(Context context) {
        super(context);

        scrollingUp = false;
        scrollingDown = false;
        pressedPosition = ListView.INVALID_POSITION;
        dragPosition = 0;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        handler = new Handler();

        autoScrollRunnable = new Runnable() {
            @Override
            public void run() {
                if (scrollingUp) {
                    if (!scrollListByPixels(-20)) {
                        return;
                    }
                    updateDrag(pointerIndex, lastTouchEvent, true);
                    handler.postDelayed(this, 50);
                } else if (scrollingDown) {
                    if (!scrollListByPixels(20)) {
                        return;
                    }
                    updateDrag(pointerIndex, lastTouchEvent, true);
                    handler.postDelayed(this, 50);
                }
            }
        };
    }

    /**
     * Sets the edit mode state to editable or not editable.
     *
     * @param editMode Whether the list view is in edit mode
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Sets the drag listener for this view.
     *
     * @param listener The listener
     */
    public void setOnDragListener(ItemCallback listener) {
        dragListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside edit mode, or with no listener, the list behaves as a plain ListView.
        if (!editMode || dragListener == null) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag is already running, so a new down event must not start a second one.
                if (activePointerId >= 0) {
                    break;
                }

                for (int i = 0; i < event.getPointerCount(); i++) {
                    final int touchX = Math.round(event.getX(i));
                    final int touchY = Math.round(event.getY(i));
                    pressedPosition = pointToPosition(touchX, touchY);

                    // dragPosition starts at the pressed row. endDrag uses it to find the row it
                    // hid.
                    dragPosition = pressedPosition;

                    if (pressedPosition == ListView.INVALID_POSITION) {
                        continue;
                    }

                    // The child index is relative to the first visible row. For example, position
                    // 7 with row 5 first visible is child 2.
                    View view = getChildAt(pressedPosition - getFirstVisiblePosition());
                    View dragHandle = view.findViewById(R.id.ListItem_Draggable);
                    // A drag starts only when the touch is within 5 pixels right of the handle's
                    // right edge. Touches elsewhere on the row fall through to normal list
                    // handling.
                    if (dragHandle != null && touchX < dragHandle.getRight() + 5) {
                        lastTouchEvent = event;
                        pointerIndex = i;
                        startDrag(i, event, view);
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only the pointer that started the drag can end it. Up or cancel from other
                // pointers is ignored.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (event.getPointerId(i) == activePointerId) {
                        lastTouchEvent = null;
                        pointerIndex = ListView.INVALID_POSITION;
                        endDrag(i, event);
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (event.getPointerId(i) == activePointerId) {
                        lastTouchEvent = event;
                        pointerIndex = i;
                        updateDrag(i, event, false);
                        return true;
                    }
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Initiates a drag of the specified pointer index and view.
     *
     * @param pointerIndex The drag pointer index
     * @param event The motion event
     * @param view The dragged view
     */
    private void startDrag(int pointerIndex, MotionEvent event, View view) {
        // If dragging the item is allowed and drags are enabled
        if (view != null && dragListener.isEnabledAt(pressedPosition)) {
            // touchOffsetY keeps the finger's grab point on the row. windowOffsetY converts view
            // coordinates into screen coordinates for the overlay window.
            touchOffsetY = Math.round(event.getY(pointerIndex)) - view.getTop();
            windowOffsetY = Math.round(event.getRawY() - event.getY(pointerIndex));
            // The tracked id is always that of pointer 0, whatever index found the handle.
            activePointerId = event.getPointerId(0);

            view.setDrawingCacheEnabled(true);
            // The real row is hidden so that only the floating snapshot shows where it is.
            view.setVisibility(View.INVISIBLE);

            Bitmap bitmap = view.getDrawingCache();

            WindowManager.LayoutParams mWindowParams = new WindowManager.LayoutParams();
            mWindowParams.gravity = Gravity.TOP;
            mWindowParams.x = 0;
            mWindowParams.y = Math.round(event.getY()) - touchOffsetY + windowOffsetY;
            mWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            mWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mWindowParams.format = PixelFormat.TRANSLUCENT;
            // The overlay must not take focus or touches. Otherwise it would swallow the move
            // events that drive the drag.
            mWindowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

            Context context = getContext();
            dragImageView = new ImageView(context);
            dragImageView.setImageBitmap(bitmap);
            dragImageView.setImageAlpha(192);
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(dragImageView, mWindowParams);

            // Pointer 0 is used to place the snapshot at once and to report the first drop
            // position.
            updateDrag(0, event, false);
        }
    }

    /**
     * Updates the location of an active drag at the specified pointer.  Finds the new drop position
     * and updates the dragged view's location.  Optionally starts edge panning.
     *
     * @param pointerIndex The drag pointer index
     * @param event The motion event
     * @param disableAutoScroll Whether autoscrolling for edge panning should be disabled.
     */
    private void updateDrag(int pointerIndex, MotionEvent event, boolean disableAutoScroll) {
        // This also runs from the auto-scroll tick after the drag has ended or the event was
        // cleared, so it must do nothing then.
        if (dragImageView == null || activePointerId < 0 || event == null || pointerIndex < 0) {
            return;
        }

        WindowManager.LayoutParams mWindowParams = (WindowManager.LayoutParams) dragImageView.getLayoutParams();
        mWindowParams.x = 0;
        mWindowParams.y = Math.round(event.getY(pointerIndex)) - touchOffsetY + windowOffsetY;
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(dragImageView, mWindowParams);

        int position = resolveDropPosition(pointerIndex, event);

        if (position != ListView.INVALID_POSITION) {
            dragListener.onDragMoved(position);
        }

        if (!disableAutoScroll) {
            // The top and bottom fifths of the list are edge-scroll zones. For a height of 1000
            // these are y below 200 and y above 800.
            if (event.getY(pointerIndex) < getHeight() / 5) {
                startScrollUp();
            } else if (event.getY(pointerIndex) > getHeight() * 4 / 5) {
                startScrollDown();
            } else {
                stopAutoScroll();
            }
        }
    }

    /**
     * Ends an active drag at the specified pointer.  Finds the new drop position and notifies the
     * listener the range has changed if the drop position has changed.
     *
     * @param pointerIndex The drag pointer index
     * @param event The motion event
     */
    private void endDrag(int pointerIndex, MotionEvent event) {
        stopAutoScroll();

        if (dragImageView != null) {
            // The hidden row may have scrolled off screen, so the child lookup can be null.
            int dragPositionViewIndex = dragPosition - getFirstVisiblePosition();
            View dragPositionView = getChildAt(dragPositionViewIndex);
            // If child 0 is visible, it is not the hidden row. That happens after an upward scroll
            // shifted the children, so the next child is tried instead.
            if (dragPositionViewIndex == 0 && dragPositionView.getVisibility() == View.VISIBLE) {
                dragPositionView = getChildAt(1);
            }
            if (dragPositionView != null) {
                dragPositionView.setVisibility(View.VISIBLE);
            }

            // This is resolved before dragPosition is reset, because resolveDropPosition falls
            // back on dragPosition.
            int position = resolveDropPosition(pointerIndex, event);
            dragPosition = 0;

            // Notify listener that the sort has completed.
            if (position != INVALID_POSITION) {
                dragListener.onDrop(pressedPosition, position);
            }

            dragImageView.setVisibility(View.GONE);
            dragImageView.setImageBitmap(null);
            ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(dragImageView);
            dragImageView = null;
        }
        // Resetting the id lets the next down event start a new drag, even when no snapshot was
        // created.
        activePointerId = MotionEvent.INVALID_POINTER_ID;
    }

    /**
     * Finds the position of the item onto which the dragged item should be dropped
     * and returns its position.
     *
     * @param pointerIndex the pointer index
     * @param event Motion event data
     *
     * @return the position
     */
    private int resolveDropPosition(int pointerIndex, MotionEvent event) {
        int x = Math.round(event.getX(pointerIndex));
        int y = Math.round(event.getY(pointerIndex));
        int itemnum = pointToPosition(x, y);

        if (itemnum == INVALID_POSITION) {
            // The pointer is outside every row. Above the list maps to the first visible row and
            // below maps to the last.
            if (y <= 0) {
                // In case cursor is above the top element
                itemnum = getFirstVisiblePosition();
            } else if (y >= getHeight()) {
                itemnum = getLastVisiblePosition();
            } else {
                // In case the cursor is between rows, we want it to think the drag happened on the
                // upper row instead of the one that the pointerY is actually on
                itemnum = pointToPosition(x, y - 2);

                // In case its the first or last row, and thus pointerY is outside this range
                if (itemnum == INVALID_POSITION) {
                    if (dragPosition >= 0) {
                        itemnum = dragPosition;
                    }
                }
            }
        }

        if (MyChartManager.isBrandedApp() && itemnum == 0) {
            // In branded apps nothing can be dropped above the first row
            itemnum = 1;
        }

        // A drop onto the first footer row is moved up by the number of footers. With 10 items and
        // 1 footer, position 10 becomes 9.
        int footerViewCount = getFooterViewsCount();

        if (itemnum == getCount() - footerViewCount) {
            itemnum -= footerViewCount;
        }

        // Recording the result here lets the between-rows fallback reuse the last valid target.
        dragPosition = itemnum;

        return itemnum;
    }

    /**
     * Starts scrolling up if it is not already scrolling.  Stop scrolling manually by calling
     * stopAutoScroll().
     */
    private void startScrollUp() {
        // Reversing direction first cancels the pending tick of the old direction.
        if (scrollingDown) {
            stopAutoScroll();
        }

        if (!scrollingUp) {
            scrollingUp = true;
            scrollingDown = false;
            handler.removeCallbacks(autoScrollRunnable);
            handler.postDelayed(autoScrollRunnable, edgeScrollDelayMillis);
            scrollListByPixels(-30);
        }
    }

    /**
     * Starts scrolling down if it is not already scrolling.  Stop scrolling manually by calling
     * stopAutoScroll().
     */
    private void startScrollDown() {
        if (scrollingUp) {
            stopAutoScroll();
        }

        if (!scrollingDown) {
            scrollingDown = true;
            scrollingUp = false;
            handler.removeCallbacks(autoScrollRunnable);
            handler.postDelayed(autoScrollRunnable, edgeScrollDelayMillis);
            scrollListByPixels(30);
        }
    }

    /**
     * Stops currently active edge scrolling.
     */
    private void stopAutoScroll() {
        scrollingUp = false;
        scrollingDown = false;
        handler.removeCallbacks(autoScrollRunnable);
    }

    /**
     * Scrolls the list by the specified number of pixels.  Returns false if there is no second
     * visible child to scroll by.
     */
    private boolean scrollListByPixels(int scrollPixels) {
        // Scrolling is anchored on the second child, because the first may be only partly visible.
        // When fewer than two children exist, nothing scrolls.
        View firstView = getChildAt(1);
        if (firstView != null) {
            int position = getFirstVisiblePosition() + 1;
            int offset = firstView.getTop() - scrollPixels;
            setSelectionFromTop(position, offset);
            return true;
        }
        return false;
    }

}  // end ReorderableOrganizationListView
