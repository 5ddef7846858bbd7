/*
 * Checks three pieces of scheduling data. A Slot parsed from server XML goes through a Parcel and
 * is then written back as XML that still holds the elements it was read from. A DaySchedule moves
 * from Unknown to Available or Unavailable as slot lists are loaded into it. CategoryComparator
 * orders categories by name. Each test runs with the default time zone pinned to UTC and restored
 * afterwards, so date and time handling does not depend on the zone of the machine running the
 * tests.
 */
package epic.mychart.android.library.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class SlotTest {

    /**
     * Holds the default zone captured before each test so that restoreZone can put it back;
     * without the restore, later tests in the same JVM would keep running in UTC.
     */
    private TimeZone zone;

    @Before
    public void fixZone() {
        zone = TimeZone.getDefault();
        // With UTC pinned, the parsed Date and Time do not depend on the host zone, so the
        // written-back elements can be compared as literal text.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * One slot holding one appointment, one pool and one option. The option's date, time and
     * length repeat the slot's own, and its resource carries a provider, a department and a
     * center, so the round trip below can check each level.
     */
    private static final String SLOT = "<Slot><Date>2026-03-05</Date><Time>00:00:00</Time><Length>30</Length>"
            + "<Appointments><SlotAppointment><Index>1</Index><Pools><SlotAppointmentPool><Index>2</Index><Options>"
            + "<SlotAppointmentPoolOption><Line>3</Line><VisitTypeID>VT9</VisitTypeID><Date>2026-03-05</Date><Time>00:00:00</Time>"
            + "<Length>30</Length><Resource><Provider><ID>P1</ID><Name>Dr. Smith</Name></Provider>"
            + "<Department><ID>D1</ID><Name>North</Name></Department><Center><ID>C1</ID><Name>Main</Name></Center></Resource>"
            + "</SlotAppointmentPoolOption></Options></SlotAppointmentPool></Pools></SlotAppointment></Appointments></Slot>";

    /** A slot chosen from the server's list travels to the review screen in a parcel and is posted back as it came. */
    @Test
    public void slotSurvivesTheParcelAndIsWrittenBackAsTheServerSentIt() throws Exception {
        // The slot is wrapped in a Slots element because parseListFromString reads a list and
        // picks out the "Slot" items; only the first parsed object is used.
        Slot parsed = XmlUtils.parseListFromString("<Slots>" + SLOT + "</Slots>", "Slot", Slot.class).getObjects().get(0);

        Parcel parcel = Parcel.obtain();
        // Flags are 0; the parcel is then rewound to position 0, because reading starts at the
        // current position, which after writing sits at the end of the data.
        parcel.writeParcelable(parsed, 0);
        parcel.setDataPosition(0);
        // The Slot class loader lets the parcel find the Parcelable creator when it reads the
        // object back.
        Slot travelled = parcel.readParcelable(Slot.class.getClassLoader());
        parcel.recycle();

        StringBuilder sent = new StringBuilder();
        // appendXml writes into the builder. The asserts below check a prefix and some fragments
        // rather than the whole string, so only those parts are pinned in content and order.
        travelled.appendXml(sent);
        String xml = sent.toString();
        assertTrue(xml, xml.startsWith("<Slot><Date>2026-03-05</Date><Time>00:00:00</Time><Length>30</Length>"));
        assertTrue(xml, xml.contains("<Line>3</Line><VisitTypeID>VT9</VisitTypeID><Date>2026-03-05</Date><Time>00:00:00</Time><Length>30</Length>"));
        // Only the resource IDs are checked in the XML; the provider name is checked on the
        // travelled object instead.
        assertTrue(xml, xml.contains("<Provider><ID>P1</ID>") && xml.contains("<Department><ID>D1</ID>") && xml.contains("<Center><ID>C1</ID>"));
        assertEquals("Dr. Smith", travelled.getAppointments().get(0).getPools().get(0).getOptions().get(0).getResource().getProvider().getName());
    }

    /** A day with slots is available, a day the server has none for is unavailable. */
    @Test
    public void dayAvailabilityFollowsTheLoadedSlots() throws Exception {
        // A newly built day reports Unknown until any slot list has been given to it.
        DaySchedule day = new DaySchedule(new java.util.Date(0));
        assertEquals(DaySchedule.Availability.Unknown, day.getAvailability());
        // A single default Slot is enough: the list only needs to be non-empty for the day to
        // become Available.
        day.updateSlots(Collections.singletonList(new Slot()));
        assertEquals(DaySchedule.Availability.Available, day.getAvailability());
        // An empty list, not null, marks the day Unavailable and leaves it with no slots.
        day.updateSlots(new ArrayList<Slot>());
        assertEquals(DaySchedule.Availability.Unavailable, day.getAvailability());
        assertTrue(day.getSlots().isEmpty());
    }

    /** Providers and reasons are listed alphabetically ignoring case, with the "#" entry last. */
    @Test
    public void categoriesSortByNameIgnoringCaseWithTheHashEntryLast() throws Exception {
        // Ignoring case, "Any provider" would fall between "alpha" and "Beta". The expected order
        // puts it last, which shows the comparator moves the "#" ID entry to the end whatever its
        // name.
        List<Category> list = XmlUtils.parseListFromString("<Categories>"
                + "<Category><ID>#</ID><Name>Any provider</Name></Category>"
                + "<Category><ID>2</ID><Name>zeta</Name></Category>"
                + "<Category><ID>3</ID><Name>Beta</Name></Category>"
                + "<Category><ID>1</ID><Name>alpha</Name></Category>"
                + "</Categories>", "Category", Category.class).getObjects();
        // Sorts the list returned by getObjects in place.
        Collections.sort(list, new CategoryComparator());
        List<String> names = new ArrayList<>();
        for (Category category : list) {
            names.add(category.getName());
        }
        assertEquals(Arrays.asList("alpha", "Beta", "zeta", "Any provider"), names);
    }
}
