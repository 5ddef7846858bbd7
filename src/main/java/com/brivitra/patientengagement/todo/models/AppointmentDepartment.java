/*
 * Holds an appointment department's id, name and display address, filled from the JSON keys shown,
 * and carries them across an Android Parcel. The fields start as empty strings, so a department
 * built with the no-argument constructor returns "" from getName rather than null. A parcel round
 * trip can still bring back null if a null was written.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * An appointment [primary] department.
 */
public class AppointmentDepartment implements Parcelable{

    @SerializedName("ID")
    private String departmentId = "";

    @SerializedName("Name")
    private String name = "";

    @SerializedName("DisplayAddress")
    private String displayAddress = "";

    /**
     * Used for Parcelable
     */
    public static final Parcelable.Creator<AppointmentDepartment> CREATOR = new Parcelable.Creator<AppointmentDepartment>() {
        @Override
        public AppointmentDepartment createFromParcel(Parcel parcelToRead) {
            return new AppointmentDepartment(parcelToRead);
        }

        @Override
        public AppointmentDepartment[] newArray(int size) {
            return new AppointmentDepartment[size];
        }
    };

    /**
     *
     *  Constructor, creates a department with empty fields
     */
    public AppointmentDepartment(){}

    /**
     * Reads the three strings in the same order writeToParcel writes them (id, name, address).
     * Reordering either side alone would swap the field values.
     */
    public AppointmentDepartment(@NonNull Parcel src){
        departmentId = src.readString();
        name = src.readString();
        displayAddress = src.readString();
    }

    /**
     * Gets the department name
     */
    public String getName(){
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor.
        dest.writeString(departmentId);
        dest.writeString(name);
        dest.writeString(displayAddress);
    }
}
