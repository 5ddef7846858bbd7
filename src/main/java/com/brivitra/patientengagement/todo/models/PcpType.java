/*
 * Holds a primary care provider type entry that Gson reads from JSON and that is passed between
 * Android components as a Parcelable by writing and reading its three strings in a fixed order;
 * only the name and value have getters.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PcpType implements Parcelable{
    @SerializedName("PCPGeneral")
    //Indicates whether the pcpType and pcpName reflect a department-specific default
    private String pcpGeneral = "";
    @SerializedName("Name")
    private String name = "";
    @SerializedName("Value")
    private String value = "";

    /**
     * Gson uses this no-arg constructor when one exists, so JSON keys that are absent leave the
     * three fields as empty strings rather than null.
     */
    public PcpType() {}

    /**
     * Reads pcpGeneral, name, then value, the order writeToParcel writes them; changing one order
     * without the other shifts every field.
     */
    public PcpType(Parcel in){
        pcpGeneral = in.readString();
        name = in.readString();
        value = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags){
        out.writeString(pcpGeneral);
        out.writeString(name);
        out.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PcpType> CREATOR = new Creator<PcpType>() {

        @Override
        public PcpType createFromParcel(Parcel in) {
            return new PcpType(in);
        }

        @Override
        public PcpType[] newArray(int size) {
            return new PcpType[size];
        }
    };

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
