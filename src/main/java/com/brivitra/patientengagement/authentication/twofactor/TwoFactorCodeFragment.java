/*
 * Runs the step where the user types a one-time code, asks for a new one, and may mark this device
 * as trusted. It reads the user context, delivery method, trust-device flag and workflow from its
 * argument Bundle, builds and themes the screen, and sends and validates the code through web
 * requests from AuthServiceLocator. onCreate decides whether a code should go out, and onStart
 * sends it once before the user types anything. Submitting picks a validate request by workflow
 * and shows a loading dialog. The response plays a success or failure GIF; success later replaces
 * the screen or reports true to the host's ResultCallback, while failure clears the field for
 * another try.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.AuthServiceLocator;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.callbacks.ResultCallback;
import com.brivitra.patientengagement.authentication.enums.TwoFactorCodeSendResult;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorLoginResult;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.DeviceInfo;
import com.brivitra.patientengagement.authentication.models.SendCodeResponse;
import com.brivitra.patientengagement.authentication.models.ValidateCodeResponse;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.DeviceUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.concurrent.TimeUnit;

/**
 * Code entry: This is the step where the user will enter the code they received or request a new
 * code. The device can be trusted here.
 */
public class TwoFactorCodeFragment extends Fragment {

    private TextView titleTextView;
    private GifView gifView;
    private TextView instructionsTextView;
    private Button onboardingButton;
    private TextView promptTextView;
    private EditText codeEditText;
    private ViewGroup trustDeviceContainer;
    private SwitchCompat trustDeviceSwitch;
    private TextView trustDeviceTextView;
    private BottomButton authenticateButton;
    private TextView resendCodeTextView;
    private Button resendCodeButton;

    /**
     * Set only on a fresh creation outside LoginWithoutDeliverySelection. onStart reads it and
     * then clears it, so the code request goes out once per fragment instance rather than each
     * time the screen returns to the foreground.
     */
    private boolean sendCodeOnStart;

    /**
     * Both fields are taken from the host context in onAttach and stay null when the host lacks
     * the interface. Every use checks for null, so those paths quietly do nothing without a host.
     */
    private ResultCallback authenticationListener;
    private IComponentHost componentHost;

    /**
     * Creates a new TwoFactorCodeFragment
     *
     * @param userContext The PE UserContext
     * @param deliveryMethod The delivery method that was selected (helps with instructions text).
     * @param canTrustDevice Whether the user can choose to trust this device
     * @param twoFactorWorkflow The two-factor workflow type.
     * @return The new fragment
     */
    public static TwoFactorCodeFragment newInstance(@NonNull UserContext userContext,
                                                    @NonNull TwoFactorDeliveryMethod deliveryMethod,
                                                    boolean canTrustDevice,
                                                    @NonNull TwoFactorWorkflow twoFactorWorkflow) {
        // All four inputs travel in the argument Bundle under fixed string keys that the private
        // getters near the end of the class read back; the keys used here and there must stay
        // identical.
        TwoFactorCodeFragment fragment = new TwoFactorCodeFragment();
        Bundle args = new Bundle();
        args.putParcelable("userContext", userContext);
        args.putSerializable("deliveryMethod", deliveryMethod);
        args.putBoolean("canTrustDevice", canTrustDevice);
        args.putSerializable("twoFactorWorkflow", twoFactorWorkflow);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Each interface is checked separately, so a host may supply navigation, the result
        // callback, both or neither.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost)context;
        }
        if (context instanceof ResultCallback) {
            authenticationListener = (ResultCallback)context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored fragment skips the send decision, so recreating the screen does not send
        // another code; sendCodeOnStart then keeps its default false.
        if (savedInstanceState != null) {
            return;
        }

        // In LoginWithoutDeliverySelection this screen sends no initial code; the user can still
        // use the resend button.
        if (getTwoFactorWorkflow() != TwoFactorWorkflow.LoginWithoutDeliverySelection) {
            // Send the code once when this screen is first created, not on every start
            sendCodeOnStart = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wp_two_factor_authentication_fragment, parent, false);

        titleTextView = v.findViewById(R.id.wp_title_text_view);
        gifView = (GifView)v.findViewById(R.id.wp_gif_view);
        instructionsTextView = v.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = v.findViewById(R.id.wp_two_factor_onboarding_button);
        promptTextView = v.findViewById(R.id.wp_prompt_text_view);
        codeEditText = v.findViewById(R.id.wp_code_edit_text);
        trustDeviceContainer = v.findViewById(R.id.wp_trust_device_switch_container);
        trustDeviceSwitch = v.findViewById(R.id.wp_trust_device_switch);
        trustDeviceTextView = v.findViewById(R.id.wp_trust_device_text_view);
        authenticateButton = v.findViewById(R.id.wp_authenticate_code_button);
        resendCodeTextView = v.findViewById(R.id.wp_resend_code_text_view);
        resendCodeButton = v.findViewById(R.id.wp_resend_code_button);

        // The view lookups above must run first, because these setup calls write into those views;
        // resetCodeEntry then starts with an empty field, 24 dip text and a disabled authenticate
        // button.
        setupTexts();
        setupClickListeners();
        setupTextWatcher();
        applyTheme(v);

        resetCodeEntry();

        // When trusting is allowed the switch starts on. submitCode also requires
        // canTrustDevice(), so trust is never requested while the switch is hidden.
        if (!canTrustDevice()) {
            trustDeviceContainer.setVisibility(View.GONE);
        } else {
            trustDeviceSwitch.setChecked(true);
        }

        // Post-login workflows hide the title and the onboarding link; applyTheme also changes
        // backgrounds for the same workflows.
        if (getTwoFactorWorkflow().isPostLoginWorkflow()) {
            titleTextView.setVisibility(View.GONE);
            onboardingButton.setVisibility(View.GONE);
        }

        // Preload the GIF files so they are ready to play immediately
        int[] gifIds = new int[] {R.raw.wp_two_factor_icon_initial_state, R.raw.wp_two_factor_icon_animated_failure, R.raw.wp_two_factor_icon_animated_success};
        gifView.preload(gifIds);
        // The initial-state GIF stays until playResultAnimation swaps in the success or failure
        // animation.
        gifView.playGif(R.raw.wp_two_factor_icon_initial_state, 0);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first start focuses the instructions, which say where the code was sent; later
        // starts, and workflows that sent nothing, focus the title.
        if (sendCodeOnStart) {
            sendVerificationCode(false);
            sendCodeOnStart = false;
            focusViewForAccessibility(instructionsTextView);
        } else {
            focusViewForAccessibility(titleTextView);
        }
    }

    private void setupTexts() {
        titleTextView.setText(R.string.wp_two_factor_authentication_title);
        if (componentHost != null) {
            componentHost.setComponentTitle(getString(R.string.wp_two_factor_authentication_title));
        }

        // Starts empty, so any delivery method other than Email or SMS, such as the None fallback
        // from getDeliveryMethod, leaves the instructions blank.
        String instructionsText = "";
        switch (getDeliveryMethod()) {
            case Email:
                instructionsText = getString(R.string.wp_two_factor_authentication_instructions_email);
                break;
            case SMS:
                instructionsText = getString(R.string.wp_two_factor_authentication_instructions_sms);
                break;
        }
        instructionsTextView.setText(instructionsText);

        onboardingButton.setText(R.string.wp_two_factor_onboarding_button);
        promptTextView.setText(R.string.wp_two_factor_authentication_prompt);
        codeEditText.setHint(R.string.wp_two_factor_code_entry_hint);
        trustDeviceTextView.setText(R.string.wp_two_factor_trust_device_switch_label);

        String authenticateText = getString(R.string.wp_two_factor_authenticate_code_button);
        // The button label is shown upper-cased from its string resource.
        authenticateButton.setText(authenticateText.toUpperCase());

        resendCodeTextView.setText(R.string.wp_two_factor_resend_code_label);
        resendCodeButton.setText(getString(R.string.wp_two_factor_resend_code_button));
    }

    private void setupClickListeners() {
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openOnboarding();
            }
        });

        authenticateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden only while the fragment is attached to an activity; the
                // code is submitted either way.
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                submitCode();
            }
        });

        resendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button first prevents overlapping resends. For retries,
                // sendVerificationCode attaches listeners whose confirmation and error paths both
                // re-enable it.
                resendCodeButton.setEnabled(false);
                sendVerificationCode(true);
            }
        });
    }

    private void setupTextWatcher() {
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Enable the authenticate button if there is something in the EditText
                boolean fieldHasValue = !StringUtils.isNullOrEmpty(charSequence);
                authenticateButton.setEnabled(fieldHasValue);

                // Make the text bigger as the user enters the code
                codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fieldHasValue ? 30 : 24);
            }

            @Override
            public void afterTextChanged(Editable editable) { }
        });
    }

    private void applyTheme(View baseView) {
        // Without a user context, organization or theme, the layout's default colors stay in
        // place.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }

        IPETheme theme = getUserContext().getOrganization().getTheme();
        if (theme == null) {
            return;
        }

        onboardingButton.setTextColor(theme.getAccentColor());
        UiUtil.setSwitchColor(trustDeviceSwitch, theme.getAccentColor());
        resendCodeButton.setTextColor(theme.getAccentColor());

        // In post-login workflows the whole view takes the theme background, and the code field's
        // parent gets the white entry background drawable.
        if (getTwoFactorWorkflow().isPostLoginWorkflow()) {
            baseView.setBackgroundColor(theme.getBackgroundColor());
            ((View)codeEditText.getParent()).setBackgroundResource(R.drawable.wp_two_factor_code_entry_background_white);
        }
    }

    /**
     * Sends nothing without a user context and a user. OptIn, OptOut and Enrollment use the
     * send-code request; any other workflow, including the Unknown fallback, uses the legacy
     * request, which also carries the device data JSON. Listeners are attached only for retries,
     * so the initial send from onStart gives the user no success or error feedback. isRetry is
     * also passed to the request itself.
     */
    private void sendVerificationCode(boolean isRetry) {
        if (getUserContext() == null || getUserContext().getUser() == null) {
            return;
        }

        UserContext userContext = getUserContext();
        String deliveryMethod = getDeliveryMethod().getValue();
        String pageId = userContext.getUser() != null ? userContext.getUser().getPersonId() : "";

        IWebService webService;

        if (getTwoFactorWorkflow() == TwoFactorWorkflow.OptIn ||
            getTwoFactorWorkflow() == TwoFactorWorkflow.OptOut ||
            getTwoFactorWorkflow() == TwoFactorWorkflow.Enrollment) {

            webService = AuthServiceLocator.getWebRequests().createSendCodeRequest(userContext,
                                                                   deliveryMethod,
                                                                   pageId,
                                                                   isRetry);
        } else {
            String deviceDataJson = DeviceUtil.getDeviceData(userContext);

            webService = AuthServiceLocator.getWebRequests().createLegacySendCodeRequest(userContext,
                                                                   deliveryMethod,
                                                                   pageId,
                                                                   deviceDataJson,
                                                                   isRetry);
        }

        if (isRetry) {
            webService.setOnCompleteListener(new OnWebServiceCompleteListener() {
                @Override
                public void onWebServiceComplete(Object response) {
                    // A null response and any status other than CodeDelivered are both reported as
                    // a failed resend.
                    SendCodeResponse sendCodeResponse = (SendCodeResponse)response;
                    if (sendCodeResponse == null) {
                        showResendError();
                        return;
                    }

                    // The code was sent so resend succeeded
                    if (sendCodeResponse.getSendCodeStatus() == TwoFactorCodeSendResult.CodeDelivered) {
                        showResendConfirmation();
                        return;
                    }

                    showResendError();
                }
            });
            webService.setOnErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException error) {
                    showResendError();
                }
            });
        }

        // The request is started only after any listeners for it have been registered.
        webService.execute();
    }

    /**
     * Picks the confirmation text by delivery method, so None shows an empty toast. Like
     * showResendError, it re-enables the resend button that the click handler disabled.
     */
    private void showResendConfirmation() {
        String message = "";
        switch (getDeliveryMethod()) {
            case Email:
                message = getString(R.string.wp_two_factor_resend_code_confirmation_email);
                break;
            case SMS:
                message = getString(R.string.wp_two_factor_resend_code_confirmation_sms);
                break;
        }
        ToastUtil.makeSuccessToast(getContext(), message, Toast.LENGTH_LONG).show();
        resendCodeButton.setEnabled(true);
    }

    private void showResendError() {
        String message = getString(R.string.wp_two_factor_error_unknown);
        ToastUtil.makeErrorToast(getContext(), message, Toast.LENGTH_LONG).show();
        resendCodeButton.setEnabled(true);
    }

    /**
     * The entered code is trimmed, so leading or trailing spaces from typing or pasting are not
     * sent. An empty field cannot reach here through the button, because the TextWatcher keeps the
     * button disabled while the field is empty.
     */
    private void submitCode() {
        Editable text = codeEditText.getText();
        if (text == null) {
            return;
        }

        String enteredText = text.toString().trim();
        boolean trustDevice = canTrustDevice() && trustDeviceSwitch.isChecked();
        UserContext userContext = getUserContext();
        DeviceInfo deviceInfo = new DeviceInfo(userContext);
        IWebService webService;

        // OptIn, OptOut and Enrollment use the validate request, whose last argument is true for
        // OptIn and OptOut and false for Enrollment. Every other workflow uses the legacy request
        // without that argument.
        if (getTwoFactorWorkflow() == TwoFactorWorkflow.OptIn ||
            getTwoFactorWorkflow() == TwoFactorWorkflow.OptOut ||
                getTwoFactorWorkflow() == TwoFactorWorkflow.Enrollment) {
            webService = AuthServiceLocator.getWebRequests().createValidateCodeRequest(userContext,
                                                                       enteredText,
                                                                       trustDevice,
                                                                       deviceInfo,
                                                                       getTwoFactorWorkflow() != TwoFactorWorkflow.Enrollment);
        } else {
            webService = AuthServiceLocator.getWebRequests().createLegacyValidateCodeRequest(userContext,
                                                                       enteredText,
                                                                       trustDevice,
                                                                       deviceInfo);
        }

        webService.setOnCompleteListener(new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object response) {
                // A null response and a transport error both end up in onVerificationFailure with
                // TwoFactorLoginResult.Unknown, which shows a toast and the failure GIF.
                ValidateCodeResponse validateCodeResponse = (ValidateCodeResponse)response;
                if (validateCodeResponse == null) {
                    onVerificationFailure(TwoFactorLoginResult.Unknown);
                    return;
                }

                TwoFactorLoginResult loginResult = validateCodeResponse.getValidateCodeStatus();
                if (loginResult == TwoFactorLoginResult.Success) {
                    onVerificationSuccess(loginResult);
                } else {
                    onVerificationFailure(loginResult);
                }
            }
        });

        webService.setOnErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException error) {
                onVerificationFailure(TwoFactorLoginResult.Unknown);
            }
        });

        // The loading dialog is shown before the request starts; onVerificationSuccess and
        // onVerificationFailure each dismiss it.
        LoadingDialog.showForFragment(this);

        webService.execute();
    }

    /**
     * Dismisses the loading dialog, announces success to accessibility services, blocks input, and
     * plays the success GIF. Two seconds later, OptIn and OptOut open the confirmation screen as a
     * replacement, while Enrollment and login workflows report true to the result callback.
     */
    private void onVerificationSuccess(TwoFactorLoginResult loginResult) {
        // The login succeeded
        LoadingDialog.dismissForFragment(this);

        if (getContext() != null) {
            AccessibilityUtil.announceResource(
                    getContext(),
                    R.string.wp_two_factor_authentication_success_accessibility_announcement);
        }

        /*
         * Add a transparent view over everything while the animation is playing so the user
         * can't interact with the UI
         */
        if (getView() != null) {
            // A clickable full-size view added on top of the root consumes taps that would
            // otherwise reach the fields and buttons beneath it.
            View disabler = new View(getContext());
            disabler.setClickable(true);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            ((ViewGroup)getView()).addView(disabler, layoutParams);
        }

        playResultAnimation(loginResult, new Runnable() {
            @Override
            public void run() {
                if (getTwoFactorWorkflow() == TwoFactorWorkflow.OptIn || getTwoFactorWorkflow() == TwoFactorWorkflow.OptOut) {
                    // After opting in or out, replace this screen
                    openWorkflowReplacement();
                } else if (authenticationListener != null) {
                    authenticationListener.onResult(true);
                }
            }
        });
    }

    /**
     * Clears the field so the user retypes the whole code. The long-press haptic uses
     * FLAG_IGNORE_GLOBAL_SETTING, so it plays even when the system haptic setting is off. No
     * completion is passed to playResultAnimation, so the user stays on this screen after the
     * failure GIF.
     */
    private void onVerificationFailure(@NonNull TwoFactorLoginResult loginResult) {
        // The login failed, so allow them to try again
        resetCodeEntry();
        LoadingDialog.dismissForFragment(this);
        showErrorMessage(loginResult);

        if (getView() != null) {
            getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }

        playResultAnimation(loginResult, null);
    }

    /**
     * AccountDisabled and MustLogout get an alert whose OK button leaves the workflow. Every other
     * result, including Unknown, only shows an error toast built from the result and the current
     * workflow.
     */
    private void showErrorMessage(@NonNull TwoFactorLoginResult loginResult) {
        String title = loginResult.getTitleForErrorMessage(getContext());
        String message = loginResult.getErrorMessage(getContext(), getTwoFactorWorkflow());

        if (loginResult == TwoFactorLoginResult.AccountDisabled ||
            loginResult == TwoFactorLoginResult.MustLogout) {
            /*
             * When the account is disabled or they need to logout, display an alert and then leave this workflow.
             */
            AlertUtil.AlertDialogFragment alertFragment = AlertUtil.createAlert(getUserContext(),
                                                                                title,
                                                                                message);

            alertFragment.setOkButton(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // For OptIn and OptOut, OK finishes the hosting activity with that result
                    // code; other workflows report false to the result callback instead.
                    if (getTwoFactorWorkflow() == TwoFactorWorkflow.OptIn || getTwoFactorWorkflow() == TwoFactorWorkflow.OptOut) {
                        if (getActivity() != null) {
                            getActivity().setResult(10001);
                            getActivity().finish();
                        }
                        return;
                    } else if (authenticationListener != null) {
                        authenticationListener.onResult(false);
                    }
                }
            });

            if (componentHost != null) {
                // The alert is shown only through the component host; without one, neither the
                // alert nor its OK handling runs.
                componentHost.navigateTo(alertFragment, NavigationType.ALERT);
            }
        } else {
            // Shows the error message as a toast
            ToastUtil.makeErrorToast(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every result other than Success plays the failure GIF. The completion, when given, is posted
     * to the main looper 2000 ms after the animation starts, which gives it time to play before
     * navigation.
     */
    private void playResultAnimation(@NonNull TwoFactorLoginResult loginResult, @Nullable Runnable completion) {
        // Play the animation so the user knows whether they got the code correct and also know whether to try again
        // if they got it wrong
        int gifId;
        switch (loginResult) {
            case Success:
                gifId = R.raw.wp_two_factor_icon_animated_success;
                break;
            default:
                gifId = R.raw.wp_two_factor_icon_animated_failure;
                break;
        }

        gifView.playGif(gifId, 0);

        // After a delay, execute the completion block (which would navigate the user to the next screen)
        if (completion != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(completion, TimeUnit.SECONDS.toMillis(2));
        }
    }

    /**
     * Returns null when the arguments or the key are absent; sendVerificationCode and applyTheme
     * check for that before use.
     */
    private UserContext getUserContext() {
        if (getArguments() != null && getArguments().containsKey("userContext")) {
            return (UserContext)getArguments().getParcelable("userContext");
        } else {
            return null;
        }
    }

    /**
     * A missing or null value falls back to None, which leaves the instruction and
     * resend-confirmation texts empty.
     */
    private TwoFactorDeliveryMethod getDeliveryMethod() {
        if (getArguments() != null && getArguments().containsKey("deliveryMethod")) {
            TwoFactorDeliveryMethod deliveryMethod = (TwoFactorDeliveryMethod) getArguments().getSerializable("deliveryMethod");
            if (deliveryMethod != null) {
                return deliveryMethod;
            }
        }

        return TwoFactorDeliveryMethod.None;
    }

    private boolean canTrustDevice() {
        if (getArguments() != null && getArguments().containsKey("canTrustDevice")) {
            return getArguments().getBoolean("canTrustDevice", false);
        } else {
            return false;
        }
    }

    /**
     * Falls back to Unknown, which the send and validate paths handle with the legacy requests.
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
     * Called when the view is created and after each failed validation. Setting the text to empty
     * also fires the TextWatcher, which applies the same 24 dip size and disabled state.
     */
    private void resetCodeEntry() {
        codeEditText.setText("");
        codeEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        authenticateButton.setEnabled(false);
    }

    /**
     * Does nothing before onCreateView has produced a root view. The runnable is posted on that
     * root, so the focus event is sent on the UI thread after the 500 ms delay.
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

    /**
     * DRILLDOWN opens onboarding on top of this screen, while openWorkflowReplacement uses
     * REPLACEMENT so the code screen is swapped out after OptIn or OptOut succeeds.
     */
    private void openOnboarding() {
        if (componentHost == null) {
            return;
        }

        TwoFactorOnboardingFragment onboardingFragment = TwoFactorOnboardingFragment.newInstance(getUserContext(), getTwoFactorWorkflow());
        componentHost.navigateTo(onboardingFragment, NavigationType.DRILLDOWN);
    }

    private void openWorkflowReplacement() {
        if (componentHost == null) {
            return;
        }

        TwoFactorOptInConfirmationFragment confirmationFragment = TwoFactorOptInConfirmationFragment.newInstance(getUserContext(), getTwoFactorWorkflow());
        componentHost.navigateTo(confirmationFragment, NavigationType.REPLACEMENT);
    }
}
