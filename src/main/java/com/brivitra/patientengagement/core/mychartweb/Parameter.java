package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a single "key=value" parameter used for parameterizing a web workflow url
 */
public class Parameter implements Parcelable {

    /**
     * Constructor that initializes this Parameter
     *
     * @param name  The name or key for this parameter
     * @param value The value for this parameter
     */
    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return The name of this parameter
     */
    public String getName() {
        return name;
    }

    /***
     * @return The value for this parameter
     */
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Produces "key=value" with no encoding, for example "skipCommunityLogout=1"; null parts
        // print as "null".
        return getName() + "=" + getValue();
    }

    /**
     * Gson reads and writes these fields under the capitalized keys "Name" and "Value".
     */
    @SerializedName("Name")
    protected String name;
    @SerializedName("Value")
    protected String value;

    ///MARK - PARCELABLE
    public static final Parcelable.Creator<Parameter> CREATOR
            = new Parcelable.Creator<Parameter>() {
        public Parameter createFromParcel(Parcel in) {
            return new Parameter(in);
        }

        public Parameter[] newArray(int size) {
            return new Parameter[size];
        }
    };

    /**
     * Must read fields in the same order writeToParcel writes them: name, then value.
     */
    public Parameter(Parcel in){
        name = in.readString();
        value = in.readString();
    }

    public int describeContents(){
        return 0;
    }

    public void writeToParcel(Parcel out, int flags){
        out.writeString(name);
        out.writeString(value);
    }
}
