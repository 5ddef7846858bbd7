/*
 * Holds one patient-friendly name entry (caption, caption type and text) read from JSON;
 * Medication keeps a list of these. It is parcelled as three strings in a fixed order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PatientFriendlyName implements Parcelable {

    @SerializedName("Caption")
    private String caption;
    @SerializedName("CaptionType")
    private String captionType;
    @SerializedName("Text")
    private String text;

    public PatientFriendlyName() {
    }

    public String getCaptionType() {
        return captionType;
    }

    public String getText() {
        return text;
    }

    /**
     * Read order must match writeToParcel: caption, captionType, then text.
     */
    public PatientFriendlyName(Parcel in) {
        caption = in.readString();
        captionType = in.readString();
        text = in.readString();
    }

    public static final Creator<PatientFriendlyName> CREATOR = new Creator<PatientFriendlyName>() {
        @Override
        public PatientFriendlyName createFromParcel(Parcel source) {
            return new PatientFriendlyName(source);
        }

        @Override
        public PatientFriendlyName[] newArray(int size) {
            return new PatientFriendlyName[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeString(caption);
        dest.writeString(captionType);
        dest.writeString(text);
    }
}
