/*
 * Shows a procedure name in a row and can also enable inline education for it. The name can come
 * from a Procedure object or a plain string; both write to the same text view.
 * setupInlineEducation binds the education view and makes the whole row container load education
 * when tapped.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.Procedure;

public class ProcedureViewHolder extends RecyclerView.ViewHolder {
    private TextView procedureNameView;
    private InlineEducationView inlineEducationView;
    private ConstraintLayout containerView;

    public ProcedureViewHolder(View itemView) {
        super(itemView);
        this.procedureNameView = itemView.findViewById(R.id.event_details_appointment_procedure_name);
        this.inlineEducationView = itemView.findViewById(R.id.event_details_appointment_procedure_inlineeducation);
        this.containerView = itemView.findViewById(R.id.event_details_appointment_container);
    }

    /**
     * The procedure must be non-null; only its name is used.
     */
    public void bindProcedure(Procedure procedure) {
        this.procedureNameView.setText(procedure.getName());
    }

    public void setProcedureName(String name) {
        procedureNameView.setText(name);
    }

    /**
     * The encounter context fills two parameters of bindWithFragment. The education view is made
     * visible only here, so rows that are never set up keep the view's layout-default visibility.
     */
    public void setupInlineEducation(IInlineEducationSource source, IComponentHost componentHost, EncounterContext encounterContext, Fragment fragmentToNotify) {
        inlineEducationView.bindWithFragment(source, componentHost, encounterContext, encounterContext, fragmentToNotify);
        containerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inlineEducationView.loadEducation();
            }
        });
        inlineEducationView.setVisibility(View.VISIBLE);
    }
}
