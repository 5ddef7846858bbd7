/*
 * Gson model of the COVID status response: patient name and date of birth, organization info,
 * testing status, supporting test results and resource links. Dates are kept as strings and parsed
 * through DateUtil each time their getter is called. fetchCovidStatus builds the request for a
 * patient context through CovidStatusRequestProvider, passing the platform name "Android". The
 * caller then attaches listeners and executes it.
 */
package com.brivitra.patientengagement.infectioncontrol.data;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.infectioncontrol.webservice.CovidStatusRequestProvider;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class CovidStatus {

    @SerializedName("PatientDisplayName")
    private String patientDisplayName;

    @SerializedName("PatientDOB")
    private String patientDob;

    @SerializedName("OrganizationInfo")
    private OrganizationInfo organizationInfo;

    @SerializedName("TestingStatus")
    private TestingStatus testingStatus;

    @SerializedName("TestingStatusTimeStamp")
    private String testingStatusTimestamp;

    @SerializedName("SupportingTestResults")
    private List<SupportingTestResult> testResults;

    @SerializedName("ResourceLinks")
    private List<ResourceLink> resourceLinks;

    public List<SupportingTestResult> getTestResults() {
        return testResults;
    }

    public TestingStatus getTestingStatus() {
        return testingStatus;
    }

    public List<ResourceLink> getResourceLinks() {
        return resourceLinks;
    }

    public String getPatientDisplayName() {
        return patientDisplayName;
    }

    /**
     * The date is parsed again on every call; what comes back for an unparsable string depends on
     * DateUtil.parseDate.
     */
    public Date getPatientDob() {
        return DateUtil.parseDate(patientDob);
    }

    public String getOrganizationDisplayName() {
        // An empty string instead of null when the organization block is missing, so the
        // fragment's format strings get "" for the organization.
        if(organizationInfo == null){
            return "";
        }
        return organizationInfo.getOrganizationName();
    }

    public static WebService<CovidStatus> fetchCovidStatus(PatientContext patientContext){
        // The request is only created here and not started. The provider's result is cast to
        // WebService<CovidStatus>.
        return (WebService<CovidStatus>) CovidStatusRequestProvider.getInstance().createRequest(patientContext, "Android");
    }

    /* ********** HELPER CLASSES ********** */

    private class OrganizationInfo implements IOrganizationInfo {
        /**
         * Inner class that Gson fills from the OrganizationInfo object; CovidStatus reads only the
         * organization name from it.
         */
        @SerializedName("OrganizationID")
        private String organizationId;

        @SerializedName("IsExternal")
        private Boolean external;

        @SerializedName("OrganizationName")
        private String organizationName;

        @SerializedName("LinkStatus")
        private int linkStatus;

        @SerializedName("LogoUrl")
        private String logoUrl;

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
        public int getLinkStatus() {
            return linkStatus;
        }

        @Override
        public String getLogoUrl() {
            return logoUrl;
        }

        @Override
        public Date getLastRefreshDate() {
            // Not part of the JSON, so this always returns null, and getOrganizationLinkType
            // always returns 0.
            return null;
        }

        @Override
        public int getOrganizationLinkType() {
            return 0;
        }

    }


}
