/*
 * Carries one organization's paging state for incremental lab loading: the organization, the ID of
 * the next item to fetch, and whether loading is finished. Gson fills the fields from the JSON
 * keys in the annotations. CREATOR rebuilds an instance from a parcel through the private
 * constructor, which must read values in the same order that writeToParcel writes them:
 * organization, next item ID, then the done flag.
 */
package com.brivitra.patientengagement.testresults.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class IncrementalLoadingTracker implements Parcelable {
    @SerializedName("NextItemID")
    private final String nextItemId;
    @SerializedName("Done")
    private final boolean done;
    @SerializedName("Organization")
    private final OrganizationInfo organization;

    private IncrementalLoadingTracker(Parcel parcel) {
        organization = parcel.readParcelable(OrganizationInfo.class.getClassLoader());
        nextItemId = parcel.readString();
        // Any string other than "TRUE", including null, reads back as false.
        done = "TRUE".equals(parcel.readString());
    }

    public OrganizationInfo getOrganization() {
        return organization;
    }

    public String getNextItemId() {
        return nextItemId;
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(organization, flags);
        dest.writeString(nextItemId);
        // The flag travels as a string rather than a primitive, matching the string comparison in
        // the constructor.
        dest.writeString(done ? "TRUE" : "FALSE");
    }

    public static final Creator<IncrementalLoadingTracker> CREATOR = new Creator<IncrementalLoadingTracker>() {
        @Override
        public IncrementalLoadingTracker createFromParcel(Parcel in) {
            return new IncrementalLoadingTracker(in);
        }

        @Override
        public IncrementalLoadingTracker[] newArray(int size) {
            return new IncrementalLoadingTracker[size];
        }
    };
}
