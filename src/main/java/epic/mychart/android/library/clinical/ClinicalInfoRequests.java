package epic.mychart.android.library.clinical;

import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationGroup;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static methods and nested listener interfaces for clinical information requests
 * (goals and care team providers).
 */
public final class ClinicalInfoRequests {

    /**
     * Returns whether clinical info is enabled.
     *
     * @return {@code true} if clinical info is enabled. Otherwise, {@code false} is returned.
     */
    public static boolean isClinicalInfoEnabled() {
        // Reads a flag from the current session, so the result depends on the logged-in account at
        // call time.
        return Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.CLINICAL_INFO);
    }

    /**
     * Returns whether the patient provider list is enabled.
     *
     * @return {@code true} if the provider list is enabled, {@code false} otherwise.
     */
    public static boolean isProviderWidgetListEnabled() {
        // Checks the current session's flag. The For variant below checks the same flag for a
        // given patient.
        return Session.hasCurrentFlag("PROVIDERWIDGETLIST");
    }

    /**
     * Returns whether the patient provider list is enabled for the given patient.
     *
     * @param patient The patient to be checked.
     * @return {@code true} if the provider list is enabled, {@code false} otherwise.
     */
    public static boolean isProviderWidgetListEnabledFor(IWPPatient patient) {
        return Session.hasPatientFlag("PROVIDERWIDGETLIST", patient);
    }

    /**
     * Returns whether the patient goals list is enabled.
     *
     * @return {@code true} if the goals list is enabled, {@code false} otherwise.
     */
    public static boolean isGoalsReviewEnabled() {
        return Session.hasCurrentFlag("GOALSREVIEW");
    }

    /**
     * Returns whether the patient goals list is enabled for the given patient.
     *
     * @param patient The patient to be checked.
     * @return {@code true} if the goals list is enabled, {@code false} otherwise.
     */
    public static boolean isGoalsReviewEnabledFor(IWPPatient patient) {
        return Session.hasPatientFlag("GOALSREVIEW", patient);
    }


    /**
     * Calls the GetGoals service method to fetch goals data. The given {@link GoalsListener} will
     * be notified of the result of the request.
     *
     * @param conditionId The condition id to retrieve {@link Goal}'s for.
     * @param listener    The {@link GoalsListener} that will receive the results of the call. This
     *                    can be null.
     */
    public static void fetchGoals(String conditionId, final GoalsListener listener) {
        // Uses the local user index of the current session.
        fetchGoalsByCondition(Session.getLocalUserIndex(), conditionId, listener);
    }

    /**
     * Calls the GetGoals service method to fetch goals data. The given {@link GoalsListener} will
     * be notified of the result of the request.
     *
     * @param userIndex   The user index of the user.
     * @param conditionId The condition id to retrieve {@link Goal}'s for.
     * @param listener    The {@link GoalsListener} that will receive the results of the call. This
     *                    can be null.
     */
    public static void fetchGoalsByCondition(int userIndex, String conditionId,
                                             final GoalsListener listener) {
        // The result is parsed inside the callback only when a listener exists. With a null
        // listener the response is ignored.
        ServiceTask<String> serviceTask = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    DataContainer dc = XmlUtils.parseListFromString(result, "Goal", Goal.class);
                    ArrayList<Goal> goals = dc.getObjects();
                    // A missing IsSharingNotesEnabled attribute gives null, and
                    // Boolean.parseBoolean turns null into false.
                    boolean isSharingNotesEnabled = Boolean.parseBoolean((String) dc.getExtras().get("IsSharingNotesEnabled"));
                    listener.onGetGoals(goals, isSharingNotesEnabled);
                }
            }

            @Override
            public void onFailure(ServiceResult result) {
                // Failures already marked as handled by the service layer do not reach the
                // listener, so it is not notified twice.
                if (listener != null && !result.isH2gEnabled()) {
                    listener.onNotGetGoals();
                }
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2016_Service);
        // The request runs only in the background.
        serviceTask.setBackgroundOnly(true);
        try {
            // If the request body cannot be built, the IOException is reported through
            // onNotGetGoals, the same as a service failure.
            serviceTask.post("ClinicalInfo/GetGoals", buildGoalsRequest(conditionId), userIndex);
        } catch (IOException ex) {
            if (listener != null) {
                listener.onNotGetGoals();
            }
        }
    }

    /**
     * Calls the GetProviders service method to fetch provider data. The given {@link CareTeamListener} will
     * be notified of the result of the request.
     *
     * @param listener The {@link CareTeamListener} that will receive the results of the call. This
     *                 can be null.
     */
    public static void fetchCareTeam(CareTeamListener listener) {
        // Uses the local user index of the current session.
        fetchCareTeamForUser(Session.getLocalUserIndex(), listener);
    }

    /**
     * Calls the GetProviders service method to fetch provider data. The given {@link CareTeamListener} will
     * be notified of the result of the request.
     *
     * @param userIndex The user index of the user.
     * @param listener  The {@link CareTeamListener} that will receive the results of the call. This
     *                  can be null.
     */
    public static void fetchCareTeamForUser(int userIndex, final CareTeamListener listener) {
        ServiceTask<OrganizationGroup> serviceTask = new ServiceTask<>(new ServiceCallback<OrganizationGroup>() {
            @Override
            public void onSuccess(OrganizationGroup results) {
                if (listener != null) {

                    // The provider list is parsed out of the group's name field as XML, while the
                    // organizations come directly from the result object.
                    ArrayList<Provider> providers = XmlUtils.parseListFromString(results.getName(), "Provider", Provider.class).getObjects();
                    listener.onGetCareTeam(providers, results.getOrganizations());
                }
            }

            @Override
            public void onFailure(ServiceResult result) {
                if (listener != null && !result.isH2gEnabled()) {
                    listener.onNotGetCareTeam();
                }
            }
        });
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2016_Service);
        serviceTask.setBackgroundOnly(true);
        try {
            // The result class must be set before posting, so the response is delivered as an
            // OrganizationGroup rather than a string.
            serviceTask.setResultClass(OrganizationGroup.class);
            // External providers are always requested from here, because showExternal is passed as
            // true.
            serviceTask.post("ClinicalInfo/GetProviders", buildProvidersRequest(true), userIndex);
        } catch (IOException ex) {
            if (listener != null) {
                // A failure to build the request reaches the listener the same way a service
                // failure does.
                listener.onNotGetCareTeam();
            }
        }
    }

    /**
     * Builds the GetGoals service method xml request.
     *
     * @param conditionId The condition id to retrieve {@link Goal}'s for.
     * @return The xml as a String.
     * @throws IOException if the request cannot be written
     */
    private static String buildGoalsRequest(String conditionId) throws IOException {
        XmlWriter w = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2016_Service);

        // Elements are written in a fixed order: start the document, open the root, write the
        // condition ID, close the root, end the document. The string is complete only after
        // endDocument.
        w.startUtf8Document();
        w.startElement("GetGoalsRequest");
        // A null or empty condition ID is written as given. No check is made here.
        w.writeElement("ConditionID", conditionId);
        w.endElement("GetGoalsRequest");
        w.endDocument();

        return w.toString();
    }

    /**
     * Builds the GetProviders service method xml request.
     *
     * @param showExternal Flag to request that external providers be included.
     * @return The xml as a string.
     * @throws IOException if the request cannot be written
     */
    private static String buildProvidersRequest(boolean showExternal) throws IOException {
        XmlWriter w = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2016_Service);

        w.startUtf8Document();
        w.startElement("GetProvidersRequest");
        // Sources and Actions are always sent as empty elements.
        w.writeElement("Sources", "");
        w.writeElement("Actions", "");
        w.writeElement("showExternal", Boolean.toString(showExternal));
        w.endElement("GetProvidersRequest");
        w.endDocument();

        return w.toString();
    }

    //region Nested Interfaces And Classes

    /**
     * Interface for objects registering to received goals data.
     */
    public interface GoalsListener {
        /**
         * Called when Goals data is retrieved.
         *
         * @param goals               A list of goals.
         * @param isSharingNotesEnabled   Whether sharing notes is enabled.
         */
        void onGetGoals(List<Goal> goals, boolean isSharingNotesEnabled);

        /**
         * Called when Goals data cannot be retrieved.
         */
        void onNotGetGoals();
    }

    /**
     * Interface for objects registering to received care team provider data.
     */
    public interface CareTeamListener {
        /**
         * Called when Care Team provider data is retrieved.
         *
         * @param providers     A list of providers.
         * @param organizations A list of organizations.
         */
        void onGetCareTeam(List<Provider> providers, List<OrganizationInfo> organizations);

        /**
         * Called when Care Team provider data cannot be retrieved.
         */
        void onNotGetCareTeam();
    }
    //endregion
}
