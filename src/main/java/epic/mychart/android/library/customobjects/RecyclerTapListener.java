/*
 * Turns touches on a RecyclerView into item callbacks, each given the child view under the finger
 * and its adapter position. A finished tap gives onItemClick, and a held touch gives onItemPress
 * and, if held longer, onItemLongClick. It watches events from onInterceptTouchEvent without
 * claiming them, so the list's own scrolling and handling go on as usual.
 */
package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.custominterfaces.RecyclerItemListener;

/**
 * Listener used for handling taps on RecyclerView items
 */
public class RecyclerTapListener implements RecyclerView.OnItemTouchListener {
    private GestureDetector gestureDetector;
    private RecyclerItemListener listener;

    /**
     * Reports clicks, presses and long presses on RecyclerView children to the listener, passing
     * the child view and its adapter position.
     */
    public RecyclerTapListener(final Context context, final RecyclerView recyclerView, RecyclerItemListener listener) {
        this.listener = listener;

        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent report the up event that ends a
                // tap, which onInterceptTouchEvent treats as a click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The child is looked up again from this event's coordinates, because the detector
                // calls back after a delay rather than during interception.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                if (child != null && listener != null) {
                    listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }

            @Override
            public void onShowPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                if (child != null && listener != null) {
                    listener.onItemPress(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

        // Events reach the detector only while a child lies under the touch and a listener is set.
        if (child != null && listener != null && gestureDetector.onTouchEvent(motionEvent)) {
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
        }

        // Returning false never takes over the gesture, so this stream is not passed to
        // onTouchEvent, which stays empty.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }
}
