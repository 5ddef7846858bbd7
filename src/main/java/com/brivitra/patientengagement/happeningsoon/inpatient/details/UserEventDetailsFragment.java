/*
 * Loads and shows the comment body of one timeline event inside a host activity that must
 * implement IComponentHost. newInstance packs the encounter and event into the argument bundle,
 * and onViewCreated unpacks them, applies the organization background, binds a header view and
 * starts one web request. The request's callbacks then switch between the loading indicator, the
 * comment body and an error label, letting the host try to handle a failure first. The success
 * callback checks getContext so a detached fragment leaves its views alone.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.details;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.happeningsoon.InpatientWebServiceFactory;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventDetailsWrapper;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientComment;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderView;

/**
 * This fragment displays the details of a user-authored event on the inpatient timeline.
 */
public class UserEventDetailsFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance, which writes both, and onViewCreated, which reads them
     * back, so the two must stay matched.
     */
    private static final String ENCOUNTER_CONTEXT_KEY = ".happeningSoon.UserEventDetailsFragment#EncounterContext";
    private static final String EVENT_KEY = ".happeningSoon.UserEventDetailsFragment#Event";

    private View loadingIndicator;
    private EventDetailsHeaderView headerView;
    private TextView bodyText;
    private TextView errorLabel;

    private EncounterContext encounterContext;
    private InpatientEvent event;
    /**
     * Comment payload from the response; set only on a successful load and read by bindBody.
     */
    private InpatientComment details;

    /**
     * Taken from the hosting context in onAttach and used for the screen title and host-level
     * error handling.
     */
    private IComponentHost componentHost;

    public static Fragment newInstance(EncounterContext encounterContext, InpatientEvent event) {
        Fragment fragment = new UserEventDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ENCOUNTER_CONTEXT_KEY, encounterContext);
        args.putParcelable(EVENT_KEY, event);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the title on every resume, not only on attach; does nothing while no host or
        // context is available.
        if (componentHost == null || getContext() == null) {
            return;
        }

        componentHost.setComponentTitle(getContext().getString(R.string.wp_happening_soon_details_view_title));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any context that is not an IComponentHost fails at once, because the title
        // and the error handling both rely on it.
        if (!(context instanceof IComponentHost)) {
            throw new IllegalStateException("UserEventDetailsFragment requires a component host");
        }

        componentHost = (IComponentHost)context;
        componentHost.setComponentTitle(context.getString(R.string.wp_happening_soon_details_view_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_user_event_details_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            encounterContext = arguments.getParcelable(ENCOUNTER_CONTEXT_KEY);
            event = arguments.getParcelable(EVENT_KEY);
            // The background comes from the organization's theme only when the encounter names an
            // organization; otherwise the layout's own background stays.
            if (encounterContext.getOrganization() != null) {
                view.setBackgroundColor(encounterContext.getOrganization().getTheme().getBackgroundColor());
            }
        }

        headerView = new EventDetailsHeaderView(getContext());
        LinearLayout headerContainer = view.findViewById(R.id.event_details_user_event_details_header);
        // Clears whatever the layout placed in the container so the newly built header is its only
        // child.
        headerContainer.removeAllViews();
        headerContainer.addView(headerView);
        headerView.bind(event);

        bodyText = view.findViewById(R.id.event_details_user_event_body_text);
        loadingIndicator = view.findViewById(R.id.timeline_event_details_loading_indicator);
        errorLabel = view.findViewById(R.id.timeline_event_details_error_label);

        // The views must already be looked up here, since the load path shows and hides them.
        loadEventDetails();
    }

    private void loadEventDetails() {
        // The indicator is shown first; if the encounter or event is missing the method returns at
        // this point, no request is sent and the indicator stays visible.
        showLoading();

        if (encounterContext.getEncounter() == null || event == null) {
            return;
        }

        // The encounter's contact serial number and unique contact identifier, together with the
        // event id, scope the request.
        String nowEncounterCsn = encounterContext.getEncounter().getContactSerialNumber();
        String nowEncounterUci = encounterContext.getEncounter().getUniqueContactIdentifier();

        InpatientWebServiceFactory.getInstance().getUserEventDetails(encounterContext, nowEncounterCsn,
                nowEncounterUci, event.getEventId()).setOnCompleteListener(new OnWebServiceCompleteListener<EventDetailsWrapper>() {
            @Override
            public void onWebServiceComplete(EventDetailsWrapper response) {
                handleResponse(response);
            }

            public void handleResponse(EventDetailsWrapper response) {
                // A missing wrapper or missing details counts as a failure; the error is shown
                // only while the fragment still has a context.
                if (response == null || response.getEventDetails() == null) {
                    if (getContext() != null) {
                        showError();
                    }
                    return;
                }

                // A detached fragment drops a valid response without storing it.
                if (getContext() == null) {
                    return;
                }

                details = response.getEventDetails();
                showDetails();
            }
        }).setOnErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException e) {
                // Service failures take the same error path as an empty response.
                showError();
            }
        }).execute();
    }

    private void showDetails() {
        // Hides the indicator and any earlier error label before filling the body.
        hideLoading();
        hideErrorLabel();
        bindBody();
    }

    private void showError() {
        hideLoading();

        // The host gets first chance at the error and is passed null rather than the exception;
        // only when it returns false does the fragment show its own label.
        if (!componentHost.handleWebServiceError(null)) {
            showErrorLabel();
        }
    }

    private void bindBody() {
        // A null or empty comment hides the body entirely; otherwise the text is shown on a white
        // background.
        if (StringUtils.isNullOrEmpty(details.getComments())) {
            bodyText.setVisibility(View.GONE);
        } else {
            bodyText.setText(details.getComments());
            bodyText.setBackgroundColor(getResources().getColor(R.color.wp_White));
            bodyText.setVisibility(View.VISIBLE);
        }
    }

    private void hideErrorLabel() {
        errorLabel.setVisibility(View.GONE);
    }

    private void showErrorLabel() {
        errorLabel.setVisibility(View.VISIBLE);

        // The label is made visible even when no context is left to supply its text.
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
}
