/*
 * Groups the deserialized event list into at most four day-relative sections for a timeline list.
 * Each event's start instant is checked against the current time, which is captured once at the
 * start of the build. Events are scanned in the order received and routed to yesterday,
 * earlier-today, later-today or tomorrow buckets; events on any other day are left out. Each
 * non-empty bucket is then sorted by start instant and wrapped with a localized title, and the
 * sections are added in a fixed chronological order.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class InpatientTimeline {
    /**
     * Filled by Gson from the "Events" field; buildSections iterates it directly in the order
     * received.
     */
    @SerializedName("Events")
    private ArrayList<InpatientEvent> events;

    /**
     * Organizes a list of events into tagged sections, suitable for display in a list.
     * @param context The application context.
     * @return A list of timeline sections. This will contain between 0 and 4 sections, and will not be null.
     */
    public ArrayList<TimelineSection> buildSections(Context context) {
        // Without a context no titles can be resolved, so an empty list is returned before any
        // event is examined.
        if (context == null) {
            return new ArrayList<>();
        }
        // Split the events by day
        ArrayList<InpatientEvent> yesterdayEvents = new ArrayList<>();
        ArrayList<InpatientEvent> todayBeforeNowEvents = new ArrayList<>();
        ArrayList<InpatientEvent> todayAfterNowEvents = new ArrayList<>();
        ArrayList<InpatientEvent> tomorrowEvents = new ArrayList<>();
        // Captured once so that every today event is compared against the same instant.
        Date currentTime = new Date();
        for (InpatientEvent event : events) {
            Date eventStartTime = event.getStartInstant();
            if (eventStartTime == null) { // Stop at the first event without a start time
                // Events after this point are not placed in any section even if they have start
                // times. This also means sortEvents only ever sees non-null start instants.
                break;
            }
            if (DateUtil.isYesterday(event.getStartInstant())) { // Yesterday
                yesterdayEvents.add(event);

            } else if (DateUtil.isToday(event.getStartInstant())) { // Today
                // Consider the event "past" if its end time has already happened
                Date endTime = event.getEndInstant();
                // With no end instant, the event counts as a single point in time. An event
                // starting at 09:00 with no end is past at 10:00, while an event running from
                // 09:00 to 11:00 is still upcoming at 10:00.
                if (endTime == null) {
                    endTime = eventStartTime;
                }
                // before() is strict, so an event ending exactly at the captured instant goes to
                // later today.
                if (endTime.before(currentTime)) { // Done already
                    todayBeforeNowEvents.add(event);
                } else { // Still going on or upcoming
                    todayAfterNowEvents.add(event);
                }
            } else if (DateUtil.isTomorrow(event.getStartInstant())) { // Tomorrow
                tomorrowEvents.add(event);
            }
        }

        // Build the sections
        ArrayList<TimelineSection> sections = new ArrayList<>();
        if (yesterdayEvents.size() > 0) {
            sortEvents(yesterdayEvents);
            String yesterdayTitle = context.getString(R.string.wp_happening_soon_section_name_yesterday);
            // The third constructor argument is true for the two past sections (yesterday and
            // earlier today) and false for later today and tomorrow.
            sections.add(new TimelineSection(yesterdayEvents, yesterdayTitle, true));
        }
        if (todayBeforeNowEvents.size() > 0) {
            sortEvents(todayBeforeNowEvents);
            String earlierTodayTitle = context.getString(R.string.wp_happening_soon_section_name_earlier_today);
            sections.add(new TimelineSection(todayBeforeNowEvents, earlierTodayTitle, true));
        }
        if (todayAfterNowEvents.size() > 0) {
            sortEvents(todayAfterNowEvents);
            String laterTodayTitle = context.getString(R.string.wp_happening_soon_section_name_later_today);
            sections.add(new TimelineSection(todayAfterNowEvents, laterTodayTitle, false));
        }
        if (tomorrowEvents.size() > 0) {
            sortEvents(tomorrowEvents);
            String tomorrowTitle = context.getString(R.string.wp_happening_soon_section_name_tomorrow);
            sections.add(new TimelineSection(tomorrowEvents, tomorrowTitle, false));
        }
        return sections;
    }

    /**
     * Sorts the list in place by ascending start instant; Collections.sort is stable, so events
     * with equal start instants keep the order they were received in.
     */
    private void sortEvents (ArrayList<InpatientEvent> events) {
        Collections.sort (events, new Comparator<InpatientEvent>() {
            @Override
            public int compare(InpatientEvent inpatientEvent, InpatientEvent inpatientEvent2) {
                return inpatientEvent.getStartInstant().compareTo(inpatientEvent2.getStartInstant());
            }

            @Override
            public boolean equals(Object o) {
                return false;
            }
        });
    }
}
