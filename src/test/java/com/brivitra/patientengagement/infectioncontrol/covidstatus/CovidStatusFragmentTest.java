/*
 * Tests the infection control status screen against a local portal. A successful answer fills the
 * patient card, the test result and the resource list, while a server error shows the error text.
 * Access depends on the server features and the patient's security set at sign-in. open builds the
 * fragment, hosts it in the component activity and polls until the loading view is gone, so the
 * assertions see the finished state.
 */
package com.brivitra.patientengagement.infectioncontrol.covidstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.InfectionControlComponentAPI;
import com.brivitra.patientengagement.infectioncontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class CovidStatusFragmentTest {

    private static final String STATUS_PATH = "rest_2020/0/InfectionControl/GetCovidStatus";

    /**
     * A sign-in fragment that advertises the server feature this screen needs. Without it, the
     * access check reports a missing server update.
     */
    private static final String COVID_FEATURE = "<Available2020Features>8</Available2020Features>";

    private static AppCompatActivity open(PatientContext patient) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Fragment status = new InfectionControlComponentAPI().getInfectionControlFragment(patient, "COVID-19 Status");
        AppCompatActivity activity = Robolectric.buildActivity(ComponentActivity.class,
                ComponentActivity.makeIntent(context, status)).setup().get();
        // Polls up to 100 rounds. Each round sleeps 20 ms of real time so the portal can answer,
        // then advances the main looper by 100 ms to deliver the result. It stops early once the
        // loading view is GONE and returns the activity either way.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (activity.findViewById(R.id.wp_covid_status_loadingview).getVisibility() == View.GONE) {
                break;
            }
        }
        return activity;
    }

    @Test
    public void showsThePatientsLatestTestResultAndResourceLinks() throws Exception {
        // The result date is three days before now in local time, so the status line's day count
        // comes to 3.
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_MONTH, -3);
        // The pattern has a literal T and no zone, matching the form of ResultDate in the reply.
        String resultDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(threeDaysAgo.getTime());
        try (PortalServer portal = PortalServer.start()) {
            portal.publish(STATUS_PATH, "application/json", "{\"PatientDisplayName\":\"Ann Lee\",\"PatientDOB\":\"1980-04-02\","
                    + "\"OrganizationInfo\":{\"OrganizationName\":\"North Clinic\"},\"TestingStatus\":\"1\","
                    + "\"SupportingTestResults\":[{\"Name\":\"COVID-19 PCR\",\"ResultDate\":\"" + resultDate + "\",\"OrderingProviderName\":\"Dr. Grey\"}],"
                    + "\"ResourceLinks\":[{\"Name\":\"Isolation guidance\",\"URL\":\"https://example.org/isolate\"}]}");
            AppCompatActivity activity = open(CorePortal.signIn(portal, null, COVID_FEATURE, "LABDETAILS"));

            assertEquals(View.VISIBLE, activity.findViewById(R.id.wp_covid_status_content_root).getVisibility());
            assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.wp_covid_status_card_patient_name)).getText().toString());
            // The expected text is the label resource filled with the birth date in month-day-year
            // form, so the test follows the resource wording.
            assertEquals(activity.getString(R.string.wp_infection_control_dateofbirth_label, "Apr 2, 1980"),
                    ((TextView) activity.findViewById(R.id.wp_covid_status_card_patient_dob)).getText().toString());
            String status = ((TextView) activity.findViewById(R.id.wp_covid_status_card_test_result_status_text)).getText().toString();
            // The status line is the detected wording, a newline, and the plural days-ago text for
            // 3, all built from the same resources.
            assertEquals(activity.getString(R.string.wp_infection_control_covid_test_status_detected) + "\n"
                    + activity.getResources().getQuantityString(R.plurals.wp_infection_control_covid_test_status_daysago, 3, 3), status);
            RecyclerView links = activity.findViewById(R.id.wp_covid_status_resources_list);
            // One resource link in the reply gives one adapter row.
            assertEquals(1, links.getAdapter().getItemCount());

            PortalServer.Request request = CorePortal.request(portal, "/" + STATUS_PATH);
            // The request to the status service must report the platform in its JSON body.
            assertTrue(request.body, request.body.contains("\"Platform\":\"Android\""));
        }
    }

    @Test
    public void aFailedLoadShowsTheErrorText() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // A 500 status with a plain-text body makes the load fail.
            portal.publish(STATUS_PATH, 500, "text/plain", "down");
            AppCompatActivity activity = open(CorePortal.signIn(portal, null, COVID_FEATURE, "LABDETAILS"));

            // After the failure the error text is visible and the content root stays hidden.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.wp_covid_status_errortext).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.wp_covid_status_content_root).getVisibility());
        }
    }

    @Test
    public void theScreenIsOfferedOnlyWhenTheServerHasItAndThePatientIsNotDenied() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            InfectionControlComponentAPI api = new InfectionControlComponentAPI();
            // Signed in with the feature and the usual security, access is allowed.
            assertEquals(ComponentAccessResult.ACCESS_ALLOWED, api.getInfectionControlAccess(CorePortal.signIn(portal, null, COVID_FEATURE, "LABDETAILS")));

            // Without the feature argument the server counts as too old, and no fragment is built.
            PatientContext oldServer = CorePortal.signIn(portal, null);
            assertEquals(ComponentAccessResult.MISSING_SERVER_UPDATE, api.getInfectionControlAccess(oldServer));
            assertNull(api.getInfectionControlFragment(oldServer, "COVID-19 Status"));

            // With the feature present, swapping in the denial security argument makes the check
            // fail on security instead.
            PatientContext denied = CorePortal.signIn(portal, null, COVID_FEATURE, "DENYINFECTIOUSDISEASESTATUS");
            assertEquals(ComponentAccessResult.MISSING_SECURITY, api.getInfectionControlAccess(denied));
        }
    }
}
