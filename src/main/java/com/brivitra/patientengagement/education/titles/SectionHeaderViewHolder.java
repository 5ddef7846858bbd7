/*
 * Wraps a bare TextView as a section heading row. It colours the text from the theme once at
 * creation, and the adapter sets the heading text on each bind.
 */
package com.brivitra.patientengagement.education.titles;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;

class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleView;

    SectionHeaderViewHolder(TextView itemView, IPETheme theme) {
        super(itemView);
        titleView = itemView;

        titleView.setTextColor(theme.getHeaderTextColor());
    }

    void setTitleRes(int titleRes) {
        titleView.setText(titleRes);
    }
}
