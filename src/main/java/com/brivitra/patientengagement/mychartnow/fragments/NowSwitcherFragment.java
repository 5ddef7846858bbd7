/*
 * Shows a row of tabs that switches a feature between its encounter view and its patient-wide
 * view, with an alert badge count on each tab. newInstance stores the encounter context and
 * feature type in the arguments, and onCreateView rebuilds the tabs from them. The patient tab is
 * added only when the feature type grants patient security. onCreateView also registers a local
 * broadcast receiver that refreshes the badges when patient alerts are invalidated. Tapping a tab
 * updates switcherContext, restyles the tabs and notifies a listening parent fragment, and
 * onDestroyView unregisters the receiver.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.alerts.IPEEncounterAlert;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.NowActivityType;
import com.brivitra.patientengagement.mychartnow.models.NowContext;
import com.brivitra.patientengagement.mychartnow.views.NowSwitcherItemView;

import java.util.List;

/**
 * Fragment to show an encounter/patient switcher
 */
public class NowSwitcherFragment extends Fragment implements IMyChartNowComponentAPI.IMyChartNowSwitcher {
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.NowSwitcherFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_FEATURE_TYPE = "com.brivitra.patientengagement.mychartnow.fragments.NowSwitcherFragment.KEY_FEATURE_TYPE";

    public static IMyChartNowComponentAPI.IMyChartNowSwitcher newInstance(EncounterContext encounterContext,
                                                                          NowActivityType featureType) {
        NowSwitcherFragment fragment = new NowSwitcherFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        // The enum is stored by ordinal, with -1 standing for no feature type. getFeatureType
        // reverses this, so the enum order must stay the same between writing and reading.
        args.putInt(KEY_FEATURE_TYPE, featureType == null ? -1 : featureType.ordinal());

        fragment.setArguments(args);
        return fragment;
    }

    private LinearLayout rootLayout;
    private NowSwitcherItemView encounterItemView;
    private NowSwitcherItemView patientItemView;
    /**
     * This defaults to Encounter, so the encounter tab starts selected. It is kept on the fragment
     * instance rather than in the arguments.
     */
    private IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext = IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter;

    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    private NowActivityType getFeatureType() {
        Bundle arguments = getArguments();
        if (arguments != null && getArguments().containsKey(KEY_FEATURE_TYPE)) {
            int featureTypeOrdinal = getArguments().getInt(KEY_FEATURE_TYPE);
            // Ordinal 0 maps to the first NowActivityType constant, while -1 yields null, which
            // makes onCreateView return an empty layout.
            return (featureTypeOrdinal != -1 ? NowActivityType.values()[featureTypeOrdinal] : null);
        }
        return null;
    }

    public NowSwitcherFragment() {
        //no-arg constructor required for fragments
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is recreated on the same instance, the old tabs are detached so stale item
        // views are not reused or badged.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
            encounterItemView = null;
            patientItemView = null;
        }

        rootLayout = (LinearLayout) inflater.inflate(R.layout.wp_mychart_now_switcher_fragment, container, false);

        NowActivityType featureType = getFeatureType();
        EncounterContext encounterContext = getEncounterContext();
        // Without a feature type or an encounter there is nothing to switch between. The empty
        // inflated layout is returned and no receiver is registered.
        if (featureType == null || encounterContext == null || encounterContext.getEncounter() == null) {
            return rootLayout;
        }

        NowContext nowContext = NowContext.getValueFromString(encounterContext.getEncounter().getNowContextId());
        if (nowContext == null) {
            return rootLayout; //if the now context is unknown, don't show the switcher
        }

        // Gives the host container a rectangular outline so the elevation casts a shadow. Without
        // a context the elevation stays 0.
        if (container != null) {
            float elevation = 0f;
            Context context = getContext();
            if (context != null) {
                elevation = context.getResources().getDimensionPixelSize(R.dimen.wp_mychart_now_switcher_elevation);
            }

            container.setOutlineProvider(ViewOutlineProvider.BOUNDS);
            container.setElevation(elevation);
        }

        encounterItemView = createSwitcherItem(IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter, nowContext);
        // Item selection follows the current switcherContext, which survives view recreation;
        // false skips animation on first display.
        encounterItemView.updateSelection(switcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter, false);

        // The patient tab is optional. When it is absent, patientItemView stays null and both
        // refreshBadgeCounts and selectSwitcherContext skip it.
        if (featureType.hasSecurityForPatient(encounterContext)) {
            patientItemView = createSwitcherItem(IMyChartNowComponentAPI.MyChartNowSwitcherContext.Patient, NowContext.None);
            patientItemView.updateSelection(switcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Patient, false);
        }

        Context context = getContext();
        if (context != null) {
            // The receiver is registered only on this full path. Each invalidation broadcast
            // reruns refreshBadgeCounts against the same arguments.
            LocalBroadcastManager.getInstance(context).registerReceiver(alertReceiver, new IntentFilter("WPAPIAlerts.Patient_Alert_Invalidated"));
        }
        // Fills the badges once, so counts show before any broadcast arrives.
        refreshBadgeCounts();

        return rootLayout;
    }

    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            refreshBadgeCounts();
        }
    };

    /**
     * Recomputes both badges from the arguments' encounter context on every call instead of
     * caching counts. The encounter tab counts encounter alerts that match the feature type's
     * encounter-specific alert types. The patient tab counts patient alerts that match the feature
     * type's alert types. A missing encounter, patient or feature type gives a badge of 0 rather
     * than hiding the tab.
     */
    private void refreshBadgeCounts() {
        EncounterContext encounterContext = getEncounterContext();
        NowActivityType featureType = getFeatureType();

        IPEEncounter encounter = null;
        IPEPatient patient = null;
        if (encounterContext != null) {
            encounter = encounterContext.getEncounter();
            patient = encounterContext.getPatient();
        }

        int badgeCount = 0;
        if(encounterItemView != null) {
            if (encounter != null && featureType != null) {
                // Get the alerts for the encounter
                List<IPEEncounterAlert> encounterAlerts = encounter.getEncounterAlerts(encounterContext.getPatient());
                // Filter based on featureType
                badgeCount = IPEAlert.PEAlertType.getEncounterBadgeCountForAlertTypes(encounterAlerts, featureType.getEncounterSpecificAlertTypes());
            }

            encounterItemView.setBadgeCount(badgeCount);
        }

        if (patientItemView != null) {
            // Reset here so the patient tab never inherits the encounter tab's count when its own
            // inputs are missing.
            badgeCount = 0;
            if (patient != null && featureType != null) {
                badgeCount = IPEAlert.PEAlertType.getBadgeCountForAlertTypes(patient.getAlerts(), featureType.getAlertTypes());
            }

            patientItemView.setBadgeCount(badgeCount);
        }
    }

    @Override
    public void onDestroyView() {
        Context context = getContext();
        if (context != null) {
            // Balances the registration in onCreateView, so the receiver does not outlive the view
            // it updates.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(alertReceiver);
        }
        super.onDestroyView();
    }

    /**
     * Builds one tab and appends it to rootLayout, so rootLayout must already be inflated. Tabs
     * appear in call order, with the encounter tab first.
     */
    private NowSwitcherItemView createSwitcherItem(IMyChartNowComponentAPI.MyChartNowSwitcherContext thisSwitcherContext, NowContext nowContext) {
        NowSwitcherItemView itemView = new NowSwitcherItemView(getContext());
        itemView.setSwitcherContext(thisSwitcherContext);

        NowActivityType featureType = getFeatureType();
        // The label and icon come from the now context for this feature type; the patient tab
        // passes NowContext.None.
        itemView.setLabel(nowContext.getTabName(featureType));
        itemView.setImage(nowContext.getTabIcon(featureType));

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view instanceof NowSwitcherItemView) {
                    NowSwitcherItemView itemView = (NowSwitcherItemView) view;
                    selectSwitcherContext(itemView);
                }
            }
        });
        // Zero width with weight 1 splits the row evenly: two tabs each take half the width, and a
        // single tab fills the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        rootLayout.addView(itemView, params);
        return itemView;
    }

    /**
     * This is the animated counterpart of the initial selection in onCreateView. It stores the
     * tapped tab's context, marks that tab selected and any other tab unselected, then notifies
     * the parent fragment. A tab whose switcher context is null is ignored and nothing changes.
     */
    private void selectSwitcherContext(NowSwitcherItemView itemView) {
        if (itemView == null) {
            return;
        }

        final IMyChartNowComponentAPI.MyChartNowSwitcherContext finalSwitcherContext = itemView.getSwitcherContext();
        if (finalSwitcherContext == null) {
            return;
        }

        switcherContext = finalSwitcherContext;

        if (encounterItemView != null) {
            boolean isSelected = (finalSwitcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Encounter);
            encounterItemView.updateSelection(isSelected, true);
        }

        if (patientItemView != null) {
            boolean isSelected = (finalSwitcherContext == IMyChartNowComponentAPI.MyChartNowSwitcherContext.Patient);
            patientItemView.updateSelection(isSelected, true);
        }

        // Only a parent fragment is notified, so a hosting activity that implements the listener
        // receives nothing.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener) {
            ((IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener) parentFragment).onContextSwitched(finalSwitcherContext);
        }
    }

    /**
     * Reports the last selected context, which is Encounter until a tab is tapped.
     */
    @Override
    public IMyChartNowComponentAPI.MyChartNowSwitcherContext getSwitcherContext() {
        return switcherContext;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

}
