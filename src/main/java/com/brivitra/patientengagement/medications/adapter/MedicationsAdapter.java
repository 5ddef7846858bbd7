/*
 * Turns one encounter's medication lists into a single flat list for a RecyclerView and supplies
 * the row views for it. buildItems puts scheduled medications and linked groups first, then at
 * most one PRN section header, then the PRN medications and linked PRN groups. getItemViewType
 * picks a view type from each item's runtime class, and onCreateViewHolder inflates the matching
 * layout. onBindViewHolder passes the host, fragment and encounter context on to rows that can
 * show inline education.
 */
package com.brivitra.patientengagement.medications.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.model.LinkedMedicationGroup;
import com.brivitra.patientengagement.medications.model.Medication;
import com.brivitra.patientengagement.medications.model.encounter.EncounterMedications;
import com.brivitra.patientengagement.medications.viewholder.BaseViewHolder;
import com.brivitra.patientengagement.medications.viewholder.LinkedMedicationViewHolder;
import com.brivitra.patientengagement.medications.viewholder.MedicationViewHolder;
import com.brivitra.patientengagement.medications.viewholder.SectionHeaderViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Items mix Strings (section headers), Medication and LinkedMedicationGroup; each row's view type
 * is chosen from the item's runtime class.
 */
public class MedicationsAdapter extends RecyclerView.Adapter<BaseViewHolder>{
    /**
     * Mixed list of header Strings, Medication and LinkedMedicationGroup objects; setMedications
     * replaces it with a new list.
     */
    private List<Object> items;
    /**
     * Left null when the encounter context has no encounter; section headers then keep their
     * default text color.
     */
    private IPETheme theme;
    private IComponentHost componentHost;
    private Fragment fragment;
    private EncounterContext encounterContext;

    /**
     * The fields are assigned before setMedications runs, so the item list is built once every
     * other field has its value.
     */
    public MedicationsAdapter(Context context, EncounterContext encounterContext, EncounterMedications encounterMedications, IComponentHost componentHost, Fragment fragment){
        items = new ArrayList<>();
        this.componentHost = componentHost;
        this.fragment = fragment;
        this.encounterContext = encounterContext;

        // Theme will be null if we don't have an encounter
        if(this.encounterContext.getEncounter() != null){
            this.theme = this.encounterContext.getOrganization().getTheme();
        }

        setMedications(context, encounterMedications);
    }

    /**
     * Reads all four lists from the model and passes them to buildItems unchanged.
     */
    public void setMedications(Context context, EncounterMedications encounterMedications){
        buildItems(context, encounterMedications.getMedications(), encounterMedications.getLinkedMedications(), encounterMedications.getPrnMedications(), encounterMedications.getLinkedPrnMedications());
    }

    public void buildItems(Context context, ArrayList<Medication> medications, ArrayList<LinkedMedicationGroup> linkedMedications, ArrayList<Medication> prnMedications, ArrayList<LinkedMedicationGroup> linkedPrnMedications){
        // Starts from a new list, so earlier items never carry over into the next build.
        items = new ArrayList<>();

        // 1. Scheduled medications / linked medications:
        items.addAll(medications);
        items.addAll(linkedMedications);

        // 2. PRN Medications / Linked PRN Medications:
        if(medications.isEmpty() && linkedMedications.isEmpty()) {
            // No scheduled items come before it, so this header is at position 0 and gets no extra
            // top padding when bound.
            items.add(context.getResources().getString(R.string.wp_medications_encounterspecific_prn_only_header_label));
        } else if(prnMedications.isEmpty() && linkedPrnMedications.isEmpty()){
            //Only show section header if we actually have some medications to display
        } else{
            items.add(context.getResources().getString(R.string.wp_medications_encounterspecific_prn_header_label));
        }

        // The PRN items come after any header, whichever branch ran above.
        items.addAll(prnMedications);
        items.addAll(linkedPrnMedications);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // Both SECTION_HEADER and UNKNOWN fall through to the default case and get a header
        // holder.
        ViewType type = ViewType.fromInt(viewType);
        switch(type){
            case MEDICATION_CARD_CELL:
                View standardCardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_med_encounterspecific_standard_cell, parent, false);
                return new MedicationViewHolder(standardCardView, parent.getContext());
            case LINKED_MEDICATION_CARD_CELL:
                View linkedCardView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_med_encounterspecific_linked_cell, parent, false);
                return new LinkedMedicationViewHolder(linkedCardView, parent.getContext());
            // Receives the adapter's theme, which may be null.
            default:
                View sectionHeaderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_med_encounterspecific_sectionheader, parent, false);
                return new SectionHeaderViewHolder(sectionHeaderView, theme, parent.getContext());
        }
    }

    @Override
    public int getItemViewType(int position){
        // The order of the instanceof checks decides the type. An object of any other class maps
        // to UNKNOWN (0).
        Object itemObj = items.get(position);
        if(itemObj instanceof String){
            return ViewType.SECTION_HEADER.value;
        } else if(itemObj instanceof Medication){
            return ViewType.MEDICATION_CARD_CELL.value;
        } else if(itemObj instanceof LinkedMedicationGroup){
            return ViewType.LINKED_MEDICATION_CARD_CELL.value;
        }

        // Such a row gets a header holder from onCreateViewHolder, but onBindViewHolder binds
        // nothing into it, because the item is not a String.
        return ViewType.UNKNOWN.value;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position){
        Object item = items.get(position);

        // The holder class and the item class must both match before a branch binds anything.
        if(holder instanceof SectionHeaderViewHolder && item instanceof String){
            // Only a header at position 0 skips the extra top padding. In the example above, the
            // header at position 3 gets it.
            boolean addPadding = position != 0;
            ((SectionHeaderViewHolder)holder).setTitleWithPadding((String)this.items.get(position), addPadding);

        } else if(holder instanceof MedicationViewHolder && item instanceof Medication){
            Medication med = (Medication) item;
            MedicationViewHolder medHolder = ((MedicationViewHolder)holder);
            medHolder.bindMedication(med);
            // The education view is bound only when the model says an education source exists.
            if(med.hasEducationSource()){
                medHolder.bindEducation(med, componentHost, encounterContext, fragment);
            }
        } else if(holder instanceof LinkedMedicationViewHolder && item instanceof LinkedMedicationGroup){
            ((LinkedMedicationViewHolder)holder).setHost(componentHost,fragment,encounterContext);
            ((LinkedMedicationViewHolder)holder).bindGroup((LinkedMedicationGroup) this.items.get(position));
        }
    }

    @Override
    public int getItemCount(){
        return this.items.size();
    }

    /**
     * The int values are what RecyclerView stores as the view type. fromInt must map each value
     * back to its constant.
     */
    private enum ViewType{
        UNKNOWN(0),
        SECTION_HEADER(1),
        MEDICATION_CARD_CELL(2),
        LINKED_MEDICATION_CARD_CELL(3);

        private final int value;
        ViewType(int i){
            this.value = i;
        }

        /**
         * Any value other than 1, 2 or 3, including 0, gives UNKNOWN.
         */
        static ViewType fromInt(int value){
            switch(value){
                case 1:
                    return SECTION_HEADER;
                case 2:
                    return MEDICATION_CARD_CELL;
                case 3:
                    return LINKED_MEDICATION_CARD_CELL;
                default:
                    return UNKNOWN;
            }
        }
    }
}
