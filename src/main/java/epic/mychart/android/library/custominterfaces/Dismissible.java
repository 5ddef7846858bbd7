package epic.mychart.android.library.custominterfaces;

/**
 * An object that can be dismissed.
 */
public interface Dismissible {

    /**
     * Dismiss the object.
     */
    void dismiss();
}
