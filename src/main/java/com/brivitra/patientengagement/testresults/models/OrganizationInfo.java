/*
 * Holds one organization's display and link details, fills them by Gson from the annotated JSON
 * keys, and exposes them through IOrganizationInfo. writeToParcel and the public Parcel
 * constructor are a pair that must keep the same field order: name, external flag as a string, ID,
 * logo URL, link type, then the refresh time in milliseconds. toPEOrganizationInfo copies the same
 * values into the core PEOrganizationInfo model.
 */
package com.brivitra.patientengagement.testresults.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class OrganizationInfo implements Parcelable, IOrganizationInfo {
    @SerializedName("OrganizationName")
    private final String organizationName;
    @SerializedName("IsExternal")
    private final boolean external;
    @SerializedName("OrganizationID")
    private final String organizationId;
    @SerializedName("LogoUrl")
    private final String logoUrl;
    @SerializedName("OrganizationLinkType")
    private final int linkType;
    @SerializedName("LastRefreshDate")
    private final Date lastRefreshDate;

    @Override
    public String getOrganizationID() {
        return organizationId;
    }

    @Override
    public boolean isExternal() {
        return external;
    }

    @Override
    public String getOrganizationName() {
        return organizationName;
    }

    @Override
    public String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public int getOrganizationLinkType() {
        return linkType;
    }

    @Override
    public Date getLastRefreshDate() {
        return lastRefreshDate;
    }

    /**
     * Link status is part of neither the JSON nor the parcel; this always reports 0, and
     * toPEOrganizationInfo passes that 0 on.
     */
    @Override
    public int getLinkStatus() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationName);
        dest.writeString(external ? "TRUE" : "FALSE");
        dest.writeString(organizationId);
        dest.writeString(logoUrl);
        dest.writeInt(linkType);
        // A null date is written as -1 because writeLong needs a primitive; the constructor turns
        // -1 back into null.
        dest.writeLong(lastRefreshDate == null ? -1 : lastRefreshDate.getTime());
    }

    public OrganizationInfo(Parcel parcel) {
        organizationName = parcel.readString();
        // Only the exact string "TRUE" yields true; "FALSE", null or anything else yields false.
        external = "TRUE".equals(parcel.readString());
        organizationId = parcel.readString();
        logoUrl = parcel.readString();
        linkType = parcel.readInt();
        long lastRefreshTime = parcel.readLong();
        // A stored time such as 1000 becomes new Date(1000), while the -1 marker restores a null
        // date.
        if (lastRefreshTime != -1) {
            lastRefreshDate = new Date(lastRefreshTime);
        } else {
            lastRefreshDate = null;
        }
    }

    public static final Creator<OrganizationInfo> CREATOR = new Creator<OrganizationInfo>() {
        @Override
        public OrganizationInfo createFromParcel(Parcel in) {
            return new OrganizationInfo(in);
        }

        @Override
        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };

    /**
     * Returns a PEOrganizationInfo built from the current OrganizationInfo.
     * @return PEOrganizationInfo populated with the current OrganizationInfo details
     */
    public PEOrganizationInfo toPEOrganizationInfo() {
        return new PEOrganizationInfo(organizationId, organizationName, logoUrl, getLinkStatus(), external, linkType, lastRefreshDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
