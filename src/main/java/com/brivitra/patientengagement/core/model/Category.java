/*
 * Holds a category that Gson fills from the "Value", "Abbreviation" and "Title" fields and that
 * can be passed through a Parcel. The value is kept as a string, and getNumericValue and
 * setNumericValue convert it to and from an int.
 */
package com.brivitra.patientengagement.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

public class Category implements Parcelable {
    @SerializedName("Value")
    private String value;
    @SerializedName("Abbreviation")
    private String abbreviation;
    @SerializedName("Title")
    private String title;

    public Category() {
    }

    /**
     * Reads in the order value, title, abbreviation, which must match writeToParcel even though it
     * differs from the field order.
     */
    public Category(Parcel in) {
        value = in.readString();
        title = in.readString();
        abbreviation = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeString(title);
        dest.writeString(abbreviation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Does not do any error handling.
     *
     * @return -1 if the value is null or empty.
     */
    public int getNumericValue() {
        if (StringUtils.isNullOrEmpty(value)) {
            return -1;
        }
        // A value such as "7" returns 7, while a non-numeric value like "7a" throws
        // NumberFormatException.
        return Integer.parseInt(value);
    }

    public void setNumericValue(int numericValue) {
        // For example, 5 is stored as "5", so getNumericValue returns 5 again.
        this.value = String.valueOf(numericValue);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
