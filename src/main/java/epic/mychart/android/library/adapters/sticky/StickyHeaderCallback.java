package epic.mychart.android.library.adapters.sticky;

import android.content.Context;
import android.view.View;

/**
 * Provides access to header data when determining how to position and create a sticky header item.
 */
public interface StickyHeaderCallback {

    /**
     * Returns an integer that correspond to which headerView should be created or updated.
     * -1 indicates no headerView should be created or updated for the provided item
     */
    int getHeaderPositionForItem(int itemPosition);

    /**
     * Return a view for the headerPosition - this view may be reused so any unique
     * configuration should go in setupHeader
     */
    View createHeaderView(Context context, int headerPosition);

    /**
     * Free or hide any resources attached to the current headerView
     */
    void clearHeader();

    /**
     * Called after the header view has been drawn, with its position, bottom value and view
     */
    void bindHeader(int headerPosition, int headerBottom, View header);

    /**
     * Configure headerView for the specified headerPosition
     */
    void setupHeader(View header, int headerPosition);

    /**
     * Return if the given position corresponds to a header item or not
     */
    boolean isHeaderPosition(int itemPosition);
}
