/*
 * Shows a section header's title. It uses the theme's text color when a theme is present and adds
 * double top padding when the adapter asks for it. The adapter asks for it for every header not at
 * position 0.
 */
package com.brivitra.patientengagement.medications.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.medications.R;

public class SectionHeaderViewHolder extends BaseViewHolder<String> {
    private final View headerView;
    private final TextView titleView;
    private final IPETheme theme;
    private final Context context;

    public SectionHeaderViewHolder(View headerView, IPETheme theme, Context context) {
        super(headerView);
        this.headerView = headerView;
        this.titleView = headerView.findViewById(R.id.wp_sectionheader_textview);
        this.theme = theme;
        this.context = context;
    }

    /**
     * A null theme leaves the layout's own text color in place.
     */
    public void setTitle(String title) {
        this.titleView.setText(title);
        if (theme != null) {
            titleView.setTextColor(theme.getTextColor());
        }
    }

    //Section headers have more padding at the top unless they are the first thing in the list
    public void setTitleWithPadding(String name, boolean addSpace){
        this.setTitle(name);
        if(addSpace){
            applyTopPadding();
        }
    }

    /**
     * Returns without changes if the view, the context or its resources are missing.
     */
    private void applyTopPadding() {
        if (headerView == null ||
                context == null ||
                context.getResources() == null) return;

        int padding = context.getResources().getDimensionPixelSize(R.dimen.wp_general_padding_double);
        // Only the top padding changes. Left, right and bottom keep their current values.
        headerView.setPadding(
                headerView.getPaddingLeft(),
                padding,
                headerView.getPaddingRight(),
                headerView.getPaddingBottom());
    }
}
