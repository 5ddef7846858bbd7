/*
 * Holds an organization record from JSON (ID, name and an external flag) and carries it as a
 * Parcelable. writeToParcel writes the name and then the external flag, and the Parcel constructor
 * reads them back in that order.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class OrganizationInfo implements Parcelable {

    @SerializedName("OrganizationID")
    private String organizationId;

    @SerializedName("OrganizationName")
    private String organizationName;

    @SerializedName("IsExternal")
    private boolean external;

    public String getOrganizationId() {
        return organizationId;
    }

    /**
     * Autoboxes the primitive field, so the result is never null.
     */
    public Boolean isExternal() {
        return external;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(organizationName);
        out.writeBooleanArray(new boolean[]{external});
    }

    public OrganizationInfo(Parcel in) {
        // The one-element array receives the flag that writeToParcel wrapped in an array.
        boolean[] arrBool = new boolean[1];
        organizationName = in.readString();
        in.readBooleanArray(arrBool);
        external = arrBool[0];
    }

    public OrganizationInfo() {
    }

    public static final Parcelable.Creator<OrganizationInfo> CREATOR = new Parcelable.Creator<OrganizationInfo>() {

        @Override
        public OrganizationInfo createFromParcel(Parcel source) {
            return new OrganizationInfo(source);
        }

        @Override
        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
