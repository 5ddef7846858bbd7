/*
 * Shows the header card for the current Now encounter: the patient photo, the encounter title,
 * themed background art and animation, and the start and end dates and problems that belong to the
 * encounter. The patient context comes from the fragment arguments. The encounter data arrives
 * separately through bindNowInfo, which can run before or after onCreateView; whichever runs
 * second does the actual binding. Tapping the problems button builds an encounter context and
 * hands the Problems launch fragment to the nearest IComponentHost. Two listeners on the activity
 * window's shared-element transitions fade the card and photo in and out, and onDestroy
 * unregisters them.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Bundle;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.ui.PersonImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.EncounterReason;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.NowActivityType;
import com.brivitra.patientengagement.mychartnow.models.NowContext;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;

/**
 * A header that provides context about the user's current Now encounter.
 */
public class NowHeaderFragment extends Fragment
{
    /**
     * Bundle key for the PatientContext parcelable; newInstance writes it and getPatientContext
     * reads it.
     */
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowHeaderFragment.KEY_PATIENT_CONTEXT";

    /**
     * Set only by bindNowInfo and kept so that onCreateView can rebind when the data arrived
     * before the views existed.
     */
    private NowInfo nowInfo;
    private ArrayList<Feature> features;
    /**
     * View references stay null until onCreateView runs, so the bind methods and transition
     * listeners null-check them before use.
     */
    private CardView headerCard;
    private PersonImageView profileImage;
    private View startDateContainer;
    private TextView startHeaderLabel;
    private TextView startDateLabel;
    private View endDateContainer;
    private TextView endHeaderLabel;
    private TextView endDateLabel;
    private TextView primaryProblemLabel;
    private TextView secondaryProblemLabel;
    private Button problemButton;
    private GifView backgroundAnimation;
    /**
     * Registered on the activity window in onCreateView and removed and cleared in onDestroy, so a
     * later transition of that window does not call back into this fragment.
     */
    private FadeInTransitionListener enterTransitionListener;
    private FadeOutTransitionListener returnTransitionListener;

    /**
     * @param patientContext The patient context to show the header for.
     */
    public static Fragment newInstance(@NonNull PatientContext patientContext)
    {
        // The patient context travels in the arguments bundle, which the fragment manager keeps
        // when it recreates the fragment.
        Fragment f = new NowHeaderFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        f.setArguments(args);
        return f;
    }

    private PatientContext getPatientContext()
    {
        // Reads the bundle on every call and returns null when there are no arguments or the key
        // is absent.
        return (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) ? getArguments()
                .<PatientContext>getParcelable(KEY_PATIENT_CONTEXT) : null;
    }
    @Nullable
    private NowEncounter getEncounter()
    {
        // Null until bindNowInfo has supplied data.
        return nowInfo != null ? nowInfo.getEncounter() : null;
    }

    @Nullable
    private EncounterContext getEncounterContext()
    {
        PatientContext context = getPatientContext();
        NowEncounter encounter = getEncounter();

        // Builds the bedside encounter context from the session's organization, user and patient
        // plus the bound encounter; if either the patient context or the encounter is missing, the
        // result is null.
        return (context != null && encounter != null ? ContextProvider.getInstance().getBedsideContext(context.getOrganization(), context.getUser(), context.getPatient(), getEncounter()) : null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.wp_mychart_now_header_fragment, container, false);

        headerCard = (CardView)rootView.findViewById(R.id.headerCard);
        profileImage = (PersonImageView)rootView.findViewById(R.id.nowHeaderProfileImage);
        startDateContainer = rootView.findViewById(R.id.startDateContainer);
        startHeaderLabel = (TextView)rootView.findViewById(R.id.startHeaderLabel);
        startDateLabel = (TextView)rootView.findViewById(R.id.startDateLabel);
        endDateContainer = rootView.findViewById(R.id.endDateContainer);
        endHeaderLabel = (TextView)rootView.findViewById(R.id.endHeaderLabel);
        endDateLabel = (TextView)rootView.findViewById(R.id.endDateLabel);
        primaryProblemLabel = (TextView)rootView.findViewById(R.id.primaryProblemLabel);
        secondaryProblemLabel = (TextView)rootView.findViewById(R.id.secondaryProblemLabel);
        problemButton = (Button)rootView.findViewById(R.id.problemButton);
        backgroundAnimation = (GifView)rootView.findViewById(R.id.headerBackgroundAnimation);

        // bind view with data from context
        PatientContext context = getPatientContext();

        // Without a context or a patient, the inflated layout is returned as is, with no title,
        // art or data bound.
        if (getContext() == null || context == null || context.getPatient() == null)
        {
            return rootView;
        }

        // The visual variant comes from the patient's family name; if no NowContext matches it,
        // the header stays unstyled.
        NowContext nowContext = NowContext.getValueFromString(context.getPatient().getFamilyName());

        if (nowContext == null)
        {
            return rootView;
        }

        TextView encounterTitle = (TextView)rootView.findViewById(R.id.encounterTitle);

        encounterTitle.setText(nowContext.getShortDescription(getContext(), getPatientContext()));

        if (profileImage != null)
        {
            // The 80dp size is converted to pixels for the current density and truncated to an
            // int, so at density 2.0 this is 160 px.
            profileImage.setPerson(context.getPatient(), (int)UiUtil.dpToPixels(getContext(), 80f));
        }

        ImageView startDateImage = (ImageView)rootView.findViewById(R.id.startDateImage);

        startDateImage.setImageResource(nowContext.getStartDateIcon());

        ImageView endDateImage = (ImageView)rootView.findViewById(R.id.endDateImage);

        endDateImage.setImageResource(nowContext.getEndDateIcon());

        if (backgroundAnimation != null)
        {
            // The GIF is preloaded and then played from the same resource id that the variant
            // supplies.
            int gif = nowContext.getHeaderBackgroundAnimation();

            backgroundAnimation.preload(new int[]{gif});
            backgroundAnimation.playGif(gif, -1);
        }

        // The action-bar spacer and the header background get the same variant color, so the two
        // surfaces read as one band.
        rootView.findViewById(R.id.headerActionBarSpacer).setBackgroundColor(nowContext.getHeaderBackgroundColor(getContext()));

        ImageView headerBg = ((ImageView)rootView.findViewById(R.id.headerBackgroundImagePlaceholder));

        headerBg.setBackgroundColor(nowContext.getHeaderBackgroundColor(getContext()));

        headerBg.setImageDrawable(nowContext.getItemFeedHeaderBackgroundImage(getContext()));

        ((ImageView)rootView.findViewById(R.id.headerStartImagePlaceholder)).setImageResource(nowContext.getItemFeedStartBackgroundImage());

        ((ImageView)rootView.findViewById(R.id.headerEndImagePlaceholder)).setImageResource(nowContext.getItemFeedEndBackgroundImage());

        // The listeners can only be attached when the fragment is in an activity that has a
        // window.
        if (getActivity() != null && getActivity().getWindow() != null)
        {
            enterTransitionListener = new FadeInTransitionListener();
            getActivity().getWindow().getSharedElementEnterTransition().addListener(enterTransitionListener);

            returnTransitionListener = new FadeOutTransitionListener();
            getActivity().getWindow().getSharedElementReturnTransition().addListener(returnTransitionListener);
        }

        // Replays data that bindNowInfo stored before the views existed; bindNowInfo could not
        // draw it then because the views were null.
        if (nowInfo != null) {
            bindNowInfo(nowInfo, features);
        }

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (backgroundAnimation != null)
        {
            // Frees the resources held by the background GIF when the fragment is destroyed.
            backgroundAnimation.release();
        }

        if (getActivity() != null && getActivity().getWindow() != null)
        {
            // Each listener is removed only if it was added, and then nulled so a second onDestroy
            // does nothing.
            if (enterTransitionListener != null)
            {
                getActivity().getWindow().getSharedElementEnterTransition().removeListener(enterTransitionListener);
                enterTransitionListener = null;
            }

            if (returnTransitionListener != null)
            {
                getActivity().getWindow().getSharedElementReturnTransition().removeListener(returnTransitionListener);
                returnTransitionListener = null;
            }
        }
    }

    /**
     * Stores the data first, so a call made before onCreateView is not lost, then returns early
     * while the encounter, patient context, context or date views are missing; onCreateView calls
     * this again once the views exist.
     */
    void bindNowInfo(@NonNull NowInfo nowInfo, ArrayList<Feature> features) {
        this.nowInfo = nowInfo;
        this.features = features;
        NowEncounter encounter = getEncounter();
        PatientContext context = getPatientContext();
        Context appContext = getContext();
        if (this.nowInfo == null
                || encounter == null
                || context == null
                || appContext == null
                || startDateContainer == null
                || startHeaderLabel == null
                || startDateLabel == null
                || endDateContainer == null
                || endHeaderLabel == null
                || endDateLabel == null) {
            return;
        }
        // A null or empty date string hides that whole date container; otherwise the theme label
        // is used twice, with false for the visible text and true for the content description.
        CharSequence formattedStartDate = encounter.getStartDateString(getContext());

        if (!StringUtils.isNullOrEmpty(formattedStartDate))
        {
            startHeaderLabel.setText(this.nowInfo.getTheme().getStartDateLabel(appContext, false));
            startHeaderLabel.setContentDescription(this.nowInfo.getTheme().getStartDateLabel(appContext, true));
            startDateLabel.setText(formattedStartDate);
            startDateContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            startDateContainer.setVisibility(View.GONE);
        }

        CharSequence formattedEndDate = encounter.getEndDateString(getContext());

        if (!StringUtils.isNullOrEmpty(formattedEndDate))
        {
            endHeaderLabel.setText(this.nowInfo.getTheme().getEndDateLabel(appContext, false));
            endHeaderLabel.setContentDescription(this.nowInfo.getTheme().getEndDateLabel(appContext, true));
            endDateLabel.setText(formattedEndDate);
            endDateContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            endDateContainer.setVisibility(View.GONE);
        }

        bindProblems(context, encounter, features);
    }

    PersonImageView getProfileImage() {
        return profileImage;
    }

    private void bindProblems(PatientContext context, NowEncounter encounter, ArrayList<Feature> features)
    {
        // If any of the three problem views is missing, nothing is bound and the views keep their
        // layout state.
        if (primaryProblemLabel == null || secondaryProblemLabel == null || problemButton == null)
        {
            return;
        }

        // Problems show only when the features list contains a Problems entry and that activity's
        // security check passes for this encounter context; the first matching feature ends the
        // search.
        boolean isProblemsEnabled = false;
        EncounterContext encounterContext = getEncounterContext();

        if (features != null && encounterContext != null)
        {
            for (Feature feature : features)
            {
                if (feature.getActivity().equals(NowActivityType.Problems))
                {
                    isProblemsEnabled = NowActivityType.Problems.hasSecurityForEncounter(encounterContext);
                    break;
                }
            }
        }

        ArrayList<EncounterReason> problems = encounter.getEncounterReasons();

        // Do not render if not enabled or no problems found.
        if (!isProblemsEnabled || problems == null || problems.isEmpty())
        {
            primaryProblemLabel.setVisibility(View.GONE);
            secondaryProblemLabel.setVisibility(View.GONE);
            problemButton.setVisibility(View.GONE);
            return;
        }
        else
        {
            problemButton.setVisibility(View.VISIBLE);
        }

        // A fresh click listener is set on each bind and replaces the previous one.
        problemButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openProblems();
            }
        });

        // The nickname is used only for the proxy wording, when the session has switched to
        // another patient.
        IPEPatient patient = context.getPatient();
        String patientName = (patient != null ? patient.getNickname() : null);

        EncounterReason primaryProblem = null;

        // The first reason marked principal becomes the primary problem; later principal reasons
        // are ignored.
        for (EncounterReason problem : problems)
        {
            if (problem.isPrincipal())
            {
                primaryProblem = problem;
                break;
            }
        }

        // Example: with reasons [A, B] where only B is principal and no patient switch, the text
        // uses the one-problem string with B; with no principal reason it uses the non-principal
        // string with A. When the patient is switched and has a nickname, the proxy string is used
        // with that nickname, and with A when no principal reason exists.
        String primaryProblemText = "";

        if (primaryProblem != null && primaryProblem.getName() != null)
        {
            if (context.isPatientSwitched() && !StringUtils.isNullOrEmpty(patientName))
            {
                // Without a context the text stays empty, and the visibility check below then
                // hides the primary label.
                if (getContext() != null)
                {
                    primaryProblemText = StringUtils.getFormattedString(getContext(), R.string
                            .wp_now_problem_label_one_problem_name_proxy, patientName, primaryProblem.getName());
                }
            }
            else
            {
                primaryProblemText = getString(R.string.wp_now_problem_label_one_problem_name, primaryProblem.getName());
            }
        }
        else if (context.isPatientSwitched() && !StringUtils.isNullOrEmpty(patientName))
        {
            if (getContext() != null)
            {
                primaryProblemText = StringUtils.getFormattedString(getContext(),
                        R.string.wp_now_problem_label_one_problem_name_proxy,
                        patientName,
                        problems.get(0).getName());
            }
        }
        else 
        {
            primaryProblemText = getString(R.string.wp_now_problem_label_one_problem_nonprincipal_name, problems.get(0).getName());
        }

        String extraProblemsText = "";

        // Example: with 3 reasons the plural quantity is 2 and "2" is the format argument; with 1
        // reason the text stays empty and the secondary label is hidden.
        if (problems.size() > 1)
        {
            extraProblemsText = getResources().getQuantityString(R.plurals.wp_now_problem_label_multiple_problems, problems.size() - 1, Integer.toString(problems.size() - 1));
        }

        primaryProblemLabel.setVisibility(StringUtils.isNullOrEmpty(primaryProblemText) ? View.GONE : View.VISIBLE);
        secondaryProblemLabel.setVisibility(StringUtils.isNullOrEmpty(extraProblemsText) ? View.GONE : View.VISIBLE);

        primaryProblemLabel.setText(primaryProblemText);
        secondaryProblemLabel.setText(extraProblemsText);

        // The organization theme colors only the primary label and the button text; the secondary
        // label keeps its layout color.
        if (context.getOrganization() != null && context.getOrganization().getTheme() != null)
        {
            IPETheme theme = context.getOrganization().getTheme();

            primaryProblemLabel.setTextColor(theme.getTextColor());
            problemButton.setTextColor(theme.getTextColor());
        }

        // The button background is a fixed light grey whatever the theme.
        problemButton.setBackgroundColor(getResources().getColor(R.color.wp_VeryLightGrey));
        problemButton.setText(R.string.wp_now_problem_button_label);

        // The accessibility hint names the proxied patient under the same switch-and-nickname
        // condition used for the label text.
        if (context.isPatientSwitched() && !StringUtils.isNullOrEmpty(patientName))
        {
            problemButton.setHint(getString(R.string.wp_now_problem_button_acc_hint_proxy, patientName));
        }
        else
        {
            problemButton.setHint(getString(R.string.wp_now_problem_button_acc_hint));
        }
    }

    private void openProblems()
    {
        // All three contexts are required, because the launch fragment and its label are built
        // from them.
        PatientContext patientContext = getPatientContext();
        EncounterContext encounterContext = getEncounterContext();
        Context appContext = getContext();

        if (patientContext == null || encounterContext == null || appContext == null)
        {
            return;
        }

        // The activity type's default name is the fallback; a configured Problems feature
        // overrides it with its own display name.
        String problemsLabel = NowActivityType.Problems.getDefaultName(appContext, patientContext);

        // Prefer the problems label from the configured features when available.
        if (features != null)
        {
            for (Feature feature : features)
            {
                if (feature.getActivity().equals(NowActivityType.Problems))
                {
                    problemsLabel = feature.getDisplayName(appContext, patientContext);
                    break;
                }
            }
        }

        // If the activity type supplies no fragment, the tap does nothing.
        Fragment problemsFragment = NowActivityType.Problems.getLaunchFragment(patientContext, encounterContext,
                appContext, problemsLabel);

        if (problemsFragment == null)
        {
            return;
        }

        // The parent fragment is preferred as host, then the hosting context; if neither
        // implements IComponentHost, nothing is navigated.
        if (getParentFragment() instanceof IComponentHost)
        {
            ((IComponentHost)getParentFragment()).navigateTo(problemsFragment, NavigationType.NEW_WORKFLOW);
        }
        else if (getContext() instanceof IComponentHost)
        {
            ((IComponentHost)getContext()).navigateTo(problemsFragment, NavigationType.NEW_WORKFLOW);
        }
    }

    /**
     * Runs on the window's shared-element enter transition: the card and photo fade in from zero
     * while the transition plays, and the GIF stays hidden until it ends.
     */
    private class FadeInTransitionListener implements Transition.TransitionListener
    {
        @Override
        public void onTransitionStart(Transition transition)
        {
            // All three views must exist; before onCreateView has assigned them, the start
            // callback changes nothing.
            if (headerCard != null && profileImage != null && backgroundAnimation != null)
            {
                headerCard.setAlpha(0f);
                headerCard.animate().alpha(1f);

                profileImage.setAlpha(0f);
                profileImage.animate().alpha(1f);

                // The GIF is hidden at once rather than animated; onTransitionEnd restores it.
                backgroundAnimation.setAlpha(0f);
            }
        }

        @Override
        public void onTransitionEnd(Transition transition)
        {
            if(backgroundAnimation != null)
            {
                // Only the GIF needs restoring here, because the card and photo reach full alpha
                // through their own animations.
                backgroundAnimation.setAlpha(1f);
            }
        }

        @Override
        public void onTransitionCancel(Transition transition)
        {
        }

        @Override
        public void onTransitionPause(Transition transition)
        {
        }

        @Override
        public void onTransitionResume(Transition transition)
        {
        }
    }

    /**
     * Runs on the window's shared-element return transition: the card and photo animate out while
     * the GIF is hidden immediately.
     */
    private class FadeOutTransitionListener implements Transition.TransitionListener
    {
        @Override
        public void onTransitionStart(Transition transition)
        {
            if (headerCard != null && profileImage != null && backgroundAnimation != null)
            {
                headerCard.animate().alpha(0f);
                profileImage.animate().alpha(0f);
                // The GIF is not restored at the end of this transition, so it stays invisible
                // afterwards.
                backgroundAnimation.setAlpha(0f);
            }
        }

        @Override
        public void onTransitionEnd(Transition transition)
        {
        }

        @Override
        public void onTransitionCancel(Transition transition)
        {
        }

        @Override
        public void onTransitionPause(Transition transition)
        {
        }

        @Override
        public void onTransitionResume(Transition transition)
        {
        }
    }
}
