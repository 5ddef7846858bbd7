/*
 * Carries a provider's ID and display name, filled from JSON by Gson and passed between Android
 * components as a Parcelable; only the name has a getter.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Provider implements Parcelable{
    @SerializedName("ID")
    private String providerId;
    @SerializedName("Name")
    private String name;

    public Provider() {}

    /**
     * Reads providerId then name, mirroring writeToParcel; either may be null, since the fields
     * have no defaults and Parcel's string methods carry null.
     */
    public Provider(Parcel in){
        providerId = in.readString();
        name = in.readString();
    }

    public String getName()
    {
        return this.name;
    }

    @Override
    public void writeToParcel(Parcel out, int flags){
        out.writeString(providerId);
        out.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Provider> CREATOR = new Creator<Provider>() {

        @Override
        public Provider createFromParcel(Parcel in) {
            return new Provider(in);
        }

        @Override
        public Provider[] newArray(int size) {
            return new Provider[size];
        }
    };
}
