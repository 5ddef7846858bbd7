package epic.mychart.android.library.healthadvisories;

import android.content.Context;
import android.util.MutableInt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.UiCompat;

import java.util.List;

public class HealthAdvisoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{


    /**
     * The view type values must match those returned by getItemViewType and handled in
     * onCreateViewHolder.
     */
    private static final int ADVISORY_VIEW = 0;
    private static final int HEADER_VIEW = 1;
    private List<HealthAdvisory> advisories;
    private Context context;

    /**
     * Create a new RecyclerViewAdapter which populates the list of advisories
     * and shows them all in one page
     *
     * @param advisories The list of advisories we are showing
     * @param context    Application context
     */
    public HealthAdvisoryAdapter(Context context, List<HealthAdvisory> advisories)
    {
        super();
        this.context = context;
        this.advisories = advisories;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        switch (viewType)
        {
            case ADVISORY_VIEW:
                view = inflater.inflate(R.layout.wp_had_item, parent, false);
                return new HealthAdvisoryViewHolder(view);
            case HEADER_VIEW:
                view = inflater.inflate(R.layout.wp_had_header, parent, false);
                return new HeaderViewHolder(view);
            default:
                // Only the two view types above are ever returned by getItemViewType, so this
                // branch is not reached.
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        //If we are looking at a dummy advisory we set up the header view
        HealthAdvisory advisory= advisories.get(position);
        // Header rows are DummyHealthAdvisory entries in the same list, so positions count headers
        // and advisories together and getItemViewType must agree with this check.
        if(advisory instanceof  DummyHealthAdvisory) {
            DummyHealthAdvisory dummyAdvisory = (DummyHealthAdvisory) advisory;
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // The padding dimension is rounded to whole pixels for the padded headers; the overdue
            // header is bound without it.
            int letterSpaceBetweenLines =
                    Math.round(context.getResources().getDimension(
                            R.dimen.wp_general_padding_half));
            if(dummyAdvisory.isOverdue()) {
                headerViewHolder.bindHeader(R.string.wp_advisory_over_due);
            }
            else if(dummyAdvisory.isDue()) {
                headerViewHolder.bindHeaderWithPadding(R.string.wp_advisory_due, letterSpaceBetweenLines);
            }
            else if (dummyAdvisory.isNotDue()) {
                headerViewHolder.bindHeaderWithPadding(R.string.wp_advisory_not_due, letterSpaceBetweenLines);
            } else if(dummyAdvisory.isPending()) {
                headerViewHolder.bindHeaderWithPadding(R.string.wp_advisory_pending, letterSpaceBetweenLines);
            }
            // A dummy entry matching none of the flags leaves the header holder with whatever text
            // it last showed.
            return;
        }
        HealthAdvisoryViewHolder viewHolder =
                (HealthAdvisoryViewHolder) holder;
        // This is the same element fetched above; the cast is valid because getItemViewType gave
        // ADVISORY_VIEW for this position.
        HealthAdvisory healthAdvisory =
                advisories.get(position);

        //Populate the text in the advisory
        bindAdvisory(viewHolder,
                healthAdvisory.getName(), healthAdvisory,
                healthAdvisory.getStatus(),
                new StringBuilder(HealthAdvisoryStatus.getLastDoneText(healthAdvisory, context)));
    }

    /**
     * Fill in the fields of the advisory
     *
     * @param viewHolder    The {@link HealthAdvisoryViewHolder} which needs to be filled in
     * @param title         The title of the advisory
     * @param advisory      The {@link HealthAdvisory} we are binding
     * @param overallStatus The {@link epic.mychart.android.library.healthadvisories.HealthAdvisory.Status}
     *                      of the advisory
     * @param lastDone      The text for the last done date field
     */
    private void bindAdvisory(HealthAdvisoryViewHolder viewHolder,
            String title,
            HealthAdvisory advisory,
            HealthAdvisory.Status overallStatus,
            StringBuilder lastDone)
    {
        StringBuilder status = new StringBuilder();
        StringBuilder date = new StringBuilder();
        // Unknown is the starting color; populateStatus keeps it when no branch sets a color, for
        // example the default status case.
        MutableInt statusColor = new MutableInt(R.color.wp_HealthAdvisory_Unknown);
        // populateStatus may clear lastDone when a completion date is pending, so lastDone must be
        // read after this call, not before.
        HealthAdvisoryStatus.populateStatus(advisory, context, status, date, statusColor, lastDone);
        HealthAdvisoryActions.MarkCompleteAction action = HealthAdvisoryActions.getMarkCompleteAction(advisory);
        viewHolder.bind(title, lastDone.toString(), status.toString(), UiCompat.getColorCompat(context.getResources(), statusColor.value), advisory.getTopicId(), action);
    }

    @Override
    public int getItemCount()
    {
        return advisories.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        if(advisories.get(position) instanceof  DummyHealthAdvisory) {
            return HEADER_VIEW;
        }
        return ADVISORY_VIEW;
    }

}
