package epic.mychart.android.library.custominterfaces;

/**
 * Receives the item that a piece of work produced.
 */
public interface ItemResultCallback
{
    /**
     * @param item The item produced.
     */
    void onResult(Object item);
}
