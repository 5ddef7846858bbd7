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
     * The dragged item was dropped.
     * @param start The position the drag started at.
     * @param end   The position it was dropped at.
     */
    void onDrop(int start, int end);

    /**
     * The dragged item has moved over another position.
     * @param position The position it is over now.
     */
    void onDragMoved(int position);
}
