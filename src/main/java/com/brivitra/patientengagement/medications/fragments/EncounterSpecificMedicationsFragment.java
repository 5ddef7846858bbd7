package com.brivitra.patientengagement.medications.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.medications.MedicationsRequestProvider;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.adapter.MedicationsAdapter;
import com.brivitra.patientengagement.medications.model.encounter.EncounterMedications;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the medications for one encounter, with a warning banner pinned below the list.
 */
public class EncounterSpecificMedicationsFragment extends Fragment {

    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.medications.fragments.EncounterSpecificMedicationsFragment.KEY_ENCOUNTER_CONTEXT";

    private RecyclerView recyclerView;
    private TextView emptyListTextView;
    private TextView bottomWarningTextView;
    private View warningView;  // Shown when the medication list may be filtered.
    private EncounterContext encounter;
    private MedicationsAdapter adapter;
    private View loadingView;

    /**
     * The encounter travels as a Parcelable argument so that it survives fragment re-creation.
     */
    public static EncounterSpecificMedicationsFragment newInstance(EncounterContext encounterContext) {
        EncounterSpecificMedicationsFragment fragment = new EncounterSpecificMedicationsFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This may be null when the arguments lack the key. Later steps then skip loading and
        // theming.
        encounter = readEncounterArgument();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_med_encounterspecific_list_fragment, container, false);
        IPETheme theme = null;
        // Theming is applied only when an organization exists. Otherwise theme stays null and the
        // default colors remain.
        if (encounter != null && encounter.getOrganization() != null) {
            theme = encounter.getOrganization().getTheme();
            view.setBackgroundColor(theme.getBackgroundColor());
        }

        recyclerView = view.findViewById(R.id.wp_recyclerview);
        // The list stays hidden until medications arrive, so an empty list never flashes on
        // screen.
        recyclerView.setVisibility(View.GONE);
        setupRecyclerView(theme);

        emptyListTextView = view.findViewById(R.id.wp_emptylist_textview);
        loadingView = view.findViewById(R.id.wp_loadingview);
        bottomWarningTextView = view.findViewById(R.id.wp_bottom_warning_textview);
        warningView  = view.findViewById(R.id.wp_warningview);
        return view;
    }

    /**
     * Setups the recyclerView to use the medications adapter, after initializing the adapter.
     *
     * @param theme The theme to use to theme the recycler view adapter.
     */
    private void setupRecyclerView(IPETheme theme) {
        // Without a context no adapter is created, and showMedications later returns early.
        if (getContext() == null) {
            return;
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The adapter starts with an empty EncounterMedications and is filled in once the request
        // completes.
        adapter = new MedicationsAdapter(
                getContext(),
                encounter,
                new EncounterMedications(),
                findComponentHost(),
                this);
        recyclerView.setAdapter(adapter);

        if (theme != null) {
            recyclerView.setBackgroundColor(theme.getBackgroundColor());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The spinner shows before loading starts. If loading returns early because there is no
        // encounter, nothing hides the spinner again.
        loadingView.setVisibility(View.VISIBLE);
        loadMedications(
                encounter,
                new OnWebServiceCompleteListener<EncounterMedications>() {
                    @Override
                    public void onWebServiceComplete(EncounterMedications result) {
                        handleMedications(result);
                    }

                    public void handleMedications(EncounterMedications result) {
                        loadingView.setVisibility(View.GONE);
                        updateView(result, encounter);
                    }
                },
                new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException wsfe) {
                        loadingView.setVisibility(View.GONE);
                        IComponentHost componentHost = null;

                        // The host activity gets the first chance to handle the error. The generic
                        // toast appears only when there is no host or the host declines the error.
                        if (getContext() instanceof IComponentHost) {
                            componentHost = (IComponentHost) getContext();
                        }
                        if (componentHost == null || !componentHost.handleWebServiceError(wsfe)) {
                            showServerError();
                        }
                    }
                }
        );
    }

    /**
     * Loads the medications from the server.
     *
     * @param encounter The encounter for which to load the medications.
     * @param onCompleteListener The on complete listener to handle the results of the medications request.
     * @param onErrorListener The on error listener to handle any error when carrying out the request
     */
    private void loadMedications(EncounterContext encounter, final OnWebServiceCompleteListener<EncounterMedications> onCompleteListener, OnWebServiceErrorListener onErrorListener) {
        // Both the context and its encounter are required, because the CSN and UCI parameters come
        // from the encounter.
        if (encounter == null || encounter.getEncounter() == null) {
            return;
        }
        MedicationsRequestProvider.getInstance().createRequest(encounter)
                .addParameter("NowEncounterCSN", encounter.getEncounter().getContactSerialNumber())
                .addParameter("NowEncounterUCI", encounter.getEncounter().getUniqueContactIdentifier())
                .setOnCompleteListener(onCompleteListener)
                .setOnErrorListener(onErrorListener)
                .execute();
    }

    /**
     * Handles showing the medications if there are medications to display, or showing the {@link #emptyListTextView} if there
     * are no medications to display.
     */
    private void updateView(EncounterMedications result, EncounterContext requestEncounter) {
        // Skips the update when the fragment is detached, because getString and the views need a
        // context.
        if (requestEncounter == null || getContext() == null) {
            return;
        }
        if (result != null && result.hasAnyMedications()) {
            emptyListTextView.setVisibility(View.GONE);
            showMedications(result);
        }
        else {
            // For a proxy, the empty-list message names the patient by nickname.
            if (requestEncounter.isPatientSwitched() && requestEncounter.getPatient() != null) {
                emptyListTextView.setText(getString(R.string.wp_medications_encounterspecific_no_meds_label_proxy, requestEncounter.getPatient().getNickname()));
            }
            else {
                emptyListTextView.setText(getString(R.string.wp_medications_encounterspecific_no_meds_label));
            }
            emptyListTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the medications in the medications list.
     * @param result The result to display in the medications list.
     */
    private void showMedications(EncounterMedications result) {
        if (adapter == null || getContext() == null) {
            return;
        }

        // Update the adapter with the received response data
        adapter.setMedications(getContext(), result);
        // The adapter is refreshed before the warning is measured, so the list reflects the new
        // data when it becomes visible.
        adapter.notifyDataSetChanged();

        String bottomWarningText;

        // Update the warning text at the bottom of the screen
        if (result.isPossibleFilter()) {
            warningView.setVisibility(View.VISIBLE);
        }

        bottomWarningText = buildWarningText();
        bottomWarningTextView.setText(bottomWarningText);
        bottomWarningTextView.setVisibility(View.VISIBLE);

        // Measure the bottomWarningTextView view so the recyclerView's bottom padding can account for its height.
        // The width is taken from the parent and the height is left unspecified.
        bottomWarningTextView.measure(
                View.MeasureSpec.makeMeasureSpec(((View)bottomWarningTextView.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        final int PADDING = 12;  // extra padding added below the list on top of the bottomWarningTextView height.
        // The bottom padding equals the warning's height plus 12 px, so the last item scrolls
        // clear of the banner. For example, a 60 px banner gives 72 px of padding.
        recyclerView.setPadding(0, 0, 0, bottomWarningTextView.getMeasuredHeight() + PADDING);

        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the text message to display to the user in {@link #bottomWarningTextView}.
     * @return The message to display to the user in the {@link #bottomWarningTextView} view.
     */
    private String buildWarningText() {
        // Returns an empty string when there is no encounter.
        if (encounter == null) {
            return "";
        }

        IPEOrganization organization = encounter.getOrganization();
        String bottomWarningText = "";
        // Update the warning text at the bottom of the screen
        if (encounter.isPatientSwitched() && encounter.getPatient() != null) {
            // Use the custom text or the default warning text
            if (organization != null) {
                Map<String, String> insertions = new HashMap<>();
                insertions.put("PatientNickname", encounter.getPatient().getNickname());
                bottomWarningText = organization.getFormattedCustomString(getContext(), IPEOrganization.OrganizationCustomString.MedicationsHospitalAdmissionBannerProxyText, insertions);
            }
            if (StringUtils.isNullOrEmpty(bottomWarningText)) {
                bottomWarningText = getString(R.string.wp_medications_encounterspecific_administer_warning_label_proxy, encounter.getPatient().getNickname());
            }

        } else {
            // Use the custom text or the default warning text
            if (organization != null) {
                bottomWarningText = organization.getCustomString(getContext(), IPEOrganization.OrganizationCustomString.MedicationsHospitalAdmissionBannerText);
            }
            if (StringUtils.isNullOrEmpty(bottomWarningText)) {
                bottomWarningText = getString(R.string.wp_medications_encounterspecific_administer_warning_label);
            }
        }
        return bottomWarningText;
    }

    /**
     * Reads, and returns the encounter value which is expected to exist in this fragment's {@link #getArguments()}.
     *
     * @return The EncounterContext object in {@link #getArguments()}, or null if the EncounterContext
     * object did not exist
     * as expected.
     */
    private EncounterContext readEncounterArgument() {
        if (getArguments() != null
                && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    /**
     * Shows the default server error message to the user as a toast.
     */
    private void showServerError() {
        if (getContext() != null) {
            Toast.makeText(getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Tries to find, and return a reference to an IComponentHost fragment from this fragment's parent fragment,
     * or if this fragment's parent fragment is not a component host fragment we return the component host context
     * @return A reference to this fragment's component host, or null if no component host was found.
     */
    private IComponentHost findComponentHost() {
        // A parent fragment acting as host is preferred over the activity.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost)getParentFragment();
        }
        else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }
        return null;
    }
}
