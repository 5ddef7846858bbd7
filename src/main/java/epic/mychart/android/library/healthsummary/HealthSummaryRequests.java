/*
 * Starts asynchronous service calls for allergies, immunizations, screenings and current health
 * issues, and reports each result through its own callback interface. Allergies and health issues
 * choose a path by the H2G_ENABLED feature flag. With the flag set, an XML body is posted, the
 * OrganizationGroup result's name text is parsed with a dedicated parser, and its organizations
 * and enabled state are passed on. Without the flag, a plain list request is made and the callback
 * gets null organizations and false. Screenings instead go through a web service provider built
 * from the current patient context.
 */
package epic.mychart.android.library.healthsummary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.screenings.ScreeningsServiceProvider;
import epic.mychart.android.library.sharedmodel.OrganizationGroup;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.List;

public final class HealthSummaryRequests {
    /**
     * The callback may be null; every invocation below is guarded, so a null callback still starts
     * the request but discards its outcome.
     */
    public static void getAllergies(@Nullable final AllergiesCallback callback) {
        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)) {

            ServiceCallback<OrganizationGroup> serviceCallback = new ServiceCallback<OrganizationGroup>() {
                @Override
                public void onSuccess(OrganizationGroup organizationGroup) {
                    // The text from getName is parsed as a GetAllergiesResponse document, and the
                    // parser's allergy list becomes the first callback argument.
                    AllergyListParser parser = XmlUtils.parseObject(organizationGroup.getName(), "GetAllergiesResponse", AllergyListParser.class);
                    if (callback != null) {
                        // The group's isEnabled value is what the callback receives as
                        // communityEnabled, which decides whether the fragment shows the refresh
                        // banner.
                        callback.onSuccess(parser.getAllergies(), organizationGroup.getOrganizations(), organizationGroup.isEnabled());
                    }
                }

                @Override
                public void onFailure(ServiceResult errorMessage) {
                    if (callback != null) {
                        callback.onFailure(errorMessage);
                    }
                }
            };

            // The result class is set to OrganizationGroup so that the response arrives typed for
            // serviceCallback's onSuccess.
            ServiceTask serviceTask = new ServiceTask<>(serviceCallback);
            serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2016_Service);

            try {
                serviceTask.setResultClass(OrganizationGroup.class);
                // The body is built with addPatientEntered false and showExternal true, and the
                // call targets the local user index from Session.
                serviceTask.post("ClinicalInfo/allergies", buildAllergiesRequest(false, true), Session.getLocalUserIndex());
            } catch (IOException ignored) {
            }
        }
        else {
            // On this path there is no organization data, so the callback always gets null
            // organizations and communityEnabled false.
            ServiceCallback<DataContainer<Allergy>> serviceCallback = new ServiceCallback<DataContainer<Allergy>>() {
                @Override
                public void onSuccess(DataContainer<Allergy> allergyDataContainer) {
                    if (callback != null) {
                        callback.onSuccess(allergyDataContainer.getObjects(), null, false);
                    }
                }

                @Override
                public void onFailure(ServiceResult errorMessage) {
                    if (callback != null) {
                        callback.onFailure(errorMessage);
                    }
                }
            };

            ServiceTask<DataContainer<Allergy>> serviceTask = new ServiceTask<>(serviceCallback);
            // Requests the allergies list and reads each Allergy element into an Allergy object.
            serviceTask.getList("allergies", null, Allergy.class, "Allergy");
        }
    }

    /**
     * For the arguments false and true, the output is a UTF-8 GetAllergiesRequest document with
     * addPatientEntered "false", showExternal "true" and loadCachedH2GData "true". The last value
     * is fixed and does not depend on the arguments.
     */
    private static String buildAllergiesRequest(@NonNull Boolean addPatientEntered, @NonNull Boolean showExternal)
            throws IOException
    {
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2016_Service);
        writer.startUtf8Document();
        writer.startElement("GetAllergiesRequest");
        writer.writeElement("addPatientEntered", addPatientEntered.toString());
        writer.writeElement("showExternal", showExternal.toString());
        writer.writeElement("loadCachedH2GData", Boolean.toString(true));
        writer.endElement("GetAllergiesRequest");
        writer.endDocument();
        return writer.toString();
    }


    /**
     * Immunizations have no feature-flag branch and always use the plain list request.
     */
    public static void getImmunizations(@Nullable final ImmunizationsCallback callback) {
        ServiceCallback<DataContainer<Immunization>> serviceCallback = new ServiceCallback<DataContainer<Immunization>>() {
            @Override
            public void onSuccess(DataContainer<Immunization> immunizationDataContainer) {
                if (callback != null) {
                    callback.onSuccess(immunizationDataContainer.getObjects());
                }
            }

            @Override
            public void onFailure(ServiceResult errorMessage) {
                if (callback != null) {
                    callback.onFailure(errorMessage);
                }
            }
        };
        ServiceTask<DataContainer<Immunization>> serviceTask = new ServiceTask<>(serviceCallback);
        serviceTask.getList("immunizations", null, Immunization.class, "Immunization");
    }

    public static void getScreenings(@Nullable final ScreeningsCallback callback) {
        // The patient context is built from the current Session's server, user and patient access,
        // so the result reflects whichever patient is active when this runs.
        PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());

        ScreeningsServiceProvider.getInstance().buildRequest(patientContext)
                .setOnCompleteListener(new OnWebServiceCompleteListener<ScreeningsResponse>() {
                    @Override
                    public void onWebServiceComplete(ScreeningsResponse screeningsResponse) {
                        // On completion only the screenings list is forwarded; the other parts of
                        // the response are not passed on.
                        onScreeningsLoaded(screeningsResponse);
                    }

                    public void onScreeningsLoaded(ScreeningsResponse result) {
                        if (callback != null) {
                            callback.onSuccess(result.getScreenings());
                        }
                    }
                }).setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        if (callback != null) {
                            // Failures pass the WebServiceFailedException itself, unlike the other
                            // requests, which pass a ServiceResult.
                            callback.onFailure(e);
                        }
                    }
                }).execute();
    }


    /**
     * Follows the same two paths as getAllergies, using the currentHealthIssues endpoints and
     * CurrentHealthIssuesParser.
     */
    public static void getCurrentHealthIssues(@Nullable final CurrentHealthIssuesCallback callback) {

        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)) {

            ServiceCallback<OrganizationGroup> serviceCallback = new ServiceCallback<OrganizationGroup>() {
                @Override
                public void onSuccess(OrganizationGroup organizationGroup) {
                    // The name text is parsed as a GetCurrentHealthIssuesResponse, whose
                    // CurrentHealthIssue entries the parser collects.
                    CurrentHealthIssuesParser parser = XmlUtils.parseObject(organizationGroup.getName(), "GetCurrentHealthIssuesResponse", CurrentHealthIssuesParser.class);
                    if (callback != null) {
                        callback.onSuccess(parser.getHealthIssues(), organizationGroup.getOrganizations(), organizationGroup.isEnabled());
                    }
                }

                @Override
                public void onFailure(ServiceResult errorMessage) {
                    if (callback != null) {
                        callback.onFailure(errorMessage);
                    }
                }
            };

            ServiceTask serviceTask = new ServiceTask<>(serviceCallback);
            serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2016_Service);

            try {
                serviceTask.setResultClass(OrganizationGroup.class);
                // The body uses the same flag values as the allergies request: addPatientEntered
                // false and showExternal true.
                serviceTask.post("ClinicalInfo/currentHealthIssues", buildCurrentHealthIssuesRequest(false, true), Session.getLocalUserIndex());
            } catch (IOException ignored) {
            }
        }
        else {
            ServiceCallback<DataContainer<HealthIssue>> serviceCallback = new ServiceCallback<DataContainer<HealthIssue>>() {
                @Override
                public void onSuccess(DataContainer<HealthIssue> healthIssueDataContainer) {
                    if (callback != null) {
                        // As with allergies, this path always reports null organizations and
                        // communityEnabled false.
                        callback.onSuccess(healthIssueDataContainer.getObjects(), null, false);
                    }
                }

                @Override
                public void onFailure(ServiceResult errorMessage) {
                    if (callback != null) {
                        callback.onFailure(errorMessage);
                    }
                }
            };
            ServiceTask<DataContainer<HealthIssue>> serviceTask = new ServiceTask<>(serviceCallback);
            // Each CurrentHealthIssue element becomes a HealthIssue, the same item name the parser
            // reads on the flag path.
            serviceTask.getList("currentHealthIssues", null, HealthIssue.class, "CurrentHealthIssue");
        }
    }

    /**
     * The same layout as buildAllergiesRequest under a GetCurrentHealthIssuesRequest root;
     * loadCachedH2GData is always "true".
     */
    private static String buildCurrentHealthIssuesRequest(@NonNull Boolean addPatientEntered, @NonNull Boolean showExternal)
            throws IOException
    {
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2016_Service);
        writer.startUtf8Document();
        writer.startElement("GetCurrentHealthIssuesRequest");
        writer.writeElement("addPatientEntered", addPatientEntered.toString());
        writer.writeElement("showExternal", showExternal.toString());
        writer.writeElement("loadCachedH2GData", Boolean.toString(true));
        writer.endElement("GetCurrentHealthIssuesRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * Organizations are non-null only on the H2G_ENABLED path, and communityEnabled is false
     * whenever they are null.
     */
    public interface AllergiesCallback {
        void onSuccess(@Nullable List<Allergy> allergies, @Nullable List<OrganizationInfo> organizations, boolean communityEnabled);

        void onFailure(@Nullable ServiceResult errorMessage);
    }

    public interface ImmunizationsCallback {
        void onSuccess(@Nullable List<Immunization> immunizations);

        void onFailure(@Nullable ServiceResult errorMessage);
    }

    /**
     * Unlike the other callbacks, failures report a WebServiceFailedException rather than a
     * ServiceResult.
     */
    public interface ScreeningsCallback {
        void onSuccess(@Nullable List<Screening> screenings);

        void onFailure(@Nullable WebServiceFailedException e);
    }

    /**
     * Follows the same contract as AllergiesCallback: organizations and a true communityEnabled
     * can arrive only on the H2G_ENABLED path.
     */
    public interface CurrentHealthIssuesCallback {
        void onSuccess(@Nullable List<HealthIssue> healthIssues, @Nullable List<OrganizationInfo> organizations, boolean communityEnabled);

        void onFailure(@Nullable ServiceResult errorMessage);
    }
}
