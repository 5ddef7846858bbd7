package com.brivitra.patientengagement.problemlist.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.problemlist.R;

/**
 * {@link ProblemViewHolder} to bind to the "wp_problemlist_encounterspecificproblem_sectionheader.xml" layout.
 */
public class SectionHeaderViewHolder extends ProblemViewHolder {
    private final View headerView;
    private final TextView headerTextView;
    private final IPETheme theme;
    /**
     * Kept so applyTopPadding can resolve the dimension resource.
     */
    private final Context context;

    public SectionHeaderViewHolder(View headerViewIn, IPETheme themeIn, Context contextIn) {
        super(headerViewIn);

        headerView = headerViewIn;
        headerTextView = (TextView)headerViewIn.findViewById(R.id.wp_problemlist_sectionheader_textview);
        theme = themeIn;
        context = contextIn;
    }

    @Override
    public void bindTitle(String title) {
        headerTextView.setText(title);

        // With a null theme the text keeps the layout's default color.
        if(theme != null) {
            headerTextView.setTextColor(theme.getHeaderTextColor());
        }
    }

    /**
     * Intentionally a no-op so the adapter can call bindEducation on any holder.
     */
    @Override
    public void bindEducation(IInlineEducationSource educationSource, IComponentHost host, EncounterContext encounterContext, Fragment fragment) {
        // Do not inflate inline education for section headers.
    }

    /**
     * Applies vertical padding between the header view and what is above it.
     * This method should be called by a {@link com.brivitra.patientengagement.problemlist.adapter.ProblemListAdapter}
     *  when the {@link SectionHeaderViewHolder} is the "Other Problems" header placed after the principal problem.
     */
    public void applyTopPadding() {
        // Skips quietly when there is nothing to measure or pad.
        if (headerView == null || context == null || context.getResources() == null) {
            return;
        }

        // Only the top padding is replaced; left, right and bottom keep their current values. A
        // recycled holder keeps this padding when reused.
        int paddingTop = context.getResources().getDimensionPixelSize(R.dimen.wp_general_padding_double);
        headerView.setPadding(
                headerView.getPaddingLeft(),
                paddingTop,
                headerView.getPaddingRight(),
                headerView.getPaddingBottom()
        );
    }
}
