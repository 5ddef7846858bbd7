/*
 * Robolectric tests of the home screen MainActivity. Each test publishes the portal answers the
 * screen should fetch, signs in through CorePortal, builds the activity, and waits for a text or
 * state before asserting. The tests cover the organization's custom features, switching patients
 * from the bar, the in-stay context, and campaigns. The campaign test refreshes through a local
 * broadcast and a pause/resume, then counts the campaign requests and the sections shown.
 */
package epic.mychart.android.library.springboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeScreenShowsTheOrganizationsOwnActivitiesForThePatient() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // Two web features are published, only one with a Uri, and the assertions below expect
            // only that one to be shown.
            portal.publish("rest_2014/customFeatures/Android/default", "text/xml", "<ArrayOfFeature>"
                    + "<Feature><Name>Parking Map</Name><Type>1</Type><ImageURL>parking.png</ImageURL><Uri>https://example.org/parking</Uri></Feature>"
                    + "<Feature><Name>Broken Link</Name><Type>1</Type><ImageURL>broken.png</ImageURL></Feature>"
                    + "</ArrayOfFeature>");
            // Sign-in passes no extra XML and no feature strings, and the test then expects no
            // messages tile.
            CorePortal.signIn(portal, null);
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            CorePortal.idleUntilShown(home.get().getWindow().getDecorView(), "Parking Map");
            String shown = CorePortal.texts(home.get().getWindow().getDecorView());
            assertTrue(shown, shown.contains("Parking Map"));
            // A web feature without an address can't be opened, so it is left out.
            assertTrue(shown, !shown.contains("Broken Link"));
            // The patient may not use messages, so there is no messages tile.
            assertTrue(shown, !shown.contains(home.get().getString(R.string.wp_messages_title)));
        }
    }

    @Test
    public void aProxyUserSwitchesToAnotherPatientFromTheBar() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // Adds one PatientAccess entry with account WPR2 and empty feature lists, so the bar
            // should hold a second patient next to the signed-in user.
            CorePortal.signIn(portal, "<PatientAccess><AccountID>WPR2</AccountID>"
                    + "<Name>Sam Doe</Name><EnabledFeatures></EnabledFeatures><DisabledFeatures></DisabledFeatures></PatientAccess>");
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            ViewPager pager = home.get().findViewById(R.id.wp_main_pager);
            // Bar and pager are read only after the pager has an adapter.
            CorePortal.idleUntil(() -> pager.getAdapter() != null);
            ViewGroup bar = home.get().findViewById(R.id.wp_main_bar);
            // Two children: the first is labelled with the "me" string, and the second is the
            // added patient.
            assertEquals(2, bar.getChildCount());
            String shown = CorePortal.texts(bar);
            assertTrue(shown, shown.startsWith(home.get().getString(R.string.wp_fragment_bar_me)));

            // Tapping the second child is expected to move Session's local user index, the current
            // patient access and the pager page all to index 1.
            bar.getChildAt(1).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, Session.getLocalUserIndex());
            assertEquals("WPR2", Session.getCurrentPatientAccess().getAccountId());
            assertEquals(1, pager.getCurrentItem());
        }
    }

    @Test
    public void aBuiltInActivityThePatientMayUseShowsUnderTheOrganizationsName() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // A feature named Inbox that points at the built-in Messages activity. With INBOX
            // passed to signIn, Inbox must be shown in place of the default messages title.
            portal.publish("rest_2014/customFeatures/Android/default", "text/xml", "<ArrayOfFeature>"
                    + "<Feature><Name>Inbox</Name><Type>2</Type><Activity>Messages</Activity></Feature></ArrayOfFeature>");
            CorePortal.signIn(portal, null, "", "INBOX");
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            CorePortal.idleUntilShown(home.get().getWindow().getDecorView(), "Inbox");
            String shown = CorePortal.texts(home.get().getWindow().getDecorView());
            assertTrue(shown, shown.contains("Inbox"));
            assertTrue(shown, !shown.contains(home.get().getString(R.string.wp_messages_title)));
        }
    }

    @Test
    public void duringAStayWithNeitherClinicalInfoNorCampaignsThePatientsActivitiesShow() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // The context's NowContextID matches the one given at sign-in, and it lists one
            // Results feature. No clinical info or campaign answers are published.
            portal.publish("rest_2018/0/Now/GetCurrentContext", "application/json", "{\"Encounter\":{\"NowContextID\":\"1\","
                    + "\"ContactSerialNumber\":\"CSN7\",\"UniqueContactIdentifier\":\"UCI7\",\"Features\":[{\"Name\":\"Results\",\"Activity\":\"WB_RESULTS\"}]}}");
            CorePortal.signIn(portal, null, "<NowContextID>1</NowContextID>");
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            String stay = home.get().getString(R.string.wp_now_context_inpatient_short_description);
            // The in-stay text is taken from resources, so the test waits on the localized string
            // rather than on fixed text.
            CorePortal.idleUntilShown(home.get().getWindow().getDecorView(), stay);
            String shown = CorePortal.texts(home.get().getWindow().getDecorView());
            assertTrue(shown + "\n" + CorePortal.requests(portal), shown.contains(stay));
        }
    }

    @Test
    public void afterTheCampaignsAreRefreshedTheHomeScreenStillShowsOneCampaignsSection() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // A single campaign card, whose title is the text waited for before the refresh.
            portal.publish("rest_2017/0/Campaigns/GetCampaigns", "text/xml", "<GetCampaignsResponse><Campaigns>"
                    + "<CampaignCard><CampaignID>C1</CampaignID><Title>Flu shots</Title></CampaignCard></Campaigns></GetCampaignsResponse>");
            CorePortal.signIn(portal, null, "<Available2017Features>65536</Available2017Features>");
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            CorePortal.idleUntilShown(home.get().getWindow().getDecorView(), "Flu shots");
            // sendBroadcastSync delivers the refresh for patient index 0 on this thread before it
            // returns.
            LocalBroadcastManager.getInstance(home.get()).sendBroadcastSync(
                    new Intent("WPCampaigns.PatientCampaignsRefresh").putExtra("patient_intent_index_key", 0));
            // The pause and resume run the screen's resume path after the refresh broadcast.
            home.pause().resume();
            // Splitting with limit -1 gives one more piece than there are occurrences, so more
            // than 2 pieces means GetCampaigns appears at least twice in the request log.
            CorePortal.idleUntil(() -> CorePortal.requests(portal).split("GetCampaigns", -1).length > 2);
            // The extra idle lets the second answer be laid out before the children are counted.
            CorePortal.idle(20);
            ViewGroup campaigns = home.get().findViewById(R.id.wp_fragment_pt_campaigns);
            // The campaigns container must hold exactly one child after the refresh.
            assertEquals(CorePortal.requests(portal), 1, campaigns.getChildCount());
        }
    }
}
