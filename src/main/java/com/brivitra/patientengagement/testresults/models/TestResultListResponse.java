/*
 * Wraps the JSON payload of a test result list: the result array, trackers that each pair an
 * organization with its next item ID and done flag, the next-lab link and a visibility value.
 * Through IH2GEnabledWebResponse, callers attach the organization list and a DXR link flag after
 * parsing. writeToParcel and the private constructor must keep the same order: results, trackers,
 * link, then visibility.
 */
package com.brivitra.patientengagement.testresults.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.webservice.IH2GEnabledWebResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of test results plus the per-organization trackers used for incremental loading. The
 * organizations list and the DXR link flag are not parcelled, so they reset after a parcel round
 * trip.
 */
public class TestResultListResponse implements Parcelable, IH2GEnabledWebResponse<PEOrganizationInfo> {
    /**
     * Backs hasDxrLink and setHasDxrLink and starts false until setHasDxrLink is called.
     */
    private boolean viewed = false;
    @SerializedName("TestList")
    private final TestResult[] testResults;
    @SerializedName("nextLabMap")
    private final IncrementalLoadingTracker[] nextLabTrackers;
    @SerializedName("NextLabLink")
    private final String nextLabLink;
    @SerializedName("ResultVisibility")
    private final String resultVisibility;

    /**
     * Set only through setOrganizations, so it is null until a caller supplies a list.
     */
    private List<PEOrganizationInfo> organizations;

    private TestResultListResponse(Parcel parcel) {
        // Each typed array is rebuilt with its element type's CREATOR, so the parcel formats of
        // TestResult and IncrementalLoadingTracker are nested inside this one and must stay
        // compatible with it.
        testResults = parcel.createTypedArray(TestResult.CREATOR);
        nextLabTrackers = parcel.createTypedArray(IncrementalLoadingTracker.CREATOR);
        nextLabLink = parcel.readString();
        resultVisibility = parcel.readString();
    }

    @Override
    public List<PEOrganizationInfo> getOrganizations() {
        return organizations;
    }

    @Override
    public void setOrganizations(List<PEOrganizationInfo> organizations) {
        this.organizations = organizations;
    }

    @Override
    public boolean hasDxrLink() {
        return viewed;
    }

    @Override
    public void setHasDxrLink(boolean hasDxrLink) {
        this.viewed = hasDxrLink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(testResults, flags);
        dest.writeTypedArray(nextLabTrackers, flags);
        dest.writeString(nextLabLink);
        dest.writeString(resultVisibility);
    }

    public TestResult[] getTestResults() {
        return testResults;
    }

    public IncrementalLoadingTracker[] getNextLabTrackers() {
        return nextLabTrackers;
    }

    public String getNextLabLink() {
        return nextLabLink;
    }

    public static final Creator<TestResultListResponse> CREATOR = new Creator<TestResultListResponse>() {
        @Override
        public TestResultListResponse createFromParcel(Parcel in) {
            return new TestResultListResponse(in);
        }

        @Override
        public TestResultListResponse[] newArray(int size) {
            return new TestResultListResponse[size];
        }
    };
}
