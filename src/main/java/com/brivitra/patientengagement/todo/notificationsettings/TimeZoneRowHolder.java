/*
 * Displays one time zone row: the city, the long name, the GMT offset, an optional section header
 * and a checkmark. The constructor reads colours from the theme of the fragment's patient context
 * organization. `bind` chooses the header from the zone's default and pinned flags and the
 * adapter's "other" flag, and shows the checkmark on the fragment's selected zone. A tap disables
 * the row and passes its zone to `returnResult`.
 */
package com.brivitra.patientengagement.todo.notificationsettings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;

/**
 * Row of the time zone list.
 */
public class TimeZoneRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Source of the patient context and selected zone, and the receiver of the tapped result.
     */
    private TimeZoneSelectionFragment fragment;

    private final View rowView;
    private final TextView cityNameText;
    private final TextView standardNameText;
    private final TextView offsetText;
    private final TextView headerText;
    private ImageView checkmark;

    /**
     * Zone from the latest bind; this is what a tap sends back.
     */
    private TimeZoneInfo timeZone;

    public TimeZoneRowHolder(final View rowView, TimeZoneSelectionFragment fragment) {
        super(rowView);
        this.fragment = fragment;
        rowView.setOnClickListener(this);
        this.rowView = rowView;
        this.cityNameText = rowView.findViewById(R.id.wp_time_zone_city_name_textview);
        this.standardNameText = rowView.findViewById(R.id.wp_time_zone_standard_name_textview);
        this.offsetText = rowView.findViewById(R.id.wp_time_zone_offset_textview);
        this.checkmark = rowView.findViewById(R.id.wp_time_zone_checkmark_imageView);
        this.headerText = rowView.findViewById(R.id.wp_time_zone_row_header);

        // Theming
        headerText.setTextColor(this.fragment.getPatientContext().getOrganization().getTheme().getHeaderTextColor());
        // Requires `getPatientContext()` to return a context whose organization has a theme,
        // because the chain is read with no null checks.
        headerText.setBackgroundColor(this.fragment.getPatientContext().getOrganization().getTheme().getBackgroundColor());
        checkmark.setColorFilter(this.fragment.getPatientContext().getOrganization().getTheme().getTintColor());
    }

    /**
     * bind
     * Binds the linked TimeZoneInfo to the ViewHolder.
     *
     * @param timeZoneInfo The TimeZoneInfo object to link to this ViewHolder.
     * @param otherIsPinned Whether to show the "other" header, if neither are pinned.
     */
    public void bind(TimeZoneInfo timeZoneInfo, boolean otherIsPinned) {
        // Rows are recycled, so visibility is reset first; otherwise a header hidden for a
        // previous zone would stay hidden.
        headerText.setVisibility(View.VISIBLE);
        // A default zone always gets the "current" header whether or not it is pinned. A zone that
        // is pinned but not default gets "selected", or a version with the patient's nickname when
        // acting for another patient.
        if (timeZoneInfo.isDefaultZone() && timeZoneInfo.isPinned()) {
            headerText.setText(R.string.wp_todo_timezonelist_header_current);
        } else if (timeZoneInfo.isDefaultZone() && !timeZoneInfo.isPinned()) {
            headerText.setText(R.string.wp_todo_timezonelist_header_current);
        } else if (!timeZoneInfo.isDefaultZone() && timeZoneInfo.isPinned()) {
            if (!fragment.getPatientContext().isPatientSwitched()){
                headerText.setText(R.string.wp_todo_timezonelist_header_selected);
            } else {
                headerText.setText(String.format(fragment.getContext().getString(
                        R.string.wp_todo_timezonelist_header_selected_subject),
                        //get String resource for selected Subject from Context and replace with formatter below
                        fragment.getPatientContext().getPatient().getNickname()));
            }
        } else if (otherIsPinned) {
            // True only at the position the adapter computes, so every later plain row has no
            // header.
            headerText.setText(R.string.wp_todo_timezonelist_header_other);
        } else {
            headerText.setVisibility(View.GONE);
        }
        timeZone = timeZoneInfo;
        cityNameText.setText(timeZoneInfo.getCityName());
        String info = timeZoneInfo.getLongName();
        String gmtOffsetName = timeZoneInfo.getGmtOffsetName();
        offsetText.setText(gmtOffsetName);
        // Hides the long name when it matches the offset text ignoring case, so the same string is
        // not shown twice.
        if (info.equalsIgnoreCase(gmtOffsetName)) {
            standardNameText.setVisibility(View.GONE);
        } else {
            standardNameText.setVisibility(View.VISIBLE);
            standardNameText.setText(info);
        }

        // Set checkmark for the selected time zone
        checkmark.setVisibility(View.GONE);
        // The match uses TimeZoneInfo.equals against the fragment's selected zone. That zone comes
        // from its field, from the arguments, or from the "GMT" fallback.
        if (fragment.getSelectedTimeZone() != null
                && timeZone.equals(fragment.getSelectedTimeZone())) {
            checkmark.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onClick
     * Returns the tapped time zone to the fragment.
     */
    @Override
    public void onClick(View view) {
        // disable the row.
        rowView.setEnabled(false);
        // return the selected value to the time zone fragment.
        fragment.returnResult(timeZone);
    }
}
