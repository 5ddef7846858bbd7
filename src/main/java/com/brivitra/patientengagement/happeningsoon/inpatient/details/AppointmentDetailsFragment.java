/*
 * Shows a popover with the details of one appointment, surgery or HOV appointment from the
 * inpatient timeline. newInstance packs the encounter context and event into arguments.
 * onViewCreated unpacks them, builds a DetailsAdapter and starts loadDetails. loadDetails picks
 * the web service call by event type and passes the response to the adapter, while the loading
 * indicator and error label show progress. The host found in onAttach sets the title, gets the
 * first chance to handle web service errors, and receives the care team fragment when a provider
 * row is tapped.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.details;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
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
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventProvider;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ProcedureDetailsResponse;

/**
 * Fragment shown as a popup with the details of a selected appointment or surgery event
 */

public class AppointmentDetailsFragment extends Fragment implements ProviderCallback {
    /**
     * Argument keys: newInstance writes under these strings and onViewCreated reads under them, so
     * both must change together.
     */
    private static final String ENCOUNTER_CONTEXT = ".happeningSoon.AppointmentDetailsFragment#EncounterContext";
    private static final String APPOINTMENT = ".happeningSoon.AppointmentDetailsFragment#Event";

    private EncounterContext encounterContext;
    private InpatientEvent event;
    private View loadingIndicator;
    private TextView errorLabel;
    private RecyclerView recyclerView;

    /**
     * Set in onAttach, which rejects any context that is not an IComponentHost, and never cleared
     * afterwards.
     */
    private IComponentHost host;

    public AppointmentDetailsFragment() {
    }

    /**
     * State travels through arguments rather than fields, so the framework can restore it when it
     * recreates the fragment.
     */
    public static Fragment newInstance(EncounterContext encounterContext, InpatientEvent event) {
        AppointmentDetailsFragment fragment = new AppointmentDetailsFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(ENCOUNTER_CONTEXT, encounterContext);
        arguments.putParcelable(APPOINTMENT, event);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is needed for the title, popover navigation and error handling, so attaching to
        // any other context fails at once.
        if (context instanceof IComponentHost) {
            host = (IComponentHost) context;
        } else {
            throw new IllegalStateException("AppointmentDetailsFragment requires a component host");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, so it comes back when this popover returns to the
        // front after another screen covered it.
        if(host != null && getContext() != null){
            host.setComponentTitle(getContext().getString(R.string.wp_happening_soon_details_view_title));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_appointment_details_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments are read here, not in onCreate, so encounterContext and event stay null until
        // the view exists.
        Bundle arguments = this.getArguments();
        if (arguments != null) {
            this.encounterContext = arguments.getParcelable(ENCOUNTER_CONTEXT);
            this.event = arguments.getParcelable(APPOINTMENT);
            // The organization theme's background colours the whole popover; without an
            // organization the layout's own background stays.
            if(encounterContext.getOrganization() != null){
                view.setBackgroundColor(encounterContext.getOrganization().getTheme().getBackgroundColor());
            }
        }

        loadingIndicator = view.findViewById(R.id.timeline_event_details_loading_indicator);
        errorLabel = view.findViewById(R.id.timeline_event_details_error_label);

        recyclerView = view.findViewById(R.id.wp_appointment_details_recyclerview);
        // The fragment passes itself twice: as the ProviderCallback for provider taps, and as the
        // Fragment the adapter uses for inline education and as a fallback source of context.
        DetailsAdapter adapter = new DetailsAdapter(encounterContext, this.getContext(), this.event,this, host, this);
        recyclerView.setAdapter(adapter);

        // Loading starts only after the adapter is set, because the response handlers push data
        // into whatever adapter recyclerView holds.
        loadDetails();
    }

    private void loadDetails() {
        // The indicator is shown before the guard, so when there is no encounter or event it stays
        // visible and no request is sent.
        showLoadingIndicator();

        if(encounterContext.getEncounter() == null || event == null){
            return;
        }

        String nowEncounterCsn = encounterContext.getEncounter().getContactSerialNumber();
        String nowEncounterUci = encounterContext.getEncounter().getUniqueContactIdentifier();

        // Only these three types are handled; any other type sends no request and leaves the
        // indicator showing. The timeline delegate opens this fragment only for these three types.
        switch (event.getType()) {
            case HOV_APPOINTMENT: {
                // HOV appointments have no detail call, so the loading state is cleared and only
                // the header row the adapter always builds is shown.
                showHovNoDetails();
                break;
            }

            case APPOINTMENT: {
                // Appointment details come back as EventDetailsResponse, and the cast in
                // onWebServiceComplete relies on that result type.
                InpatientWebServiceFactory.getInstance().getAppointmentEventDetails(this.encounterContext, nowEncounterCsn, nowEncounterUci, event.getEventId())
                        .setOnCompleteListener(new OnWebServiceCompleteListener() {
                            @Override
                            public void onWebServiceComplete(Object data) {
                                handleAppointmentResponse((EventDetailsResponse) data);
                            }

                            public void handleAppointmentResponse(EventDetailsResponse data) {
                                if (data != null && data.getEventDetails() != null) {
                                    showAppointmentDetails(data);
                                } else {
                                    // An empty response is reported only while the fragment is
                                    // attached, since getContext returns null after detach.
                                    if (getContext() != null) {
                                        onLoadError();
                                    }
                                }
                            }
                        })

                        .setOnErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException wsError) {
                                onLoadError();
                            }
                        }).execute();
                break;
            }

            case SURGERY: {
                // Surgeries use a separate endpoint; its ProcedureDetailsResponse goes to the
                // adapter's summary rather than its appointment details.
                InpatientWebServiceFactory.getInstance().getSurgeryEventDetails(this.encounterContext, nowEncounterCsn, nowEncounterUci, event.getEventId())
                        .setOnCompleteListener(new OnWebServiceCompleteListener() {
                            @Override
                            public void onWebServiceComplete(Object data) {
                                handleSurgeryResponse((ProcedureDetailsResponse) data);
                            }

                            public void handleSurgeryResponse(ProcedureDetailsResponse data) {
                                if (data != null && data.getEventDetails() != null) {
                                    showSurgeryDetails(data);
                                } else {
                                    if (getContext() != null) {
                                        onLoadError();
                                    }
                                }

                            }
                        })

                        .setOnErrorListener(new OnWebServiceErrorListener() {
                            @Override
                            public void onWebServiceError(WebServiceFailedException wsError) {
                                onLoadError();
                            }
                        }).execute();
                break;
            }
        }
    }

    private void showSurgeryDetails(ProcedureDetailsResponse response) {
        // instanceof is already false for null, so this check covers a missing adapter too. With
        // no matching adapter the data is dropped, but the loading state is still cleared.
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof DetailsAdapter) {
            ((DetailsAdapter) recyclerView.getAdapter()).setSummary(response.getEventDetails());
        }
        onDetailsLoaded();
    }

    private void showAppointmentDetails(EventDetailsResponse response) {
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter() instanceof DetailsAdapter) {
            ((DetailsAdapter) recyclerView.getAdapter()).setAppointmentDetails(response.getEventDetails());
        }
        onDetailsLoaded();
    }

    private void showHovNoDetails() {
        onDetailsLoaded();
    }

    /**
     * Both success paths end here; this hides the indicator and any error left from an earlier
     * attempt.
     */
    private void onDetailsLoaded() {
        hideLoadingIndicator();
        hideError();
    }

    private void onLoadError() {
        hideLoadingIndicator();
        // The host is offered the failure first, with no exception passed; the inline generic
        // message appears only when the host returns false.
        if(!host.handleWebServiceError(null)){
            showError();
        }
    }

    private void hideError() {
        errorLabel.setVisibility(View.GONE);
    }

    private void showError() {
        errorLabel.setVisibility(View.VISIBLE);
        // The label text is set only while attached, because the string lookup needs a context.
        if (getContext() != null) {
            errorLabel.setText(getContext().getString(com.brivitra.patientengagement.core.R.string.wp_generic_servererror));
        }
    }

    private void hideLoadingIndicator() {
        loadingIndicator.setVisibility(View.GONE);
    }

    private void showLoadingIndicator() {
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProviderSelected(EventProvider provider) {
        openProviderDetails(provider);
    }

    private void openProviderDetails(EventProvider selectedProvider) {
        // The care team component may not be registered, and then the tap does nothing.
        ICareTeamComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
        if(api != null){
            // The selected provider's ID and this popover's encounter open the care team details,
            // shown as another information popover.
            Fragment details = api.getEncounterDetailFragment(encounterContext,selectedProvider.getProviderID());
            host.navigateTo(details, NavigationType.INFORMATION_POPOVER);
        }
    }
}
