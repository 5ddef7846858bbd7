/*
 * Checks two behaviours of the encounter medications screen against a local portal server. The
 * first test signs in with an encounter context and publishes one scheduled and one as-needed
 * medication. It opens the fragment from the component registry inside a host activity, waits for
 * the list to render, and asserts the order of the rendered texts. The second test binds a
 * linked-medication cell twice, as a recycled row would be, and checks that only the second
 * group's text remains.
 */
package com.brivitra.patientengagement.medications.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.model.LinkedMedicationGroup;
import com.brivitra.patientengagement.medications.viewholder.LinkedMedicationViewHolder;
import com.google.gson.Gson;
import epic.mychart.android.library.utilities.CorePortal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import epic.mychart.android.library.components.ComponentActivity;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class EncounterSpecificMedicationsFragmentTest {

    @Test
    public void stayMedicationsAreListedScheduledFirstThenAsNeeded() throws Exception {
        // try-with-resources closes the portal server even when an assertion fails, so each test
        // starts from its own server and request log.
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "<NowContextID>1</NowContextID><Available2018Features>524288</Available2018Features>");
            EncounterContext encounter = CorePortal.nowEncounter(portal, "WB_MEDICATIONS");
            Context context = RuntimeEnvironment.getApplication();
            // The response is published before the screen is built, so it is already in place when
            // the fragment asks for it at this path.
            portal.publish("rest_2018/0/ClinicalInfo/GetEncounterSpecificMedications", "application/json", "{\"Response\":{"
                    + "\"Medications\":[{\"ID\":\"M1\",\"Name\":\"Heparin\",\"Dose\":\"5000\",\"DoseUnits\":\"units\",\"Route\":\"\",\"Frequency\":\"every 8 hours\"}],"
                    + "\"PRNMedications\":[{\"ID\":\"M2\",\"Name\":\"Acetaminophen\",\"IsPRN\":true}]}}");

            IMedicationsComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class,
                    ComponentActivity.makeIntent(context, api.getEncounterMedicationsFragment(encounter, "Medications"))).setup();

            final View root = screen.get().getWindow().getDecorView();
            // Waits for the as-needed name because it is the last text the ordering check needs;
            // idling stops as soon as it appears.
            CorePortal.idleUntil(() -> CorePortal.texts(root).contains("Acetaminophen"));
            String shown = CorePortal.texts(root);
            // The expected line joins name, dose with units, and frequency; the test expects the
            // empty route to add no text between them.
            int heparin = shown.indexOf("Heparin | 5000 units every 8 hours");
            int asNeeded = shown.indexOf("As Needed");
            int acetaminophen = shown.indexOf("Acetaminophen");
            // Needs heparin to be present, the "As Needed" heading after it, and acetaminophen
            // after that heading. The failure message adds the screen text and the request log, so
            // a rendering fault can be told apart from a request that was never made.
            assertTrue(shown + "\n" + CorePortal.requests(portal), heparin >= 0 && asNeeded > heparin && acetaminophen > asNeeded);
        }
    }

    @Test
    public void reusedLinkedCellShowsOnlyTheNewGroup() {
        Context context = RuntimeEnvironment.getApplication();
        // Inflated with no parent, so the cell stands alone the way a detached, reusable row view
        // does.
        View cell = LayoutInflater.from(context).inflate(R.layout.wp_med_encounterspecific_linked_cell, null, false);
        LinkedMedicationViewHolder holder = new LinkedMedicationViewHolder(cell, context);
        Gson gson = new Gson();

        holder.bindGroup(gson.fromJson("{\"LinkedMedications\":[{\"ID\":\"M1\",\"Name\":\"Heparin\"}]}", LinkedMedicationGroup.class));
        // Binding a second group to the same holder mimics reuse; the assertions fail if rows from
        // the first group are left in the cell.
        holder.bindGroup(gson.fromJson("{\"LinkedMedications\":[{\"ID\":\"M2\",\"Name\":\"Acetaminophen\"}]}", LinkedMedicationGroup.class));

        String shown = CorePortal.texts(cell);
        assertTrue(shown, shown.contains("Acetaminophen"));
        assertFalse(shown, shown.contains("Heparin"));
    }
}
