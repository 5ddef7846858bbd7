package epic.mychart.android.library.custominterfaces;

/**
 * A class that can listen to changes in the list being adapted.
 */
public interface ItemCallback {
    /**
     * Is the item at the given position enabled?
     * @param position  The position of the item in the list.
     * @return If the item at the given position is enabled.
     */
    boolean isEnabledAt(int position);

    /**
     * The range of displayed items has changed.
     * @param start The starting index of the range.
     * @param end   The ending index of the range.
     */
    void onRangeChanged(int start, int end);

    /**
     * The dragged item has moved over another position.
     * @param position The position it is over now.
     */
    void onDragMoved(int position);
}
