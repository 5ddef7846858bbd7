/*
 * Shows one flowsheet in a RecyclerView list: its name as the title, a subtitle that joins the
 * names of its displayed rows, and optional start and end dates. The constructor finds the child
 * views, makes the root clickable and reads the list separator from the branding strings once.
 * bind fills the views and stores the flowsheet and listener that onClick uses. buildSubtitle
 * walks the display row groups, and when the flowsheet has a row pair it merges a systolic row and
 * a diastolic row into one blood pressure label.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Map;

/**
 * ViewHolder class for displaying flowsheets in a list.
 */
class FlowsheetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Flowsheet flowsheet;
    private OnFlowsheetClickListener listener;

    private View rootView;
    private TextView titleText;
    private TextView subtitleText;
    private View startDateRoot;
    private TextView startDateText;
    private View endDateRoot;
    private TextView endDateText;
    /**
     * Read once per holder; appendPart places it between subtitle parts.
     */
    private String separator;

    /**
     * Creates a new instance.
     * @param itemView The item view.
     */
    public FlowsheetViewHolder(View itemView) {
        super(itemView);

        rootView = itemView.findViewById(R.id.wp_flowsheet_root);
        titleText = (TextView)itemView.findViewById(R.id.wp_flowsheet_title);
        subtitleText = (TextView)itemView.findViewById(R.id.wp_flowsheet_subtitle);
        startDateRoot = itemView.findViewById(R.id.wp_flowsheet_start_date_root);
        startDateText = (TextView)itemView.findViewById(R.id.wp_flowsheet_start_date);
        endDateRoot = itemView.findViewById(R.id.wp_flowsheet_end_date_root);
        endDateText = (TextView)itemView.findViewById(R.id.wp_flowsheet_end_date);
        rootView.setOnClickListener(this);

        separator = BrandingStrings.getString(itemView.getContext(), BrandingStrings.BrandingStringType.ListSeparatorPrimary);
    }

    /**
     * Binds a flowsheet to this view holder.
     * @param flowsheet The flowsheet to display.
     * @param listener The click listener.
     */
    void bind(Flowsheet flowsheet, OnFlowsheetClickListener listener) {
        this.flowsheet = flowsheet;
        this.listener = listener;

        final String title = this.flowsheet.getName();
        final String subtitle = buildSubtitle(this.flowsheet);

        titleText.setText(title);

        // An empty subtitle hides the view; a non-empty one shows it again, as a recycled holder
        // may have hidden it before.
        if (!StringUtils.isNullOrEmpty(subtitle)) {
            subtitleText.setText(subtitle);
            subtitleText.setVisibility(View.VISIBLE);
        }
        else {
            subtitleText.setVisibility(View.GONE);
        }

        // Each date block is shown or hidden on every bind, so a recycled holder never keeps a
        // date from an earlier flowsheet.
        if (flowsheet.getStartDate() != null) {
            final String startDateStr = DateUtil.formatStyled(getContext(), flowsheet.getStartDate(), DateUtil.DateStyle.LONG);
            startDateText.setText(startDateStr);
            startDateRoot.setVisibility(View.VISIBLE);
        }
        else {
            startDateRoot.setVisibility(View.GONE);
        }

        if (flowsheet.getEndDate() != null) {
            final String endDateStr = DateUtil.formatStyled(getContext(), flowsheet.getEndDate(), DateUtil.DateStyle.LONG);
            endDateText.setText(endDateStr);
            endDateRoot.setVisibility(View.VISIBLE);
        }
        else {
            endDateRoot.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onFlowsheetClicked(flowsheet);
        }
    }

    public Context getContext() {
        return rootView.getContext();
    }

    /**
     * Example: a group with rows Weight, Systolic and Diastolic on a flowsheet that has a row pair
     * gives "Weight", then the blood pressure string once the diastolic row is reached, joined by
     * the separator. Without the row pair, all three names are appended.
     */
    private String buildSubtitle(Flowsheet flowsheet) {
        StringBuilder subtitle = new StringBuilder();

        Map<String, FlowsheetRow> rows = flowsheet.getRowMap();
        // When this is false, systolic and diastolic rows are named like any other row.
        boolean considerSystolicDiastolic = flowsheet.hasRowPair();

        for (FlowsheetRowGroup rowGroup : flowsheet.getDisplayRowGroups()) {
            // The flags are reset for each group, so a systolic row in one group never pairs with
            // a diastolic row in another. An unmatched half adds nothing to the subtitle.
            boolean hasSystolic = false;
            boolean hasDiastolic = false;

            for (String rowKey : rowGroup.getRowIds()) {
                // Each id listed in a group must be a key in the row map, because the row is used
                // without a null check.
                FlowsheetRow row = rows.get(rowKey);
                if (!considerSystolicDiastolic || (!row.isSystolic() && !row.isDiastolic())) {
                    appendPart(subtitle, row.getName());
                    continue;
                }

                if (row.isSystolic()) {
                    hasSystolic = true;
                }
                else if (row.isDiastolic()) {
                    hasDiastolic = true;
                }

                // Clearing both flags after appending lets a later pair in the same group add
                // another label. Two systolic rows followed by one diastolic row still give a
                // single label.
                if (hasSystolic && hasDiastolic) {
                    // We have both the systolic and diastolic, so use "Blood Pressure" as the name.
                    appendPart(subtitle, getContext().getString(R.string.wp_flowsheet_blood_pressure));
                    hasSystolic = false;
                    hasDiastolic = false;
                }
            }
        }

        return subtitle.toString();
    }

    /**
     * The separator goes only between parts, so the subtitle never starts with it and an empty
     * builder gets the first part bare.
     */
    private void appendPart(StringBuilder subtitle, String part) {
        if (subtitle.length() != 0) {
            subtitle.append(separator);
        }

        subtitle.append(part);
    }

    /**
     * Provides a way for this holder to communicate clicks to the containing list.
     */
    interface OnFlowsheetClickListener {
        void onFlowsheetClicked(Flowsheet item);
    }
}
