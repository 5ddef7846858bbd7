/*
 * Parses a single wait-list entry from XML with a linked visit and three offers. It checks that
 * the entry keeps its own CSN and its linked visit, picks the right offer as the best one, and
 * that the chosen offer points back to its entry.
 */
package epic.mychart.android.library.appointments.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class WaitListEntryTest {

    /**
     * Each offer's visit gets CSN "O" plus the offer id, and its status is written as a number.
     */
    private static String offer(String id, int status, String expires, String sent) {
        return "<Offer><ID>" + id + "</ID><Status>" + status + "</Status>"
                + "<ExpirationInstantUTC>" + expires + "</ExpirationInstantUTC><SentInstantUTC>" + sent + "</SentInstantUTC>"
                + "<OfferedAppointment><CSN>O" + id + "</CSN><VisitType>Physical</VisitType></OfferedAppointment></Offer>";
    }

    /** A wait-list entry keeps its own CSN and its linked visit, and answers with the active offer that expires first. */
    @Test
    public void entryReadsItsLinkedVisitAndPicksTheActiveOfferExpiringFirst() throws Exception {
        // Offer 1 expires soonest but has status 3 and is passed over; of the two status-0 offers,
        // offer 3 (March 5) beats offer 2 (March 9).
        WaitListEntry entry = XmlUtils.parseListFromString("<WaitListEntries><WaitListEntry><CSN>W1</CSN>"
                + "<LinkedAppointment><CSN>C5</CSN><VisitType>Physical</VisitType></LinkedAppointment>"
                + "<Offers>"
                + offer("1", 3, "2026-03-01T10:00:00.000Z", "2026-02-01T10:00:00.000Z")
                + offer("2", 0, "2026-03-09T10:00:00.000Z", "2026-02-01T10:00:00.000Z")
                + offer("3", 0, "2026-03-05T10:00:00.000Z", "2026-02-01T10:00:00.000Z")
                + "</Offers></WaitListEntry></WaitListEntries>", "WaitListEntry", WaitListEntry.class).getObjects().get(0);

        assertEquals("W1", entry.getCsn());
        // The entry has a linked visit, so it is not unlinked.
        assertFalse(entry.isUnlinked());
        assertEquals("C5", entry.getLinkedAppointment().getCsn());
        assertEquals("3", entry.getBestOffer().getOfferId());
        // The chosen offer links back to the entry that holds it.
        assertEquals("W1", entry.getBestOffer().getWaitListEntry().getCsn());
    }
}
