/*
 * Adapts a flowsheet row's readings to a RecyclerView: section-header entries get a header view
 * and every other reading gets a row detail cell. Tapping a reading opens the add-readings screen
 * with all readings taken at that instant, editable or read-only according to the reading. The
 * result is delivered to the owning fragment.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.SectionHeaderViewHolder;

import java.util.HashMap;
import java.util.List;

/**
 * Keeps the fragment so a click can start an activity for a result through it.
 */
class FlowsheetReadingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Fragment fragment;
    private Flowsheet flowsheet;
    private FlowsheetRowWithReadings rowWithReadings;
    private List<FlowsheetReading> readings;

    public FlowsheetReadingAdapter(@NonNull Fragment fragment, @NonNull Flowsheet flowsheet, @NonNull FlowsheetRowWithReadings flowsheetRow, @NonNull List<FlowsheetReading> readings) {
        this.fragment = fragment;
        this.flowsheet = flowsheet;
        this.rowWithReadings = flowsheetRow;
        this.readings = readings;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only returns 1 or 2, so one of these cases runs for every position.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 1: {
                View view = inflater.inflate(R.layout.wp_tmh_flowsheet_row_detail_cell, parent, false);
                viewHolder = new FlowsheetRowViewHolder(view);
                break;
            }
            case 2: {
                View sectionView = inflater.inflate(R.layout.wp_section_header_view_holder, parent, false);
                viewHolder = new SectionHeaderViewHolder(sectionView);
                break;
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header test matches getItemViewType's, so the holder cast below fits the view type
        // created for this position.
        FlowsheetReading reading = readings.get(position);

        if (reading instanceof FlowsheetReadingSectionHeader) {
            ((SectionHeaderViewHolder) holder).setHeaderWithContextPadding(((FlowsheetReadingSectionHeader) reading).getHeaderText(fragment.getContext()), fragment.getContext());
        } else {
            FlowsheetRowViewHolder.OnRowClickListener listener = new FlowsheetRowViewHolder.OnRowClickListener() {
                @Override
                public void onRowClicked(Flowsheet flowsheet, FlowsheetRowWithReadings row, FlowsheetReading reading) {
                    // A two-value reading that is not editable is still opened editable when it
                    // holds a string value. For example, isEditable false with isStringValue true
                    // passes false as the final argument.
                    boolean editable = reading.isEditable();
                    if (!editable && reading instanceof FlowsheetTwoReadings) {
                        editable = ((FlowsheetTwoReadings) reading).isStringValue();
                    }

                    // Gathers the readings from every row of the flowsheet taken at this reading's
                    // instant, so the screen shows them together.
                    HashMap<String, FlowsheetReading> rows = TrackMyHealthHelper.getReadingsAtDate(flowsheet, reading.getInstantTaken());
                    // Uses the adapter's own flowsheet field, not the callback's flowsheet
                    // parameter.
                    Intent intent = AddFlowsheetReadingsActivity.createIntent(fragment.getContext(), FlowsheetReadingAdapter.this.flowsheet, reading.getInstantTaken(), rows, !editable);
                    // The detail fragment's edit request code is used so that fragment can
                    // recognise the result.
                    fragment.startActivityForResult(intent, FlowsheetRowDetailFragment.REQUEST_EDIT_READINGS);
                }
            };

            ((FlowsheetRowViewHolder) holder).bind(flowsheet, rowWithReadings, reading, listener);
        }
    }

    @Override
    public int getItemCount() {
        return readings.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header entries map to type 2 and all other readings to type 1, matching the cases in
        // onCreateViewHolder.
        return readings.get(position) instanceof FlowsheetReadingSectionHeader ? 2 : 1;
    }
}
