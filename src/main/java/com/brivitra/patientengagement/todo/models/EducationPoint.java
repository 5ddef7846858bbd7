package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.model.Category;
import com.google.gson.annotations.SerializedName;

/**
 * Simple data model for education points that are returned from the server
 */
public class EducationPoint implements Parcelable {

    // region API Properties

    @SerializedName("EducationPointID")
    private String educationPointId;

    @SerializedName("EducationPointStatus")
    private Category category;

    public String getId() {
        return educationPointId;
    }

    // endregion

    // region parcelable

    public EducationPoint(Parcel parcel) {
        // Read order must match writeToParcel: id first, then category.
        educationPointId = parcel.readString();
        category = (Category) parcel.readParcelable(Category.class.getClassLoader());
    }

    /**
     * Indicates the type of educational point content represented for compatibility mapping to server category type for back end
     * This enum helps map numeric values to state of semantic meaning
     */
    public enum EducationPointType {

        /**
         * The codes are the numeric category values sent by the server. Other values fall back to
         * GENERIC.
         */
        GENERIC(0L),
        UNDERSTAND(2),
        QUESTIONS(4);

        private final long _val;

        EducationPointType(long val) {
            _val = val;
        }

        /**
         * Returns the long value
         */
        public long getLongValue() {
            return _val;
        }

        /**
         * Static method intended to allow client to obtain enum from the value reported by category
         *
         * @param value Get the enum for the reported numeric value / type
         */
        public static EducationPointType fromCategoryValue(long value) {
            // GENERIC is the default, so any value outside 0, 2 and 4 maps to GENERIC rather than
            // failing.
            EducationPointType type = GENERIC;

            for (EducationPointType aType : EducationPointType.values()) {
                if (aType.getLongValue() == value) {
                    type = aType;
                    break;
                }
            }

            return type;
        }
    }

    /**
     * Used for Parcelable
     */
    public static final Parcelable.Creator<EducationPoint> CREATOR = new Parcelable.Creator<EducationPoint>() {

        @Override
        public EducationPoint createFromParcel(Parcel parcelToRead) {
            return new EducationPoint(parcelToRead);
        }

        @Override
        public EducationPoint[] newArray(int size) {
            return new EducationPoint[size];
        }
    };

    @Override
    public void writeToParcel(@NonNull Parcel dest, int i) {
        dest.writeString(educationPointId);
        dest.writeParcelable(category, i);

    }

    public EducationPointType getType() {
        // category must be set. A point without EducationPointStatus data throws here.
        return EducationPointType.fromCategoryValue(this.category.getNumericValue());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // endregion
}
