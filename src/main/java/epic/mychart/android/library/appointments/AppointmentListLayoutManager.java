package epic.mychart.android.library.appointments;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Setting the scrollable to always false allows the recyclerview to
 * size containing each of its items WITHOUT its own scroll container.
 */
public class AppointmentListLayoutManager  extends LinearLayoutManager {

    public AppointmentListLayoutManager(Context context) {
        super(context);
    }

    public AppointmentListLayoutManager(Context context, AttributeSet attrs,
                                        int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Always returns false; the class comment relies on this to let the list size to all its items
     * inside an outer scrolling container.
     */
    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
