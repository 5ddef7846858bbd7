/*
 * Represents a physician specialty with a value, name and abbreviation, filled by Gson from JSON
 * and parceled as three strings in a fixed order; only the name has a getter.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Specialty implements Parcelable{
    //An internal enumerator keyword that represents this specialty
    @SerializedName("Value")
    private String value;
    @SerializedName("Name")
    private String name;
    @SerializedName("Abbreviation")
    private String abbreviation;

    public Specialty(){}

    /**
     * Reads value, name and abbreviation in the order writeToParcel writes them; any of them may
     * be null, since none has a default.
     */
    public Specialty(Parcel in){
        value = in.readString();
        name = in.readString();
        abbreviation = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags){
        out.writeString(value);
        out.writeString(name);
        out.writeString(abbreviation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Specialty> CREATOR = new Creator<Specialty>() {
        @Override
        public Specialty createFromParcel(Parcel in) {
            return new Specialty(in);
        }

        @Override
        public Specialty[] newArray(int size) {
            return new Specialty[size];
        }
    };

    public String getName()
    {
        return this.name;
    }
}
