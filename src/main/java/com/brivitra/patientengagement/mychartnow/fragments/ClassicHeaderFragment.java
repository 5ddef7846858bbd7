/*
 * Builds the header of an encounter landing page from the arguments that newInstance puts in the
 * bundle: a title, a themed icon, start and end date rows, a problem summary with a button, and a
 * looping background animation. Each accessor reads the bundle on every call and returns null when
 * data is missing, and onCreateView returns the bare layout if any required input is null.
 * bindProblemSection shows the problem views only when the feature list contains the Problems
 * activity and its security check passes. The button calls launchProblems, which passes the
 * Problems fragment to the nearest IComponentHost, and onDestroy releases the animation that
 * onCreateView started.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.EncounterReason;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.NowActivityType;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;

/**
 * This fragment represents the header of a NOW encounter landing page.
 */
public class ClassicHeaderFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance and the accessors; a value written under one constant can
     * only be read back through that same constant.
     */
    private static final String KEY_NOW_INFO = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicHeaderFragment.KEY_NOW_INFO";
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.MyChartClassicNowHeaderFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_BUTTON_PLUS_FEATURES = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowClassicHeaderFragment.KEY_BUTTON_PLUS_FEATURES";
    /**
     * Kept so onDestroy can release it; it is assigned only after onCreateView gets past its null
     * check, so it stays null when the view was built without data.
     */
    private GifView headerBackgroundAnimation;

    /**
     * @param patientContext The current patient context.
     * @param info           The NOW INFO object.
     * @param features       The features for this bedside launch.
     * @return A new instance of this fragment.
     */
    public static Fragment newInstance(PatientContext patientContext, NowInfo info, ArrayList<Feature> features) {
        // Arguments go in a Bundle rather than fields, so they are still there when the system
        // recreates the fragment.
        Fragment fragment = new ClassicHeaderFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_NOW_INFO, info);
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelableArrayList(KEY_BUTTON_PLUS_FEATURES, features);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when there are no arguments or the key is absent, so every caller has to check
     * the result.
     */
    private NowInfo getNowInfo() {
        return getArguments() != null && getArguments().containsKey(KEY_NOW_INFO) ? (NowInfo) getArguments().getParcelable(KEY_NOW_INFO) : null;
    }

    private PatientContext getPatientContext() {
        return getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT) ? (PatientContext) getArguments().getParcelable(KEY_PATIENT_CONTEXT) : null;
    }

    /**
     * Derived from the NowInfo on each call rather than stored, so it is null whenever NowInfo is
     * null.
     */
    private NowEncounter getNowEncounter() {
        return getNowInfo() != null ? getNowInfo().getEncounter() : null;
    }

    /**
     * Builds the bedside context from the patient context's organization, user and patient plus
     * the encounter; returns null unless both the patient context and the encounter exist.
     */
    private EncounterContext getEncounterContext() {
        PatientContext pc = getPatientContext();
        NowEncounter encounter = getNowEncounter();
        return pc != null && encounter != null ? ContextProvider.getInstance().getBedsideContext(pc.getOrganization(), pc.getUser(), pc.getPatient(), getNowEncounter()) : null;
    }

    /**
     * Returns the feature list given to newInstance, or null; a list that is present may still be
     * empty.
     */
    ArrayList<Feature> getFeatures() {
        return getArguments() != null && getArguments().containsKey(KEY_BUTTON_PLUS_FEATURES) ? getArguments().getParcelableArrayList(KEY_BUTTON_PLUS_FEATURES) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_mychart_now_classic_header_fragment, container, false);
        NowInfo info = getNowInfo();
        NowEncounter encounter = getNowEncounter();
        PatientContext patientContext = getPatientContext();
        Context context = getContext();
        // If any input is missing, the inflated layout keeps its default content, and the date,
        // problem and animation setup is skipped.
        if (info == null || encounter == null || patientContext == null || context == null) {
            return view;
        }
        TextView title = (TextView) view.findViewById(R.id.encounterTitle);
        title.setText(encounter.getShortDescription(context, getPatientContext()));

        ImageView iconView = view.findViewById(R.id.nowHeaderImage);
        // The encounter's icon value only decides visibility; the image actually shown is the
        // header icon from the NowInfo theme.
        if (encounter.getIcon() != 0) {
            iconView.setImageResource(info.getTheme().getHeaderIcon());
        } else {
            // Hide the icon when the encounter has none.
            iconView.setVisibility(View.GONE);
        }

        // The brand color tints both the title and the icon only when the organization and its
        // theme exist; otherwise the layout's colors stay.
        if (patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            int textColor = patientContext.getOrganization().getTheme().getBrandColor();
            title.setTextColor(textColor);
            iconView.setColorFilter(textColor);
        }

        // Set Start Date Data
        ((ImageView) view.findViewById(R.id.startDateImage)).setImageResource(info.getTheme().getStartDateIcon());
        ((ImageView) view.findViewById(R.id.endDateImage)).setImageResource(info.getTheme().getEndDateIcon());
        View startDateContainer = view.findViewById(R.id.startDateContainer);
        // A null or empty start date string hides the whole start row, label included.
        CharSequence dateString = encounter.getStartDateString(getContext());
        if (!StringUtils.isNullOrEmpty(dateString)) {
            // Populate text views with encounter data
            TextView startHeaderLabel = (TextView) view.findViewById(R.id.startHeaderLabel);
            // The theme label is shown with false and set as the content description with true, so
            // screen readers get the other form.
            startHeaderLabel.setText(info.getTheme().getStartDateLabel(context, false));
            startHeaderLabel.setContentDescription(info.getTheme().getStartDateLabel(context, true));
            ((TextView) view.findViewById(R.id.startDateLabel)).setText(dateString);
            startDateContainer.setVisibility(View.VISIBLE);
        } else {
            startDateContainer.setVisibility(View.GONE);
        }

        // Set End Date Data
        View endDateContainer = view.findViewById(R.id.endDateContainer);
        // Reuses dateString; the end row follows the same show-or-hide rule as the start row.
        dateString = encounter.getEndDateString(getContext());
        if (!StringUtils.isNullOrEmpty(dateString)) {
            // Populate text views with encounter data
            TextView endHeaderLabel = (TextView) view.findViewById(R.id.endHeaderLabel);
            endHeaderLabel.setText(info.getTheme().getEndDateLabel(context, false));
            endHeaderLabel.setContentDescription(info.getTheme().getEndDateLabel(context, true));
            ((TextView) view.findViewById(R.id.endDateLabel)).setText(dateString);
            endDateContainer.setVisibility(View.VISIBLE);
        } else {
            endDateContainer.setVisibility(View.GONE);
        }

        // Binds or hides the three problem views; it reads the fragment arguments again for
        // features and the encounter context.
        bindProblemSection(view, patientContext, encounter);

        // The animation resource comes from the encounter's context id, so each encounter context
        // can have its own background.
        int headerBackgroundAnimationId = encounter.getContextId().getHeaderBackgroundAnimation();

        headerBackgroundAnimation = (GifView) view.findViewById(R.id.headerBackgroundAnimation);
        headerBackgroundAnimation.preload(new int[]{headerBackgroundAnimationId});
        headerBackgroundAnimation.playGif(headerBackgroundAnimationId, -1);

        return view;
    }

    /**
     * Example: reasons [A, B principal, C] with access granted give a primary label built from B
     * and a secondary plural label for the 2 remaining reasons.
     */
    private void bindProblemSection(View view, PatientContext patientContext, NowEncounter encounter) {
        TextView primaryProblem = view.findViewById(R.id.primaryProblemLabel);
        TextView secondaryLabel = view.findViewById(R.id.secondaryProblemLabel);
        Button problemButton = view.findViewById(R.id.problemButton);

        EncounterContext encounterContext = getEncounterContext();
        ArrayList<Feature> features = getFeatures();

        // Stays false when features or the encounter context is null or no feature is Problems,
        // and that hides the whole section.
        boolean allowAccess = false;

        if (features != null && encounterContext != null) {
            for (Feature feature : features) {
                // Only the first Problems feature matters; access then depends solely on the
                // Problems security check for this encounter.
                if (feature.getActivity().equals(NowActivityType.Problems)) {
                    allowAccess = NowActivityType.Problems.hasSecurityForEncounter(encounterContext);
                    break;
                }
            }
        }

        ArrayList<EncounterReason> reasons = encounter.getEncounterReasons();
        // Returns before the click listener is set, so hidden sections never launch Problems.
        if (!allowAccess || reasons == null || reasons.isEmpty()) {
            primaryProblem.setVisibility(View.GONE);
            secondaryLabel.setVisibility(View.GONE);
            problemButton.setVisibility(View.GONE);
            return;
        }

        // This button launches the Problems activity
        problemButton.setVisibility(View.VISIBLE);
        problemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchProblems();
            }
        });

        IPEPatient patient = patientContext.getPatient();
        // The nickname is used only for the proxy wording shown when the patient has been
        // switched.
        String patientName = patient != null ? patient.getNickname() : null;
        String principalReason = null;
        String primaryString = "";
        String secondaryString = "";
        // The first principal reason wins; any later principal reasons are ignored.
        for (EncounterReason reason : reasons) {
            if (reason.isPrincipal()) {
                principalReason = reason.getName();
                break;
            }
        }

        if (principalReason != null) {
            // Proxy wording needs a switched patient and a non-empty nickname; if getContext is
            // null, primaryString stays empty and the label is hidden below.
            if (patientContext.isPatientSwitched() && !StringUtils.isNullOrEmpty(patientName)) {
                if (getContext() != null) {
                    primaryString = StringUtils.formatString(getContext(), R.string.wp_now_problem_label_one_problem_name_proxy, patientName, principalReason);
                }
            } else {
                primaryString = getString(R.string.wp_now_problem_label_one_problem_name, principalReason);
            }
        } else {
            if (patientContext.isPatientSwitched() && !StringUtils.isNullOrEmpty(patientName)) {
                if (getContext() != null) {
                    primaryString = StringUtils.formatString(getContext(), R.string.wp_now_problem_label_one_problem_name_proxy, patientName, reasons.get(0).getName());
                }
            } else {
                // With no principal reason, the first reason in the list is named, using the
                // non-principal wording.
                primaryString = getString(R.string.wp_now_problem_label_one_problem_nonprincipal_name, reasons.get(0).getName());
            }
        }

        // Counts the reasons beyond the first: with 3 reasons, the quantity 2 picks the plural
        // form and "2" fills the format argument.
        if (reasons.size() > 1) {
            secondaryString = getResources().getQuantityString(R.plurals.wp_now_problem_label_multiple_problems, reasons.size() - 1, Integer.toString((reasons.size() - 1)));
        }

        // An empty primary or secondary string hides its label instead of showing blank text.
        primaryProblem.setVisibility(StringUtils.isNullOrEmpty(primaryString) ? View.GONE : View.VISIBLE);
        secondaryLabel.setVisibility(!StringUtils.isNullOrEmpty(secondaryString) ? View.VISIBLE : View.GONE);
        primaryProblem.setText(primaryString);
        secondaryLabel.setText(secondaryString);
        if (patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
            primaryProblem.setTextColor(patientContext.getOrganization().getTheme().getBrandColor());
            problemButton.setTextColor(patientContext.getOrganization().getTheme().getBrandColor());
        }
        problemButton.setBackgroundColor(getResources().getColor(R.color.wp_VeryLightGrey));
        problemButton.setText(R.string.wp_now_problem_button_label);
        // The accessibility hint names the patient under the same proxy condition as the primary
        // label.
        if (patientContext.isPatientSwitched() && !StringUtils.isNullOrEmpty(patientName)) {
            problemButton.setHint(getString(R.string.wp_now_problem_button_acc_hint_proxy, patientName));
        } else {
            problemButton.setHint(getString(R.string.wp_now_problem_button_acc_hint));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when onCreateView returned early or never ran, so release is only called on an
        // animation that was set up.
        if (headerBackgroundAnimation != null) {
            headerBackgroundAnimation.release();
        }
    }

    /**
     * Reads the arguments again at click time and does nothing if the patient context, encounter
     * context or Android context is missing.
     */
    private void launchProblems() {
        PatientContext patientContext = getPatientContext();
        EncounterContext context = getEncounterContext();
        Context c = getContext();
        if (patientContext == null || context == null || c == null) {
            return;
        }

        ArrayList<Feature> features = getFeatures();
        // The default title is replaced by the display name of the first Problems feature, if the
        // list has one.
        String componentTitle = NowActivityType.Problems.getDefaultName(c, patientContext);

        if (features != null) {
            for (Feature feature : features) {
                if (feature.getActivity().equals(NowActivityType.Problems)) {
                    componentTitle = feature.getDisplayName(c, patientContext);
                    break;
                }
            }
        }

        Fragment fragment = NowActivityType.Problems.getLaunchFragment(patientContext, context, c, componentTitle);
        // A null launch fragment, or no host in either place, ends the call with no navigation.
        if (fragment != null) {
            // A parent fragment that is a host takes precedence over the hosting context.
            if (getParentFragment() instanceof IComponentHost) {
                ((IComponentHost) getParentFragment()).navigateTo(fragment, NavigationType.NEW_WORKFLOW);
            } else if (getContext() instanceof IComponentHost) {
                // Otherwise fall back to the hosting context.
                ((IComponentHost) getContext()).navigateTo(fragment, NavigationType.NEW_WORKFLOW);
            }
        }
    }
}
