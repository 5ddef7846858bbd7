/*
 * Collects the appointments, wait-list entries and incremental-loading trackers found in one XML
 * response. parseXml walks the events under the root tag and hands each recognised list element to
 * XmlUtils.readTypedList, then copies the parsed objects into three lists. The getters return
 * those same list instances, so callers see and can change the parsed data directly.
 */
package epic.mychart.android.library.appointments.Services;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppointmentListResponse implements XmlParsable
{
    /**
     * Appointments and wait-list entries are only ever appended, so repeated list elements in one
     * response, or a second parseXml call on the same object, accumulate entries.
     */
    private final ArrayList<Appointment> appointments = new ArrayList<>(0);
    private final ArrayList<WaitListEntry> waitListEntries = new ArrayList<>(0);
    /**
     * Unlike the other two lists, this one is cleared before each nextAppointmentMap element is
     * read, so only the last such element in the document survives.
     */
    private final List<IncrementalLoadingTracker> nextAppointmentMap = new ArrayList<>();

    public ArrayList<Appointment> getAppointments() { return appointments; }
    public ArrayList<WaitListEntry> getWaitListEntries() { return waitListEntries; }
    public List<IncrementalLoadingTracker> getNextAppointmentMap() { return nextAppointmentMap; }

    @Override
    public void parseXml(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException
    {
        // Continue reading until we've reach the end of the outer most XML tag
        int eventType = parser.next();
        // Parsing starts at the event after the one the parser was on when called, and
        // shouldContinueReading decides when the closing tag for tagName has been reached.
        while (XmlUtils.shouldContinueReading(parser, eventType, tagName))
        {
            // Only interested in start tags
            if (eventType == XmlPullParser.START_TAG)
            {
                // Lower-casing with Locale.US keeps the comparisons below independent of the
                // device locale, so "Appointments" and "APPOINTMENTS" both match.
                String kind = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);

                // Both container spellings are read the same way, with "Appointment" as the item
                // tag and "Appointments" as the closing tag passed to readTypedList.
                if (kind.equals("appointments") || kind.equals("appointmentlist"))
                {
                    DataContainer<Appointment> parsedAppts = XmlUtils.readTypedList(parser, "Appointment", "Appointments", Appointment.class);
                    appointments.addAll(parsedAppts.getObjects());
                }
                else if (kind.equals("waitlistentries"))
                {
                    DataContainer<WaitListEntry> waitEntries = XmlUtils.readTypedList(parser, "WaitListEntry", "WaitListEntries", WaitListEntry.class);
                    waitListEntries.addAll(waitEntries.getObjects());
                }
                else if (kind.equals("nextappointmentmap"))
                {
                    nextAppointmentMap.clear();
                    DataContainer<IncrementalLoadingTracker> nextAppTrackers = XmlUtils.readTypedList(parser, "IncrementalLoadingTracker", "nextAppointmentMap", IncrementalLoadingTracker.class);
                    nextAppointmentMap.addAll(nextAppTrackers.getObjects());
                }
            }

            // Unmatched tags and every non-start event are skipped here.
            eventType = parser.next();
        }
    }
}
