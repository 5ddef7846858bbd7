/*
 * Holds one organization's ID, external flag, name and logo URL, read from JSON through Gson field
 * names, and carries them between Android components as a Parcelable. Getters turn null strings
 * into "", and the other interface methods return fixed values: a null date and zero for status
 * and link type.
 */
package com.brivitra.patientengagement.careteam.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class OrganizationInfo implements Parcelable, IOrganizationInfo {

    @SerializedName("OrganizationID")
    private final String organizationId;
    @SerializedName("IsExternal")
    private final boolean external;
    @SerializedName("OrganizationName")
    private final String organizationName;
    @SerializedName("LogoUrl")
    private final String logoUrl;

    /**
     * Gives empty strings and false. OutpatientProvider uses this when a provider has no primary
     * organization.
     */
    public OrganizationInfo() {
        organizationId = "";
        external = false;
        organizationName = "";
        logoUrl = "";
    }

    /**
     * Falls back to "" because the field can still be null, for example after a parcel round trip
     * of a null string.
     */
    @Override
    public String getOrganizationID() {
        return (organizationId != null) ? organizationId : "";
    }

    @Override
    public boolean isExternal() {
        return external;
    }

    @Override
    public String getOrganizationName() {
        return (organizationName != null) ? organizationName : "";
    }

    @Override
    public String getLogoUrl() {
        return (logoUrl != null) ? logoUrl : "";
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: ID, external flag as one byte
     * (non-zero means true), name, logo URL. Changing one side without the other corrupts every
     * later field.
     */
    private OrganizationInfo(Parcel inParcel){
        organizationId = inParcel.readString();
        external = inParcel.readByte() != 0;
        organizationName = inParcel.readString();
        logoUrl = inParcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(organizationId);
        parcel.writeByte((byte) (external ? 1 : 0));
        parcel.writeString(organizationName);
        parcel.writeString(logoUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrganizationInfo> CREATOR = new Creator<OrganizationInfo>() {
        @Override
        public OrganizationInfo createFromParcel(Parcel in){
            return new OrganizationInfo(in);
        }

        @Override
        public OrganizationInfo[] newArray(int size){
            return new OrganizationInfo[size];
        }
    };

    /**
     * Fixed value; no refresh date is kept.
     */
    @Override
    public Date getLastRefreshDate() {
        return null;
    }

    @Override
    public int getLinkStatus() {
        return 0;
    }

    @Override
    public int getOrganizationLinkType() {
        return 0;
    }
}
