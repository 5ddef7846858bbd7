package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class OrganizationIdHistoryTest {

    @Test
    public void findsTheMostRecentlyUsedIdOfAnOrganizationAndKeepsTheHistory() {
        // The stored history is separated by carets. The empty entry between the two carets does
        // not survive into the saved list checked below.
        AppPreferences.setString("KeyLoginOrganizationIdList", "ABC-1^^XYZ");
        OrganizationIdHistory.loadOrganizationIds();

        BrandingStrings.setCurrentKey("ABC-2");
        // Saving takes the id from the current branding key, so the key has to be set first.
        OrganizationIdHistory.saveCurrentOrganizationId();
        assertEquals("ABC-2", OrganizationIdHistory.findOrganizationIdFor("ABC"));
        assertEquals("XYZ", OrganizationIdHistory.findOrganizationIdFor("XYZ"));

        // Using an older id again makes it the most recent one; the list holds each id once.
        BrandingStrings.setCurrentKey("ABC-1");
        OrganizationIdHistory.saveCurrentOrganizationId();
        assertEquals("ABC-1", OrganizationIdHistory.findOrganizationIdFor("ABC"));
        // Oldest first, most recent last. ABC-1 moved from the front to the end instead of being
        // added a second time.
        assertEquals("XYZ^ABC-2^ABC-1", AppPreferences.getStringOrDefault("KeyLoginOrganizationIdList", ""));

        // Only the id itself or the id and a dash match: ABCD and AB are other organizations.
        assertEquals("", OrganizationIdHistory.findOrganizationIdFor("AB"));
        assertEquals("", OrganizationIdHistory.findOrganizationIdFor("ABCD"));
    }
}
