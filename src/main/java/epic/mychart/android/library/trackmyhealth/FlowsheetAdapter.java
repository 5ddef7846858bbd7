/*
 * Fills a RecyclerView from a list of Flowsheet items, where each FlowsheetSectionHeader becomes a
 * section header row and every other item becomes a tappable flowsheet cell. getItemViewType
 * returns 2 or 1 from that instanceof test, onCreateViewHolder inflates the layout for that code,
 * and onBindViewHolder casts the holder by the same test, so all three must stay in step. Tapping
 * a cell opens FlowsheetDetailActivity for that flowsheet.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.SectionHeaderViewHolder;

import java.util.List;

class FlowsheetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is kept by reference, so changing it afterwards needs a matching notify
     * call on the adapter.
     */
    private List<Flowsheet> flowsheets;
    public FlowsheetAdapter(List<Flowsheet> flowsheets) {
        this.flowsheets = flowsheets;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 2:
                View headerView = inflater.inflate(R.layout.wp_section_header_view_holder, parent, false);
                return new SectionHeaderViewHolder(headerView);
            case 1:
                View itemView = inflater.inflate(R.layout.wp_tmh_flowsheet_cell, parent, false);
                return new FlowsheetViewHolder(itemView);
            default:
                // Only 1 and 2 come from getItemViewType, so this null branch is reached only if
                // the two methods drift apart.
                return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Flowsheet flowsheet = flowsheets.get(position);
        // The cast is sound only because getItemViewType sent headers to type 2 and so to a
        // SectionHeaderViewHolder.
        if (flowsheet instanceof FlowsheetSectionHeader){
            ((SectionHeaderViewHolder) holder).setHeader(((FlowsheetSectionHeader)flowsheet).getTitle());
        } else {
            ((FlowsheetViewHolder) holder).bind(flowsheet, new FlowsheetViewHolder.OnFlowsheetClickListener() {
                @Override
                public void onFlowsheetClicked(Flowsheet flowsheet) {
                    // The context comes from the bound holder, because the adapter keeps no
                    // Context of its own.
                    openFlowsheet(((FlowsheetViewHolder) holder).getContext(), flowsheet);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return flowsheets.size();
    }

    @Override
    public int getItemViewType(int position) {
        Flowsheet flowsheet = flowsheets.get(position);
        if (flowsheet instanceof FlowsheetSectionHeader){
            return 2;
        }
        return 1;
    }

    private void openFlowsheet(Context context, Flowsheet flowsheet){
        Intent intent = FlowsheetDetailActivity.makeIntent(context, flowsheet);
        context.startActivity(intent);
    }
}
