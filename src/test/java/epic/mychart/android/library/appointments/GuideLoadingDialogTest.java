/*
 * Checks that dismissing GuideLoadingDialog stops its repeated requests for the visit guide. The
 * portal keeps returning the same in-progress status, so the dialog keeps asking. The test notes
 * the request count at dismissal and checks that no more requests arrive during later idling.
 */
package epic.mychart.android.library.appointments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class GuideLoadingDialogTest {

    /** Closing the dialog while the guide is still being prepared stops the polling. */
    @Test
    public void dismissWhileInProgressStopsPolling() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "");
            portal.publish("rest_2017/0/visits/guide", "text/xml",
                    "<GetPatientVisitGuideResponse><FileStatus>2</FileStatus></GetPatientVisitGuideResponse>");
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            GuideLoadingDialog dialog = GuideLoadingDialog.newInstance();
            dialog.setListener(response -> { });
            dialog.show(activity.getFragmentManager(), "guide");
            // Runs the show transaction now, so the dialog exists and can start its first request.
            activity.getFragmentManager().executePendingTransactions();
            CorePortal.idleUntil(() -> CorePortal.request(portal, "/visits/guide") != null);
            // Idling a little further lets polling get under way before the dismissal.
            CorePortal.idle(2);

            dialog.dismiss();
            // The count at dismissal is the baseline. The long idle that follows gives any poll
            // still scheduled a chance to fire.
            int requests = portal.getRequests().size();
            CorePortal.idle(40);

            // The failure message lists the requests the portal recorded.
            assertEquals(CorePortal.requests(portal), requests, portal.getRequests().size());
        }
    }
}
