/*
 * Binds the text header shown above sections of the event details list, taken either from a linked
 * medication group or from a plain title, and themed with section colors.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedicationDetails;

public class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
    private View itemView;
    private TextView headerText;

    public SectionHeaderViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;

        bindViews();
    }

    private void bindViews() {
        headerText = itemView.findViewById(R.id.event_details_med_admin_section_header_text);
    }

    /**
     * Bind header by the section's link type.
     */
    public void bindSection(MedicationDetails.LinkedMedication linkedMedicationSection, IPETheme theme) {
        // The header is shown only for a non-null section with a non-empty medication list, and
        // its text is the order link type's localized name; otherwise the header is hidden.
        if (linkedMedicationSection != null && linkedMedicationSection.getMedications() != null && linkedMedicationSection.getMedications().size() > 0) {
            headerText.setText(linkedMedicationSection.getOrderLinkType().getName(itemView.getContext()));
            headerText.setVisibility(View.VISIBLE);

            if (theme != null) {
                headerText.setBackgroundColor(theme.getSectionBackgroundColor());
                headerText.setTextColor(theme.getSectionTextColor());
            }

        } else {
            headerText.setVisibility(View.GONE);
        }
    }

    /**
     * Bind header by a title
     * @param title String that shows the title of the header.
     * @param theme Theme for the header.
     */
    public void bindTitle (String title, IPETheme theme) {
        // The title must be non-null and is uppercased. This method does not change visibility, so
        // a header hidden by bindSection stays hidden.
        headerText.setText(title.toUpperCase());
        if (theme != null) {
            headerText.setBackgroundColor(theme.getSectionBackgroundColor());
            headerText.setTextColor(theme.getSectionTextColor());
        }
    }
}
