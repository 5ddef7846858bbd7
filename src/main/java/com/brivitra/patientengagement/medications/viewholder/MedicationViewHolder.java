/*
 * Fills a standard medication cell with the name and a one-line details string built from the
 * dose, units, route and frequency. When the medication has education, bindEducation wires the
 * inline education view and makes the name area load education on click. The name area's content
 * description is set from the text already shown, so bindMedication has to run first.
 */
package com.brivitra.patientengagement.medications.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.model.Medication;

public class MedicationViewHolder extends BaseViewHolder<Medication>{
    private final TextView titleView;
    private final TextView detailsView;
    private final InlineEducationView educationView;
    private final ConstraintLayout nameContainer;
    private final Context context;

    public MedicationViewHolder(View itemView, Context context) {
        super(itemView);
        titleView = itemView.findViewById(R.id.wp_standard_cell_title);
        detailsView = itemView.findViewById(R.id.wp_standard_cell_details);
        educationView = itemView.findViewById(R.id.wp_medication_cell_inlineeducation);
        nameContainer = itemView.findViewById(R.id.wp_medication_cell_name_container);
        this.context = context;
    }

    public void bindMedication(Medication medication){
        // Returns for a null medication and leaves the views as they were.
        if(medication == null) return;

        titleView.setText(medication.getName());

        String medDetails = formatDetails(context, medication.getDose(), medication.getDoseUnits(), medication.getRoute(), medication.getFrequency());
        detailsView.setText(medDetails);
    }

    /**
     * Fills a string resource with the four parts, trims it, then collapses any run of two or more
     * spaces into one. For example, "5 mg  Daily" becomes "5 mg Daily". Returns "" when there is
     * no context.
     */
    private String formatDetails(Context context, String dose, String doseUnits, String route, String frequency){
        if(context == null) return "";

        String built = context.getString(R.string.wp_medications_encounterspecific_medication_detail_label, dose, doseUnits, route, frequency).trim();
        built = built.replaceAll(" {2,}", " ");
        return built;
    }

    @SuppressWarnings("Annotator")
    public void bindEducation(IInlineEducationSource source, IComponentHost host, EncounterContext context, Fragment fragment){
        educationView.bindWithFragment(source, host, context, context, fragment);
        // Education is loaded only when the user taps the name area.
        nameContainer.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                educationView.loadEducation();
            }
        });
        educationView.setVisibility(View.VISIBLE);

        // The title, details and education texts are joined with no separator. They are read after
        // bindMedication has set the first two.
        String accessibilityDescriptor = titleView.getText().toString();
        accessibilityDescriptor += detailsView.getText().toString();
        accessibilityDescriptor += educationView.getAccessibilityText();

        nameContainer.setContentDescription(accessibilityDescriptor);
    }
}
