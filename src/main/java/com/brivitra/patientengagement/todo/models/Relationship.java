/*
 * Describes how a contact relates to the patient as a value, name and abbreviation; Gson reads it
 * from JSON, it is parceled for transfer between Android components, and only the name has a
 * getter.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Relationship implements Parcelable{
    //An internal ID that uniquely identifies this relationship
    @SerializedName("Value")
    private String value;
    //The relationship of this provider to this patient
    @SerializedName("Name")
    private String name;
    @SerializedName("Abbreviation")
    private String abbreviation;

    public Relationship(){};

    /**
     * Must read in the order writeToParcel writes (value, name, abbreviation), because a Parcel
     * has no field names and a mismatch silently swaps the strings.
     */
    public Relationship(Parcel in){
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

    public static final Creator<Relationship> CREATOR = new Creator<Relationship>() {

        @Override
        public Relationship createFromParcel(Parcel in) {
            return new Relationship(in);
        }

        @Override
        public Relationship[] newArray(int size) {
            return new Relationship[size];
        }
    };

    public String getName()
    {
       return name;
    }
}
