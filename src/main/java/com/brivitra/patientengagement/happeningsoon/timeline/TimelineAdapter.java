/*
 * Shows the timeline as one flat list of cards: the delegate's sections are laid end to end, so
 * position p is the p-th event overall. Binding maps a position to its section and its event by
 * counting events section by section. It reads the organization theme from ContextProvider,
 * attaches a click handler only for events the delegate accepts, and passes the shared
 * maxItemHeight to each card. measureItemHeights inflates and measures a throwaway card per event,
 * so it must run before the list is refreshed for every card to get the final height.
 */
package com.brivitra.patientengagement.happeningsoon.timeline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineDelegate;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;
import com.brivitra.patientengagement.happeningsoon.models.TimelineSection;
import com.brivitra.patientengagement.happeningsoon.views.TimelineEventViewHolder;

import java.util.ArrayList;

class TimelineAdapter extends RecyclerView.Adapter<TimelineEventViewHolder> {
    private ITimelineDelegate delegate;
    private IComponentHost host;
    /**
     * Tallest measured card height in pixels. It starts at 0, only ever grows, is never reset
     * between loads, and is handed to every bind.
     */
    private int maxItemHeight = 0;
    private Context context;

    TimelineAdapter(ITimelineDelegate delegate, IComponentHost host, Context context) {
        this.delegate = delegate;
        this.host = host;
        this.context = context;
    }

    @Override
    public TimelineEventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(parent.getContext());
        View eventView = li.inflate(R.layout.timeline_event, parent, false);
        return new TimelineEventViewHolder(eventView);
    }

    @Override
    public void onBindViewHolder(final TimelineEventViewHolder holder, int position) {
        // A position past the total event count has no section, and the holder is then left
        // showing whatever it was last bound to.
        final TimelineSection section = getSectionAt(position);
        if (section == null) {
            return;
        }
        final ITimelineEvent event = getEvent(position);
        // Compared with equals against each section's first event. showTip is true for the first
        // card of every section except the very first card of the list, because position 0 is
        // excluded.
        Boolean first = isFirstInSection(event);
        Boolean showTip = first && position > 0;
        // The theme stays null unless both the organization context and its organization are
        // present.
        IPETheme theme = null;
        if (ContextProvider.getInstance().getOrganizationContext() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        }

        // The listener is cleared in the else branch because holders are recycled and would
        // otherwise keep the click handler of an event bound earlier.
        if (delegate.shouldShowEvent(event)) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delegate.onEventSelected(event, host);
                }
            });
        } else {
            holder.itemView.setOnClickListener(null);
        }
        holder.bind(event, section.isPast(), theme, first, showTip, section.getTitle(), maxItemHeight);
    }

    @Override
    public int getItemCount() {
        if (delegate == null || delegate.getSections() == null) {
            return 0;
        }
        ArrayList<TimelineSection> sections = delegate.getSections();
        if (sections == null) {
            return 0;
        }
        // Sections with 2 and 3 events give 5 items, positions 0 to 4.
        int count = 0;
        for (TimelineSection section : sections) {
            count += section.getEvents().size();
        }
        return count;
    }

    private ITimelineEvent getEvent(int position) {
        if (delegate.getSections() == null) {
            return null;
        }
        // Events are concatenated section by section until the list covers the position. Example
        // with sections of 2 and 3 events and position 3: the size is 2 after the first section, 5
        // after the second, so index 3 returns the second event of the second section.
        ArrayList events = new ArrayList();
        for (TimelineSection section : delegate.getSections()) {
            events.addAll(section.getEvents());
            if (events.size() > position) {
                return (ITimelineEvent) events.get(position);
            }
        }
        return null;
    }

    private TimelineSection getSectionAt(int position) {
        if (delegate.getSections() == null) {
            return null;
        }
        // Running total of events. Same example: curr is 2 and then 5, and 3 < 5 selects the
        // second section, matching getEvent.
        int curr = 0;
        for (TimelineSection section : delegate.getSections()) {
            curr += section.getEvents().size();
            if (position < curr) {
                return section;
            }
        }
        return null;
    }

    private boolean isFirstInSection(ITimelineEvent event) {
        if (delegate.getSections() == null) {
            return false;
        }
        for (TimelineSection section : delegate.getSections()) {
            // The first event of every section is read without a size check, so each section is
            // expected to hold at least one event.
            ITimelineEvent first = section.getEvents().get(0);
            if (first.equals(event)) {
                return true;
            }
        }
        return false;
    }

    // Remembers the tallest event so every card can be given the same height.
    void measureItemHeights(ViewGroup parent) {
        // When a check fails nothing is measured and maxItemHeight keeps its previous value.
        if (context == null || parent == null || delegate.getSections() == null) {
            return;
        }
        for (TimelineSection section : delegate.getSections()) {
            for (ITimelineEvent event : section.getEvents()) {
                int height = measureEventHeight(event, context, parent, section);
                if (height > maxItemHeight) {
                    maxItemHeight = height;
                }
            }
        }
    }

    private int measureEventHeight(ITimelineEvent event, Context context, ViewGroup parent, TimelineSection section) {
        LayoutInflater li = LayoutInflater.from(context);
        // The card is inflated with attachToRoot false, so it is measured off-screen and never
        // added to the parent.
        View eventView = li.inflate(R.layout.timeline_event, parent, false);
        final TimelineEventViewHolder holder = new TimelineEventViewHolder(eventView);
        IPETheme theme = null;
        if (ContextProvider.getInstance().getOrganizationContext() != null &&
                ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        }
        // Binds as a section's first card without a tip, so the section title is part of the
        // measured height.
        holder.bind(event, section.isPast(), theme, true, false, section.getTitle(), maxItemHeight);
        // The width is fixed to the card's scaled width in pixels. An UNSPECIFIED height with size
        // 0 lets the card report its natural height for that width.
        float dpWidth = UiUtil.scaleToPx(context, TimelineEventViewHolder.getScaledWidth(context));
        int pxWidth = (int) dpWidth;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(pxWidth, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        holder.itemView.measure(widthSpec, heightSpec);
        return holder.itemView.getMeasuredHeight();
    }
}
