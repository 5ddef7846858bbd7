/*
 * Adapts the fragment's mixed list of health summary items to a RecyclerView. getItemViewType maps
 * each item to a view type, onCreateViewHolder inflates the matching holder, and onBindViewHolder
 * fills it. Immunizations get name, dates, priority icon and external data; screenings are bound
 * by ScreeningViewHolder; placeholder rows get no binding. getName and getNoteText give an empty
 * string for anything that is not an Immunization.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

public class ImmunizationAdapter extends BaseHealthSummaryAdapter<HealthSummaryItem> {

    public ImmunizationAdapter(Context context, List items) {
        super(context, items);
    }
    @Override
    protected String getName(HealthSummaryItem item) {
        // Non-immunization items, null included, give an empty name.
        return item != null && item instanceof Immunization ? ((Immunization)item).getName() : "";
    }

    @Override
    protected String getNoteText(HealthSummaryItem item) {
        if (item == null || !(item instanceof Immunization)) {
            return "";
        }

        Immunization immunization = (Immunization) item;
        String dates = "";
        // No dates gives an empty subtitle, which bindTitleAndSubtitle hides.
        if (immunization.getDates().size() <= 0) {
            return dates;
        }

        // The first date goes in before the loop so the separator falls only between dates: dates
        // d1, d2, d3 give "d1", separator, "d2", separator, "d3", with none trailing.
        StringBuilder sb = new StringBuilder();
        sb.append(DateUtil.formatDate(context, immunization.getDates().get(0)));

        for (int i = 1; i < immunization.getDates().size(); i++) {
            sb.append(BrandingStrings.getString(context, BrandingStrings.BrandingStringType.ListSeparatorPrimary));
            sb.append(DateUtil.formatDate(context, immunization.getDates().get(i)));
        }
        dates = sb.toString();

        return dates;
    }

    @Override
    public HealthSummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Cases must match the values from getItemViewType; type 0 uses the base adapter's holder.
        switch (viewType) {
            case 0:
                return super.onCreateViewHolder(parent, viewType);

            case 1:
                v = LayoutInflater.from(context).inflate(R.layout.wp_hsu_screening, parent, false);
                return new ScreeningViewHolder(v);

            // Covers type 2: the placeholder item and null entries.
            default:
                v = LayoutInflater.from(context).inflate(R.layout.wp_hsu_no_immunizations_notice, parent, false);
                return new NoImmunizationsViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder created above is a HealthSummaryViewHolder or a
        // subclass.
        HealthSummaryViewHolder viewHolder = (HealthSummaryViewHolder) holder;
        HealthSummaryItem healthSummaryItem = items.get(position);
        // Null entries are left as inflated.
        if (healthSummaryItem == null) {
            return;
        }

        if (healthSummaryItem instanceof Immunization) {
            Immunization item = (Immunization) healthSummaryItem;
            // bind title and formatted dates
            viewHolder.bindTitleAndSubtitle(getName(item), getNoteText(item));
            // bind priority icon (if priorities are available)
            viewHolder.setHealthSummaryIcon(getPriority(item));
            // bind external datasource (if external data is available)
            viewHolder.bindExternalData(getOrganizationLabel(item), isExternal(item), getOrganizations(item), getName(item), context);
        } else if (healthSummaryItem instanceof Screening) {
            Screening item = (Screening) healthSummaryItem;
            // Screening items get view type 1, which creates a ScreeningViewHolder, so this cast
            // holds.
            ScreeningViewHolder screeningViewHolder = (ScreeningViewHolder) viewHolder;
            screeningViewHolder.bindScreening(item, context);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null or any other class falls through to type 2, the no-immunizations layout.
        HealthSummaryItem healthSummaryItem = items.get(position);
        if (healthSummaryItem != null) {
            if (healthSummaryItem instanceof Immunization) {
                return 0;
            } else if (healthSummaryItem instanceof Screening) {
                return 1;
            }
        }
        return 2;
    }
}
