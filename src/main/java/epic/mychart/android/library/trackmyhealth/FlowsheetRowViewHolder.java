/*
 * Displays one flowsheet reading as a row in a RecyclerView, with its date, its time and its
 * value, plus a slash and a second value when the reading is a FlowsheetTwoReadings. The
 * constructor looks up the child views once and makes this holder the click listener of the row
 * root. bind then stores the flowsheet, row, reading and listener, so that onClick can hand those
 * same objects back through OnRowClickListener. Text colors mark abnormal values, and the
 * background color marks whether the reading can be edited.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

/**
 * View holder for a flowsheet row item.
 */
class FlowsheetRowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * These four fields hold whatever bind last received. Before the first bind they are null, so
     * a click at that point does nothing because listener is null.
     */
    private Flowsheet flowsheet;
    private FlowsheetRowWithReadings row;
    private FlowsheetReading reading;
    private OnRowClickListener listener;

    private View rootView;
    private TextView dateText;
    private TextView timeText;
    private TextView readingText;
    private TextView slashText;
    private TextView readingTwoText;

    /**
     * Creates a new instance.
     * @param itemView The view for this row.
     */
    public FlowsheetRowViewHolder(View itemView) {
        super(itemView);

        rootView = itemView.findViewById(R.id.wp_flowsheet_row_detail_root);
        dateText = (TextView)itemView.findViewById(R.id.wp_flowsheet_row_date);
        timeText = (TextView)itemView.findViewById(R.id.wp_flowsheet_row_time);
        readingText = (TextView)itemView.findViewById(R.id.wp_flowsheet_row_detail_reading);
        slashText = (TextView)itemView.findViewById(R.id.wp_flowsheet_row_detail_slash);
        readingTwoText = (TextView)itemView.findViewById(R.id.wp_flowsheet_row_detail_reading2);

        rootView.setOnClickListener(this);
    }

    /**
     * Bind a reading to this view.
     * @param flowsheet The parent flowsheet.
     * @param row The containing row.
     * @param reading The reading to display.
     * @param listener The row click listener.
     */
    void bind(Flowsheet flowsheet, FlowsheetRowWithReadings row, FlowsheetReading reading, OnRowClickListener listener) {
        this.flowsheet = flowsheet;
        this.row = row;
        this.reading = reading;
        this.listener = listener;

        // Date and time both come from the same taken instant, formatted in two styles.
        dateText.setText(DateUtil.formatStyled(getContext(), reading.getInstantTaken(), DateUtil.DateStyle.DAY_IN_WEEK_AND_MONTH));
        timeText.setText(DateUtil.formatStyled(getContext(), reading.getInstantTaken(), DateUtil.DateStyle.TIME));

        readingText.setTextColor(TrackMyHealthHelper.getValueColor(getContext(), reading.isAbnormal()));
        // The row's decimal count is passed so the value shows with the precision that row
        // defines.
        readingText.setText(reading.getDisplayValue(true, row.getDecimals()));

        final boolean isTwoReadings = reading instanceof FlowsheetTwoReadings;

        // The slash and the second value are set visible or gone on every bind, because a recycled
        // holder may last have shown the other kind of reading.
        if (isTwoReadings) {
            slashText.setVisibility(View.VISIBLE);
            readingTwoText.setVisibility(View.VISIBLE);

            readingTwoText.setTextColor(TrackMyHealthHelper.getValueColor(getContext(), ((FlowsheetTwoReadings)reading).isSecondAbnormal()));
            readingTwoText.setText(((FlowsheetTwoReadings)reading).formatValue(true, row.getDecimals()));
        }
        else {
            slashText.setVisibility(View.GONE);
            readingTwoText.setVisibility(View.GONE);
        }

        // A two-value reading whose own flag says it is not editable still counts as editable when
        // isStringValue returns true. This choice only affects the background color.
        boolean editable = reading.isEditable();
        if (!editable && isTwoReadings) {
            editable = ((FlowsheetTwoReadings)reading).isStringValue();
        }

        rootView.setBackgroundResource(editable ? R.color.wp_tmh_row_editable : R.color.wp_tmh_row_noneditable);
    }

    /**
     * Any child view gives the same context, since all of them belong to this item view.
     */
    private Context getContext() {
        return dateText.getContext();
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onRowClicked(flowsheet, row, reading);
        }
    }

    /**
     * Provides a way for this view to communicate row clicks back to the list adapter.
     */
    interface OnRowClickListener {
        void onRowClicked(Flowsheet flowsheet, FlowsheetRowWithReadings row, FlowsheetReading reading);
    }
}
