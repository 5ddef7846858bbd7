/*
 * Lets the user choose whether the verification code arrives by email or SMS, then hands off to
 * TwoFactorCodeFragment with that choice. It reads the user context, trust-device flag and
 * workflow from its argument Bundle, fills in and themes the screen, and forwards all three
 * unchanged to the code screen. That screen, not this one, requests the code. All navigation goes
 * through the IComponentHost captured in onAttach.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;

/**
 * Keeps no state beyond view references and the host; every input is read from the arguments when
 * needed.
 */
public class TwoFactorDeliveryFragment extends Fragment {

    private TextView titleTextView;
    private TextView instructionsTextView;
    private Button onboardingButton;
    private TextView promptTextView;
    private BottomButton sendEmailButton;
    private BottomButton sendSmsButton;

    private IComponentHost componentHost;

    /**
     * Creates a new TwoFactorDeliveryFragment.
     *
     * @param userContext The PE UserContext
     * @param canTrustDevice Whether the user can select to trust this device.
     * @param twoFactorWorkflow The two-factor workflow type.
     * @return The new fragment
     */
    public static TwoFactorDeliveryFragment newInstance(@NonNull UserContext userContext,
                                                        boolean canTrustDevice,
                                                        @NonNull TwoFactorWorkflow twoFactorWorkflow) {
        // This screen uses canTrustDevice only to pass it along in openCodeEntry; the code screen
        // decides whether to show the trust switch.
        TwoFactorDeliveryFragment fragment = new TwoFactorDeliveryFragment();
        Bundle args = new Bundle();
        args.putParcelable("userContext", userContext);
        args.putBoolean("canTrustDevice", canTrustDevice);
        args.putSerializable("twoFactorWorkflow", twoFactorWorkflow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without an IComponentHost, setupTexts skips the host title and every navigation method
        // returns early, so the buttons do nothing.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wp_two_factor_delivery_selection_fragment, parent, false);

        titleTextView = v.findViewById(R.id.wp_title_text_view);
        instructionsTextView = v.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = v.findViewById(R.id.wp_two_factor_onboarding_button);
        promptTextView = v.findViewById(R.id.wp_prompt_text_view);
        sendEmailButton = v.findViewById(R.id.wp_send_code_email_button);
        sendSmsButton = v.findViewById(R.id.wp_send_code_sms_button);

        setupTexts();
        setupClickListeners();
        applyTheme(v);

        // Post-login workflows hide the title and the onboarding link, and onStart then focuses
        // the instructions instead.
        if (getTwoFactorWorkflow().isPostLoginWorkflow()) {
            titleTextView.setVisibility(View.GONE);
            onboardingButton.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getTwoFactorWorkflow().isPostLoginWorkflow()) {
            // The title is hidden in post-login workflows, so the instructions come first
            focusViewForAccessibility(instructionsTextView);
        } else {
            focusViewForAccessibility(titleTextView);
        }
    }

    private void setupTexts() {
        titleTextView.setText(R.string.wp_two_factor_delivery_selection_title);
        if (componentHost != null) {
            componentHost.setComponentTitle(getString(R.string.wp_two_factor_delivery_selection_title));
        }

        // There are two sets of instructions here based on workflow type
        if (getTwoFactorWorkflow() == TwoFactorWorkflow.OptIn || getTwoFactorWorkflow() == TwoFactorWorkflow.OptOut) {
            instructionsTextView.setText(R.string.wp_two_factor_delivery_selection_instructions_opt_in);
        } else {
            instructionsTextView.setText(R.string.wp_two_factor_delivery_selection_instructions_login);
        }

        onboardingButton.setText(R.string.wp_two_factor_onboarding_button);
        promptTextView.setText(R.string.wp_two_factor_delivery_selection_prompt);
        // The labels of both send buttons are shown upper-cased from their string resources.
        String emailText = getString(R.string.wp_two_factor_send_code_email_button);
        sendEmailButton.setText(emailText.toUpperCase());
        String smsText = getString(R.string.wp_two_factor_send_code_sms_button);
        sendSmsButton.setText(smsText.toUpperCase());
    }

    private void setupClickListeners() {
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOnboarding();
            }
        });

        // Each button only records the chosen method. TwoFactorCodeFragment sends the code when it
        // first starts, except in LoginWithoutDeliverySelection.
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TwoFactorDeliveryMethod deliveryMethod = TwoFactorDeliveryMethod.Email;
                openCodeEntry(deliveryMethod);
            }
        });

        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TwoFactorDeliveryMethod deliveryMethod = TwoFactorDeliveryMethod.SMS;
                openCodeEntry(deliveryMethod);
            }
        });
    }

    /**
     * Missing context, organization or theme leaves the layout defaults. Only the onboarding link
     * is tinted with the accent color; post-login workflows also take the theme background.
     */
    private void applyTheme(View baseView) {
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        onboardingButton.setTextColor(theme.getAccentColor());

        if (getTwoFactorWorkflow().isPostLoginWorkflow()) {
            baseView.setBackgroundColor(theme.getBackgroundColor());
        }
    }

    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey("userContext")) {
            return (UserContext)getArguments().getParcelable("userContext");
        } else {
            return null;
        }
    }

    /**
     * Absent arguments mean false, which makes the code screen hide its trust switch.
     */
    private boolean canTrustDevice() {
        if (getArguments() != null && getArguments().containsKey("canTrustDevice")) {
            return getArguments().getBoolean("canTrustDevice", false);
        } else {
            return false;
        }
    }

    /**
     * Falls back to Unknown when the workflow is missing; that value picks the login instructions
     * and is forwarded to the next screens as is.
     */
    private TwoFactorWorkflow getTwoFactorWorkflow() {
        if (getArguments() != null && getArguments().containsKey("twoFactorWorkflow")) {
            TwoFactorWorkflow workflow = (TwoFactorWorkflow) getArguments().getSerializable("twoFactorWorkflow");
            if (workflow != null) {
                return workflow;
            }
        }
        return TwoFactorWorkflow.Unknown;
    }

    /**
     * Does nothing before a root view exists. The focus event is posted on that root and sent
     * after 500 ms, matching the code screen.
     */
    private void focusViewForAccessibility(final View view) {
        if (getView() == null) {
            return;
        }

        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500); // Short delay before moving accessibility focus
    }

    private void openOnboarding() {
        if (componentHost == null) {
            return;
        }

        TwoFactorOnboardingFragment onboardingFragment = TwoFactorOnboardingFragment.newInstance(getUserContext(), getTwoFactorWorkflow());
        componentHost.navigateTo(onboardingFragment, NavigationType.DRILLDOWN);
    }

    /**
     * DRILLDOWN keeps this screen beneath the code screen. The chosen method, trust flag and
     * workflow become the new fragment's arguments.
     */
    private void openCodeEntry(TwoFactorDeliveryMethod deliveryMethod) {
        if (componentHost == null) {
            return;
        }

        TwoFactorCodeFragment codeFragment = TwoFactorCodeFragment.newInstance(getUserContext(), deliveryMethod, canTrustDevice(), getTwoFactorWorkflow());
        componentHost.navigateTo(codeFragment, NavigationType.DRILLDOWN);
    }
}
