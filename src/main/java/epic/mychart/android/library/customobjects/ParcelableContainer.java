/*
 * Lets a DataContainer of parcelable items travel in a Bundle: toBundle writes the list and the
 * extras map under two fixed keys, and the Bundle constructor reads them back from the same keys.
 */
package epic.mychart.android.library.customobjects;

import android.os.Bundle;

import epic.mychart.android.library.custominterfaces.IParcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * DataContainer subclass for parcelable objects
 */
public class ParcelableContainer<T extends IParcelable> extends DataContainer<T> {

    public ParcelableContainer(int capacity) { super(0); }

    public ParcelableContainer() { }

    public ParcelableContainer(Bundle data) {
        // A missing key yields null, which setObjects and setExtras ignore, so the empty defaults
        // stay.
        setObjects(data.<T>getParcelableArrayList("Parcel objectList"));
        setExtras((HashMap<String, String>)data.getSerializable("Parcel extraElements"));
    }

    /**
     * Convert the data into a Bundle object
     * @return The resulting Bundle
     */
    public Bundle toBundle() {
        Bundle data = new Bundle();
        data.putSerializable("Parcel extraElements", getExtras());
        ArrayList<T> objects = getObjects();
        data.putParcelableArrayList("Parcel objectList", objects);
        return data;
    }
}
