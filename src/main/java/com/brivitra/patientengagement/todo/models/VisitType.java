/*
 * A visit type with a single name field, filled from the Name JSON key or from a Parcel holding
 * just that string.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class VisitType implements Parcelable {
    @SerializedName("Name")
    private String name;

    public VisitType() {
        // Starts empty rather than null, so the name stays non-null when Gson uses this
        // constructor and the key is absent.
        name = "";
    }

    public VisitType(Parcel in) {
        name = in.readString();
    }

    @Override
    public int describeContents() {  return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
    }

    public static final Parcelable.Creator<VisitType> CREATOR = new Parcelable.Creator<VisitType>() {
        @Override
        public VisitType createFromParcel(Parcel in) {
            return new VisitType(in);
        }

        @Override
        public VisitType[] newArray(int size) {
            return new VisitType[size];
        }
    };

    public String getName() {
        return name;
    }
}
