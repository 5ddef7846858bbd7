package epic.mychart.android.library.customobjects;

import epic.mychart.android.library.custominterfaces.XmlParsable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Object that holds a list of objects and a map of extra elements
 */
public class DataContainer<T extends XmlParsable> {
    /**
     * Extras start as an empty map and the setters ignore null, so getExtras never returns null.
     */
    private HashMap<String, String> extras = new HashMap<>();
    /**
     * Objects are also never null after construction, since both constructors create a list and
     * setObjects ignores null.
     */
    private ArrayList<T> objects;

    public DataContainer() {
        objects = new ArrayList<>();
    }

    public DataContainer(int initialCapacity) {
        objects = new ArrayList<>(initialCapacity);
    }

    /**
     * @return A HashMap object containing the extra elements
     */
    public HashMap<String, String> getExtras() {
        return extras;
    }

    /**
     * Get the list of objects
     * @return ArrayList containing the objects
     */
    public ArrayList<T> getObjects() { return objects; }

    public void setExtras(HashMap<String, String> extras) {
        if (extras != null) {
            this.extras = extras;
        }
    }

    /**
     * Passing null keeps the current list rather than clearing it.
     */
    public void setObjects(ArrayList<T> objects) {
        if (objects != null) {
            this.objects = objects;
        }
    }

    /**
     * Check if the container holds any objects
     * @return True if the object list is not empty, false otherwise
     */
    public boolean hasObjects() { return objects != null && objects.size() > 0; }
}
