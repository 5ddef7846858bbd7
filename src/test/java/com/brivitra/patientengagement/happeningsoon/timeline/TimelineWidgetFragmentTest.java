/*
 * Runs the happening-soon screen end to end. It signs in against a local portal with an active
 * encounter, publishes an inpatient schedule, opens the fragment in the component activity and
 * reads back all the text shown. The checks compare positions within that text, so each day header
 * must come before its events and events within a day must run in start order. The default time
 * zone is replaced for each test and restored afterwards.
 */
package com.brivitra.patientengagement.happeningsoon.timeline;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHappeningSoonComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import epic.mychart.android.library.utilities.CorePortal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

import epic.mychart.android.library.components.ComponentActivity;
import portal.PortalServer;

/**
 * The tall screen qualifier gives the list room to lay out every row whose text the test reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class TimelineWidgetFragmentTest {
    private TimeZone savedZone;

    @Before
    public void setUp() {
        // A zone without daylight saving, so a day ago is always yesterday and a day ahead tomorrow
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        // Restores the saved zone so later tests in the same JVM see the original default.
        TimeZone.setDefault(savedZone);
    }

    /**
     * Builds one schedule event as JSON. A null start leaves StartInstant out entirely, and
     * truncating to whole seconds keeps Instant.toString from printing a fractional part.
     */
    private static String event(String id, String name, Instant start) {
        return "{\"EventId\":\"" + id + "\",\"DisplayName\":\"" + name + "\",\"Type\":\"1\",\"Precision\":\"4\""
                + (start == null ? "" : ",\"StartInstant\":\"" + start.truncatedTo(ChronoUnit.SECONDS) + "\"") + "}";
    }

    @Test
    public void staySchedulePutsEventsUnderTheirDayInTimeOrder() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "<NowContextID>1</NowContextID><Available2018Features>16384</Available2018Features>");
            EncounterContext encounter = CorePortal.nowEncounter(portal, "WB_SCHEDULE");
            Context context = RuntimeEnvironment.getApplication();
            Instant now = Instant.now();
            // The events are out of time order: E1 starts one minute after E3, E2 is a day back,
            // and E4 has no start time and must not be shown.
            portal.publish("rest_2018/0/EncounterSchedule/GetInpatientSchedule", "application/json", "{\"Response\":{\"Schedule\":{\"Events\":["
                    + event("E1", "Physical Therapy", now.plus(1, ChronoUnit.DAYS).plus(1, ChronoUnit.MINUTES)) + ","
                    + event("E2", "Chest X-Ray", now.minus(1, ChronoUnit.DAYS)) + ","
                    + event("E3", "Blood Draw", now.plus(1, ChronoUnit.DAYS)) + ","
                    + event("E4", "Unscheduled Visit", null)
                    + "]}}}");

            IHappeningSoonComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappeningSoon, IHappeningSoonComponentAPI.class);
            ActivityController<ComponentActivity> screen = Robolectric.buildActivity(ComponentActivity.class,
                    ComponentActivity.makeIntent(context, api.getHappeningSoonFragment(encounter))).setup();

            final View root = screen.get().getWindow().getDecorView();
            // Waits until the last event in display order appears, which happens only after the
            // schedule has loaded and been bound.
            CorePortal.idleUntil(() -> CorePortal.texts(root).contains("Physical Therapy"));
            String shown = CorePortal.texts(root);
            int yesterday = shown.indexOf("Yesterday");
            int xray = shown.indexOf("Chest X-Ray");
            int tomorrow = shown.indexOf("Tomorrow");
            int blood = shown.indexOf("Blood Draw");
            int therapy = shown.indexOf("Physical Therapy");
            // Each index must be greater than the one before it in the order Yesterday, X-ray,
            // Tomorrow, blood draw, therapy. The shown text and the request log are attached to
            // the failure.
            assertTrue(shown + "\n" + CorePortal.requests(portal),
                    yesterday >= 0 && xray > yesterday && tomorrow > xray && blood > tomorrow && therapy > blood);
            assertTrue(shown, !shown.contains("Unscheduled Visit"));
        }
    }
}
