package epic.mychart.android.library.utilities.tooltips;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.HashMap;

/**
 * Manages the lifecycles and positions of the tool tips.
 */
public class ToolTipManager {

    /**
     * Eager singleton. The static helpers and every ToolTipView read positions and enabled states
     * through this instance.
     */
    private static ToolTipManager instance = new ToolTipManager();

    /**
     * tooltips, enabledStates and the names from getToolTipNames are matched by index, so entry i
     * in each refers to the same tool tip. Adding a tool tip means adding an entry to all three.
     */
    private ToolTip[] tooltips = new ToolTip[]{
            new WebSessionManagerToolTip(),
    };
    /**
     * Keyed by the concrete view class, so every instance of one tool tip class shares a single
     * remembered position.
     */
    private HashMap<Class<? extends ToolTipView>, Point> positions = new HashMap<>();
    private boolean[] enabledStates = new boolean[]{
            false,
    };

    private ToolTipManager() {};

    /**
     * Get the tool tip names array
     *
     * @return the names of the registered tool tips
     */
    static CharSequence[] getToolTipNames() {
        return new CharSequence[]{
                "Web Session Manager",
        };
    }

    /**
     * Gets the enabled state of the tool tips
     *
     * @return the state of the tool tips
     */
    static boolean[] getEnabledStates() {
        // Returns the live array rather than a copy. The settings dialog passes it to a
        // multi-choice list, so the list and setToolTipEnabled work on the same storage.
        return instance.enabledStates;
    }

    /**
     * Sets the enabled state of the tool tip
     *
     * @param toolTipIndex index of the tool tip to set the state of
     * @param checked true if the tool tip is enabled
     */
    static void setToolTipEnabled(int toolTipIndex, boolean checked) {
        // No bounds check is done. An index outside enabledStates throws
        // ArrayIndexOutOfBoundsException.
        instance.enabledStates[toolTipIndex] = checked;
    }

    /**
     * Does not attach any tool tips to the activity.
     *
     * @param activity
     */
    public static void attachToActivity(Activity activity) {
    }

    /**
     * An interface to represent the necessary components of any tool tip.
     */
    public interface ToolTip{}

    /**
     * A definition of what might actually be seen in the view. Extending this class is as simple
     * as implementing the {@link #onDestroy} function and providing an xml layout. Extending
     * {@link FrameLayout} is important so that the view can be moved. (see
     * {@link #onTouchEvent(MotionEvent)})
     */
    public abstract static class ToolTipView extends FrameLayout implements LifecycleObserver {

        float offsetX, offsetY;

        protected ToolTipView(Context context) {
            super(context);
        }

        /**
         * Sets the tool tip view to show the provided layout, then when a
         * {@link MotionEvent} is passed in, each
         * corresponding point will be saved against this tool tip class to enable it to
         * recall its position next time it's opened.
         *
         * @param layoutId the resource id of a layout
         */
        protected void setLayout(int layoutId) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            View toInflate = inflater.inflate(layoutId, null, false);
            addView(toInflate, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            restorePosition();
        }

        /**
         * restore the tool tip to its previous position.
         */
        private void restorePosition() {
            // This is null until this class has been dragged at least once. Until then the view
            // stays wherever layout placed it.
            Point p = instance.positions.get(getClass());
            if (p != null) {
                moveTo(p.x, p.y);
            }
        }

        /**
         * On ON_RESUME of an observed lifecycle, this puts the view back at its saved position.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onResume(){
            restorePosition();
        }

        /**
         * Listen for touch events to move the tool tip around
         *
         * @param event motion event from the user
         * @return true if the event is handled
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Stores the distance from the finger to the view origin so the view does not
                    // jump to put its corner under the finger. For example, a view at x=100
                    // touched at raw x=130 gives offsetX=-30.
                    offsetX = this.getX() - event.getRawX();
                    offsetY = this.getY() - event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Continuing that example, with offsetX=-30 and the finger at raw x=200, the
                    // view moves to x=170.
                    float x = event.getRawX() + offsetX;
                    float y = event.getRawY() + offsetY;
                    moveTo(x, y);

                    // update position
                    instance.positions.remove(getClass());
                    // The position is truncated to int, so fractional pixels are lost on restore.
                    instance.positions.put(getClass(), new Point((int) x, (int) y));
                    break;
                default:
                    // Up, cancel and all other actions are not consumed, so they fall through to
                    // other handlers.
                    return false;
            }
            return true;
        }

        /**
         * Move the tool tip to the provided location
         *
         * @param x x coordinate to move tool tip to
         * @param y y coordinate to move tool tip to
         */
        private void moveTo(float x, float y) {
            // A zero-duration animation moves the view at once through its property animator.
            this.animate()
                    .x(x)
                    .y(y)
                    .setDuration(0)
                    .start();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        public void onDestroy() {}
    }
}
