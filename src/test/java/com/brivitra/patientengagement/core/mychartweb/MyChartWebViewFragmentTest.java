package com.brivitra.patientengagement.core.mychartweb;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivitra.patientengagement.core.session.PatientContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MyChartWebViewFragmentTest {

    /** Offline, a web feature starts no web session, so closing it leaves the session in use (the user's alone) as it was. */
    @Test
    public void closingAnOfflineWebFeatureLeavesTheSessionInUseAlone() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            PatientContext patient = CorePortal.signIn(portal, null);
            WebSessionManager.activateSession(RuntimeEnvironment.getApplication(), Session.getUserContext(), null);

            Robolectric.buildActivity(ComponentActivity.class, ComponentActivity.makeIntent(RuntimeEnvironment.getApplication(),
                    MyChartWebViewFragment.newInstance(new MyChartWebArgs(Session.getUserContext(), patient, "handleepichttp", null))))
                    .setup().destroy();
            shadowOf(Looper.getMainLooper()).idle();

            assertNull("the session was moved to the patient of a feature that never signed in", WebSessionManager.getCurrentPatient());
        }
    }
}
