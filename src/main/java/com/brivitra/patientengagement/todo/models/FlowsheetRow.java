package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Object that represent data for a single flowsheet row
 */
public class FlowsheetRow implements Parcelable {
    // region API Properties

    @SerializedName("FloId")
    private String floId;

    @SerializedName("FloIdentifier")
    private String floIdentifier;

    @SerializedName("ThresholdValue")
    private String thresholdValue;

    @SerializedName("Unit")
    private String unit;

    // endregion

    // region Parcelable implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Write order must stay the same as the reads in the Parcel constructor: id, identifier,
        // threshold, unit.
        dest.writeString(floId);
        dest.writeString(floIdentifier);
        dest.writeString(thresholdValue);
        dest.writeString(unit);
    }

    // Used for reflection
    @SuppressWarnings("WeakerAccess")
    public static final Parcelable.Creator<FlowsheetRow> CREATOR = new Parcelable.Creator<FlowsheetRow>() {
        @Override
        public FlowsheetRow createFromParcel(Parcel parcelToRead) {
            return new FlowsheetRow(parcelToRead);
        }

        @Override
        public FlowsheetRow[] newArray(int size) {
            return new FlowsheetRow[size];
        }
    };


    /**
     * Reads follow the order written in writeToParcel. Any field written as null comes back as
     * null.
     */
    public FlowsheetRow(@NonNull Parcel src) {
        floId = src.readString();
        floIdentifier = src.readString();
        thresholdValue = src.readString();
        unit = src.readString();
    }

    // endregion

    /**
     * Gets the threshold value of the flowsheet row
     */
    public String getThresholdValue() {
        return thresholdValue;
    }

    /**
     * Gets the unit of the flowsheet row
     */
    public String getUnit() {
        return unit;
    }
}
