/*
 * Signs in to a PortalServer and checks that a PatientContext resolves its organization, user and
 * patient through the ContextProvider singleton. The context survives a Parcel round trip as an
 * equal object whose getters return the same instances. Once the singleton's organization is
 * switched, old contexts and old lookups resolve to null.
 */
package com.brivitra.patientengagement.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ContextProviderTest {

    @Test
    public void contextsResolveTheSignedInPeopleUntilTheOrganizationChanges() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // The signed-in user is also the patient: both carry person ID WPR1.
            PatientContext patientContext = CorePortal.signIn(portal, null);
            IPEOrganization organization = patientContext.getOrganization();
            IPEUser user = patientContext.getUser();
            IPEPatient patient = patientContext.getPatient();
            assertEquals("ORG1", organization.getOrganizationId());
            assertEquals("WPR1", user.getPersonId());
            assertEquals("WPR1", patient.getPersonId());

            // A context handed to another screen comes back out of its parcel pointing at the same people.
            Parcel parcel = Parcel.obtain();
            parcel.writeParcelable(patientContext, 0);
            // Writing moved the parcel's position, so reading has to start again from the
            // beginning of its data.
            parcel.setDataPosition(0);
            PatientContext passed = parcel.readParcelable(PatientContext.class.getClassLoader());
            // The parcel is recycled only after the read, because it still holds the written data
            // until then.
            parcel.recycle();
            assertEquals(patientContext, passed);
            assertSame(patient, passed.getPatient());
            assertSame(user, passed.getUser());

            // Signing in at another organization leaves the old contexts resolving to nobody.
            WebServer other = XmlUtils.parseObject("<WebServer><OrgID>ORG2</OrgID><name>South Clinic</name><url>"
                    + portal.getUrl() + "south/</url></WebServer>", "WebServer", WebServer.class);
            // A WebServer parsed from XML with OrgID ORG2 replaces the organization held by the
            // singleton.
            ContextProvider.getInstance().setOrganization(other);
            assertNull(passed.getOrganization());
            assertNull(passed.getUser());
            assertNull(passed.getPatient());
            assertNull(ContextProvider.getInstance().getUserContext(organization, user));
        }
    }
}
