/*
 * Holds the header help-text row. Theme colors are applied once in the constructor, and only when
 * the organization context, the organization and its theme are all present; otherwise the layout's
 * colors stay. The adapter sets the text on each bind through setHeaderText.
 */
package com.brivitra.patientengagement.todo.notificationsettings;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.todo.R;

public class ScheduleHeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView headerView;

    public ScheduleHeaderViewHolder(View itemView) {
        super(itemView);
        headerView = (TextView) itemView.findViewById(R.id.wp_reminder_schedule_info_header);
        if (ContextProvider.getInstance().getOrganizationContext() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            headerView.setBackgroundColor(organization.getTheme().getHeaderBackgroundColor());
            headerView.setTextColor(organization.getTheme().getHeaderTextColor());
        }
    }

    /**
     * Replaces the whole text on every bind, so a recycled holder keeps nothing from its earlier
     * binding.
     */
    public void setHeaderText(String text) {
        headerView.setText(text);
    }
}
