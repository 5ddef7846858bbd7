package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

/**
 * A base RecyclerView.Adapter for use with Health Summary data. It is responsible for binding the
 * data to RecyclerView items (HealthSummaryViewHolders).
 */
public abstract class BaseHealthSummaryAdapter<T> extends RecyclerView.Adapter {

    /**
     * The context in which this adapter is running.
     */
    protected Context context;

    /**
     * The list of items to be displayed by this adapter.
     */
    protected List<T> items;

    /**
     * Creates a base health summary adapter.
     *
     * @param context The context in which the adapter is running.
     * @param items The items to be displayed by the adapter.
     */
    public BaseHealthSummaryAdapter(@NonNull Context context, @NonNull List<T> items) {
        this.context = context;
        // Keeps the caller's list itself rather than a copy, so clearing it in the fragment
        // changes what this adapter reports.
        this.items = items;
    }

    /**
     * Creates a HealthSummaryViewHolder to display an item in the current data set at the
     * specified position.
     *
     * @param parent The ViewGroup into which the new View will be added after it is bound to
     *               an adapter position.
     * @param viewType The view type of the new View.
     * @return A new HealthSummaryViewHolder that holds a View of the given view type.
     */
    @Override
    @NonNull
    public HealthSummaryViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.wp_hsu_cell, parent, false);
        return new HealthSummaryViewHolder(view);
    }

    /**
     * Binds the data from a T in the current data set to the HealthSummaryViewHolder at the
     * given position.
     *
     * @param viewHolder The HealthSummaryViewHolder to bind the data to.
     * @param position The position of the HealthSummaryViewHolder in the data set.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Safe only because onCreateViewHolder always creates HealthSummaryViewHolder instances.
        HealthSummaryViewHolder hsuViewHolder= (HealthSummaryViewHolder)viewHolder;
        final T item = items.get(position);
        // getName is called twice per bind, once for the title and again for the external data.
        hsuViewHolder.bindTitleAndSubtitle(getName(item), getNoteText(item));
        hsuViewHolder.setHealthSummaryIcon(getPriority(item));
        hsuViewHolder.bindExternalData(getOrganizationLabel(item), isExternal(item), getOrganizations(item), getName(item), context);
    }

    /**
     * Subclasses without community data keep this null default, so the view holder must accept a
     * null list.
     */
    protected List<OrganizationInfo> getOrganizations(@NonNull T item) {
        return null;
    }

    protected boolean isExternal(@NonNull T item) {
        return false;
    }

    protected String getOrganizationLabel(@NonNull T item) {
        return "";
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Generates the text to be used for the name of a cell from a given T.
     *
     * @param t The T from which to generate the text.
     * @return The text to be used for the name of the given T.
     */
    @NonNull
    protected abstract String getName(@NonNull T t);

    /**
     * Generates the text to be used for the note section of a cell from a given T.
     *
     * @param t The T from which to generate the text.
     * @return The text to be used for the note section of a cell from the given T.
     */
    @NonNull
    protected abstract String getNoteText(@NonNull T t);

    /**
     * Generates what priority a given cell should be.
     *
     * @param t The T from which to generate the priority level.
     * @return The priority level of the cell, 0 by default.
     */
    protected int getPriority(@NonNull T t) { return 0; }
}
