/*
 * A SparseArray of strings that can travel in a Parcel. writeToParcel writes the entry count, then
 * each key and value in index order. The parcel constructor reads that count, uses it as the
 * initial capacity, and appends that many pairs.
 */
package epic.mychart.android.library.customobjects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public class SparseStringArray extends SparseArray<String> implements Parcelable {
    /**
     * Holds the constructor's capacity, which the parcel constructor uses as the number of entries
     * to read. It does not follow later size changes.
     */
    private final int count;

    public SparseStringArray(int capacity) {
        super(capacity);
        this.count = capacity;
    }

    public SparseStringArray() {
        this(10);
    }

    public SparseStringArray(Parcel parcel) {
        this(parcel.readInt());

        for (int i = 0; i < count; i++) {
            append(parcel.readInt(), parcel.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (int i = 0; i < size(); i++) {
            dest.writeInt(keyAt(i));
            dest.writeString(valueAt(i));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<SparseStringArray> CREATOR =
            new Parcelable.Creator<SparseStringArray>() {
                public SparseStringArray createFromParcel(Parcel parcel) {
                    return new SparseStringArray(parcel);
                }

                public SparseStringArray[] newArray(int size) {
                    return new SparseStringArray[size];
                }
            };
}
