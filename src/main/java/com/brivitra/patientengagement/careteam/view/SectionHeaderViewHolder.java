package com.brivitra.patientengagement.careteam.view;

import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * Care team view holder responsible for displaying the section heading in the list of provider
 */
public class SectionHeaderViewHolder extends CareTeamViewHolder {
    private final TextView headerText;

    /**
     * Constructor for the SectionHeaderViewHolder.
     *
     * @param itemView The view to associate with this holder
     */
    public SectionHeaderViewHolder(final View itemView) {
        super(itemView);
        headerText = (TextView) itemView.findViewById(R.id.wp_careteam_sectionheader_textview);
    }

    /**
     * Bind method that binds the provided string to the header text view
     *
     * @param o Object containing the string to display.
     */
    @Override
    public void bind(final Object o, final PatientContext patientContext) {
        // Anything that isn't a String is ignored, and the old text stays.
        String headerStr = o instanceof String ? (String) o : null;

        if (headerStr == null) {
            return;
        }

        headerText.setText(headerStr);
        headerText.setContentDescription(headerStr);
        IPEOrganization organization = patientContext.getOrganization();
        IPETheme theme = organization != null ? organization.getTheme() : null;
        // Without a theme, the text keeps whatever color it already had, which on a reused holder
        // may be a color set earlier.
        if (theme != null) {
            headerText.setTextColor(theme.getBrandColor());
        }
    }
}
