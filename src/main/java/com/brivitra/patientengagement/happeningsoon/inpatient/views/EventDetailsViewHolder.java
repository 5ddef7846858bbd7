/*
 * Holds one event details row made of a header view built in code and a task frequency line.
 * bindEvent fills the header from the event and the frequency from the task, and applies theme
 * colors when a theme is given.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTask;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderView;

public class EventDetailsViewHolder extends RecyclerView.ViewHolder {
    private View itemView;
    private EventDetailsHeaderView headerView;
    private TextView frequencyView;

    public EventDetailsViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        LinearLayout headerViewContainer = itemView.findViewById(R.id.event_details_header_view_container);

        // Created once per holder and added to the layout container, so a recycled holder reuses
        // the same header and only rebinds it.
        headerView = new EventDetailsHeaderView(itemView.getContext());
        headerViewContainer.addView(headerView);

        bindViews();
    }

    private void bindViews() {
        frequencyView = itemView.findViewById(R.id.event_details_task_frequency);
    }

    public void bindEvent(InpatientEvent event, InpatientTask task, IPETheme theme) {
        headerView.bind(event);

        // A null theme leaves whatever colors the row already had, including colors from an
        // earlier binding of a recycled holder.
        if (theme != null) {
            itemView.setBackgroundColor(theme.getSectionBackgroundColor());
        }
        if (theme != null) {
            frequencyView.setBackgroundColor(theme.getSectionBackgroundColor());
            frequencyView.setTextColor(theme.getSubtleTextColor());
        }
        // The task must be non-null; a task without a frequency gives empty text, which clears any
        // previous frequency.
        frequencyView.setText(task.getFrequencyText(itemView.getContext()));
    }
}
