/*
 * Opens the personalize screen in a signed-in session and checks that the patient row shows the
 * signed-in patient's name. The row appears only after loading, so the test waits for the view to
 * exist before reading it.
 */
package epic.mychart.android.library.personalize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class LegacyPersonalizeActivityTest {

    @Test
    public void personalizeShowsTheSignedInPatient() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            LegacyPersonalizeActivity activity = Robolectric.buildActivity(LegacyPersonalizeActivity.class,
                    LegacyPersonalizeActivity.newIntent(RuntimeEnvironment.getApplication())).setup().get();
            // The wait ends when the name view exists. The assertNotNull below reports the case
            // where it never appeared.
            CorePortal.idleUntil(() -> activity.findViewById(R.id.wp_fragment_personalize_item_patientname) != null);
            TextView name = activity.findViewById(R.id.wp_fragment_personalize_item_patientname);
            assertNotNull("no patient row shown", name);
            assertEquals("Pat Doe", name.getText().toString());
        }
    }
}
