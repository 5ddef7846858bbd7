package epic.mychart.android.library.custominterfaces;

/**
 * Receives the item that a piece of work produced.
 */
public interface ItemCallback2
{
    /**
     * @param item The item produced.
     */
    void onResult(Object item);
}
