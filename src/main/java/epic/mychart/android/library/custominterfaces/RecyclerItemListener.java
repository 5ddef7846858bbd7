package epic.mychart.android.library.custominterfaces;

import android.view.View;

/**
 * Listens to touches on the items of a RecyclerView, as reported by
 * {@link epic.mychart.android.library.customobjects.RecyclerTapListener}.
 */
public interface RecyclerItemListener
{
    /**
     * An item was tapped.
     *
     * @param view     The item's view.
     * @param position The item's adapter position.
     */
    void onItemClick(View view, int position);

    /**
     * An item was long pressed.
     */
    void onItemLongClick(View view, int position);

    /**
     * An item is being pressed, before it is known whether this is a tap or a long press.
     */
    void onItemPress(View view, int position);
}
