/*
 * Shows one linked medication group as a card. It has an optional link-type label and one nested
 * standard medication cell per medication in the group. setHost must be called before bindGroup,
 * because bindGroup passes the stored host, fragment and encounter context to each cell that has
 * education. The adapter calls them in that order.
 */
package com.brivitra.patientengagement.medications.viewholder;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.model.LinkedMedicationGroup;
import com.brivitra.patientengagement.medications.model.Medication;
import com.brivitra.patientengagement.medications.model.OrderLinkType;

public class LinkedMedicationViewHolder extends BaseViewHolder<LinkedMedicationGroup>{
    private final LinearLayout container;
    private final TextView label;
    private final Context context;
    private IComponentHost componentHost;
    private Fragment fragment;
    private EncounterContext encounterContext;

    /**
     * The label text color is set once here, since binding changes only the text and visibility.
     */
    public LinkedMedicationViewHolder(View itemView, Context context) {
        super(itemView);
        this.label = itemView.findViewById(R.id.wp_linked_cell_label);
        this.label.setTextColor(Color.DKGRAY);
        this.container = itemView.findViewById(R.id.wp_linked_cell_container);
        this.context = context;
    }

    @SuppressWarnings("Annotator")
    public void bindGroup(LinkedMedicationGroup group){
        if(group == null) return;
        // The holder is reused for other groups. Clearing first keeps cells from a previous group
        // from piling up.
        this.container.removeAllViews();
        setLinkTypeLabel(group.getLinkType());
        for(Medication med : group.getMedications()){
            // Inflated against the container so its layout params fit, but attached only by the
            // addView call below.
            View cell = LayoutInflater.from(context).inflate(R.layout.wp_med_encounterspecific_standard_constraintlayout, container, false);
            // Each nested cell gets its own throwaway MedicationViewHolder, used only to fill that
            // cell's views.
            MedicationViewHolder viewHolder = new MedicationViewHolder(cell, this.context);
            viewHolder.bindMedication(med);
            if(med.hasEducationSource()){
                viewHolder.bindEducation(med, componentHost, encounterContext, fragment);
            }

            this.container.addView(cell);
        }
    }

    /**
     * Only OR and AND produce a label. BLANK and FOLLOWED_BY leave labelText as "", so the label
     * is hidden.
     */
    private void setLinkTypeLabel(OrderLinkType linkType){
        String labelText = "";
        switch(linkType){
            case OR:
                labelText = context.getString(R.string.wp_medications_encounterspecific_linked_medication_or_label);
                break;
            case AND:
                labelText = context.getString(R.string.wp_medications_encounterspecific_linked_medication_and_label);
                break;
            case BLANK:
            case FOLLOWED_BY:
                // no label for these link types; the text stays ""
        }

        // Hiding with GONE removes the label's space from the card, so unlabeled groups take up no
        // extra height.
        if(StringUtils.isEmpty(labelText)){
            label.setVisibility(View.GONE);
        } else{
            label.setText(labelText);
            label.setVisibility(View.VISIBLE);
        }
    }

    public void setHost(IComponentHost componentHost, Fragment fragment, EncounterContext encounterContext){
        this.componentHost = componentHost;
        this.fragment = fragment;
        this.encounterContext = encounterContext;
    }
}
