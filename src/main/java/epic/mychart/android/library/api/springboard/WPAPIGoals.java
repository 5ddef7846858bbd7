package epic.mychart.android.library.api.springboard;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.clinical.ClinicalInfoRequests;
import epic.mychart.android.library.clinical.Goal;
import epic.mychart.android.library.springboard.GoalsFragment;
import epic.mychart.android.library.utilities.CurrencyFormatter;

import java.util.List;

/**
 * Class used by the Web Portal Module's Goals (My Goals) screen.
 * Checks for accessibility (User is logged in Server is updated w/ security enabled)
 * Creates and interacts with GoalsFragment within the WebPortal Module.
 */
public class WPAPIGoals {

    /**
     * Private Constructor so that NO objects can be made of this class.
     * Only static methods.
     */
    private WPAPIGoals() {

    }

    /**
     * Returns an enum describing if Goals (My Goals) can be accessed.
     * This is purely a gating function.
     */
    public static WPAccessResult accessResultForGoals() {
        // Order matters: login is checked first, then server support, then the Goals security
        // point; the first failure is returned.
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        else if (!ClinicalInfoRequests.isClinicalInfoEnabled()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }
        else if (!ClinicalInfoRequests.isGoalsReviewEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }
        else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Asynchronous access to creating the GoalsFragment for the Goals (My Goals) MyChartNow screen.
     *
     * If the proper calls for Goals are made to the server, the Fragment is made.
     *
     * If there are no goals, the Fragment will be null.
     * If goals fail to be gathered or pre-requisites are not met, onFailed is called.
     *
     * @param strategy The callback container for having created the fragment or not.
     */
    public static void makeGoalsFragment(final IWPOnCreateGoalsFragmentListener strategy) {
        // Gating happens up front, so no goals request is sent unless access is allowed.
        WPAccessResult result = accessResultForGoals();

        switch (result) {
            case ACCESS_ALLOWED:
                // The fetch is asynchronous; exactly one listener callback reaches the caller per
                // request on the paths shown. The isSharingNotesEnabled flag is not used here.
                ClinicalInfoRequests.fetchGoals("", new ClinicalInfoRequests.GoalsListener() {
                    @Override
                    public void onGetGoals(List<Goal> goalList, boolean isSharingNotesEnabled) {
                        // No goals means success with a null fragment, not a failure.
                        if (goalList.isEmpty()) {
                            strategy.onCreated(null);
                        }
                        else {
                            GoalsFragment fragment = GoalsFragment.newInstance(goalList);
                            strategy.onCreated(fragment);
                        }
                    }

                    @Override
                    public void onNotGetGoals() {
                        strategy.onFailed(new WPError("Server error occurs while getting goals", WPError.WPErrorType.GENERIC_FAILURE));
                    }
                });
                break;

            case NOT_AUTHENTICATED:
                strategy.onFailed(new WPError("User not logged in", WPError.WPErrorType.NOT_AUTHENTICATED));
                break;

            case MISSING_SERVER_UPDATE:
                strategy.onFailed(new WPError("Server not updated to use Goals feature", WPError.WPErrorType.MISSING_SERVER_UPDATE));
                break;

            // Unmatched results fall through to MISSING_SECURITY, so every access result yields
            // some callback.
            default: //Intended flow through
            case MISSING_SECURITY:
                strategy.onFailed(new WPError("Goals security point is missing", WPError.WPErrorType.MISSING_SECURITY ));
                break;
        }
    }

    /**
     * The callbacks available for MakeGoalsFragment (Goals / My Goals Screen)
     */
    public interface IWPOnCreateGoalsFragmentListener {
        /**
         * createdFragment is null when there are no goals.
         */
        void onCreated(Fragment createdFragment);
        void onFailed(WPError wpError);
    }
}
