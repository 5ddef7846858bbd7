/*
 * Turns one event's details into the rows of the details popover's RecyclerView. rebuildItems
 * flattens the current data into a list of DetailsItem rows. Each row carries an integer type that
 * getItemViewType returns, and onCreateViewHolder and onBindViewHolder both switch on it to pick a
 * layout and a binding. The fragment calls setAppointmentDetails or setSummary when its request
 * finishes; that rebuilds the list and refreshes the view, and until then only the header row
 * exists. Section titles need a Context, taken from the constructor or, later, from the fragment.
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
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.ProviderCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventInstructions;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventProvider;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.Procedure;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ProcedureSummary;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.InstructionsViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.ProcedureViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.ProviderViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.SectionHeaderViewHolder;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderViewHolder;

import java.util.ArrayList;

/**
 * RecyclerView Adapter for event details
 */

public class DetailsAdapter extends RecyclerView.Adapter {
    /**
     * One row of the list. type decides which other field is set: 0 is the header, 1 a section
     * title in headerText, 2 a procedure, 3 a plain line in instructionLine, 4 a provider, and 5
     * instructions in one of the two instruction fields.
     */
    private static class DetailsItem {
        int type;
        String headerText;
        Procedure procedure;
        EventProvider provider;
        String instructionLine;
        String instructions;
        String highlightedInstructions;

        static DetailsItem createHeader() {
            DetailsItem item = new DetailsItem();
            item.type = 0;
            return item;
        }

        static DetailsItem createSectionTitle(String title) {
            DetailsItem item = new DetailsItem();
            item.type = 1;
            item.headerText = title;
            return item;
        }

        static DetailsItem createProcedureItem(Procedure procedure) {
            DetailsItem item = new DetailsItem();
            item.type = 2;
            item.procedure = procedure;
            return item;
        }
        static DetailsItem createInstructionLine(String procedure) {
            DetailsItem item = new DetailsItem();
            item.type = 3;
            item.instructionLine = procedure;
            return item;
        }
        static DetailsItem createProviderItem(EventProvider provider) {
            DetailsItem item = new DetailsItem();
            item.type = 4;
            item.provider = provider;
            return item;
        }

        /**
         * The flag picks the field, and onBindViewHolder later tests which field is non-null to
         * choose HTML or plain binding.
         */
        static DetailsItem createInstructionsItem(String instructions, boolean isHighlighted) {
            DetailsItem item = new DetailsItem();
            item.type = 5;
            if (isHighlighted) {
                item.highlightedInstructions = instructions;
            } else {
                item.instructions = instructions;
            }
            return item;
        }
    }

    private EncounterContext encounterContext;

    private ArrayList<DetailsItem> items;

    private Context context;
    private InpatientEvent event;

    /**
     * Only one of these is listed: rebuildItems uses appointmentDetails when it is set and falls
     * back to summary otherwise.
     */
    private EventInstructions appointmentDetails;
    private ProcedureSummary summary;

    private ProviderCallback providerListener;
    private IComponentHost componentHost;
    /**
     * Passed to procedure rows for inline education, and used to fetch a context when none was
     * given at construction.
     */
    private Fragment fragment;

    DetailsAdapter(EncounterContext encounterContext, Context context, InpatientEvent event, ProviderCallback providerListener, IComponentHost componentHost,Fragment fragment) {
        this.encounterContext = encounterContext;
        this.context = context;
        this.event = event;
        this.providerListener = providerListener;
        this.componentHost = componentHost;
        this.fragment = fragment;
        // With no context, items stays null, so getItemCount returns 0 and not even the header
        // shows until a setter rebuilds the list.
        if (context != null) {
            rebuildItems();
        }
    }

    /**
     * Called by the fragment once appointment details load; the rebuild replaces every row after
     * the header.
     */
    void setAppointmentDetails(EventInstructions details) {
        this.appointmentDetails = details;
        rebuildItems();
        notifyDataSetChanged();
    }

    /**
     * Called by the fragment once surgery details load; the summary is listed only if no
     * appointment details were set.
     */
    void setSummary(ProcedureSummary summary) {
        this.summary = summary;
        rebuildItems();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // The type codes here must match those set by the DetailsItem factories; an unknown code
        // throws instead of returning a null holder.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.event_details_header_view_holder, parent, false);

            holder = new EventDetailsHeaderViewHolder(view);
        } else if (viewType == 1) {

            View view = inflater.inflate(R.layout.event_details_section_header, parent, false);

            holder = new SectionHeaderViewHolder(view);
        } else if (viewType == 3 || viewType == 2) {
            View view = inflater.inflate(R.layout.event_details_appointment_procedure, parent, false);
            holder = new ProcedureViewHolder(view);
        } else if (viewType == 4) {
            View view = inflater.inflate(R.layout.event_details_appointment_provider, parent, false);
            holder = new ProviderViewHolder(view);
        } else if (viewType == 5) {
            View view = inflater.inflate(R.layout.event_details_appointment_instructions_view_holder, parent, false);
            holder = new InstructionsViewHolder(view);
        } else {
            throw new IllegalArgumentException("Invalid Viewtype");
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int pos) {
        // The theme is looked up on every bind from the global organization context and stays null
        // when there is no organization or theme; only section titles use it.
        IPEOrganization org = null;
        IPETheme theme = null;
        OrganizationContext orgContext = ContextProvider.getInstance().getOrganizationContext();
        if(orgContext != null){
            org = orgContext.getOrganization();
            if(org != null){
                theme = org.getTheme();
            }
        }

        // Holders are reused across positions, so the background is reset to white on every bind,
        // whatever row the holder showed before.
        vh.itemView.setBackgroundColor(vh.itemView.getResources().getColor(R.color.wp_White));

        // The type comes from the same list getItemViewType read, so each cast below matches the
        // holder onCreateViewHolder made for that type.
        int viewType = items.get(pos).type;

        if (viewType == 0) {
            EventDetailsHeaderViewHolder headerViewHolder = (EventDetailsHeaderViewHolder) vh;
            headerViewHolder.bind(event);

        } else if (viewType == 1) {
            SectionHeaderViewHolder sectionViewHolder = (SectionHeaderViewHolder) vh;
            sectionViewHolder.bindTitle(items.get(pos).headerText,theme);

        } else if (viewType == 2) {
            ProcedureViewHolder procedureViewHolder = (ProcedureViewHolder) vh;
            Procedure proc = items.get(pos).procedure;
            // Inline education is set up only for procedures flagged with an education source,
            // before the procedure itself is bound.
            if(proc.hasEducationSourceFlag()){
                procedureViewHolder.setupInlineEducation(proc,componentHost,encounterContext,fragment);
            }
            procedureViewHolder.bindProcedure(proc);
        } else if (viewType == 3) {
            ProcedureViewHolder procedureViewHolder = (ProcedureViewHolder) vh;
            procedureViewHolder.setProcedureName(items.get(pos).instructionLine);
        } else if (viewType == 4) {
            ProviderViewHolder providerViewHolder = (ProviderViewHolder) vh;
            EventProvider item = items.get(pos).provider;
            providerViewHolder.bindProvider(item, encounterContext, providerListener);

        } else if (viewType == 5) {
            InstructionsViewHolder instructionsViewHolder = (InstructionsViewHolder) vh;
            DetailsItem item = items.get(pos);
            // HTML wins when it is set and also gets the encounter context; a row with neither
            // text binds nothing.
            if (item.highlightedInstructions != null) {
                instructionsViewHolder.bindHtml(item.highlightedInstructions, encounterContext);
            } else if (item.instructions != null) {
                instructionsViewHolder.bindPlainText(item.instructions);
            }
        } else {
            throw new IllegalArgumentException("Invalid Viewtype");
        }
    }

    @Override
    public int getItemCount() {
        // items is null only when the constructor had no context and no setter has run yet.
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (items != null) {
            return items.get(position).type;
        }
        // Reached only when items is null, and then getItemCount is 0, so RecyclerView asks for no
        // position.
        return -1;
    }

    /**
     * Rebuilds the adapter based on the latest data, even if the data is missing
     */
    private void rebuildItems() {
        // The list is rebuilt from scratch each time, so calling a setter twice never duplicates
        // rows, and the header is always at position 0.
        items = new ArrayList<>();

        items.add(DetailsItem.createHeader());

        // A context missing at construction is taken from the fragment once it is attached, and
        // kept for later rebuilds.
        if (context == null && fragment != null) {
            context = fragment.getContext();
        }

        // Only one source is listed: appointment details if present, otherwise the summary.
        // The detail rows need a context for their section titles.
        if (context != null && appointmentDetails != null) {
            addAppointmentItems();
        } else if (context != null && summary != null) {
            addSummaryItems();
        }

        notifyDataSetChanged();
    }

    /**
     * Adds the cells for the appointment details
     */
    private void addAppointmentItems() {
        // Procedures take precedence over visit type names. Both go under the same Procedures
        // title: procedures as type 2 rows and names as type 3 lines.
        if (appointmentDetails.hasProcedures()) {
            items.add(DetailsItem.createSectionTitle(context.getString(R.string.wp_happening_soon_appointment_details_procedures)));
            for (Procedure procedure : appointmentDetails.getProcedures()) {
                items.add(DetailsItem.createProcedureItem(procedure));
            }
        } else if (appointmentDetails.hasVisitTypeNames()) {
            items.add(DetailsItem.createSectionTitle(context.getString(R.string.wp_happening_soon_appointment_details_procedures)));
            for (String visitTypeName : appointmentDetails.getVisitTypeNames()) {
                items.add(DetailsItem.createInstructionLine(visitTypeName));
            }
        }

        // Each provider row is later bound with providerListener, through which the fragment opens
        // care team details.
        if (appointmentDetails.hasProviders()) {
            items.add(DetailsItem.createSectionTitle(context.getString(R.string.wp_happening_soon_appointment_details_providers)));

            for (EventProvider provider : appointmentDetails.getUniqueProviders()) {
                items.add(DetailsItem.createProviderItem(provider));
            }
        }

        // The Instructions title appears if either notes or instructions exist, and notes come
        // first as plain text. Example: two procedures, one provider, notes and HTML instructions
        // give nine rows: header, Procedures title, two procedures, Providers title, the provider,
        // Instructions title, the notes, then the HTML instructions.
        if (appointmentDetails.hasInstructions() || appointmentDetails.hasPatientNotes()) {
            items.add(DetailsItem.createSectionTitle(context.getString(R.string.wp_happening_soon_appointment_details_instructions)));

            if (appointmentDetails.hasPatientNotes()) {
                items.add(DetailsItem.createInstructionsItem(appointmentDetails.getPatientNotes(), false));
            }

            if (appointmentDetails.hasInstructions()) {
                // HTML is preferred over plain text and is stored as highlighted, so it is later
                // bound as HTML; plain text is used only when no HTML is present.
                if (appointmentDetails.getInstructionsHtml() != null) {
                    items.add(DetailsItem.createInstructionsItem(appointmentDetails.getInstructionsHtml(), true));
                } else if (appointmentDetails.getInstructionsPlainText() != null) {
                    items.add(DetailsItem.createInstructionsItem(appointmentDetails.getInstructionsPlainText(), false));
                }
            }
        }
    }

    /**
     * Adds the cells for the procedure summary
     */
    private void addSummaryItems() {
        // Summaries follow the same order as appointment details, but have no visit type fallback
        // and no patient notes.
        if (summary.hasProcedures()) {
            items.add(DetailsItem.createSectionTitle(context.getString(R.string.wp_happening_soon_appointment_details_procedures)));

            for (Procedure procedure : summary.getProcedures()) {
                items.add(DetailsItem.createProcedureItem(procedure));
            }
        }

        if (summary.hasProviders()) {
            items.add(DetailsItem.createSectionTitle(context.getString(R.string.wp_happening_soon_appointment_details_providers)));
            for (EventProvider provider : summary.getUniqueProviders()) {
                items.add(DetailsItem.createProviderItem(provider));
            }
        }

        if (summary.hasInstructions()) {
            items.add(DetailsItem.createSectionTitle(context.getString(R.string.wp_happening_soon_appointment_details_instructions)));

            if (summary.hasInstructions()) {
                // As with appointment details, HTML instructions take precedence over plain text
                // and go into the highlighted field.
                if (summary.getInstructionsHtml() != null) {
                    items.add(DetailsItem.createInstructionsItem(summary.getInstructionsHtml(), true));
                } else if (summary.getInstructionsPlainText() != null) {
                    items.add(DetailsItem.createInstructionsItem(summary.getInstructionsPlainText(), false));
                }
            }
        }
    }
}
