/*
 * Checks that the encounter problem list puts the principal problem under its own heading and
 * lists the others by name. It signs in with an encounter context and publishes three problems in
 * an order that is neither principal-first nor alphabetical. It opens the fragment from the
 * component registry, waits for a name to appear, and compares where headings and names fall in
 * the rendered text.
 */
package com.brivitra.patientengagement.problemlist.encounter;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import epic.mychart.android.library.utilities.CorePortal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import epic.mychart.android.library.components.ComponentActivity;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class ProblemListParentFragmentTest {

    @Test
    public void stayProblemsShowTheMainReasonFirstThenTheOthersByName() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "<NowContextID>1</NowContextID><Available2018Features>131072</Available2018Features>");
            EncounterContext encounter = CorePortal.nowEncounter(portal, "WB_PROBLEMS");
            Context context = RuntimeEnvironment.getApplication();
            // Server order is hypertension, pneumonia, anemia. The expected screen order is
            // pneumonia under the main heading, then anemia before hypertension, so keeping the
            // server order fails the check.
            portal.publish("rest_2018/0/ClinicalInfo/GetEncounterSpecificProblemList", "application/json", "{\"Response\":{\"ProblemList\":["
                    + "{\"ID\":\"P3\",\"Name\":\"Hypertension\"},"
                    + "{\"ID\":\"P1\",\"Name\":\"Pneumonia\",\"IsPrincipal\":true},"
                    + "{\"ID\":\"P2\",\"Name\":\"Anemia\"}]}}");

            IProblemListComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class,
                    ComponentActivity.makeIntent(context, api.getEncounterProblemListFragment(encounter, "Problems"))).setup();

            final View root = screen.get().getWindow().getDecorView();
            CorePortal.idleUntil(() -> CorePortal.texts(root).contains("Hypertension"));
            String shown = CorePortal.texts(root);
            int main = shown.indexOf("MAIN REASON FOR YOUR STAY");
            int pneumonia = shown.indexOf("Pneumonia");
            int others = shown.indexOf("OTHER PROBLEMS");
            int anemia = shown.indexOf("Anemia");
            int hypertension = shown.indexOf("Hypertension");
            // indexOf gives -1 for missing text, so a missing main heading fails main >= 0 and any
            // later missing text fails its comparison.
            assertTrue(shown + "\n" + CorePortal.requests(portal),
                    main >= 0 && pneumonia > main && others > pneumonia && anemia > others && hypertension > anemia);
        }
    }
}
