/*
 * Shows event instructions in one row, either as plain text or as rendered HTML, with exactly one
 * of the two views visible after each bind.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.R;

public class InstructionsViewHolder extends RecyclerView.ViewHolder {
    private View itemView;
    private TextView plainTextView;
    private FrameLayout htmlContainer;

    public InstructionsViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        bindViews();
    }

    private void bindViews() {
        plainTextView = itemView.findViewById(R.id.wp_event_details_plain_text_instructions);
        htmlContainer = itemView.findViewById(R.id.wp_event_details_html_instructions_container);
    }

    /**
     * Hides the HTML container but leaves its web view attached, so a later bindHtml still
     * replaces that view.
     */
    public void bindPlainText(String instructions) {
        htmlContainer.setVisibility(View.GONE);
        plainTextView.setVisibility(View.VISIBLE);
        plainTextView.setText(instructions);
    }

    /**
     * A new HTML view is added on every bind after old ones are removed. Rebinding a recycled
     * holder therefore replaces the web view in the container.
     */
    public void bindHtml(String instructions, EncounterContext encounterContext) {
        // The HTML is loaded into the new view before the view is attached to the container.
        AppointmentInstructionsHTMLView htmlView = new AppointmentInstructionsHTMLView(itemView.getContext());
        htmlView.loadHtml(instructions, encounterContext);
        // The plain text view is hidden rather than cleared, so its old text stays set but is not
        // visible.
        plainTextView.setVisibility(View.GONE);
        htmlContainer.setVisibility(View.VISIBLE);
        htmlContainer.removeAllViews();
        htmlContainer.addView(htmlView);
    }
}
