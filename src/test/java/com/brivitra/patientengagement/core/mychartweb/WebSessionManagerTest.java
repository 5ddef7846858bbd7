package com.brivitra.patientengagement.core.mychartweb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Parcel;

import com.brivitra.patientengagement.core.session.PatientContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class WebSessionManagerTest {

    /** The portal gives no keep-alive page: the session's later callers are still answered. */
    @Test
    public void aFailedKeepAliveLetsLaterCallersGoOn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // 0x1000000: the organization keeps web sessions alive through direct urls
            PatientContext patient = CorePortal.signIn(portal, null, "<Available2018Features>16777216</Available2018Features>");
            final int[] answers = {0};
            WebSessionManager.IWebSessionEventListener listener = success -> answers[0]++;
            // the web session that the sign-in starts ends first: the portal has no page for it
            WebSessionManager.whenReady(listener);
            CorePortal.idleUntil(() -> answers[0] == 1);

            WebSessionManager.activateSession(RuntimeEnvironment.getApplication(), Session.getUserContext(), patient);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            WebSessionManager.whenReady(listener);

            assertTrue("the caller waits forever behind the failed keep-alive", CorePortal.idleUntil(() -> answers[0] == 2));
        }
    }

    /** A web session is started for a patient of a user who is not signed in here: the session's later callers are still answered. */
    @Test
    public void aSessionForAPatientWithNoUserLetsLaterCallersGoOn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            PatientContext patient = CorePortal.signIn(portal, null, "<Available2018Features>16777216</Available2018Features>");
            final int[] answers = {0};
            WebSessionManager.IWebSessionEventListener listener = success -> answers[0]++;
            WebSessionManager.whenReady(listener);
            CorePortal.idleUntil(() -> answers[0] == 1);
            Parcel parcel = Parcel.obtain();
            parcel.writeString(patient.getOrganization().getOrganizationId());
            parcel.writeString("WPR2");
            parcel.writeString("WPR2");
            parcel.setDataPosition(0);

            WebSessionManager.startSession(RuntimeEnvironment.getApplication(), Session.getUserContext(), PatientContext.CREATOR.createFromParcel(parcel));
            CorePortal.idle(5);
            WebSessionManager.whenReady(listener);

            assertTrue("the caller waits forever behind the session that could not sign in", CorePortal.idleUntil(() -> answers[0] == 2));
        }
    }
}
