/*
 * Wraps a nullable specialty read from the "Specialty" JSON key and carries it across a Parcel as
 * a single nested parcelable.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Object representing a department in the organization
 */

public class Department implements Parcelable {

    /**
     * @return Specialty of a given department
     */
    @Nullable
    public Specialty getSpecialty() {
        return specialty;
    }

    // region API Properties

    @Nullable
    @SerializedName("Specialty")
    private Specialty specialty;

    // endregion

    public Department(Parcel src) {
        // Uses Specialty's class loader to rebuild the nested object. A null written by
        // writeToParcel reads back as null, which is why getSpecialty is marked nullable.
        specialty = (Specialty) src.readParcelable(Specialty.class.getClassLoader());

    }

    public static final Parcelable.Creator<Department> CREATOR =
            new Parcelable.Creator<Department>() {
                @Override
                public Department createFromParcel(Parcel parcelToRead) {
                    return new Department(parcelToRead);
                }

                @Override
                public Department[] newArray(int size) {
                    return new Department[size];
                }
            };

    // region accessors
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // This is the only value written, and it must stay matched with the single read in the
        // Parcel constructor.
        dest.writeParcelable(specialty, flags);
    }

}
