package epic.mychart.android.library.healthadvisories;

import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;

/**
 * This class is to hold any functionality that is related to viewing or
 * performing actions from the health advisories
 */

public class HealthAdvisoryActions
{
    enum MarkCompleteAction
    {
        MARK_COMPLETE_AVAILABLE,
        NO_ACTION_AVAILABLE
    }

    // Determines what to show in the action layout of the adapter
    static MarkCompleteAction getMarkCompleteAction(HealthAdvisory advisory)
    {
        // Both the session flag and the patient feature must be on. getUpdateInfo() is
        // dereferenced without a null check, unlike in populateStatus. A pending completion date
        // always hides the action.
        boolean canMarkComplete =
                isMarkCompleteFlagEnabled()
                        && isMarkCompleteTopicEnabled()
                        && advisory.getUpdateInfo().getCanMarkAsComplete()
                        && !advisory.getUpdateInfo().isUpdatePending()
                        && advisory.needsAction();
        if (canMarkComplete)
        {
            return MarkCompleteAction.MARK_COMPLETE_AVAILABLE;
        }
        return MarkCompleteAction.NO_ACTION_AVAILABLE;
    }

    // Determines if marking a health maintenance topic complete is enabled for the patient
    static boolean isMarkCompleteTopicEnabled()
    {
        return Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.MARK_HMTOPIC_COMPLETE);
    }

    // If this flag is enabled the user can mark a HMMN from the MyChart UI
    static boolean isMarkCompleteFlagEnabled()
    {
        // This is a separate check from isMarkCompleteTopicEnabled, and getMarkCompleteAction
        // requires both to be true.
        return Session.hasCurrentFlag("HMMARKASCOMPLETE");
    }
}
