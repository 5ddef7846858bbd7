/*
 * Models one test result row received from JSON through Gson, including preview text, provider
 * photo details and the owning organization. It is passed between Android components as a
 * Parcelable. It also serves as an IProviderImageDataSource, so image loading can read the preview
 * provider's ID, photo URL, blob flag and organization directly from it. writeToParcel and the
 * private constructor must keep the same field order. Booleans travel as "TRUE"/"FALSE" strings
 * and the result date as a millisecond string.
 */
package com.brivitra.patientengagement.testresults.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.AdjustedLocalDate;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TestResult implements Parcelable, IProviderImageDataSource {
    @SerializedName("ObjectID")
    private final String objectId;
    @SerializedName("Name")
    private final String name;
    /**
     * Not final because the parcel constructor assigns it only when a date string is present;
     * otherwise it stays null.
     */
    @SerializedName("ResultDate")
    private AdjustedLocalDate resultDate;
    @SerializedName("DAT")
    private final String dateTime;
    @SerializedName("IsAbnormal")
    private final boolean abnormal;
    @SerializedName("HasPreviewProviderPhotoOnBlob")
    private final Boolean hasPreviewProviderPhotoOnBlob;
    @SerializedName("PreviewBody")
    private final String previewBody;
    @SerializedName("PreviewName")
    private final String previewName;
    @SerializedName("PreviewProviderPhotoURL")
    private final String previewProviderPhotoUrl;
    @SerializedName("PreviewProviderID")
    private final String previewProviderId;
    @SerializedName("Status")
    private final String status;
    @SerializedName("HideDetails")
    private final boolean hideDetails;
    @SerializedName("IsResultTimeNull")
    private final boolean resultTimeNull;
    @SerializedName("Organization")
    private final OrganizationInfo organization;
    @SerializedName("OrderedBy")
    private final String orderedBy;
    /**
     * The only field with a setter, so the UI can mark a result read; its current value is what
     * gets parcelled.
     */
    @SerializedName("Read")
    private boolean read;

    private TestResult(Parcel parcel) {
        objectId = parcel.readString();
        name = parcel.readString();
        dateTime = parcel.readString();
        orderedBy = parcel.readString();
        status = parcel.readString();
        abnormal = "TRUE".equals(parcel.readString());
        resultTimeNull = "TRUE".equals(parcel.readString());
        read = "TRUE".equals(parcel.readString());
        // Built from a primitive comparison, so after a parcel round trip this is never null.
        hasPreviewProviderPhotoOnBlob = "TRUE".equals(parcel.readString());
        hideDetails = "TRUE".equals(parcel.readString());
        String dateStr = parcel.readString();
        // An empty string marks a missing date, and a value such as "1000" is parsed to 1000 ms. A
        // non-numeric string would make Long.parseLong throw.
        if (!StringUtils.isNullOrEmpty(dateStr)) {
            resultDate = new AdjustedLocalDate(Long.parseLong(dateStr));
        }
        previewBody = parcel.readString();
        previewName = parcel.readString();
        previewProviderPhotoUrl = parcel.readString();
        previewProviderId = parcel.readString();
        organization = parcel.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Each write must match a read at the same position in the private constructor, so a new
        // field must be added to both at the same place.
        parcel.writeString(objectId);
        parcel.writeString(name);
        parcel.writeString(dateTime);
        parcel.writeString(orderedBy);
        parcel.writeString(status);
        parcel.writeString(abnormal ? "TRUE" : "FALSE");
        parcel.writeString(resultTimeNull ? "TRUE" : "FALSE");
        parcel.writeString(read ? "TRUE" : "FALSE");
        parcel.writeString(hasPreviewProviderPhotoOnBlob.booleanValue() ? "TRUE" : "FALSE");
        parcel.writeString(hideDetails ? "TRUE" : "FALSE");
        // A null date becomes "", which the constructor treats as missing; otherwise the
        // millisecond time is written as text, so 1000 becomes "1000".
        parcel.writeString(resultDate == null ? "" : resultDate.getTime() + "");
        parcel.writeString(previewBody);
        parcel.writeString(previewName);
        parcel.writeString(previewProviderPhotoUrl);
        parcel.writeString(previewProviderId);
        parcel.writeParcelable(organization, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TestResult> CREATOR = new Creator<TestResult>() {
        @Override
        public TestResult createFromParcel(Parcel in) {
            return new TestResult(in);
        }

        @Override
        public TestResult[] newArray(int size) {
            return new TestResult[size];
        }
    };

    public String getObjectId() { return objectId; }

    public String getName() { return name; }

    public String getOrderedBy() { return orderedBy; }

    /**
     * Boxes the primitive field, so callers never receive null.
     */
    public Boolean getRead() { return read; }

    public void setRead(boolean read) { this.read = read; }

    public Date getResultDate() { return resultDate; }

    /**
     * Like getRead, this boxes a primitive and never returns null.
     */
    public Boolean isAbnormal() { return abnormal; }

    public String getPreviewBody() { return previewBody; }

    public String getPreviewName() { return previewName; }

    public OrganizationInfo getOrganizationInfo() { return organization; }

    public boolean isHideDetails() { return hideDetails; }

     @Override
     public String getProviderID() {
         return previewProviderId;
     }

     @Override
     public boolean hasImageOnBlob() {
         return hasPreviewProviderPhotoOnBlob;
     }

     @Override
     public String getImageURL() {
         return previewProviderPhotoUrl;
     }

     /**
      * Always false, so the preview provider ID is handed out as stored.
      */
     @Override
     public boolean isProviderIdEncrypted() {
         return false;
     }

     /**
      * Satisfies IProviderImageDataSource by returning the same OrganizationInfo as
      * getOrganizationInfo, typed as the interface.
      */
     @Override
     public IOrganizationInfo getOrganization() {
         return getOrganizationInfo();
     }
}
