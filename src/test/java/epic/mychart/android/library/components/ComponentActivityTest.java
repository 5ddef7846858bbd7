/*
 * Checks that when a web feature hosted in ComponentActivity shows its network error dialog,
 * pressing the dialog's positive button finishes the activity. The activity is built around a
 * web-view fragment made from web args, and only sign-in is set up on the portal.
 */
package epic.mychart.android.library.components;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ComponentActivityTest {

    /** Offline, a web feature shows the network error; its OK closes the screen that the feature opened. */
    @Test
    public void okOnAWebFeaturesNetworkErrorClosesItsScreen() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            PatientContext patient = CorePortal.signIn(portal, null);
            ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class, ComponentActivity.makeIntent(
                    RuntimeEnvironment.getApplication(), MyChartWebViewFragment.newInstance(
                            new MyChartWebArgs(Session.getUserContext(), patient, "handleepichttp", null)))).setup().get();
            // Running the main looper lets the fragment attempt its load and put up the dialog
            // before the dialog is fetched.
            shadowOf(Looper.getMainLooper()).idle();

            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling again lets the click's effects run, so finishing has happened by the time of
            // the assertion.
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(activity.isFinishing());
        }
    }
}
