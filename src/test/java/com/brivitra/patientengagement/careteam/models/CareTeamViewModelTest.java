/*
 * Signs in to a PortalServer and publishes a provider list at the GetProviders path. It then asks
 * CareTeamViewModel for the patient's providers the way the care team screen does. The LiveData
 * result is observed forever, and the test idles until it arrives. It then checks each visible
 * provider's name and role text, in the server's order, and checks that the list is not tied to an
 * encounter.
 */
package com.brivitra.patientengagement.careteam.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import epic.mychart.android.library.utilities.CorePortal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class CareTeamViewModelTest {

    @Test
    public void careTeamListsThePatientsProvidersWithTheirRolesInTheServersOrder() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // 2016 bit: clinical info
            CorePortal.signIn(portal, null, "<Available2016Features>2</Available2016Features>", "PROVIDERWIDGETLIST");
            Context context = RuntimeEnvironment.getApplication();
            portal.publish("rest_2016/0/ClinicalInfo/GetProviders", "application/json", "{\"Providers\":["
                    + "{\"ObjectID\":\"P2\",\"Name\":\"Dr. Omar Hale\",\"ProviderRoles\":[{\"Relationship\":{\"Value\":\"5\",\"Name\":\"Cardiologist\"}}]},"
                    + "{\"ObjectID\":\"P1\",\"Name\":\"Dr. Irene Grey\",\"ProviderRoles\":[{\"PCPType\":{\"Value\":\"1\",\"Name\":\"General\"}}]}"
                    + "]}");

            // as the care team list fragment asks its model
            final ProviderListManager[] list = new ProviderListManager[1];
            // Any error the model reports to this callback throws an AssertionError and fails the
            // test.
            new CareTeamViewModel().getPatientProviders(context, Session.getPatientContext(), error -> {
                throw new AssertionError("providers failed: " + error);
            }).observeForever(value -> list[0] = value);
            // The one-element array lets the observer lambda hand its value out. idleUntil runs
            // until that slot is filled.
            CorePortal.idleUntil(() -> list[0] != null);

            List<String> shown = new ArrayList<>();
            for (IListableProvider provider : list[0].getVisibleProviders()) {
                shown.add(provider.getName() + " / " + provider.getRolesText(context));
            }
            // The portal's request log serves as the failure message. P2 stays ahead of P1, so
            // neither ID order nor name order is applied. A PCPType role shows the PCP string
            // resource instead of its own Name.
            assertEquals(CorePortal.requests(portal), List.of("Dr. Omar Hale / Cardiologist",
                    "Dr. Irene Grey / " + context.getString(com.brivitra.patientengagement.careteam.R.string.wp_care_team_roles_pcp)), shown);
            assertFalse(list[0].isEncounterSpecific());
        }
    }
}
