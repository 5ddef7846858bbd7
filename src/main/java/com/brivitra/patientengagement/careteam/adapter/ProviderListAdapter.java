/*
 * Builds a sectioned list of care team providers from a ProviderListManager, mixing String section
 * headers and provider objects in one items list. setProviderRoster rebuilds that list in a fixed
 * order: highlighted, then standard, then secondary. getItemViewType, onCreateViewHolder and the
 * span size lookup all tell headers from providers by checking whether an item is a String. Header
 * text is chosen per section and includes the patient's nickname for a switched patient who has
 * one. Provider rows all share the click listener given to the constructor.
 */
package com.brivitra.patientengagement.careteam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.IListableProvider;
import com.brivitra.patientengagement.careteam.models.ProviderListManager;
import com.brivitra.patientengagement.careteam.view.CareTeamViewHolder;
import com.brivitra.patientengagement.careteam.view.ProviderListItemViewHolder;
import com.brivitra.patientengagement.careteam.view.SectionHeaderViewHolder;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ProviderListAdapter extends RecyclerView.Adapter {
    /**
     * View type codes. Items that are Strings use HEADER_VIEW_TYPE; every other item uses
     * PROVIDER_VIEW_TYPE.
     */
    private static int HEADER_VIEW_TYPE = 0;
    private static int PROVIDER_VIEW_TYPE = 1;
    private final Context context;
    private final PatientContext patientContext;
    private final View.OnClickListener clickListener;

    // Items backing the adapter: section header strings mixed with the providers listed under them.
    private List<Object> items;
    private ProviderListManager providerRoster;
    /**
     * Null unless the layout manager passed in is a GridLayoutManager. When null,
     * setProviderRoster skips installing a span size lookup.
     */
    private GridLayoutManager layoutManager;

    public ProviderListAdapter(PatientContext patientContext, View.OnClickListener clickListener, RecyclerView.LayoutManager layoutManager, Context context) {
        this.patientContext = patientContext;
        this.clickListener = clickListener;
        items = new ArrayList<>();
        this.context = context;

        this.layoutManager = null;
        if (layoutManager instanceof GridLayoutManager) {
            this.layoutManager = (GridLayoutManager) layoutManager;
        }
    }

    /**
     * Returns the live backing list. setProviderRoster swaps in a new list, so a reference taken
     * before that call no longer reflects what the adapter shows.
     */
    public List<Object> getItems() {
        return items;
    }

    // Method to set/update roster
    public void setProviderRoster(ProviderListManager providerRoster) {
        this.providerRoster = providerRoster;
        // A fresh list on every call, so items from a previous roster never carry over. A null
        // roster leaves the list empty and clears the display.
        items = new ArrayList<>();

        if (providerRoster == null) {
            notifyDataSetChanged();
            return;
        }

        ArrayList<IListableProvider> highlightedProviders = providerRoster.getHighlightedProviders();
        // The standard and secondary lists pass through excludeHighlighted before their emptiness
        // is checked, so the section flags below reflect the filtered lists.
        ArrayList<IListableProvider> visibleProviders = providerRoster.excludeHighlighted(providerRoster.getVisibleProviders());
        ArrayList<IListableProvider> secondaryProviders = providerRoster.excludeHighlighted(providerRoster.getSecondaryProviders());

        boolean hasHighlighted = !highlightedProviders.isEmpty();
        boolean hasStandard = !visibleProviders.isEmpty();
        boolean hasSecondary = !secondaryProviders.isEmpty();

        // First, if there are highlighted providers, we should display them first under the "in room" header.
        if (hasHighlighted) {
            items.add(getInRoomHeader());
            items.addAll(highlightedProviders);
        }

        // Next, we display the standard list of providers.
        if (hasStandard) {
            // The care team header is only needed when another section is shown as well
            if (hasHighlighted || hasSecondary) {
                // Example: 1 highlighted, 2 standard and 0 secondary providers give [in-room
                // header, H1, care team header, S1, S2]. With only standard providers, no header
                // is added at all.
                items.add(getStandardCareTeamHeader());
            }

            items.addAll(visibleProviders);
        }

        // Lastly, we add the secondary providers to the bottom of the list
        if (hasSecondary) {
            items.add(getAddedViaRtlsHeader());
            items.addAll(secondaryProviders);
        }

        // The span lookup is reinstalled on every roster update. It reads items only when asked,
        // so it follows the list just built.
        if (layoutManager != null) {
            configureSpanSize();
        }

        notifyDataSetChanged();
    }

    // Section that deals with populating the views in the holder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateCareTeamViewHolder(parent, viewType);
    }

    public CareTeamViewHolder onCreateCareTeamViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == HEADER_VIEW_TYPE) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_careteam_sectionheader, parent, false);
            return new SectionHeaderViewHolder(itemView);
        } else if (viewType == PROVIDER_VIEW_TYPE) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_careteam_providerlist_item, parent, false);
            // Only provider rows are clickable; header rows get no listener.
            itemView.setOnClickListener(clickListener);
            return new ProviderListItemViewHolder(itemView);
        } else {
            // Not reached for types coming from getItemViewType, which returns only the two codes
            // above.
            throw new IllegalArgumentException("Unexpected viewType parameter");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateCareTeamViewHolder only creates SectionHeaderViewHolder
        // and ProviderListItemViewHolder, both CareTeamViewHolder subclasses.
        onBindCareTeamViewHolder((CareTeamViewHolder) holder, position);
    }

    public void onBindCareTeamViewHolder(CareTeamViewHolder holder, int position) {
        holder.bind(items.get(position), patientContext);
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the same String test as the span lookup, so every header row is also full width.
        return items.get(position) instanceof String ? HEADER_VIEW_TYPE : PROVIDER_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Section headers span the whole row of the grid
    private void configureSpanSize() {
        if (layoutManager == null || providerRoster == null) {
            return;
        }

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (providerRoster == null) {
                    return 1;
                }

                // Example: with a span count of 3, a header returns 3 and fills its own row, while
                // each provider returns 1, so three providers share a row.
                boolean shouldSpanEntireRow = items.get(position) instanceof String;

                if (shouldSpanEntireRow) {
                    return layoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
    }

    // Section that contains methods to obtain the patient nickname in the section headers.
    private String getAddedViaRtlsHeader() {
        return getHeaderText(R.string.wp_care_team_list_providers_added_via_rtls_header_proxy,
                R.string.wp_care_team_list_providers_added_via_rtls_header);
    }

    private String getInRoomHeader() {
        return getHeaderText(R.string.wp_care_team_list_providers_currently_in_room_header_proxy,
                R.string.wp_care_team_list_providers_currently_in_room_header);
    }

    private String getStandardCareTeamHeader() {
        return getHeaderText(R.string.wp_care_team_list_providers_standard_care_team_header_proxy,
                R.string.wp_care_team_list_providers_standard_care_team_header);
    }

    private String getHeaderText(int proxyStringId, int standardStringId) {
        boolean nicknameExists = false;
        String nickname = null;

        // The nickname is used only when the patient has been switched, a patient is present and
        // the nickname is non-empty. In that case the proxy string is formatted with the nickname
        // as its argument. Otherwise the standard string is returned with no argument.
        if (patientContext.isPatientSwitched() && patientContext.getPatient() != null) {
            nickname = patientContext.getPatient().getNickname();
            nicknameExists = !StringUtils.isNullOrEmpty(nickname);
        }

        return nicknameExists ? context.getString(proxyStringId, nickname) : context.getString(standardStringId);
    }
}
