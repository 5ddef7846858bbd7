/*
 * Holds an encounter reason parsed by Gson, with a name and a principal flag, and can travel
 * between components as a Parcelable.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Model class for an Encounter Reason
 */
@SuppressWarnings("unused")
public class EncounterReason implements Parcelable {

    @SerializedName("Name")
    private String name;

    @SerializedName("IsPrincipal")
    private boolean principal;

    // Empty constructor needed for GSON
    EncounterReason() {

    }

    /**
     * Reads the fields in the same order writeToParcel writes them: the name first, then the flag
     * as one byte, where any non-zero value means principal.
     */
    private EncounterReason(Parcel in) {
        name = in.readString();
        principal = in.readByte() != 0;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeByte((byte)(principal ? 1 : 0));
    }

    public static final Parcelable.Creator<EncounterReason> CREATOR =
            new Parcelable.Creator<EncounterReason>() {
                @Override
                public EncounterReason createFromParcel(Parcel in) {
                    return new EncounterReason(in);
                }

                @Override
                public EncounterReason[] newArray(int i) {
                    return new EncounterReason[i];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * String conversion yields just the name, which is null if the JSON lacked it.
     */
    @Override
    public String toString() {
        return name;
    }

    public boolean isPrincipal() {
        return principal;
    }

    public String getName() {
        return name;
    }
}
