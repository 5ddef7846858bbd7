/*
 * Shows the first-use prompt that lets a user start two-factor setup, read onboarding, or skip it
 * when it is optional, and routes each choice to the next screen through the host. newInstance
 * stores the user context and two-factor info in the arguments bundle, and every later step reads
 * them back through getUserContext and getTwoFactorInformation, so they are kept when the
 * framework recreates the fragment. onAttach runs before onCreateView, so the host is known when
 * populateText sets its title and when the click listeners navigate. With no host, the title
 * update and all navigation silently do nothing.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.TwoFactorInfo;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorHelper;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.AlertUtil;

/**
 * Fragment that asks the user if they would like to enable or skip two-factor authentication
 * during a first-use/enrollment scenario.
 */
public class TwoFactorEnrollmentFragment extends Fragment {

    /**
     * Set only when the attaching context implements IComponentHost and null otherwise, which is
     * why the title update, the skip dialog and every navigate method check it first.
     */
    private IComponentHost componentHost;

    private TextView titleTextView;
    private TextView instructionsTextView;
    private Button   onboardingButton;
    private BottomButton enrollmentButton;
    private Button   skipButton;

    /**
     * Create a new instance of the fragment
     * @param userContext current user context
     * @param twoFactorInformation information about if and how the user will need to authenticate
     */
    public static TwoFactorEnrollmentFragment newInstance(UserContext userContext, TwoFactorInfo twoFactorInformation) {
        TwoFactorEnrollmentFragment fragment = new TwoFactorEnrollmentFragment();

        Bundle args = new Bundle();
        // These keys must match the ones read back in getUserContext and getTwoFactorInformation.
        // A mismatch makes those getters return null, which disables the navigation that needs the
        // two-factor info.
        args.putParcelable("userContext", userContext);
        args.putSerializable("twoFactorInformation", twoFactorInformation);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment, so all state
     * comes from the arguments set in newInstance.
     */
    public TwoFactorEnrollmentFragment(){}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof IComponentHost) {
            this.componentHost = (IComponentHost)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wp_two_factor_enrollment_fragment,container,false);
        titleTextView = (TextView) v.findViewById(R.id.wp_title_text_view);
        instructionsTextView = (TextView) v.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = (Button) v.findViewById(R.id.wp_two_factor_onboarding_button);
        enrollmentButton = (BottomButton) v.findViewById(R.id.wp_begin_enrollment_button);
        skipButton = (Button) v.findViewById(R.id.wp_skip_enrollment_button);

        // All three helpers use the view fields bound just above, so they must run after the
        // findViewById calls.
        populateText();
        setupClickListeners();
        applyThemeColors();

        // Hide 'SKIP' button if two-factor is required
        if(this.getTwoFactorInformation() != null && !this.getTwoFactorInformation().isEnabled()) {
            // isEnabled() false is treated as "required" here, the same test populateText uses to
            // pick the required instructions.
            this.skipButton.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onStart() {
        // By onStart, onCreateView has returned a view, so getView is non-null and the delayed
        // focus request below is actually posted.
        super.onStart();
        // Avoid stealing the focus away from other controls until the heading is first focused
        requestAccessibilityFocus(titleTextView);
    }

    /** Set the translated strings */
    private void populateText() {
        this.titleTextView.setText(R.string.wp_two_factor_enrollment_title);
        if(this.componentHost != null) {
            this.componentHost.setComponentTitle(this.getString(R.string.wp_two_factor_enrollment_title));
        }
        // If the info is missing, the required wording is shown, because only a present and
        // enabled TwoFactorInfo selects the optional text.
        if(this.getTwoFactorInformation() != null && this.getTwoFactorInformation().isEnabled()) {
            this.instructionsTextView.setText(R.string.wp_two_factor_enrollment_instructions_optional);
        } else {
            this.instructionsTextView.setText(R.string.wp_two_factor_enrollment_instructions_required);
        }
        this.onboardingButton.setText(R.string.wp_two_factor_onboarding_button);
        String buttonTitle = this.getString(R.string.wp_two_factor_enrollment_begin_button);
        // The label is upper-cased in code, so the string resource can stay in normal case.
        this.enrollmentButton.setText(buttonTitle.toUpperCase());
        this.skipButton.setText(R.string.wp_two_factor_enrollment_skip_button);
    }

    /** Set the click listeners */
    private void setupClickListeners() {
        this.onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToOnboarding();
            }
        });
        this.enrollmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When TwoFactorHelper allows address changes for this user, the user first
                // verifies their contact information. Otherwise they go straight to the
                // delivery-method step that TwoFactorHelper builds.
                if (TwoFactorHelper.isAddressChangeEnabled(getUserContext())) {
                    navigateToVerifyInformation();
                } else {
                    navigateToFallbackStep();
                }
            }
        });
        this.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String optOutWarningTitle = getString(R.string.wp_two_factor_enrollment_warning_title);
                String optOutWarningMessage = getString(R.string.wp_two_factor_enrollment_warning_message);
                // The dialog warns before opting out. It is shown through the host's ALERT
                // navigation rather than by the fragment itself.
                AlertUtil.AlertDialogFragment alertDialogFragment = AlertUtil.createAlert(getUserContext(), optOutWarningTitle, optOutWarningMessage);

                // The positive button carries the cancel label and has no listener, so it only
                // dismisses the dialog. The opt-out action sits on the negative button below.
                alertDialogFragment.setPositiveButton(getString(R.string.wp_two_factor_enrollment_warning_cancel_button), null);
                alertDialogFragment.setNegativeButton(getString(R.string.wp_two_factor_enrollment_warning_confirm_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only after the user confirms in the dialog. It still needs a host
                        // and two-factor info to be present, or the tap does nothing.
                        navigateToConfirmation();
                    }
                });

                // Without a host, tapping skip shows nothing at all.
                if (componentHost != null) {
                    componentHost.navigateTo(alertDialogFragment, NavigationType.ALERT);
                }
            }
        });
    }

    /** Alter component colors based on the theme */
    private void applyThemeColors() {
        // A missing user context, organization or theme leaves the layout's default colors on both
        // buttons.
        if (this.getUserContext() == null
                || this.getUserContext().getOrganization() == null) {
            return;
        }
        IPETheme theme = this.getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }
        // The onboarding link uses the primary color and skip uses the link color. The enrollment
        // BottomButton is not tinted here.
        this.onboardingButton.setTextColor(theme.getPrimaryColor());
        this.skipButton.setTextColor(theme.getLinkColor());
    }

    /** Get the current user context  */
    private UserContext getUserContext() {
        // Returns null when there are no arguments or the key is absent. Callers pass this value
        // on unchecked, except applyThemeColors.
        if (getArguments() == null || !getArguments().containsKey("userContext")) {
            return null;
        }
        return getArguments().getParcelable("userContext");
    }

    /**
     * Get the two-factor authentication information for the current user
     */
    private TwoFactorInfo getTwoFactorInformation() {
        // A null result blocks navigateToVerifyInformation, navigateToConfirmation and
        // navigateToFallbackStep, and it leaves the skip button visible.
        if (getArguments() == null || !getArguments().containsKey("twoFactorInformation")) {
            return null;
        }
        return (TwoFactorInfo) getArguments().getSerializable("twoFactorInformation");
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
        // The event fires 500 ms after onStart, which gives other views time to set their content
        // descriptions first.
        final long AVOID_STEALING_FOCUS_DELAY_MS = 500;
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Sending TYPE_VIEW_FOCUSED moves accessibility focus to the given view, which is
                // the title when called from onStart.
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, AVOID_STEALING_FOCUS_DELAY_MS);
    }

    /**
     * Navigate to two-factor onboarding screen.
     */
    private void navigateToOnboarding() {
        // Onboarding needs only the user context, so unlike the other navigate methods this one
        // does not check for two-factor info.
        if(this.componentHost == null) {
            return;
        }

        // Drill down to the onboarding
        TwoFactorOnboardingFragment frag = TwoFactorOnboardingFragment.newInstance(this.getUserContext(), TwoFactorWorkflow.Enrollment);
        this.componentHost.navigateTo(frag, NavigationType.DRILLDOWN);
    }

    /**
     * Navigate to verify information screen
     */
    private void navigateToVerifyInformation() {
        if(this.componentHost == null || this.getTwoFactorInformation() == null) {
            return;
        }

        // Drill down to Verify Information
        VerifyInformationFragment frag = VerifyInformationFragment.newInstance(this.getUserContext(), this.getTwoFactorInformation(), TwoFactorWorkflow.Enrollment);
        this.componentHost.navigateTo(frag, NavigationType.DRILLDOWN);
    }

    /**
     * Navigate to two-factor confirmation screen.
     */
    private void navigateToConfirmation() {
        if(this.componentHost == null || this.getTwoFactorInformation() == null) {
            return;
        }

        // Replace this fragment with the confirmation
        TwoFactorOptInConfirmationFragment frag = TwoFactorOptInConfirmationFragment.newInstance(this.getUserContext(), TwoFactorWorkflow.Enrollment);
        this.componentHost.navigateTo(frag, NavigationType.REPLACEMENT);
    }

    /**
     * Navigate to the fallback step.
     */
    private void navigateToFallbackStep() {
        if(this.componentHost == null || this.getTwoFactorInformation() == null) {
            return;
        }

        // TwoFactorHelper chooses the next fragment from the user's delivery methods and whether
        // the device can be trusted. Null info was already ruled out by the check above, so both
        // getters can be called safely.
        Fragment frag = TwoFactorHelper.createTwoFactorFragment(this.getUserContext(), this.getTwoFactorInformation().getUserDeliveryMethods(), this.getTwoFactorInformation().getCanTrustDevice(), TwoFactorWorkflow.Enrollment);
        this.componentHost.navigateTo(frag, NavigationType.DRILLDOWN);
    }
}
