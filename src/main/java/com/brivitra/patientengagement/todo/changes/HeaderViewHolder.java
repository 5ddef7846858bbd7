/*
 * Binds a day-header label to its text view, recolouring it with the organization theme's header
 * text colour when a theme is present.
 */
package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;

public class HeaderViewHolder extends BaseViewHolder<String> {
    private TextView headerText;
    private PatientContext patientContext;

    @Override
    public void bind(String item) {
        setHeaderText(item);
    }

    public HeaderViewHolder(View view, PatientContext context) {
        super(view);
        patientContext = context;
        headerText = (TextView) view.findViewById(R.id.wp_header_text);
    }

    public void setHeaderText(String text) {
        headerText.setText(text);
        // Each link of the chain may be absent; in that case the text keeps the colour defined in
        // the layout.
        if (patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            headerText.setTextColor(patientContext.getOrganization().getTheme().getHeaderTextColor());
        }
    }
}
