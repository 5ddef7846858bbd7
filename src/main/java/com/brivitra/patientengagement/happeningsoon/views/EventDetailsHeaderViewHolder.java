/*
 * Lets an EventDetailsHeaderView act as a RecyclerView row by placing one into the item layout's
 * LinearLayout container. bind resolves the theme the same way as EventDetailsHeaderView.bind,
 * paints the row background, and then passes the theme to bindWithTheme, so the lookup happens
 * once per bind.
 */
package com.brivitra.patientengagement.happeningsoon.views;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;

public class EventDetailsHeaderViewHolder extends RecyclerView.ViewHolder {
    private View rootView;
    private EventDetailsHeaderView headerView;

    public EventDetailsHeaderViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        LinearLayout container = rootView.findViewById(R.id.event_details_header_view_holder);
        // The header is created once per holder, not once per bind, so recycled rows reuse it. The
        // item layout must contain the container id, or addView dereferences null.
        headerView = new EventDetailsHeaderView(rootView.getContext());
        container.addView(headerView);
    }

    public void bind(ITimelineEvent event) {
        OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
        IPEOrganization organization = orgContext != null ? orgContext.getOrganization() : null;
        IPETheme theme = organization != null ? organization.getTheme() : null;
        // Without a theme, the row background is left unchanged.
        if (theme != null) {
            rootView.setBackgroundColor(theme.getBackgroundColor());
        }
        headerView.bindWithTheme(event, theme);
    }
}
