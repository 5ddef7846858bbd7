package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * A Fragment which contains onboarding information for the two-factor authentication feature.
 */
public class TwoFactorOnboardingFragment extends Fragment {

    //Arguments
    private static final String USER_CONTEXT_FRAG_ARG = "userContext";
    /**
     * Shared keys so newInstance and the getters cannot drift apart.
     */
    private static final String TWO_FACTOR_WORKFLOW_FRAG_ARG = "twoFactorWorkflow";

    //Views
    private IComponentHost componentHost;
    private TextView titleTextView;
    private TextView explanationTextView;
    private TextView stepOneBadge;
    private TextView stepOneTextView;
    private TextView stepTwoBadge;
    private TextView stepTwoTextView;
    private TextView stepThreeBadge;
    private TextView stepThreeTextView;

    /**
     * Constructor for this Fragment.
     */
    public TwoFactorOnboardingFragment() {
        //empty
    }

    /**
     * Creates a new instance of this Fragment.
     * @param userContext user's context
     * @param workflow The two-factor workflow that we're in, based on how it was triggered
     */
    public static TwoFactorOnboardingFragment newInstance(UserContext userContext, final TwoFactorWorkflow workflow) {
        TwoFactorOnboardingFragment fragment = new TwoFactorOnboardingFragment();

        Bundle args = new Bundle();
        args.putParcelable(USER_CONTEXT_FRAG_ARG, userContext);
        args.putSerializable(TWO_FACTOR_WORKFLOW_FRAG_ARG, workflow);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof IComponentHost) {
            this.componentHost = (IComponentHost)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wp_two_factor_onboarding_fragment, container, false);

        this.titleTextView = (TextView) v.findViewById(R.id.wp_title_text_view);
        this.explanationTextView = (TextView) v.findViewById(R.id.wp_explanation_text_view);
        this.stepOneBadge = (TextView) v.findViewById(R.id.wp_step_one_badge);
        this.stepOneTextView = (TextView) v.findViewById(R.id.wp_step_one_text_view);
        this.stepTwoBadge = (TextView) v.findViewById(R.id.wp_step_two_badge);
        this.stepTwoTextView = (TextView) v.findViewById(R.id.wp_step_two_text_view);
        this.stepThreeBadge = (TextView) v.findViewById(R.id.wp_step_three_badge);
        this.stepThreeTextView = (TextView) v.findViewById(R.id.wp_step_three_text_view);

        // populateText and applyTheme both use the badge and text fields, so they must run after
        // the lookups above.
        this.populateText();
        this.applyTheme(v);

        // Post-login screens hide the in-page heading; the host title set in populateText remains.
        if(this.getWorkflow().isPostLoginWorkflow()) {
            this.titleTextView.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // In OptIn and OptOut focus goes to the explanation, presumably because the heading is
        // hidden; other workflows focus the heading.
        if (this.getWorkflow() == TwoFactorWorkflow.OptIn || this.getWorkflow() == TwoFactorWorkflow.OptOut) {
            // Send focus to the body explanation
            requestAccessibilityFocus(explanationTextView);
        } else {
            // Avoid stealing the focus away from other controls until the heading is first focused
            requestAccessibilityFocus(titleTextView);
        }
    }

    /**
     * Checks and gets the userContext value from the Fragment arguments.
     * @return The user's context value.
     */
    private UserContext getUserContext() {
        if(getArguments() == null || !getArguments().containsKey(USER_CONTEXT_FRAG_ARG)) {
            return null;
        }
        return (UserContext) getArguments().getParcelable(USER_CONTEXT_FRAG_ARG);
    }

    /**
     * Get the two-factor workflow.
     */
    private TwoFactorWorkflow getWorkflow() {
        // Missing or null workflow becomes Unknown so callers never see null.
        if (getArguments() == null || !getArguments().containsKey(TWO_FACTOR_WORKFLOW_FRAG_ARG)) {
            return TwoFactorWorkflow.Unknown;
        }

        TwoFactorWorkflow value = (TwoFactorWorkflow) getArguments().getSerializable(TWO_FACTOR_WORKFLOW_FRAG_ARG);
        return (value != null) ? value : TwoFactorWorkflow.Unknown;
    }

    /**
     * When the fragment first appears onscreen, send an accessibility event to force the
     * focus to be set to the provided view. This is not done immediately, as that can interfere
     * with other elements on the screen declaring their content descriptions.
     *
     * @param view the view that should receive accessibility focus
     */
    private void requestAccessibilityFocus(final View view) {
        if (getView() == null) {
            return;
        }
        // 500 ms delay so other elements can announce their descriptions before focus moves.
        final long AVOID_STEALING_FOCUS_DELAY_MS = 500;
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, AVOID_STEALING_FOCUS_DELAY_MS);
    }

    /** Alter component colors based on the theme. */
    private void applyTheme(View view) {
        if (this.getUserContext() == null
                || this.getUserContext().getOrganization() == null) {
            return;
        }
        IPETheme theme = this.getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        // Style the step list bullets
        stepOneBadge.getBackground().setColorFilter(theme.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        stepTwoBadge.getBackground().setColorFilter(theme.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        stepThreeBadge.getBackground().setColorFilter(theme.getPrimaryColor(), PorterDuff.Mode.SRC_IN);

        // Matching activity color in post-login workflows
        if(this.getWorkflow().isPostLoginWorkflow()) {
            view.setBackgroundColor(theme.getBackgroundColor());
        }
    }

    /**
     * Sets the two-factor string resources in their respective views.
     */
    private void populateText() {
        // The same string serves as both in-page heading and host title.
        this.titleTextView.setText(R.string.wp_two_factor_onboarding_title);
        if(this.componentHost != null) {
            this.componentHost.setComponentTitle(this.getString(R.string.wp_two_factor_onboarding_title));
        }

        this.explanationTextView.setText(R.string.wp_two_factor_onboarding_explanation);

        // Badges get their own spoken labels, since the badge text alone may not read as a step
        // number.
        this.stepOneBadge.setContentDescription(this.getString(R.string.wp_two_factor_onboarding_step_one_accessibility_label));
        this.stepOneTextView.setText(R.string.wp_two_factor_onboarding_step_one);

        this.stepTwoBadge.setContentDescription(this.getString(R.string.wp_two_factor_onboarding_step_two_accessibility_label));
        this.stepTwoTextView.setText(R.string.wp_two_factor_onboarding_step_two);

        this.stepThreeBadge.setContentDescription(this.getString(R.string.wp_two_factor_onboarding_step_three_accessibility_label));
        this.stepThreeTextView.setText(R.string.wp_two_factor_onboarding_step_three);
    }

}
