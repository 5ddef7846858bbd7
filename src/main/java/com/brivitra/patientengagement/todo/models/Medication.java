/*
 * Holds one medication record as deserialized from JSON, including its names, dosage,
 * instructions, an anticoagulant flag and a list of patient-friendly names. Identity is by
 * medicationId alone: equals and hashCode ignore every other field, so two records with the same
 * ID are interchangeable in sets and maps. toString returns the name. The Parcel round trip writes
 * eight strings, a boolean and the friendly-name list, and reads them back in the same order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Medication implements Parcelable {

    @SerializedName("ProductName")
    private String productName;
    @SerializedName("CommonBrandName")
    private String commonBrandName;
    @SerializedName("ShortName")
    private String shortName;
    @SerializedName("MdlName")
    private String mdlName;
    @SerializedName("DosageInfo")
    private String dosageInfo;
    @SerializedName("Instructions")
    private String instructions;
    @SerializedName("ID")
    private String medicationId;
    @SerializedName("Name")
    private String name;
    @SerializedName("IsAnticoagOrder")
    private boolean anticoagOrder;

    /**
     * Starts as an empty list so that the Parcel constructor has a list for readList to append
     * into.
     */
    @SerializedName("PatientFriendlyName")
    private ArrayList<PatientFriendlyName> patientFriendlyNames = new ArrayList<>();

    public Medication() {
    }

    public String getProductName() {
        return productName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getMdlName() {
        return mdlName;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getMedicationId() {
        return medicationId;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the held list itself, so callers that modify it change this medication.
     */
    public ArrayList<PatientFriendlyName> getPatientFriendlyNames() {
        return patientFriendlyNames;
    }

    public boolean isAnticoagOrder() {
        return anticoagOrder;
    }

    @Override
    public String toString() {
        // Returns null when no name was set.
        return name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((medicationId == null) ? 0 : medicationId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Medication other = (Medication) obj;
        if (medicationId == null) {
            if (other.getMedicationId() != null) {
                return false;
            }
        } else if (!medicationId.equals(other.getMedicationId())) {
            return false;
        }
        return true;
    }

    /**
     * Field order must match writeToParcel exactly, or strings shift into the wrong fields.
     */
    public Medication(Parcel in) {
        productName = in.readString();
        commonBrandName = in.readString();
        shortName = in.readString();
        mdlName = in.readString();
        dosageInfo = in.readString();
        instructions = in.readString();
        medicationId = in.readString();
        name = in.readString();
        // The boolean is carried as a one-element array, matching the array written in
        // writeToParcel.
        boolean[] arrBool = new boolean[1];
        in.readBooleanArray(arrBool);
        anticoagOrder = arrBool[0];
        // Appends the parcelled entries to the list created by the field initializer.
        in.readList(patientFriendlyNames, PatientFriendlyName.class.getClassLoader());
    }

    public static final Creator<Medication> CREATOR = new Creator<Medication>() {
        @Override
        public Medication createFromParcel(Parcel in) {
            return new Medication(in);
        }

        @Override
        public Medication[] newArray(int size) {
            return new Medication[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productName);
        dest.writeString(commonBrandName);
        dest.writeString(shortName);
        dest.writeString(mdlName);
        dest.writeString(dosageInfo);
        dest.writeString(instructions);
        dest.writeString(medicationId);
        dest.writeString(name);
        // Wrapped in a one-element array because the constructor reads it back with
        // readBooleanArray into an array of length one.
        dest.writeBooleanArray(new boolean[]{anticoagOrder});
        dest.writeList(patientFriendlyNames);
    }
}
