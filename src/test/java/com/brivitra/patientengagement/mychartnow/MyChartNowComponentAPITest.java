/*
 * Checks how the encounter component builds the list of activities a patient may open. It signs in
 * with feature bits and a denied medications feature, then publishes an encounter context listing
 * three features. It loads activities through a listener that records either the list or the error
 * code into one shared list, then waits until something arrives. It checks that only problems
 * remain and that the encounter was registered with the context provider. After a refresh against
 * a failing server, it checks that the inpatient error string is returned.
 */
package com.brivitra.patientengagement.mychartnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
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
public class MyChartNowComponentAPITest {

    /** 2018 bits: encounter problem list and encounter-specific medications. */
    private static final long NOW_FEATURES_2018 = 0x20000L | 0x80000L;

    @Test
    public void nowActivitiesAreTheEncounterFeaturesThePatientMayUse() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // The last argument withholds the medications feature from this patient, so it must be
            // dropped even though the encounter lists it.
            CorePortal.signIn(portal, null, "<NowContextID>1</NowContextID><Available2018Features>" + NOW_FEATURES_2018 + "</Available2018Features>", "DENYMYCHARTNOWMEDICATIONS");
            Context context = RuntimeEnvironment.getApplication();
            portal.publish("rest_2018/0/Now/GetCurrentContext", "application/json", "{\"Encounter\":{"
                    + "\"NowContextID\":\"1\",\"ContactSerialNumber\":\"CSN7\",\"UniqueContactIdentifier\":\"UCI7\","
                    + "\"Features\":[{\"Name\":\"Problems\",\"Activity\":\"WB_PROBLEMS\"},"
                    + "{\"Name\":\"Medicines\",\"Activity\":\"WB_MEDICATIONS\"},"
                    + "{\"Name\":\"Team\",\"Activity\":\"WB_CARETEAM\"}]}}");
            IMyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            PatientContext patient = Session.getPatientContext();

            // One list collects both callbacks, so a single non-empty wait covers success and
            // failure. The equality checks also catch a result that arrives as the wrong kind.
            final List<Object> outcome = new ArrayList<>();
            IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded listener = new IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded() {
                @Override
                public void myChartNowActivitiesLoaded(List<String> activities) {
                    outcome.add(activities);
                }

                @Override
                public void myChartNowActivitiesError(int errorCode) {
                    outcome.add(errorCode);
                }
            };
            api.loadActivities(patient, listener);
            CorePortal.idleUntil(() -> !outcome.isEmpty());

            // Medications are denied to this patient and the care team needs a feature the server lacks
            assertEquals(CorePortal.requests(portal), List.of(List.of("WB_PROBLEMS")), outcome);
            // The lookup keys are the patient's organization, user and patient plus the contact
            // serial number taken from the published context.
            assertNotNull("the encounter was not registered", ContextProvider.getInstance().getBedsideContext(
                    patient.getOrganization(), patient.getUser(), patient.getPatient(), "CSN7"));

            // After a refresh the portal is asked again; its failure gives the inpatient error message
            portal.publish("rest_2018/0/Now/GetCurrentContext", 500, "text/plain", "down");
            // Cleared first so the wait below sees only the callback from the second load.
            outcome.clear();
            api.refresh();
            api.loadActivities(patient, listener);
            CorePortal.idleUntil(() -> !outcome.isEmpty());
            // The error callback receives a string resource ID, so the expected list holds the
            // resource constant itself.
            assertEquals(List.of(R.string.wp_now_context_inpatient_generic_error), outcome);
        }
    }
}
