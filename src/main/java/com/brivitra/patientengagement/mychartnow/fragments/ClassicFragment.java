/*
 * Loads the Now info for the patient in the arguments and assembles the classic screen from child
 * fragments. onViewCreated restores the welcome flag and requests the info, and on success
 * bindNowInfo registers the encounter with ContextProvider, obtains a bedside context and sorts
 * the features into widgets, button-plus items and activity items. One transaction then replaces
 * the header and activity fragments and swaps out every widget fragment, after which a welcome
 * popup may open. The popup's result, through onActivityResult, can record a dismissal in
 * SharedPreferences that is keyed per Now context and encounter. As an IComponentHost, it forwards
 * navigation and error handling to its own parent host and ignores title and progress calls.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

/**
 * Displays the classic MyChartNow information loaded from the Now info request.
 */
public class ClassicFragment extends Fragment implements IComponentHost {
    /**
     * Argument key for the patient context. getPatientContext returns null when it is absent.
     */
    private static final String KEY_PATIENT_CONTEXT = "MyChartNowClassicFragment.KEY_PATIENT_CONTEXT";
    /**
     * Bundle key for showingWelcome across recreation.
     */
    private static final String SHOWING_WELCOME_KEY = ".mychartnow.fragments.MyChartNowClassicFragment._isShowingWelcomeMessage";
    /**
     * Request code for the welcome popup. onActivityResult matches on it, and other codes go to
     * the superclass.
     */
    private static final int WELCOME_MESSAGE_REQUEST_CODE = 1;

    /**
     * Set by bindNowInfo before the child fragments are built. addActivityFragment reads its
     * header label from this field, and the welcome logic reads it afterwards.
     */
    private NowInfo nowInfo;
    /**
     * True while the welcome popup is open or pending. It is saved and restored, so a recreated
     * fragment does not open a second popup.
     */
    private boolean showingWelcome;

    public static Fragment newInstance(PatientContext patientContext) {
        Fragment fragment = new ClassicFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        fragment.setArguments(arguments);
        return fragment;
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    @Override
    public void setComponentTitle(String title) {
        // Ignored.
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // Ignored.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_mychart_now_classic_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            showingWelcome = savedInstanceState.getBoolean(SHOWING_WELCOME_KEY);
        }
        // If no MyChartNow API is registered, a fresh instance is used so the fetch still happens.
        MyChartNowComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, MyChartNowComponentAPI.class);
        if (componentAPI == null) {
            componentAPI = new MyChartNowComponentAPI();
        }

        OnWebServiceCompleteListener<NowInfo> listener = new OnWebServiceCompleteListener<NowInfo>() {
            @Override
            public void onWebServiceComplete(NowInfo object) {
                handleNowInfo(object);
            }

            public void handleNowInfo(NowInfo nowInfo) {
                bindNowInfo(nowInfo);
            }
        };
        OnWebServiceErrorListener errorListener = new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException wse) {
                showLoadError(wse);
            }
        };
        // The result arrives through the listeners. bindNowInfo later checks getView, because the
        // view may be gone by the time the result arrives.
        componentAPI.fetchNowInfo(getPatientContext(), listener, errorListener);
    }

    /**
     * Show an error that the now info failed to load.
     * @param wse The exception sent by the service.
     */
    private void showLoadError(WebServiceFailedException wse) {
        // Errors reach only a host that is the context itself. If the context is not a host, the
        // error is dropped.
        if (getContext() instanceof IComponentHost) {
            ((IComponentHost)getContext()).handleWebServiceError(wse);
        }
    }

    private void bindNowInfo(NowInfo info) {
        PatientContext patientContext = getPatientContext();
        // Read before the null check below. A null info throws here; without an encounter
        // nothing is bound, so no null encounter is registered below.
        NowEncounter now = info.getEncounter();
        if (patientContext == null || now == null) {
            return;
        }
        // save this for later.
        nowInfo = info;

        // If we are no longer attached, there is nothing to do
        View view = getView();
        if (view == null) {
            return;
        }

        // Set the encounter data in case it is missing, so that a bedside context can be built for it.
        ContextProvider.getInstance().setEncounters(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), Collections.singletonList(now));
        BedsideContext bedsideContext = ContextProvider.getInstance().getBedsideContext(patientContext.getOrganization(), patientContext.getUser(), patientContext.getPatient(), now);
        if (bedsideContext == null) { // Skip creation/presentation when we don't have bedsideContext
            return;
        }

        ArrayList<Feature> activityItems = new ArrayList<>();
        ArrayList<Feature> widgets = new ArrayList<>();
        ArrayList<Feature> buttonPlus = new ArrayList<>();
        // Each feature goes into exactly one list, and the widget check wins. For example, a
        // feature reporting both widget and button-plus lands only in widgets.
        for (Feature feature : now.getFeatures()) {
            if (feature.getActivity().isWidget()) {
                widgets.add(feature);
            } else if (feature.getActivity().isButtonPlus()) {
                buttonPlus.add(feature);
            } else {
                activityItems.add(feature);
            }
        }

        // All child fragment changes share this one transaction, so header, activity and widget
        // fragments are swapped together on a single commit.
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();

        addHeaderFragment(trans, info, buttonPlus);
        addActivityFragment(trans, patientContext, bedsideContext, activityItems);

        // Remove any previously placed widget fragments.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof ClassicWidgetFragment) {
                trans.remove(fragment);
            }
        }

        // Add in any new widget fragments.
        for (Feature widget : widgets) {
            // Widgets whose activity lacks security for the bedside context get no fragment. Only
            // the security check is applied here.
            if (widget.getActivity().hasSecurityForEncounter(bedsideContext)) {
                addWidgetFragment(trans, patientContext, bedsideContext, widget);
            }
        }

        trans.commit();

        ((ImageView)view.findViewById(R.id.footerImageLeft)).setImageResource(info.getTheme().getFooterImageLeft());
        ((ImageView)view.findViewById(R.id.footerImageRight)).setImageResource(info.getTheme().getFooterImageRight());
        // Runs after every successful bind. The showingWelcome flag keeps repeated binds from
        // stacking popups.
        showWelcomeIfNeeded();
    }

    /**
     * Open the welcome popup unless it was dismissed for this Now context and encounter.
     */
    private void showWelcomeIfNeeded() {
        // Requires nowInfo, so this can only happen after a successful bind. The flag is set
        // before opening, so a second call made meanwhile sees it and skips.
        if (!showingWelcome && nowInfo != null && shouldShowWelcome(nowInfo.getTheme())) {
            showingWelcome = true; // prevent double showing for rapid-fire calls
            PatientContext patientContext = getPatientContext();
            WelcomeFragment.openWelcomePopup(this, patientContext, nowInfo, WELCOME_MESSAGE_REQUEST_CODE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOWING_WELCOME_KEY, showingWelcome);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WELCOME_MESSAGE_REQUEST_CODE:
                // Only result codes 1 and 2 persist the dismissal. Any result for this request
                // clears showingWelcome, so a later bind may show the popup again if it was not
                // dismissed.
                if (resultCode == 1 || resultCode == 2) {
                    dismissWelcomeMessage();
                }
                showingWelcome = false;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void addHeaderFragment(FragmentTransaction transaction, NowInfo nowInfo, ArrayList<Feature> buttonPlusActivities) {
        Fragment headerFragment = ClassicHeaderFragment.newInstance(getPatientContext(), nowInfo, buttonPlusActivities);
        // replace swaps out any earlier header, so repeated binds leave a single header fragment.
        transaction.replace(R.id.header_fragment_holder, headerFragment);
    }

    private void addWidgetFragment(FragmentTransaction transaction, PatientContext patientContext, EncounterContext encounterContext, Feature feature) {
        Fragment fragment = ClassicWidgetFragment.newInstance(patientContext, encounterContext, feature);
        // A null fragment from ClassicWidgetFragment.newInstance is skipped, and no container
        // entry is added for it.
        if (fragment != null) {
            transaction.add(R.id.widget_fragments, fragment);
        }
    }

    private void addActivityFragment(FragmentTransaction transaction, PatientContext patientContext, EncounterContext encounterContext, ArrayList<Feature> activityItems) {
        CharSequence activityHeaderLabel = null;
        // The label stays null without an encounter context id, and ClassicActivityFragment then
        // hides its header.
        if (nowInfo != null && nowInfo.getEncounter() != null && nowInfo.getEncounter().getContextId() != null) {
            activityHeaderLabel = nowInfo.getEncounter().getContextId().getActivityHeader(getContext(), patientContext);
        }
        Fragment activityFragment = ClassicActivityFragment.newInstance(patientContext, encounterContext, activityItems, activityHeaderLabel);
        transaction.replace(R.id.activity_fragment_holder, activityFragment);
    }

    private boolean shouldShowWelcome(NowContext nowContext) {
        // A missing context, theme or encounter defaults to showing the welcome.
        if (getContext() == null || nowContext == null || nowInfo.getEncounter() == null) {
            return true;
        }
        SharedPreferences settings = getContext().getSharedPreferences("MyChartNow", Context.MODE_PRIVATE);
        // The key joins the context's unique identifier and the contact serial number, so a
        // dismissal applies to one context and encounter pair. dismissWelcomeMessage writes the
        // same key format, and the two must stay in sync.
        boolean dismissed = settings.getBoolean("com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" + nowContext.uniqueIdentifier() + "_" + nowInfo.getEncounter().getContactSerialNumber(), false);
        return !dismissed;
    }

    private void dismissWelcomeMessage() {
        if (getContext() == null || nowInfo == null || nowInfo.getEncounter() == null) {
            return;
        }

        // Without a context id there is no identifier for the key, so nothing is stored and the
        // welcome will show again next time.
        if (nowInfo.getEncounter() == null || nowInfo.getEncounter().getContextId() == null) {
            return;
        }

        NowContext now = nowInfo.getEncounter().getContextId();

        SharedPreferences settings = getContext().getSharedPreferences("MyChartNow", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("com.brivitra.patientengagement.mychartnow.welcomeMessageDismissed_" + now.uniqueIdentifier() + "_" + nowInfo.getEncounter().getContactSerialNumber(), true);
        // apply writes to disk asynchronously, but later reads in this process see the value at
        // once.
        editor.apply();
    }

    @Override
    public boolean handleWebServiceError(WebServiceFailedException e) {
        // Returns false when there is no host, so the caller treats the error as unhandled.
        return getComponentHost() != null && getComponentHost().handleWebServiceError(e);
    }

    @Override
    public boolean isWebServiceErrorHandled(WebServiceFailedException e) {
        return getComponentHost() != null && getComponentHost().isWebServiceErrorHandled(e);
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navType) {
        if(getComponentHost() != null) {
            getComponentHost().navigateTo(fragment, navType);
        }
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navType, Pair<View, String>[] transitions) {
        if(getComponentHost() != null) {
            getComponentHost().navigateWithTransitions(fragment, navType, transitions);
        }
    }

    @Nullable
    private IComponentHost getComponentHost() {
        // A host parent fragment takes precedence over a host activity. Without either, the
        // forwarding methods do nothing.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost)getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost)getContext();
        }
        return null;
    }

    @Override
    public void showMessageResource(int dialogID) {
        // This only removes an added child fragment with that id, and nothing is shown here.
        Fragment prev = getChildFragmentManager().findFragmentById(dialogID);
        if (prev != null && prev.isAdded()) { // remove the fragment with this id if it is currently added
            getChildFragmentManager().beginTransaction().remove(prev).commit();
        }
    }

}
