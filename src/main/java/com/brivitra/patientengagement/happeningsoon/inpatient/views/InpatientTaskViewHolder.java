/*
 * Binds one inpatient task row in a RecyclerView: a status icon and text, plus a "documented by"
 * provider line with a chevron when the task names a completing provider. The constructor looks up
 * the child views once, and bind fills them from the task. Colors come from the encounter
 * context's organization theme, and each color step is skipped when any link in that chain is
 * null. Rows with a provider become clickable and report that provider to the callback. Rows
 * without one hide the provider views and clear the listener, so a recycled row holds no stale
 * state from an earlier binding.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.ProviderCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTask;

/*
 * View holder for an inpatient task's status and documenting provider
 */

public class InpatientTaskViewHolder extends RecyclerView.ViewHolder {

    private ImageView statusIcon;
    private TextView statusText;
    private TextView providerText;
    private ImageView providerChevron;
    private View rootView;

    public InpatientTaskViewHolder(View itemView) {
        super(itemView);
        rootView = itemView;
        findViews();
    }

    private void findViews() {
        statusIcon = rootView.findViewById(R.id.event_details_task_status_icon);
        statusText = rootView.findViewById(R.id.event_details_task_status_text);
        providerText = rootView.findViewById(R.id.event_details_task_status_provider);
        providerChevron = rootView.findViewById(R.id.event_details_task_status_provider_chevron);
    }

    /**
     * Must run for every (re)binding, because each branch below resets visibility and the click
     * listener. When the status or theme is missing, the status text is not recolored and keeps
     * whatever color the view already has.
     */
    public void bind(final InpatientTask task, EncounterContext context, final ProviderCallback callback) {
        // Styling
        if ((task.getStatus() != null) && (context != null) && (context.getOrganization() != null) && (context.getOrganization().getTheme() != null)) {
            if (task.getStatus() == InpatientTask.TaskStatus.COMPLETED) {
                statusText.setTextColor(context.getOrganization().getTheme().getCompletedColor());
            } else {
                statusText.setTextColor(context.getOrganization().getTheme().getIncompleteColor());
            }
        }
        // The icon is set here, before any tinting below, because tintIcon changes the drawable
        // the view holds at that moment.
        statusIcon.setImageResource(task.getStatusIconResId());
        statusText.setText(task.getDetailsText(rootView.getContext()));

        // Documented by provider section
        if (task.getCompletedByProvider() != null) {
            // The provider's name fills the formatted string resource.
            providerText.setText(rootView.getContext().getString(R.string.wp_happening_soon_task_details_documented_by, task.getCompletedByProvider().getName()));
            providerText.setVisibility(View.VISIBLE);
            providerChevron.setVisibility(View.VISIBLE);

            if ((context != null) && (context.getOrganization() != null) && (context.getOrganization().getTheme() != null)) {
                IPETheme theme = context.getOrganization().getTheme();
                providerText.setTextColor(theme.getSecondaryTextColor());
                tintIcon(providerChevron, context.getOrganization().getTheme().getSecondaryTextColor());
                if (task.getStatus() == InpatientTask.TaskStatus.COMPLETED) {
                    // The status icon is tinted only on this path, where there is both a provider
                    // and a theme.
                    tintIcon(statusIcon, theme.getCompletedColor());
                } else {
                    tintIcon(statusIcon, theme.getIncompleteColor());
                }
            }
            // The task and callback are final so the anonymous listener can capture them. The
            // provider is read again when the click happens.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callback.onProviderSelected(task.getCompletedByProvider());
                }
            });
        } else {
            providerText.setVisibility(View.GONE);
            providerChevron.setVisibility(View.GONE);
            // Clearing the listener matters because holders are recycled: a row first bound with a
            // provider would otherwise still fire the old callback.
            rootView.setOnClickListener(null);
        }



    }

    /**
     * Applies a SRC_ATOP filter to the view's current drawable, so the color replaces its opaque
     * pixels and its shape is kept. The view must already hold a drawable, or the next line
     * dereferences null.
     */
    public static void tintIcon(ImageView iconView, int color) {
        Drawable drawable = iconView.getDrawable();
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
    }

}
