/*
 * Shows the education titles for either a patient or an encounter, depending on which factory
 * method built the fragment. The creation arguments hold the context and the screen title.
 * onCreateView builds the list behind a loading view and calls loadTitles, which asks an
 * activity-scoped TitlesViewModel for LiveData and observes it. Each loaded ElementList passes
 * through showTitles into TitlesAdapter and switches between the loading, empty and list views.
 * Tapping a title asks the host activity, which must implement IComponentHost, to drill down into
 * a BookFragment. Service errors go to that host first and fall back to a toast.
 */
package com.brivitra.patientengagement.education.titles;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.book.BookFragment;
import com.brivitra.patientengagement.education.models.ElementList;
import com.brivitra.patientengagement.education.models.ElementState;

public class TitlesFragment extends Fragment implements Observer<ElementList>, TitlesAdapter.OnTitleClickListener,
    TitlesViewModel.ErrorListener {
    /**
     * Each factory sets exactly one of the two context keys, so the other one reads back as null
     * in onCreate.
     */
    private static final String KEY_PATIENT_CONTEXT = "EducationTitlesFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = "EducationTitlesFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_ACTIVITY_TITLE = "EducationTitlesFragment.KEY_ACTIVITY_TITLE";

    private PatientContext patientContext;
    private EncounterContext encounterContext;
    private String activityTitle;

    private View loadingView;
    private TextView emptyView;
    private RecyclerView recyclerView;
    private TitlesAdapter adapter;

    private IComponentHost host;

    /**
     * Patient mode: only the patient context is stored, so the adapter lists the titles without
     * sections.
     */
    public static TitlesFragment newInstance(PatientContext patientContext, String activityTitle) {
        TitlesFragment fragment = new TitlesFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Encounter mode wherever both contexts are checked, encounter wins. In this mode the titles
     * are split into in-progress and complete sections.
     */
    public static TitlesFragment newInstance(EncounterContext encounterContext, String activityTitle) {
        TitlesFragment fragment = new TitlesFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_ACTIVITY_TITLE, activityTitle);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host is required: attaching to an activity that does not implement IComponentHost
        // fails immediately with an exception.
        if (context instanceof IComponentHost){
            host = (IComponentHost) context;
        }
        else {
            throw new RuntimeException(context.toString() + " must implement IComponentHost");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both contexts stay null, so loadTitles finds no LiveData and the
        // loading view stays visible.
        if (getArguments() != null) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            activityTitle = getArguments().getString(KEY_ACTIVITY_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_education_titles_fragment, container, false);

        // The theme is null when the session has no organization; the background then stays as the
        // layout defines it.
        IPETheme theme = getTheme();
        
        if(theme != null){
            view.setBackgroundColor(theme.getBackgroundColor());
        }

        recyclerView = (RecyclerView)view.findViewById(R.id.wp_education_titles_recyclerview);
        adapter = new TitlesAdapter(this, theme);
        recyclerView.setAdapter(adapter);
        // The list starts hidden behind the loading view until showTitles chooses between the list
        // and the empty text.
        recyclerView.setVisibility(View.GONE);
        recyclerView.setHasFixedSize(true);

        emptyView = (TextView)view.findViewById(R.id.wp_education_titles_emptylist_textview);

        loadingView = view.findViewById(R.id.wp_education_titles_loading);
        loadingView.setVisibility(View.VISIBLE);

        // This call runs after the adapter and views exist, because a value that is already cached
        // is shown immediately.
        loadTitles();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is reapplied every time the fragment returns to the foreground.
        updateActivityTitle();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; onServiceError and updateActivityTitle both check for null before
        // using it.
        host = null;
    }

    @Override
    public void onTitleClick(ElementState elementState) {
        BookFragment fragmentToPush = null;
        // The encounter context wins if both are present; with neither, the tap does nothing.
        if (encounterContext != null) {
            fragmentToPush = BookFragment.newInstanceForEncounter(elementState, encounterContext);
        } else if (patientContext != null) {
            fragmentToPush = BookFragment.newInstanceForPatient(elementState, patientContext);
        }

        if (fragmentToPush != null) {
            host.navigateTo(fragmentToPush, NavigationType.DRILLDOWN);
        }
    }

    @Override
    public void onChanged(ElementList elements) {
        onTitlesLoaded(elements);
    }

    /**
     * Called when the ViewModel.LiveData object changes.
     * @param elements The loaded ElementList from the ViewModel.
     */
    public void onTitlesLoaded(ElementList elements){
        // A null value, which the LiveData holds before its first load, leaves the screen
        // unchanged.
        if (elements != null) {
            showTitles(elements);
        }
    }

    @Override
    public void onServiceError(WebServiceFailedException error) {
        // The host gets the first chance to handle the error. A toast appears only when no host is
        // attached or it declines, and the fragment still has an activity. A null error, which the
        // ViewModel sends when its cache entry is missing, takes the same path.
        if ((host == null || !host.handleWebServiceError(error)) && getActivity() != null) {
            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateActivityTitle() {
        // The host's component title is preferred; the plain activity title is used only when no
        // host is attached.
        if (host != null) {
            host.setComponentTitle(activityTitle);
        } else if (getActivity() != null) {
            getActivity().setTitle(activityTitle);
        }
    }

    private IPETheme getTheme() {
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        
        if (organizationContext != null && organizationContext.getOrganization() != null) {
            return organizationContext.getOrganization().getTheme();
        }

        return null;
    }

    private void loadTitles() {
        // Without an activity there is no ViewModel scope, so nothing loads.
        if (getActivity() == null) {
            return;
        }

        // The ViewModel is scoped to the activity, so cached titles survive when this fragment's
        // view is rebuilt and a later visit reuses them without a new request. Each call replaces
        // the error listener with this fragment.
        TitlesViewModel viewModel = ViewModelProviders.of(getActivity()).get(TitlesViewModel.class);
        viewModel.setErrorListener(this);

        LiveData<ElementList> titlesLiveData = null;

        if (encounterContext != null) {
            titlesLiveData = viewModel.getEncounterTitles(encounterContext);
        } else if (patientContext != null) {
            titlesLiveData = viewModel.getPatientTitles(patientContext);
        }

        if(titlesLiveData != null){
            // The fragment is the lifecycle owner, so updates stop when it is destroyed.
            titlesLiveData.observe(this, this);

            // A value cached by an earlier load is shown at once instead of waiting for the
            // observer to deliver it.
            if (titlesLiveData.getValue() != null) {
                showTitles(titlesLiveData.getValue());
            }
        }

    }

    private void showTitles(ElementList elements) {
        if (adapter != null) {
            // The adapter's section layout follows the same encounter-first rule used for loading.
            boolean isEncounterEducation = encounterContext != null;
            adapter.setTitles(elements.getElements(), isEncounterEducation);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (emptyView != null && recyclerView != null) {
            // The empty text shows for a null or empty element list; otherwise the list shows.
            if (elements.getElements() == null || elements.getElements().size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }
}
