/*
 * Describes a linked organization: its id, name, logo URL, link status, an external flag, a link
 * type code and an optional last refresh date. It can be built from a "^"-separated message,
 * copied from any IOrganizationInfo, or filled field by field. It also round-trips through a
 * Parcel and serves its logo URL as a cacheable image source.
 */
package com.brivitra.patientengagement.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;

import java.util.Date;

/**
 * Model class for Organization information serialization.
 */
public class PEOrganizationInfo implements Parcelable, ICacheableImageDataSource, IOrganizationInfo {
    /**
     * Type of account linking for this organization.
     */
    public enum OrganizationLinkType{
        Undefined(0),
        MyChart(1),
        Fhir(2),
        Dxr(3);

        private int mValue;
        OrganizationLinkType(int value){ mValue = value; }
        public int getValue(){ return mValue; }
        /**
         * Maps a stored int back to its constant; any value with no match, such as 7, gives
         * Undefined.
         */
        public static OrganizationLinkType getEnum(int value) {
            for (OrganizationLinkType type : OrganizationLinkType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return Undefined;
        }
    }

    private String organizationId;
    private String organizationName;
    private String logoUrl;
    private int linkStatus;
    private boolean external;
    /**
     * Stored as a raw int; OrganizationLinkType.getEnum converts it to the enum.
     */
    private int linkType;
    private Date lastRefreshDate; //may be null.

    /**
     * Create an empty PEOrganizationInfo.
     */
    public PEOrganizationInfo(){
        // Empty strings, link status 0 and not external; the link type is 0 and the refresh date
        // is null through the full constructor.
        this("", "", "", 0, false);
    }

    /**
     * @param organizationData Message string for parsing into Organization Info instance. Will be ignored if it is not a valid
     * string of four '^'-separated parts.
     */
    public PEOrganizationInfo(String organizationData)
    {
        // On null input every field keeps its Java default: null strings, zeros and false.
        if(organizationData == null) return;
        // The -1 limit keeps trailing empty parts, so "A^B^1^" still gives four parts with an
        // empty logo URL.
        String[] split = organizationData.split("\\^",-1);
        if(split.length == 4) {
            this.organizationId = split[0];
            this.organizationName = split[1];
            // A non-numeric status part throws NumberFormatException out of the constructor.
            this.linkStatus = Integer.parseInt(split[2]);
            this.logoUrl = split[3];
            // Only a message that parses is marked external, and its link type stays 0 and its
            // refresh date null.
            this.external = true;
        }
    }

    public PEOrganizationInfo(IOrganizationInfo orgInfo){
        // Copies every field of the source through the full constructor, so the source must not be
        // null.
        this(orgInfo.getOrganizationID(),
            orgInfo.getOrganizationName(),
            orgInfo.getLogoUrl(),
            orgInfo.getLinkStatus(),
            orgInfo.isExternal(),
            orgInfo.getOrganizationLinkType(),
            orgInfo.getLastRefreshDate());
    }

    public PEOrganizationInfo(String organizationID, String organizationName, String logoUrl,
                              int linkStatus, boolean isExternal){
        // Defaults the link type to 0, which getEnum maps to Undefined, and leaves no refresh
        // date.
        this(organizationID, organizationName, logoUrl, linkStatus, isExternal, 0, null);
    }

    public PEOrganizationInfo(String organizationID, String organizationName, String logoUrl,
                              int linkStatus, boolean isExternal, int linkType, Date lastRefreshDate){
        this.organizationId = organizationID;
        this.organizationName = organizationName;
        this.logoUrl = logoUrl;
        this.linkStatus = linkStatus;
        this.external = isExternal;
        this.linkType = linkType;
        this.lastRefreshDate = lastRefreshDate;
    }

    @Override
    public String getImageURL() {
        return logoUrl;
    }

    @Override
    public String getLogoUrl() { return logoUrl; }

    @Override
    public int getLinkStatus() { return linkStatus; }

    @Override
    public String getOrganizationID() { return organizationId; }

    @Override
    public String getOrganizationName() { return organizationName; }

    @Override
    public boolean isExternal() { return external; }

    @Override
    public int getOrganizationLinkType(){ return linkType; }

    @Override
    public Date getLastRefreshDate(){ return lastRefreshDate; }

    private PEOrganizationInfo(Parcel in) {
        organizationId = in.readString();
        organizationName = in.readString();
        logoUrl = in.readString();
        linkStatus = in.readInt();
        // Booleans travel as 1 or 0 ints, matching writeToParcel.
        external = in.readInt() == 1;
        linkType = in.readInt();
        long lastRefreshDateLong = in.readLong();
        // -1 is the marker writeToParcel uses for a missing date, so it is read back as null.
        if(lastRefreshDateLong != -1){
            lastRefreshDate = new Date(lastRefreshDateLong);
        }else{
            lastRefreshDate = null;
        }

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationId);
        dest.writeString(organizationName);
        dest.writeString(logoUrl);
        dest.writeInt(linkStatus);
        dest.writeInt(external ? 1 : 0);
        dest.writeInt(linkType);
        // Must remain the last write, because the Parcel constructor reads the fields in this
        // exact order.
        dest.writeLong(lastRefreshDate == null ? -1 : lastRefreshDate.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator for Android Parcelable interface.
     */
    public static final Creator<PEOrganizationInfo> CREATOR = new Creator<PEOrganizationInfo>() {
        @Override
        public PEOrganizationInfo createFromParcel(Parcel in) {
            return new PEOrganizationInfo(in);
        }

        @Override
        public PEOrganizationInfo[] newArray(int size) {
            return new PEOrganizationInfo[size];
        }
    };
}
