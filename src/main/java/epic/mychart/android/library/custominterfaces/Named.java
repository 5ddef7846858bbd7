package epic.mychart.android.library.custominterfaces;

/**
 * Represents an object that has a name value.
 */
public interface Named {

    /**
     * Get the name of the object.
     * @return The name of the object.
     */
    String getName();
}
