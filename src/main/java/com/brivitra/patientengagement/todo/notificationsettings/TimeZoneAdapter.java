/*
 * Supplies rows to the time zone selection list from a list that the fragment replaces through
 * `setItems` and reads back through `getItems` while filtering. When binding each row, it works
 * out which position is the first "other" row, after the selected and current entries, and passes
 * that flag to TimeZoneRowHolder. Selection state comes from the owning fragment.
 */
package com.brivitra.patientengagement.todo.notificationsettings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;

import java.util.ArrayList;

/**
 * TimeZoneAdapter populates the list for the TimeZoneSelectionFragment.
 */
public class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneRowHolder> {
    /**
     * Rows currently shown. `setItems` swaps the reference without copying or notifying, so
     * callers must call `notifyDataSetChanged` themselves, as the fragment's `setFilteredList`
     * does.
     */
    private ArrayList<TimeZoneInfo> items = new ArrayList<>();
    private TimeZoneSelectionFragment fragment;

    public TimeZoneAdapter(TimeZoneSelectionFragment timeZoneSelectionFragment) {
        this.fragment = timeZoneSelectionFragment;
    }

    public ArrayList<TimeZoneInfo> getItems() {
        return items;
    }

    /**
     * setItems
     * Update The items in the list.
     */
    public void setItems(ArrayList<TimeZoneInfo> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public TimeZoneRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.wp_cpn_time_zone_selection_row, parent, false);
        return new TimeZoneRowHolder(rowView, fragment);
    }

    @Override
    public void onBindViewHolder(TimeZoneRowHolder holder, int position) {
        // bind row holder
        TimeZoneInfo tzInfo = items.get(position);

        // Counts the leading selected and current entries. If selected and current are different
        // zones, each one present adds 1; for example, "Europe/Paris" selected and
        // "America/Chicago" current give position 2. If they are the same zone, the result is 1
        // only when both a pinned and a default item exist, and 0 otherwise.
        int otherHeaderPosition;
        if (this.isSelectionCurrent()) {
            if (this.hasSelectedItem() && this.hasCurrentItem()) {
                otherHeaderPosition = 1;
            } else {
                otherHeaderPosition = 0;
            }
        } else {
            otherHeaderPosition = this.hasSelectedItem()
                    ? 1
                    : 0;
            otherHeaderPosition += this.hasCurrentItem()
                    ? 1
                    : 0;
        }

        // Only this one position gets the "other" header, and only if TimeZoneRowHolder finds the
        // row neither default nor pinned.
        boolean isOther = (position == otherHeaderPosition);

        holder.bind(tzInfo, isOther);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private boolean isSelectionCurrent() {
        return fragment.getSelectedTimeZone().equals(fragment.getCurrentTimeZone());
    }

    /**
     * Scans the whole list on every bind, so each row costs a pass over the list.
     */
    private boolean hasSelectedItem() {
        for (TimeZoneInfo tzInfo : items) {
            if (tzInfo.isPinned()) {
                return true;
            }
        }
        return false;
    }

    private boolean hasCurrentItem() {
        for (TimeZoneInfo tzInfo : items) {
            if (tzInfo.isDefaultZone()) {
                return true;
            }
        }
        return false;
    }
}
