/*
 * Binds the reminder section of the notification settings list from TimeZonePreferences: a time
 * zone row that shows "city (short name)" and an alert row with a switch. The constructor looks up
 * every child view once. `bind` sets text, theme colour, clickability and the loading state.
 * `onClick` passes taps to the NotificationGroupsHost, which saves the alert choice or opens time
 * zone selection. The host can later call `setAlertChecked`, `showTimeZone` and `showLoading` to
 * update the row without a full rebind; `setAlertChecked` or the next `bind` is what hides the
 * alert spinner that a tap shows.
 */
package com.brivitra.patientengagement.todo.notificationsettings;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZonePreferences;
import com.brivitra.patientengagement.todo.util.TodoHelper;

/**
 * Controls the Reminder section of the settings screen.
 */
public class ReminderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
    private View rowView;
    private PatientContext patientContext;
    /**
     * Host that performs saves and navigation; `onClick` checks its `isSaving` flag before doing
     * anything else.
     */
    private NotificationGroupsDataFragment.NotificationGroupsHost listener;

    // handles for the views
    private LinearLayout timeZoneRow;
    private ProgressBar timeZoneLoading;
    private TextView timeZoneText;

    private LinearLayout alertRow;
    private Switch alertSwitch;
    private TextView alertLabel;
    private TextView alertFooter;
    private ProgressBar alertSwitchLoading;
    private ImageView alertSwitchIcon;

    // Prep work

    public ReminderViewHolder(View rowView, NotificationGroupsDataFragment.NotificationGroupsHost listener, PatientContext patientContext) {
        super(rowView);
        this.rowView = rowView;
        this.listener = listener;
        this.patientContext = patientContext;

        timeZoneRow = rowView.findViewById(R.id.wp_notification_time_zone_row);
        timeZoneText = rowView.findViewById(R.id.wp_notification_time_zone_textview);
        timeZoneLoading = rowView.findViewById(R.id.wp_notification_time_zone_loading_icon);

        alertRow = rowView.findViewById(R.id.wp_alert_when_time_zone_differs_row);
        alertSwitch = rowView.findViewById(R.id.wp_alert_when_time_zone_differs_switch);
        alertLabel = rowView.findViewById(R.id.wp_alert_when_time_zone_differs_label);
        alertFooter = rowView.findViewById(R.id.wp_todo_toggle_alertwhentimezonediffers_footer);
        alertSwitchLoading = rowView.findViewById(R.id.wp_alert_when_time_zone_differs_switch_loading_icon);
        alertSwitchIcon = rowView.findViewById(R.id.wp_alert_when_time_zone_differs_switch_icon);

    }

    /**
     * Binds the time zone preferences to the views.
     */
    public void bind(TimeZonePreferences preferences, boolean loading) {
        IPETheme theme = null;
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        }
        // setup & bind time zone text
        TimeZoneInfo timeZoneInfo = new TimeZoneInfo(preferences.getNotificationTimeZoneTitle());
        // Formats as city plus short name in brackets; for example, city "Denver" and short name
        // "MST" give "Denver (MST)". `showTimeZone` uses the same format.
        String displayText = timeZoneInfo.getCityName() + " (" + timeZoneInfo.getShortName() + ")";
        timeZoneText.setText(displayText);

        // set alert switch
        alertSwitch.setChecked(preferences.isAlertWhenTimeZoneDiffers());

        // The label and footer are only reformatted with the patient's nickname when acting for
        // another patient; otherwise they keep whatever text they already hold.
        if (patientContext.isPatientSwitched()) {
            //Set dynamic text when proxied
            alertFooter.setText(String.format(getContext().getString(R.string.wp_todo_toggle_alertwhentimezonediffers_footer_subject), patientContext.getPatient().getNickname()));
            alertLabel.setText(String.format(getContext().getString(R.string.wp_todo_toggle_alertwhentimezonediffers_subject), patientContext.getPatient().getNickname()));
        }

        // The time zone row depends on the "Enabled" check, while the alert row below depends on
        // the separate "Allowed" check, so one row can be active while the other is not. The
        // active branch marks the text with the theme tint; the inactive branch greys it and turns
        // off clicks.
        if (TodoHelper.isAssignedTasksPersonalizeTimeEnabled(patientContext) && theme != null) {
            timeZoneText.setTextColor(theme.getTintColor());
            // enable time zone row click handler
            timeZoneRow.setOnClickListener(this);
            timeZoneRow.setEnabled(true);
        } else {
            timeZoneText.setTextColor(getContext().getResources().getColor(R.color.wp_Grey));
            // Set row to not respond to clicks.
            timeZoneRow.setClickable(false);
            timeZoneText.setEnabled(false);
        }
        if (TodoHelper.isAssignedTasksPersonalizeTimeAllowed(patientContext) && theme != null) {
            // enable alert switch
            alertRow.setEnabled(true);

            // enable click handler for alert row
            alertRow.setOnClickListener(this);
        } else {
            // disable alert switch
            alertLabel.setEnabled(false);
            alertRow.setClickable(false);
        }

        // `bind` always resets the alert row to its icon, so a rebind after a save also ends the
        // spinner shown in `onClick`.
        alertSwitchLoading.setVisibility(View.INVISIBLE);
        alertSwitchIcon.setVisibility(View.VISIBLE);

        // Switches between the spinner and the time zone text. INVISIBLE rather than GONE keeps
        // both views' space, so the row does not change size.
        if (!loading){
            timeZoneLoading.setVisibility(View.INVISIBLE);
            timeZoneText.setVisibility(View.VISIBLE);
        } else{
            timeZoneLoading.setVisibility(View.VISIBLE);
            timeZoneText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * onClick handler for the alert row and the time zone row
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // While a change is being saved, taps on both rows are ignored.
        if (listener.isSaving()) {
            return;
        }
        if (v.getId() == R.id.wp_alert_when_time_zone_differs_row) {
            if (!TodoHelper.isAssignedTasksPersonalizeTimeAllowed(patientContext)) {
                return;
            }
            // The switch is flipped locally before the save, and the new value is what is sent.
            // The spinner stays visible until `setAlertChecked` or `bind` hides it.
            alertSwitchLoading.setVisibility(View.VISIBLE);
            alertSwitchIcon.setVisibility(View.INVISIBLE);
            alertSwitch.setChecked(!alertSwitch.isChecked());
            listener.saveAlertWhenTimeZoneDiffers(alertSwitch.isChecked());
        } else if (v.getId() == R.id.wp_notification_time_zone_row) {
            if (!TodoHelper.isAssignedTasksPersonalizeTimeEnabled(patientContext)) {
                return;
            }
            // Opens selection with the host's stored time zone title rather than the text shown in
            // this row.
            listener.openTimeZoneSelection(listener.getTimeZoneSettings().getNotificationTimeZoneTitle());
        }
    }

    /**
     * Set the alert switch
     */
    public void setAlertChecked(boolean checked) {
        // Completes the cycle started in `onClick`: it applies the saved state and swaps the
        // spinner back to the icon.
        alertSwitch.setChecked(checked);
        alertSwitchLoading.setVisibility(View.INVISIBLE);
        alertSwitchIcon.setVisibility(View.VISIBLE);
    }

    /**
     * called to change the displayed time zone if it has changed.
     */
    public void showTimeZone(String currentTimeZoneTitle) {
        // Also ends the loading state that `showLoading` or `bind` may have set.
        TimeZoneInfo timeZoneInfo = new TimeZoneInfo(currentTimeZoneTitle);
        String displayText = timeZoneInfo.getCityName() + " (" + timeZoneInfo.getShortName() + ")";
        timeZoneText.setText(displayText);

        // show the time zone
        timeZoneLoading.setVisibility(View.INVISIBLE);
        timeZoneText.setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        timeZoneLoading.setVisibility(View.VISIBLE);
        timeZoneText.setVisibility(View.INVISIBLE);
    }

    // ---------------------------------------------------------------------------------------------
    // Private helpers

    private Context getContext() {
        // Supplies the row's context for string and colour resources in `bind`.
        return rowView.getContext();
    }
}
