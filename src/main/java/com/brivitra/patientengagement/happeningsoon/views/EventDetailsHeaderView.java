/*
 * Header for an event's details that shows title, day and time labels from a layout inflated into
 * this view. The constructor inflates first and then looks up the labels, because findViewById
 * only finds the children once they are inflated. bind reads the theme from the shared
 * ContextProvider, while bindWithTheme takes a theme directly. This lets a caller that already
 * holds one skip the lookup. With a null theme only the texts are set, and the colors stay as they
 * were.
 */
package com.brivitra.patientengagement.happeningsoon.views;

import android.content.Context;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;

public class EventDetailsHeaderView extends ConstraintLayout {
    private TextView titleLabel;
    private TextView dayLabel;
    private TextView timeLabel;

    public EventDetailsHeaderView(Context context) {
        super(context);
        inflateLayout();
        getViews();
    }

    private void inflateLayout() {
        // Passing this as the root attaches the layout's children directly to this view.
        inflate(getContext(), R.layout.event_details_header, this);
    }

    private void getViews() {
        titleLabel = findViewById(R.id.event_details_title_label);
        dayLabel = findViewById(R.id.event_details_day_label);
        timeLabel = findViewById(R.id.event_details_time_label);
    }

    public void bind (ITimelineEvent event) {
        // Null-safe chain: a missing organization context or organization yields a null theme, not
        // an exception.
        OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
        IPEOrganization organization = orgContext != null ? orgContext.getOrganization() : null;
        IPETheme theme = organization != null ? organization.getTheme() : null;
        bindWithTheme(event, theme);
    }

    public void bindWithTheme(ITimelineEvent event, IPETheme theme) {
        if (theme != null) {
            setBackgroundColor(theme.getBackgroundColor());
            titleLabel.setTextColor(theme.getTitleColor());
        }

        Context context = getContext();
        titleLabel.setText(event.getTitle(context));
        dayLabel.setText(event.getDayLabel(context));
        if (theme != null) {
            dayLabel.setTextColor(theme.getSecondaryTextColor());
            timeLabel.setTextColor(theme.getSecondaryTextColor());
        }
        // The time label shows only for a non-empty time, and it is also hidden when it repeats
        // the day text. For example, a day and a time that are both "Today" display once.
        String timeText = event.getTimeLabel(context);
        if (!StringUtils.isNullOrEmpty(timeText)) {
            timeLabel.setVisibility(VISIBLE);
            timeLabel.setText(timeText);
        } else {
            timeLabel.setVisibility(GONE);
        }
        // Compares the texts the labels now hold. When the time was empty, the label is already
        // gone, so a leftover old text there changes nothing.
        if (StringUtils.areEqual(dayLabel.getText().toString(), timeLabel.getText().toString())) {
            timeLabel.setVisibility(GONE);
        }
    }

}
