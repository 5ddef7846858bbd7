/*
 * Robolectric tests of the health summary screen, each run against a fresh PortalServer that
 * try-with-resources closes at the end. Each test signs in through CorePortal, publishes canned
 * responses for the REST paths the screen is expected to call, builds and sets up
 * HealthSummaryActivity, then waits with idleUntilShown for an expected text before it reads the
 * window's texts. The first test walks tabs 0, 1 and 2 in turn, waiting on each tab's content. The
 * second checks that a header on the allergies response brings up a refresh banner, and that
 * tapping the banner starts the update-accounts screen.
 */
package epic.mychart.android.library.healthsummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.WebCommunityUpdateMyAccountsActivity;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class HealthSummaryActivityTest {

    @Test
    public void summaryShowsAllergiesImmunizationsAndHealthIssues() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null, "", "ALLERGIES", "IMMUNIZATIONS", "HEALTHISSUES");
            // The one allergy carries one reaction string, and the assertions below look for both
            // the allergy's name and its reaction.
            portal.publish("rest/0/allergies", "text/xml", "<ArrayOfAllergy>"
                    + "<Allergy><ID>A1</ID><Name>Penicillin</Name><Date>2024-05-01T00:00:00</Date>"
                    + "<Reactions><string>Hives</string></Reactions></Allergy></ArrayOfAllergy>");
            portal.publish("rest/0/immunizations", "text/xml", "<ArrayOfImmunization>"
                    + "<Immunization><Name>Tetanus</Name><Dates><dateTime>2023-02-10T00:00:00</dateTime></Dates></Immunization>"
                    + "</ArrayOfImmunization>");
            // Only the first issue has a DateNoted element, and the noted-date count at the end of
            // the test depends on that difference.
            portal.publish("rest/0/currentHealthIssues", "text/xml", "<ArrayOfCurrentHealthIssue>"
                    + "<CurrentHealthIssue><Name>Asthma</Name><DateNoted>2020-01-01T00:00:00</DateNoted></CurrentHealthIssue>"
                    + "<CurrentHealthIssue><Name>Migraine</Name></CurrentHealthIssue>"
                    + "</ArrayOfCurrentHealthIssue>");

            ActivityController<HealthSummaryActivity> controller = Robolectric.buildActivity(HealthSummaryActivity.class).setup();
            View screen = controller.get().getWindow().getDecorView();
            // Waits until "Penicillin" is on screen, so the assertions below read the loaded list
            // rather than an empty first layout.
            CorePortal.idleUntilShown(screen, "Penicillin");
            String shown = CorePortal.texts(screen);
            // On failure, the message holds every text on screen plus the portal's request log,
            // which shows whether the allergies call was made at all.
            assertTrue(CorePortal.texts(screen) + "\n" + CorePortal.requests(portal), shown.contains("Penicillin"));
            assertTrue(shown, shown.contains("Hives"));

            TabLayout tabs = controller.get().findViewById(R.id.wp_healthsummary_tab_layout);
            // After tab 1 is selected the test expects the immunization name, so it waits for that
            // text before asserting.
            tabs.getTabAt(1).select();
            CorePortal.idleUntilShown(screen, "Tetanus");
            assertTrue(CorePortal.requests(portal), CorePortal.texts(screen).contains("Tetanus"));

            tabs.getTabAt(2).select();
            CorePortal.idleUntilShown(screen, "Migraine");
            shown = CorePortal.texts(screen);
            // The following count uses split with limit -1, which keeps trailing empty pieces, so
            // the number of pieces minus one equals the number of occurrences even when "Noted "
            // ends the text: "x Noted " splits into 2 pieces, which gives 1.
            assertTrue(CorePortal.requests(portal), shown.contains("Asthma"));
            // Only the dated issue shows a noted date; the one without a date shows none.
            assertEquals(shown, 1, shown.split("Noted ", -1).length - 1);
        }
    }

    @Test
    public void allergiesWithTheCommunityLinkHeaderShowTheRefreshBannerWhichOpensUpdateMyAccounts() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // Unlike the first test, sign-in here passes extra account XML and a different set of
            // feature strings. The allergies also come from the rest_2016 ClinicalInfo path
            // instead of rest/0.
            CorePortal.signIn(portal, null, "<Available2015Features>1</Available2015Features><Available2017Features>32</Available2017Features>"
                    + "<Available2018Features>8</Available2018Features><Available2019Features>16384</Available2019Features>",
                    "ALLERGIES", "MANAGEEXTERNALACCOUNTS");
            // This publish overload takes the body as UTF-8 bytes plus a header map, so the
            // COMMUNITY_HAS_DXR_LINK header is sent with the allergies response.
            portal.publish("rest_2016/0/ClinicalInfo/allergies", "text/xml", ("<GetAllergiesResponse><Allergies><Allergy><Name>Penicillin</Name>"
                    + "</Allergy></Allergies></GetAllergiesResponse>").getBytes(StandardCharsets.UTF_8), Map.of("COMMUNITY_HAS_DXR_LINK", "true"));

            ActivityController<HealthSummaryActivity> controller = Robolectric.buildActivity(HealthSummaryActivity.class).setup();
            View screen = controller.get().getWindow().getDecorView();
            CorePortal.idleUntilShown(screen, "Penicillin");
            // find looks the view up by its exact text, and a null result fails the next assertion
            // with the screen's texts and the request log.
            View banner = CorePortal.find(screen, "Some of your allergies may be out of date. Tap to refresh.");
            assertNotNull(CorePortal.texts(screen) + "\n" + CorePortal.requests(portal), banner);
            ((View) banner.getParent()).performClick();
            // The click goes to the banner text's parent view. getNextStartedActivity then reads
            // the intent Robolectric recorded, without launching the activity.
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(WebCommunityUpdateMyAccountsActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}
