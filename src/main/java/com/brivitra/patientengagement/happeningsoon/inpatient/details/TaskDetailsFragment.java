/*
 * Shows one inpatient task's details in a list backed by TaskDetailsAdapter. newInstance packs the
 * encounter context and event into the arguments, and onAttach demands an IComponentHost host.
 * onViewCreated unpacks the arguments, installs an adapter with no task so only the event header
 * shows, and requests the task. A successful response gives the task to the adapter, while a
 * missing response or a service failure goes to onTaskError, which offers the failure to the host
 * before showing the inline error label. Provider taps arrive through onProviderSelected and open
 * the care team popover.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.details;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.happeningsoon.InpatientWebServiceFactory;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.ProviderCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ActionDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientTask;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventProvider;

/**
 * Fragment will get the details of the inpatient task.
 *
 * To use this fragment, call newInstance(), passing in the encounterContext and event
 * object for the patient.
 */

public class TaskDetailsFragment extends Fragment implements ProviderCallback {
    /**
     * Filled from the arguments in onViewCreated; loadTask sends nothing while either is null or
     * the encounter is missing.
     */
    private EncounterContext encounterContext;
    private InpatientEvent event;

    private RecyclerView recyclerView;
    private TextView errorLabel;
    private View loadingIndicator;
    /**
     * Assigned in onAttach, before onViewCreated and any request callback need it.
     */
    private IComponentHost componentHost;

    /**
     * Passing the values through the argument Bundle lets them come back when the system recreates
     * the fragment.
     */
    public static TaskDetailsFragment newInstance(EncounterContext encounterContext, InpatientEvent event) {
        TaskDetailsFragment fragment = new TaskDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable(DETAILSFRAGMENT_ENCOUNTERCONTEXT_KEY, encounterContext);
        args.putParcelable(DETAILSFRAGMENT_EVENT_KEY, event);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keys shared only by newInstance and onViewCreated.
     */
    private static final String DETAILSFRAGMENT_ENCOUNTERCONTEXT_KEY=".happeningSoon.TaskDetailsFragment#EncounterContext";
    private static final String DETAILSFRAGMENT_EVENT_KEY=".happeningSoon.TaskDetailsFragment#Event";

    @Override
    public void onResume() {
        super.onResume();
        // Skips the title while detached, when getContext returns null.
        if (componentHost != null && getContext() != null) {
            componentHost.setComponentTitle(getContext().getString(R.string.wp_happening_soon_details_view_title));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time, since the title, error handling and care team navigation all need
        // the host.
        if (!(context instanceof IComponentHost)) {
            throw new IllegalStateException("TaskDetailsFragment requires a component host");
        }
        componentHost = (IComponentHost) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_task_details_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            encounterContext = args.getParcelable(DETAILSFRAGMENT_ENCOUNTERCONTEXT_KEY);
            event = args.getParcelable(DETAILSFRAGMENT_EVENT_KEY);
            // The organization theme colors the background only when the encounter has an
            // organization.
            if (encounterContext.getOrganization() != null) {
                view.setBackgroundColor(encounterContext.getOrganization().getTheme().getBackgroundColor());
            }
        }

        loadingIndicator = view.findViewById(R.id.timeline_event_details_loading_indicator);
        recyclerView = view.findViewById(R.id.timeline_event_details_recyclerview);
        errorLabel = view.findViewById(R.id.timeline_event_details_error_label);

        // Starts without a task, so only the event header row shows during loading.
        TaskDetailsAdapter adapter = new TaskDetailsAdapter(encounterContext, getContext(), event, this);
        recyclerView.setAdapter(adapter);

        loadTask();

    }


    private void loadTask() {
        // Shown before the guard, so if data is missing the indicator stays up and no request
        // runs.
        showLoading();

        if (encounterContext == null || event == null || encounterContext.getEncounter() == null) {
            return;
        }

        String nowEncounterCsn = encounterContext.getEncounter().getContactSerialNumber();
        String nowEncounterUci = encounterContext.getEncounter().getUniqueContactIdentifier();

        // Fetches the task for this event using the current encounter's contact serial number and
        // unique contact identifier; the listeners below report back.
        InpatientWebServiceFactory.getInstance().getTaskEventDetails(encounterContext, nowEncounterCsn, nowEncounterUci, event.getEventId())
                .setOnCompleteListener(new OnWebServiceCompleteListener() {
                    @Override
                    public void onWebServiceComplete(Object response) {
                        handleDetails((ActionDetailsResponse) response);
                    }
                    public void handleDetails(ActionDetailsResponse response) {
                        // No response or no task is treated as a failure, which is reported only
                        // while the fragment still has a context.
                        if (response == null || response.getEventDetails() == null) {
                            if (getContext() != null) {
                                onTaskError();
                            }
                        } else {
                            showTask(response);
                        }
                    }
                })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException wsfe) {
                        // Every service failure is routed to onTaskError.
                        onTaskError();
                    }
                })
                .execute();
        return;
    }

    private void onTaskError() {
        hideLoading();

        // Let the component host handle the error first, otherwise show error below
        if (!componentHost.handleWebServiceError(null)) {
            showError();
        }
    }

    /**
     * Called only with a response whose details are present, so the adapter receives a non-null
     * task and switches from the header alone to the task rows.
     */
    private void showTask(ActionDetailsResponse response){
        if ((recyclerView.getAdapter() != null) && (recyclerView.getAdapter() instanceof TaskDetailsAdapter)) {
            InpatientTask task = response.getEventDetails();
            TaskDetailsAdapter adapter = (TaskDetailsAdapter) recyclerView.getAdapter();
            adapter.setTask(task);
            }
        hideLoading();
        hideError();
    }

    private void hideError() {
        errorLabel.setVisibility(View.GONE);
    }

    private void showError() {
        // Made visible even when no context is left to set the message text.
        errorLabel.setVisibility(View.VISIBLE);
        if (getContext() != null) {
            errorLabel.setText(getContext().getString(com.brivitra.patientengagement.core.R.string.wp_generic_servererror));
        }
    }

    private void hideLoading() {
        loadingIndicator.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProviderSelected(EventProvider provider){
        openCareTeam(provider);
    }

    private void openCareTeam(EventProvider provider){
        // Does nothing when no care team API is registered. Otherwise it opens that API's
        // encounter detail fragment for the provider as an information popover.
        ICareTeamComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam,
                ICareTeamComponentAPI.class);
        if (api != null) {
            Fragment careTeamFragment = api.getEncounterDetailFragment(encounterContext, provider.getProviderID());
            componentHost.navigateTo(careTeamFragment, NavigationType.INFORMATION_POPOVER);
        }
    }
}
