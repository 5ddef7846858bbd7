package epic.mychart.android.library.api.testresults;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.ContextProvider;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.Session;

/**
 * Class used by the Web Portal Module's Test Results feature.
 * Checks for accessibility (User is logged in Server is updated w/ security enabled)
 * Creates Intents for the Test Results list and detail screens.
 */
public final class WPAPITestResults {
    // Private constructor to prevent instantiation outside of this class.
    private WPAPITestResults() {
    }

    /////////////////////////////////////
    // MyChartNow Test Results List
    /////////////////////////////////////

    /**
     * This is the Feature Name that MyChartNow will check for to know if Test Results are Accessible or not.
     * @return The name of the feature to check for.
     */
    public static String getMyChartNowFeatureName() {
        // The descriptor of the list feature is used as the name MyChartNow checks for.
        return SpringboardFeature.TEST_RESULTS_LIST.getActivityDescriptor();
    }

    /**
     * Returns an enum describing if Test Results List can be accessed.
     * This is a gating function.
     * @return An enum describing if Test Results is accessible or not.
     */
    public static WPAccessResult accessResultForTestResultsList() {
        // Only FULLY_AUTHENTICATED passes; any other authentication status counts as not
        // authenticated.
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        // Server support and security are checked against the list feature; detail access is gated
        // separately and may differ.
        if (!SpringboardFeature.TEST_RESULTS_LIST.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!SpringboardFeature.TEST_RESULTS_LIST.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Makes an Intent for the Test Results List activity
     * @return Intent for the Test Results List activity
     */
    public static Intent makeTestResultsListIntent(Context context) {
        // Returns null whenever access is not allowed.
        if (accessResultForTestResultsList() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // The intent is scoped to the patient found from the current session's server, user and
        // patient access.
        return SpringboardFeature.TEST_RESULTS_LIST.getComponentIntent(context, ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess()));
    }


    /////////////////////////////////////
    // Test Result Detail
    /////////////////////////////////////

    /**
     * Returns an enum describing if we can display test result details or not
     * @return An enum descrbing if we can display test result details or not.
     */
    public static WPAccessResult accessResultForTestResultDetails() {
        // Uses the same ordering as the list gate, but against the TEST_RESULTS_DETAIL feature.
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        if (!SpringboardFeature.TEST_RESULTS_DETAIL.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        if (!SpringboardFeature.TEST_RESULTS_DETAIL.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Makes an Intent for the Test Result Detail activity
     * @param hnoId The HNO Id of the test result to view details for.
     * @return Intent for the Test Result Detail activity
     */
    public static Intent makeTestResultDetailsIntent(Context context, String hnoId) {
        // Returns null when access is not allowed; hnoId is not checked here.
        if (accessResultForTestResultDetails() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        // The intent is tied to the session's local user index, so it targets the currently
        // signed-in user.
        return TestResultDetailActivity.createIntent(context, Session.getLocalUserIndex(), hnoId);
    }
}
