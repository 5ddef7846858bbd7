/*
 * Turns one medication-administration event into a flat row list for a RecyclerView. buildSections
 * groups row types into Sections: an event header section first, then a section of the top-level
 * medications, then one section per linked-medication group, optionally led by a section header
 * row. Adapter callbacks find a position's row by walking the sections' cumulative sizes.
 * getMedInfoAt and getLinkedMedicationGroupAt resolve row data by walking the same rows in step
 * with the details' medication lists, so they and buildSections must skip exactly the same groups.
 * setDetails swaps in new details, rebuilds the sections and refreshes the list.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.details;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.MedicationCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.ProviderCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedicationDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedicationDetails.LinkedMedication;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedicationDetails.Medication;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.MedAdminViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.SectionHeaderViewHolder;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderViewHolder;

import java.util.ArrayList;

public class InpatientDetailsAdapter extends RecyclerView.Adapter {

    /**
     * Row kinds inside a Section. onCreateViewHolder matches view types by ordinal, so reordering
     * these constants changes the numbers getItemViewType must return. buildSections emits only
     * HEADER, MED_INFO and LINKED_MEDICATIONS_HEADER.
     */
    private static enum ItemType {
        HEADER,
        MED_INFO,
        ORDERING_PROVIDER,
        STATUS,
        LINKED_MEDICATIONS_HEADER
    }

    private InpatientEvent mEvent;
    /**
     * Null until the first setDetails call; while it is null the list holds only the event header
     * row.
     */
    private MedicationDetails mDetails;
    private ProviderCallback mListener;
    private Fragment mFragment;
    private Context mContext;
    /**
     * Rebuilt by buildSections whenever the details change. The first entry is always the header
     * section, which every position walk either skips or counts as row 0.
     */
    private ArrayList<Section> mSections;
    private IComponentHost mComponentHost;
    private EncounterContext mEncounterContext;

    /**
     * Builds the sections right away so the header row can show before details arrive; the
     * fragment passes null details here.
     */
    InpatientDetailsAdapter(EncounterContext encounterContext, MedicationDetails medicationDetails, Context context, InpatientEvent event, ProviderCallback listener, IComponentHost componentHost, Fragment fragment) {
        mEncounterContext = encounterContext;
        mDetails = medicationDetails;
        mContext = context;
        mEvent = event;
        mListener = listener;
        mComponentHost = componentHost;
        mFragment = fragment;
        buildSections();
    }

    /**
     * Sections are rebuilt before notifying, because getItemCount and getItemViewType read
     * mSections directly.
     */
    public void setDetails(MedicationDetails medicationDetails) {
        mDetails = medicationDetails;
        buildSections();
        notifyDataSetChanged();
    }

    /**
     * Only the three row kinds that buildSections emits have layouts; any other view type throws.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (viewType == ItemType.HEADER.ordinal()) {
            view = inflater.inflate(R.layout.event_details_header_view_holder, parent, false);
            return new EventDetailsHeaderViewHolder(view);
        } else if (viewType == ItemType.MED_INFO.ordinal()) {
            view = inflater.inflate(R.layout.event_details_med_admin_info, parent, false);
            return new MedAdminViewHolder(view);
        } else if (viewType == ItemType.LINKED_MEDICATIONS_HEADER.ordinal()) {
            view = inflater.inflate(R.layout.event_details_section_header, parent, false);
            return new SectionHeaderViewHolder(view);
        } else {
            throw new IllegalArgumentException("Invalid Viewtype");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The theme stays null when there is no organization context or organization, and the
        // holders receive that null as is.
        OrganizationContext oc = ContextProvider.getInstance().getOrganizationContext();
        IPEOrganization organization;
        IPETheme theme = null;
        if (oc != null && null != (organization = oc.getOrganization())) {
            theme = organization.getTheme();
        }

        // Set on every bind, before the type-specific binding below, so each row starts from the
        // same white background.
        holder.itemView.setBackgroundColor(holder.itemView.getResources().getColor(R.color.wp_White));

        if (holder instanceof MedAdminViewHolder) {
            MedicationCallback medHolder = (MedicationCallback) holder;
            // The lookup is by position; see getMedInfoAt for how a row index maps to a
            // medication.
            Medication medicationInfo = getMedInfoAt(position);
            Boolean isGroup = isGroupAt(position);
            Boolean needsDivider = needsDivider(position);

            medHolder.bindMedication(medicationInfo, mEncounterContext, isGroup, theme, mListener, needsDivider);
            // Inline education is set up only for medications that carry the education source
            // flag.
            if (medicationInfo.hasEducationSourceFlag()) {
                ((MedAdminViewHolder) holder).setupInlineEducation(medicationInfo, mComponentHost, mEncounterContext, mFragment);
            }
        }

        if (holder instanceof EventDetailsHeaderViewHolder) {
            EventDetailsHeaderViewHolder headerHolder = (EventDetailsHeaderViewHolder) holder;
            headerHolder.bind(mEvent);
        }

        if (holder instanceof SectionHeaderViewHolder) {
            SectionHeaderViewHolder headerHolder = (SectionHeaderViewHolder) holder;
            // Finds the linked group this header row belongs to by counting the header rows above
            // it.
            LinkedMedication linkedMedication = getLinkedMedicationGroupAt(position);
            headerHolder.bindSection(linkedMedication, theme);
        }
    }
    /**
     * Example: two top-level medications A and B, plus one linked group with medication C and a
     * link type, give sections [HEADER], [MED_INFO, MED_INFO], [LINKED_MEDICATIONS_HEADER,
     * MED_INFO]. Rows 0 to 4 are then header, A, B, group header, C.
     */
    private void buildSections() {
        mSections = new ArrayList<>();
        ArrayList<ItemType> header = new ArrayList<>();
        header.add(ItemType.HEADER);
        // Added before the null check, so with no details getItemCount is 1 and the event header
        // still shows.
        mSections.add(new Section(null, header, false));

        if (mDetails == null) {
            return;
        }
        if (mDetails.getMedications() != null) {
            ArrayList<ItemType> group = new ArrayList<>();
            for (Medication medicationInfo : mDetails.getMedications()) {
                addMedInfo(medicationInfo, group);
            }
            // An empty top-level medication list adds no section.
            if (group.size() > 0) {
                mSections.add(new Section(null, group, false));
            }
        }

        if (mDetails.getLinkedMedications() != null) {
            for (LinkedMedication linkedMedication : mDetails.getLinkedMedications()) {
                // A linked group with a null medication list gets no section.
                // getLinkedMedicationGroupAt skips such groups when it pairs headers with entries
                // of getLinkedMedications().
                if (linkedMedication.getMedications() == null) {
                    continue;
                }
                ArrayList<ItemType> group = new ArrayList<>();
                for (Medication medicationInfo : linkedMedication.getMedications()) {
                    addMedInfo(medicationInfo, group);
                }
                // A linked group with an empty list also gets no section, matching
                // hasLinkedHeader, which treats such a group as having no header.
                if (group.size() > 0) {
                    String sectionName = null;
                    // The header row goes first, and only when the group has a link type. Without
                    // a link type the group's medications follow the previous section with no
                    // header row, though the section is still marked as a group.
                    if (linkedMedication.getOrderLinkType() != null) {
                        sectionName = linkedMedication.getOrderLinkType().getName(mContext);
                        group.add(0, ItemType.LINKED_MEDICATIONS_HEADER);
                    }
                    mSections.add(new Section(sectionName, group, true));
                }
            }
        }
    }

    /**
     * One MED_INFO row per medication. The row carries no data; the medication is found later from
     * the row's position.
     */
    private void addMedInfo(Medication medicationInfo, ArrayList<ItemType> group) {
        group.add(ItemType.MED_INFO);
    }

    @Override
    public int getItemCount() {
        // Sum of all section sizes, with the header section included.
        int totalCount = 0;
        for (Section section : mSections) {
            totalCount += section.getItems().size();
        }
        return totalCount;
    }

    @Override
    public int getItemViewType(int position) {
        // totalCount is the number of rows before the current section. The first section whose
        // running total passes the position holds it, at index position − totalCount. With the
        // example rows, position 3 passes the header (total 1) and medications (total 3); the
        // linked section's total 5 exceeds 3, so index 0 gives LINKED_MEDICATIONS_HEADER and the
        // method returns 4.
        int totalCount = 0;

        for (Section section : mSections) {
            int newTotal = totalCount + section.getItems().size();
            if (newTotal > position) {
                ItemType type = section.getItems().get(position - totalCount);
                switch (type) {
                    case HEADER:
                        // These numbers equal the constants' ordinals, which onCreateViewHolder
                        // compares against.
                        return 0;
                    case MED_INFO:
                        return 1;
                    case LINKED_MEDICATIONS_HEADER:
                        return 4;
                    default:
                        break;
                }
            }
            totalCount = newTotal;
        }
        // Reached for positions at or past getItemCount.
        throw new IllegalStateException("Unable to determine viewtype for position");
    }

    /**
     * Builds the flat medication list in the same order buildSections emits MED_INFO rows:
     * top-level medications first, then each linked group's medications. Groups that buildSections
     * skips have null or empty lists and add nothing here, so the k-th MED_INFO row maps to
     * allMeds[k].
     */
    private Medication getMedInfoAt(int position) {
        // Collect the medications followed by the linked medications into one list
        ArrayList<Medication> allMeds = new ArrayList<>();
        if (mDetails.getMedications() != null) {
            allMeds.addAll(mDetails.getMedications());
        }
        if (mDetails.getLinkedMedications() != null) {
            for (LinkedMedication linked : mDetails.getLinkedMedications()) {
                if (linked.getMedications() != null) {
                    allMeds.addAll(linked.getMedications());
                }
            }
        }

        // skip the header first
        int nextMedPosition = 1;
        int medIndex = 0;
        Medication currentMed = null;

        // Walks rows starting at 1. Each MED_INFO row takes the next medication, while a group
        // header row keeps the previous one. With rows header, A, B, group header, C, position 4
        // passes two MED_INFO rows and one header row, then takes the third medication, C.
        for (int i = 1; i < mSections.size(); i++) {
            Section section = mSections.get(i);
            for (int j = 0; j < section.getItems().size(); j++) {
                if (section.getItems().get(j) == ItemType.MED_INFO) {
                    currentMed = allMeds.get(medIndex);
                    medIndex++;
                }

                if (position == nextMedPosition) {
                    return currentMed;
                }
                nextMedPosition++;
            }
        }
        // Reached for position 0 or for positions past the last row; returns the last medication
        // seen, or null if there was none.
        return currentMed;
    }

    /**
     * Maps a position to the most recent LINKED_MEDICATIONS_HEADER above it. The k-th header seen
     * is paired with the k-th entry of getLinkedMedications() that gets a header row.
     */
    private LinkedMedication getLinkedMedicationGroupAt(int position) {
        // skip the header first
        int nextMedPosition = 1;
        // Index into getLinkedMedications(). It is advanced past every group that hasLinkedHeader
        // rejects, so it stays aligned with the header rows buildSections created.
        int sectionIndex = 0;
        LinkedMedication currentSection = null;

        for (int i = 1; i < mSections.size(); i++) {
            Section section = mSections.get(i);
            for (ItemType type : section.getItems()) {
                if (type == ItemType.LINKED_MEDICATIONS_HEADER) {
                    // A group with medications but no link type has rows but no header row, so it
                    // must not consume a header here.
                    while (!hasLinkedHeader(mDetails.getLinkedMedications().get(sectionIndex))) {
                        sectionIndex++;
                    }
                    currentSection = mDetails.getLinkedMedications().get(sectionIndex);
                    sectionIndex++;
                }

                // Example with rows header, A, B, group header, C: position 3 meets the first
                // header row, takes the first group that has a header, and returns it.
                if (position == nextMedPosition) {
                    return currentSection;
                }
                nextMedPosition++;
            }
        }
        return currentSection;
    }

    /**
     * Mirrors the conditions under which buildSections inserts a header row: a non-empty
     * medication list and a link type.
     */
    private boolean hasLinkedHeader(LinkedMedication linkedMedication) {
        return linkedMedication.getMedications() != null
                && !linkedMedication.getMedications().isEmpty()
                && linkedMedication.getOrderLinkType() != null;
    }

    /**
     * True only for rows in linked-medication sections; the header and top-level medication
     * sections are built with false.
     */
    private Boolean isGroupAt(int position) {
        int totalCount = 0;

        for (Section section : mSections) {
            int newTotal = totalCount + section.getItems().size();
            if (newTotal > position) {
                return section.isGroup();
            }
            totalCount = newTotal;
        }
        throw new IllegalStateException("Unable to determine IsGroup for position");
    }

    private Boolean needsDivider(int position) {
        // the first two items plus the section header don't need dividers.
        if (position < 2) {
            return false;
        }

        // In a linked section, the section's first two rows get no divider; with a header row,
        // those are the header and the first medication. For a linked section starting at 3,
        // position 4 gives 4 > 4, so false, and position 5 gives true. In the top-level section,
        // which starts at 1, any row at position 2 or later gets one.
        int totalCount = 0;

        for (Section section : mSections) {
            int newTotal = totalCount + section.getItems().size();
            if (newTotal > position) {
                if (section.isGroup()) {
                    return (position > totalCount + 1);
                } else {
                    return (section.getItems().size() > 1);
                }
            }
            totalCount = newTotal;
        }
        // this should never happen
        return true;
    }

    /**
     * One contiguous run of rows. isGroup marks linked-medication sections and drives isGroupAt
     * and needsDivider. The item list is held as passed in, after buildSections has filled it.
     */
    private class Section {
        private String name;
        private ArrayList<ItemType> items;
        private Boolean isGroup;

        Section(String name, ArrayList<ItemType> items, Boolean isGroup) {
            this.name = name;
            this.items = items;
            this.isGroup = isGroup;
        }

        ArrayList<ItemType> getItems() {
            return items;
        }

        Boolean isGroup() {
            return isGroup;
        }

    }

}
