/*
 * Sets the binding contract shared by both problem list cell types, so the adapter can call
 * bindTitle on every row and bindEducation on problem rows without knowing which subclass it
 * holds.
 */
package com.brivitra.patientengagement.problemlist.viewholder;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;

/**
 * Abstract class for cells in the {@link com.brivitra.patientengagement.problemlist.adapter.ProblemListAdapter}
 */
public abstract class ProblemViewHolder extends RecyclerView.ViewHolder{
    private View view;

    /**
     * The constructor is package-private, so only view holders in this package can extend this
     * class.
     */
    ProblemViewHolder(View viewIn) {
        super(viewIn);
        view = viewIn;
    }

    public abstract void bindTitle(String title);

    public abstract void bindEducation(IInlineEducationSource educationSource,
                                       IComponentHost host,
                                       EncounterContext encounterContext,
                                       Fragment fragment);
}
