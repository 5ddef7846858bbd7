/*
 * Binds one problem row. bindTitle sets the problem text, and bindEducation, which the adapter
 * calls only for problems with an education source, attaches the inline education view, makes the
 * whole cell clickable to load it, and shows it.
 */
package com.brivitra.patientengagement.problemlist.viewholder;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.problemlist.R;

/**
 * {@link ProblemViewHolder} to bind to the "wp_problemlist_encounterspecificproblem_cell.xml" layout.
 */
public class ProblemCellViewHolder extends ProblemViewHolder {
    private final TextView problemText;
    private final InlineEducationView inlineEducationView;
    private final ConstraintLayout cellLayout;

    public ProblemCellViewHolder(View viewIn) {
        super(viewIn);

        problemText = (TextView)viewIn.findViewById(R.id.wp_problemlist_encounterspecific_problemtext);
        inlineEducationView = (InlineEducationView) viewIn.findViewById(R.id.wp_problemlist_inlineeducation);
        cellLayout = (ConstraintLayout)viewIn.findViewById(R.id.wp_problemlist_cell);
    }

    @Override
    public void bindTitle(String title) {
        problemText.setText(title);
    }

    @Override
    public void bindEducation(IInlineEducationSource educationSource, IComponentHost host, EncounterContext encounterContext, Fragment fragment) {
        // The same encounterContext fills two argument slots of bindWithFragment.
        inlineEducationView.bindWithFragment(educationSource, host, encounterContext, encounterContext, fragment);

        // The listener is set on the whole cell layout, so a tap anywhere in the row loads the
        // education, not only a tap on the education view itself.
        cellLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        inlineEducationView.loadEducation();
                    }
                }
        );

        // Visibility changes only on this path, and bindTitle leaves it untouched.
        inlineEducationView.setVisibility(View.VISIBLE);
    }
}
