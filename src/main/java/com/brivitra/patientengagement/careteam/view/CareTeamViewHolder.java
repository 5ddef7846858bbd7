package com.brivitra.patientengagement.careteam.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Base view holder for the rows of the care team provider list; each row type binds its own item.
 */
public abstract class CareTeamViewHolder extends RecyclerView.ViewHolder {

    /**
     * Constructor for the CareTeamViewHolder.
     *
     * @param itemView The view to associate with this holder
     */
    public CareTeamViewHolder(final View itemView) {
        // RecyclerView.ViewHolder rejects a null itemView, so each row type must have its view
        // inflated before it builds its holder.
        super(itemView);
    }

    /**
     * Binds the given list item to this holder.
     *
     * @param o              The item to display.
     * @param patientContext The patient whose care team is shown.
     */
    public abstract void bind(final Object o, final PatientContext patientContext);
}
