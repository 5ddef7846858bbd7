/*
 * Shows the details of one medication-administration event in a list backed by
 * InpatientDetailsAdapter. newInstance stores the encounter context and event in the arguments,
 * and onAttach requires the host activity to be an IComponentHost. onViewCreated reads the
 * arguments, installs an adapter with no details so only the event header shows, and starts the
 * request. The result either hands the details to the adapter or goes to onDetailsError, which
 * lets the host handle the failure before falling back to the inline error label. Provider taps
 * arrive through onProviderSelected and open the care team popover.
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
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedicationDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedicationDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventProvider;

/**
 * Fragment will get the details of inpatient medication administration.
 *
 * To use this fragment, call newInstance(), passing in the encounterContext and event
 * object for the patient.
 */

public class MedAdminDetailsFragment extends Fragment implements ProviderCallback{
    /**
     * Read from the arguments in onViewCreated; loadDetails makes no request while either of
     * these, or the encounter, is null.
     */
    private EncounterContext mEncounterContext;
    private InpatientEvent mEvent;

    private RecyclerView mRecyclerView;
    private TextView mErrorLabel;
    private View mLoadingIndicator;
    /**
     * Set in onAttach, which runs before onViewCreated passes it to the adapter and before any
     * request callback uses it.
     */
    private IComponentHost mComponentHost;

    /**
     * Both values travel as Parcelables in the argument Bundle, so they come back with the
     * fragment when the system recreates it.
     */
    public static MedAdminDetailsFragment newInstance(EncounterContext encounterContext, InpatientEvent event) {
        MedAdminDetailsFragment fragment = new MedAdminDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable(DETAILSFRAGMENT_ENCOUNTERCONTEXT_KEY, encounterContext);
        args.putParcelable(DETAILSFRAGMENT_EVENT_KEY, event);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Argument keys, used only between newInstance and onViewCreated.
     */
    private static final String DETAILSFRAGMENT_ENCOUNTERCONTEXT_KEY=".happeningSoon.MedAdminDetailsFragment#EncounterContext";
    private static final String DETAILSFRAGMENT_EVENT_KEY=".happeningSoon.MedAdminDetailsFragment#Event";

    @Override
    public void onResume() {
        super.onResume();
        // Skips the title while detached, when getContext returns null.
        if (mComponentHost != null && getContext() != null) {
            mComponentHost.setComponentTitle(getContext().getString(R.string.wp_happening_soon_details_view_title));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host activity does not implement IComponentHost, since titles,
        // navigation and error handling all go through it.
        if (!(context instanceof IComponentHost)) {
            throw new IllegalStateException("MedAdminDetailsFragment requires a component host");
        }
        mComponentHost = (IComponentHost) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_med_admin_details_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            mEncounterContext = args.getParcelable(DETAILSFRAGMENT_ENCOUNTERCONTEXT_KEY);
            mEvent = args.getParcelable(DETAILSFRAGMENT_EVENT_KEY);
            // Themes the fragment background only when the encounter has an organization.
            if (mEncounterContext.getOrganization() != null) {
                view.setBackgroundColor(mEncounterContext.getOrganization().getTheme().getBackgroundColor());
            }
        }

        mLoadingIndicator = view.findViewById(R.id.timeline_med_admin_details_loading_indicator);
        mRecyclerView = view.findViewById(R.id.timeline_med_admin_details_recyclerview);
        mErrorLabel = view.findViewById(R.id.timeline_med_admin_details_error_label);

        // Starts with null details so the list shows only the event header while loading. This
        // fragment serves as both the provider listener and the fragment the adapter uses for
        // inline education.
        InpatientDetailsAdapter adapter = new InpatientDetailsAdapter(mEncounterContext, null, getContext(), mEvent, this, mComponentHost, this);
        mRecyclerView.setAdapter(adapter);

        loadDetails();
    }

    private void loadDetails() {

        // Shown before the guard, so with a missing context, event or encounter the indicator
        // stays visible and no request is made.
        showLoading();

        if (mEncounterContext == null || mEvent == null || mEncounterContext.getEncounter() == null) {
            return;
        }

        String nowEncounterCsn = mEncounterContext.getEncounter().getContactSerialNumber();
        String nowEncounterUci = mEncounterContext.getEncounter().getUniqueContactIdentifier();

        // Requests the event's details using the current encounter's contact serial number and
        // unique contact identifier together with the event ID; the callbacks then update the
        // views.
        InpatientWebServiceFactory.getInstance().getMedAdminEventDetails(mEncounterContext, nowEncounterCsn, nowEncounterUci, mEvent.getEventId())
                .setOnCompleteListener(new OnWebServiceCompleteListener() {
                    @Override
                    public void onWebServiceComplete(Object response) {
                        handleDetails((MedicationDetailsResponse) response);
                    }
                    public void handleDetails(MedicationDetailsResponse response) {
                        // A missing response or missing details counts as an error, which is
                        // reported only while the fragment still has a context.
                        if (response == null || response.getEventDetails() == null) {
                            if (getContext() != null) {
                                onDetailsError();
                            }
                        } else {
                            showDetails(response);
                        }
                    }
                })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException wsfe) {
                        // Service failures go straight to onDetailsError.
                        onDetailsError();
                    }
                })
                .execute();
        return;
    }

    /**
     * Hands the details to the adapter, which rebuilds its rows, then clears the loading indicator
     * and any earlier error label.
     */
    private void showDetails(MedicationDetailsResponse response) {
        if (response != null) {
            MedicationDetails details = response.getEventDetails();
            if ((mRecyclerView.getAdapter() != null) && (mRecyclerView.getAdapter() instanceof InpatientDetailsAdapter)) {
                InpatientDetailsAdapter adapter = (InpatientDetailsAdapter)mRecyclerView.getAdapter();
                adapter.setDetails(details);
            }
        }
        hideLoading();
        hideError();
    }

    private void onDetailsError() {
        hideLoading();

        // Let the component host handle the error first, otherwise show error below
        if (!mComponentHost.handleWebServiceError(null)) {
            showError();
        }
    }

    private void hideError() {
        mErrorLabel.setVisibility(View.GONE);
    }

    private void showError() {
        // The label becomes visible even when the text can't be set because the fragment has no
        // context.
        mErrorLabel.setVisibility(View.VISIBLE);
        if (getContext() != null) {
            mErrorLabel.setText(getContext().getString(com.brivitra.patientengagement.core.R.string.wp_generic_servererror));
        }
    }

    private void hideLoading() {
        mLoadingIndicator.setVisibility(View.GONE);

    }

    private void showLoading() {
        mLoadingIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProviderSelected(EventProvider provider) {
        openCareTeam(provider);
    }

    private void openCareTeam(EventProvider provider) {
        // Does nothing when no care team component API is registered. Otherwise it shows that
        // API's encounter detail screen for the tapped provider as an information popover.
        ICareTeamComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam,
                ICareTeamComponentAPI.class);
        if (api != null) {
            Fragment careTeamFragment = api.getEncounterDetailFragment(mEncounterContext, provider.getProviderID());
            mComponentHost.navigateTo(careTeamFragment, NavigationType.INFORMATION_POPOVER);
        }
    }
}
