package epic.mychart.android.library.custominterfaces;

/**
 * An object that can refresh itself.
 */
public interface Refreshable {
    /**
     * Refresh the object.
     */
    void refresh();
}
