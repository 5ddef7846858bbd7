/*
 * Shows the MyChart Now screen for one patient. The patient context is kept in the fragment
 * arguments, and a header child fragment is added in onCreate. onViewCreated shows a spinner and
 * asks the component API for NowInfo. When the response arrives, displayNowInfo registers the
 * encounter with ContextProvider, sorts the encounter's features into header, widget and activity
 * lists, rebuilds the child fragments in one transaction, and may then open a welcome popup. The
 * popup's dismissal is remembered in SharedPreferences per context and encounter. As an
 * IComponentHost for its children, the fragment forwards errors and navigation to the nearest
 * parent fragment or activity that is itself a host.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.NowContext;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;
import java.util.Collections;

public class MyChartNowFragment extends Fragment implements IComponentHost
{
    /**
     * Argument key under which the PatientContext is stored. It is package-visible so the
     * fullscreen subclass's factory writes the same key that getPatientContext reads.
     */
    static final String KEY_PATIENT_CONTEXT = "MyChartNowFragment.KEY_PATIENT_CONTEXT";
    private View loadingView;
    private NowHeaderFragment headerFragment;
    /**
     * True while the welcome popup is open. It is saved in onSaveInstanceState and restored in
     * onViewCreated so that a recreated fragment does not open a second popup.
     */
    private boolean welcomeMessageShown;
    /**
     * Request code handed to the welcome popup and matched again in onActivityResult.
     */
    private final static int REQUEST_WELCOME_DIALOG = 1;

    /**
     * Last response whose encounter was non-null. The welcome checks and addActivityFragment read
     * the encounter from it after displayNowInfo has stored it.
     */
    private NowInfo nowInfo;
    /**
     * Lets the fullscreen subclass reach the header's profile image while it animates the toolbar.
     */
    protected NowHeaderFragment getHeaderFragment() { return headerFragment; }

    /***
     * Creates a new MyChartNowFragment for the given patient context
     * @param patientContext The patient context
     * @return MyChartNowFragment
     */
    public static Fragment newInstance(PatientContext patientContext)
    {
        Fragment fragment = new MyChartNowFragment();
        // The arguments Bundle is the only place the patient context is kept, so it is still there
        // when the system recreates the fragment.
        Bundle argsBundle = new Bundle();
        argsBundle.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(argsBundle);
        return fragment;
    }

    // Gets the PatientContext for this fragment
    @SuppressWarnings("ConstantConditions")
    PatientContext getPatientContext()
    {
        //Sanity checking arguments
        if(getArguments() == null || !getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            // Returns null when there are no arguments or the key is missing. displayNowInfo stops
            // early on null, and onViewCreated skips theming.
            return null;
        }
        return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Add the header fragment
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Runs before any view exists, so headerFragment is already set when displayNowInfo binds
        // data to it. Because replace is used, the holder keeps a single header each time onCreate
        // runs.
        addHeaderFragment(transaction);
        transaction.commit();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.wp_mychart_now_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        if(savedInstanceState != null)
        {
            // The key must match the one written in onSaveInstanceState exactly, or the flag
            // resets to false after recreation.
            welcomeMessageShown = savedInstanceState.getBoolean(".mychartnow.fragments.MyChartNowFragment._isShowingWelcomeMessage");
        }

        PatientContext context = getPatientContext();
        if(context != null && context.getOrganization() != null) {
            // Paints the root view with the organization's theme background. This is skipped when
            // there is no context or no organization.
            view.setBackgroundColor(context.getOrganization().getTheme().getBackgroundColor());
        }

        // Never null, because getComponentApi falls back to a new instance.
        MyChartNowComponentAPI componentAPI = getComponentApi();

        // Display loading spinner
        loadingView = view.findViewById(R.id.mychart_now_loading_view);
        // The spinner stays visible until displayNowInfo or showLoadError hides it.
        loadingView.setVisibility(View.VISIBLE);

        // Load now items
        componentAPI.fetchNowInfo(context, new OnWebServiceCompleteListener()
        {
            @Override
            public void onWebServiceComplete(Object responseData)
            {
                // The response object is treated as a NowInfo and passed straight on to
                // displayNowInfo.
                handleNowInfo((NowInfo) responseData);
            }

            public void handleNowInfo(NowInfo nowInfo)
            {
                // Display the content when it loads
                displayNowInfo(nowInfo);
            }
        }, new OnWebServiceErrorListener()
        {
            @Override
            public void onWebServiceError(WebServiceFailedException wex)
            {
                showLoadError(wex);
            }
        });
        // Marks the shared component API as initialized, which enables its switcher. Further loads
        // may then call displayNowInfo again, which is why that method rebuilds the widget
        // fragments each time.
        componentAPI.setSwitcherEnabled(true);
    }

    private MyChartNowComponentAPI getComponentApi()
    {
        // The API is looked up by its key in the shared provider. If nothing is registered, a
        // fresh MyChartNowComponentAPI is created and used only for this call; it is not put back
        // into the provider here.
        MyChartNowComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, MyChartNowComponentAPI.class);
        if (componentAPI == null)
            componentAPI = new MyChartNowComponentAPI();
        return componentAPI;
    }

    private void showLoadError(WebServiceFailedException wex)
    {
        // The spinner is hidden first so that the screen stops loading after a failure.
        if (loadingView != null)
        {
            loadingView.setVisibility(View.GONE);
        }
        // The generic server-error Toast appears only when there is no host, or when the host's
        // handleWebServiceError returns false.
        if (getComponentHost() == null || !getComponentHost().handleWebServiceError(wex))
        {
            //noinspection ConstantConditions
            Toast.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called when the NowInfo loads.
     */
    @SuppressWarnings("ConstantConditions")
    void displayNowInfo(NowInfo nowInfo)
    {
        // The spinner is hidden before the early returns, so a response that cannot be used still
        // ends the loading state.
        if (loadingView != null)
            loadingView.setVisibility(View.GONE);
        PatientContext patientContext = getPatientContext();
        NowEncounter encounter = nowInfo.getEncounter();
        if (patientContext == null || encounter == null)
            return;
        // Stored even when the view is already gone, so the field always reflects the latest
        // response that had an encounter.
        this.nowInfo = nowInfo;

        // If the fragment isn't attached to a view, we have nowhere to put content.
        if (getView() == null)
        {
            return;
        }

        // Do the context management stuff
        ContextProvider.getInstance().setEncounters(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), Collections.singletonList(encounter));
        final BedsideContext bedsideContext = ContextProvider.getInstance().getBedsideContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), encounter);
        if (bedsideContext == null)
            return;

        // Step 1: Get the features, sorted by category. Button-plus features go to the header. Widgets are only
        //    added if the patient has security.
        ArrayList<Feature> widgetFeatures = new ArrayList<>();
        ArrayList<Feature> activityFeatures = new ArrayList<>();
        ArrayList<Feature> headerFeatures = new ArrayList<>();
        for (Feature feature : encounter.getFeatures())
        {
            // Each feature goes into exactly one list, checked in this order: widget, then
            // button-plus, then activity. A feature that is both a widget and button-plus is
            // therefore treated as a widget.
            if (feature.getActivity().isWidget())
                widgetFeatures.add(feature);
            else if (feature.getActivity().isButtonPlus())
                headerFeatures.add(feature);
            else
                activityFeatures.add(feature);
        }

        // Bind the patient information
        if (headerFragment != null)
            headerFragment.bindNowInfo(nowInfo, headerFeatures);
        // Step 2: Set up the fragments for all the features
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        // Remove existing widget fragments
        for (Fragment fragment : getChildFragmentManager().getFragments())
        {
            // Every existing WidgetFragment is removed in the same transaction that re-adds them.
            // A repeated load therefore replaces the widgets instead of stacking duplicates.
            if (fragment instanceof WidgetFragment)
                transaction.remove(fragment);
        }

        // Re-add the ones that exist
        for (Feature feature : widgetFeatures)
        {
            // Widgets whose activity lacks security for this encounter are dropped. Header and
            // activity features get no such check here.
            if (feature.getActivity().hasSecurityForEncounter(bedsideContext))
                addWidgetFragment(transaction, patientContext, bedsideContext, feature);
        }

        // The activity fragment replaces whatever is in its holder, so it needs no separate
        // removal step. It receives the list even when the list is empty.
        addActivityFragment(transaction, patientContext, bedsideContext, activityFeatures);
        transaction.commit();

        // Checked on every successful load, after the fragment changes are queued. The
        // welcomeMessageShown flag prevents a second popup.
        maybeShowWelcomeMessage();
    }

    /**
     * Shows the welcome message, if appropriate
     */
    private void maybeShowWelcomeMessage()
    {
        // Opens the popup only when none is open, a response has been stored, and the dismissal
        // preference for this context and encounter is unset. The flag is set before opening, so a
        // reload while the popup is showing does not open another one.
        if((this.welcomeMessageShown == false) &&
            (nowInfo != null) &&
            (this.shouldShowWelcomeMessage(nowInfo.getTheme())))
        {
            this.welcomeMessageShown = true;
            WelcomeFragment.openWelcomePopup(this, this.getPatientContext(), nowInfo, REQUEST_WELCOME_DIALOG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        super.onSaveInstanceState(outBundle);
        // Must use the same key string that onViewCreated reads.
        outBundle.putBoolean(".mychartnow.fragments.MyChartNowFragment._isShowingWelcomeMessage",
            this.welcomeMessageShown);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_WELCOME_DIALOG)
        {
            // Only result codes 1 and 2 persist the dismissal. Any other result still clears the
            // flag, so the popup may open again on the next load.
            if (resultCode == 1 || resultCode == 2)
            {
                this.saveWelcomeDismissed();
            }
            this.welcomeMessageShown = false;  // Allow the welcome message to be shown again
            return;
        }
        // Other request codes are passed to the Fragment default.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void addHeaderFragment(FragmentTransaction transaction)
    {
        // Built from this fragment's own patient context argument.
        NowHeaderFragment headerFragment = (NowHeaderFragment)NowHeaderFragment.newInstance(getPatientContext());
        transaction.replace(R.id.header_fragment_holder, headerFragment);
        this.headerFragment = headerFragment;
    }

    private void addWidgetFragment(@NonNull FragmentTransaction transaction, @NonNull PatientContext patientContext, @NonNull EncounterContext encounterContext, @NonNull Feature feature)
    {
        Fragment fragment = WidgetFragment.newInstance(patientContext, encounterContext, feature);
        // WidgetFragment.newInstance can return null for a feature; such features are skipped.
        if (fragment != null)
            transaction.add(R.id.widget_fragments, fragment);
    }

    @SuppressWarnings("ConstantConditions")
    private void addActivityFragment(@NonNull FragmentTransaction transaction, @NonNull PatientContext patientContext, @NonNull EncounterContext encounterContext, @NonNull ArrayList<Feature> features)
    {
        // Add header
        CharSequence emptyMessage = null;
        // The empty message is the activity header text from the stored response's encounter
        // context. It stays null if nowInfo, the encounter or the context is null.
        if (nowInfo != null)
        {
            NowEncounter encounter = nowInfo.getEncounter();
            if (encounter != null)
            {
                NowContext nowContext = encounter.getContextId();
                if (nowContext != null)
                {
                    emptyMessage = nowContext.getActivityHeader(getContext(), patientContext);
                }
            }
        }

        Fragment fragment = ActivityFragmentFactory.newInstance(patientContext, encounterContext, features, emptyMessage);
        transaction.replace(R.id.activity_fragment_holder, fragment);
    }

    // REGION: Welcome Message
    private boolean shouldShowWelcomeMessage(NowContext nowContext)
    {
        // Without a Context, NowContext, nowInfo or encounter there is no key to check, so this
        // returns true and the popup may show.
        if(this.getContext() == null || nowContext == null || nowInfo == null || nowInfo.getEncounter() == null)
        {
            return true;
        }
        SharedPreferences prefs = this.getContext().getSharedPreferences("MyChartNow", Context.MODE_PRIVATE);
        // The key combines the context's unique identifier and the encounter's contact serial
        // number, so one dismissal covers one context on one encounter. saveWelcomeDismissed must
        // build the identical string.
        String key = "com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" + nowContext.uniqueIdentifier() + "_" + nowInfo.getEncounter().getContactSerialNumber();
        return prefs.getBoolean(key, false) == false;
    }

    private void saveWelcomeDismissed()
    {
        if(this.getContext() == null || nowInfo == null || nowInfo.getEncounter() == null || nowInfo.getEncounter().getContextId() == null)
        {
            // We can't save what we have no way of saving
            return;
        }
        NowContext nowContext = nowInfo.getEncounter().getContextId();
        SharedPreferences prefs = this.getContext().getSharedPreferences("MyChartNow", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String key = "com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" + nowContext.uniqueIdentifier() + "_" + nowInfo.getEncounter().getContactSerialNumber();
        editor.putBoolean(key, true);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }
    // END REGION

    @Override
    public void setComponentTitle(String title) {

    }

    /**
     * Like setComponentTitle above, progress requests from child components are accepted and
     * ignored.
     */
    @Override
    public void setProgressVisible(boolean show) {

    }

    @Override
    public boolean handleWebServiceError(WebServiceFailedException e)
    {
        // Returns false when no host is found, so the child then treats the error as unhandled.
        return (getComponentHost() != null && getComponentHost().handleWebServiceError(e));
    }

    @Override
    public boolean isWebServiceErrorHandled(WebServiceFailedException e)
    {
        return (getComponentHost() != null && getComponentHost().isWebServiceErrorHandled(e));
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType)
    {
        // When no host is found, navigation from a child component is dropped without notice.
        if (getComponentHost() != null)
            getComponentHost().navigateTo(fragment, navigationType);
    }

    @TargetApi(21)
    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] useSharedElements)
    {
        if (getComponentHost() != null)
            getComponentHost().navigateWithTransitions(fragment, navigationType, useSharedElements);
    }

    IComponentHost getComponentHost()
    {
        // The parent fragment is preferred over the activity. When neither implements
        // IComponentHost, null is returned and the forwarding methods above do nothing or return
        // false.
        if (getParentFragment() instanceof IComponentHost)
            return (IComponentHost) getParentFragment();
        if (getContext() instanceof IComponentHost)
            return (IComponentHost) getContext();
        return null;
    }

    // Removes the child fragment with the given id, if it is added
    @Override
    public void showMessageResource(int resId) {
        // The id is looked up in the child fragment manager. A fragment that is found but not
        // added is left alone, and the removal is committed asynchronously.
        Fragment fragment = getChildFragmentManager().findFragmentById(resId);
        if(fragment != null && fragment.isAdded())
        {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }
}
