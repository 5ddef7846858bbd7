/*
 * Shows the contact-verification step of two-factor setup, where the user confirms an email, a
 * phone and a password before verification codes are sent. All state lives in the arguments Bundle
 * (user context, two-factor info, workflow) and is read back through the private getters; the host
 * is captured in onAttach. onCreateView fills the views, wires listeners, then hides fields
 * according to the system delivery methods, the workflow and the address-change setting. Each text
 * change re-runs canContinue to enable the continue button. A tap submits a verify request; on
 * success the two-factor info is fetched again, written back into the arguments and used to choose
 * the next fragment, while any failure clears the password and reports an error.
 */
package com.brivitra.patientengagement.authentication.twofactor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.AuthServiceLocator;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.TwoFactorInfo;
import com.brivitra.patientengagement.authentication.models.TwoFactorStatus;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorHelper;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.LoadingDialog;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import java.util.ArrayList;

/**
 * A fragment containing the email, phone, and password entry fields as well as the continue button that will initiate 2fa verification.
 *
 */
public class VerifyInformationFragment extends Fragment {

    /**
     * Assigned only when the attaching context implements IComponentHost; while it is null, the
     * title update, the logout alert and all navigation are skipped without error.
     */
    private IComponentHost componentHost;

    // region views
    private TextView titleTextView;
    private TextView instructionsTextView;
    private Button onboardingButton;
    private TextView promptTextView;
    private TextView emailTextView;
    private EditText emailEditText;
    private TextView phoneTextView;
    private EditText phoneEditText;
    private TextView passwordTextView;
    private EditText passwordEditText;
    private BottomButton continueButton;
    // endregion

    /**
     * Creates and returns a new instance of a {@link VerifyInformationFragment}.
     *
     * @param userContext The current {@link UserContext} to be associated with this fragment.
     * @param twoFactorInformation The {@link TwoFactorInfo} for the user.
     * @param workflow The {@link TwoFactorWorkflow} this instance is being launched for.
     * @return The {@link VerifyInformationFragment} instance.
     */
    public static VerifyInformationFragment newInstance(UserContext userContext, TwoFactorInfo twoFactorInformation, TwoFactorWorkflow workflow) {
        // The three values are stored under fixed keys that the private getters read back, and
        // onInformationFetched later overwrites "twoFactorInformation" under the same key, so the
        // keys must stay in step.
        VerifyInformationFragment instance = new VerifyInformationFragment();
        Bundle args = new Bundle();
        args.putParcelable("userContext", userContext);
        args.putSerializable("twoFactorInformation", twoFactorInformation);
        args.putSerializable("twoFactorWorkflow", workflow);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost)context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wp_two_factor_verify_information_fragment, container, false);

        titleTextView = fragmentView.findViewById(R.id.wp_title_text_view);
        instructionsTextView = fragmentView.findViewById(R.id.wp_instructions_text_view);
        onboardingButton = fragmentView.findViewById(R.id.wp_two_factor_onboarding_button);
        promptTextView = fragmentView.findViewById(R.id.wp_prompt_text_view);
        emailTextView = fragmentView.findViewById(R.id.wp_email_text_view);
        emailEditText = fragmentView.findViewById(R.id.wp_email_edit_text);
        phoneTextView = fragmentView.findViewById(R.id.wp_phone_text_view);
        phoneEditText = fragmentView.findViewById(R.id.wp_phone_edit_text);
        passwordTextView = fragmentView.findViewById(R.id.wp_password_text_view);
        passwordEditText = fragmentView.findViewById(R.id.wp_password_edit_text);
        continueButton = fragmentView.findViewById(R.id.wp_continue_button);

        // The text watchers are added after populateViews sets the prefilled email and phone, so
        // filling the fields does not evaluate the button here; its first enabled state is set in
        // onResume.
        populateViews();
        setupClickListeners();
        setupTextWatchers();
        applyTheme(fragmentView);

        // Every visibility rule below only sets views to GONE and none makes them visible again,
        // so a field shows only when all rules allow it, whatever order they run in.
        if(getTwoFactorInformation() != null) {
            ArrayList<TwoFactorDeliveryMethod> systemDeliveryMethods = getTwoFactorInformation().getSystemDeliveryMethods();
            if (!systemDeliveryMethods.contains(TwoFactorDeliveryMethod.Email)) {
                emailTextView.setVisibility(View.GONE);
                emailEditText.setVisibility(View.GONE);
            }
            if (!systemDeliveryMethods.contains(TwoFactorDeliveryMethod.SMS)){
                phoneTextView.setVisibility(View.GONE);
                phoneEditText.setVisibility(View.GONE);
            }
        }

        if(getWorkflow().isPostLoginWorkflow()) {
            // Don't show the title or onboarding button in post login workflows
            titleTextView.setVisibility(View.GONE);
            onboardingButton.setVisibility(View.GONE);
        }

        // OptOut, or address change being disabled, hides both contact fields whatever the
        // delivery methods are; canContinue matches this by accepting the form once the password
        // rule passes.
        if (getWorkflow() == TwoFactorWorkflow.OptOut || !TwoFactorHelper.isAddressChangeEnabled(getUserContext())) {
            emailTextView.setVisibility(View.GONE);
            emailEditText.setVisibility(View.GONE);
            phoneTextView.setVisibility(View.GONE);
            phoneEditText.setVisibility(View.GONE);
        }

        // Hiding the password here pairs with canContinue skipping its password check for
        // Enrollment, so the button can enable with the password field empty and hidden.
        if(getWorkflow() == TwoFactorWorkflow.Enrollment) {
            // The password field isn't shown in the enrollment workflow
            passwordTextView.setVisibility(View.GONE);
            passwordEditText.setVisibility(View.GONE);
        }

        return fragmentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The focus event is posted 500 ms later so accessibility services announce the
        // instructions after the screen has settled.
        sendAccessibilityEventDelayed(instructionsTextView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing on every resume means a user who comes back from a later step must type the
        // password again; the button is then re-evaluated so it matches the emptied field.
        clearPasswordField();
        updateContinueButton();
    }

    private void populateViews() {
        titleTextView.setText(R.string.wp_two_factor_verify_info_title);
        if(componentHost != null) {
            componentHost.setComponentTitle(getString(R.string.wp_two_factor_verify_info_title));
        }

        // Uses the same condition that hides the contact fields in onCreateView, so the
        // password-only wording appears exactly when only the password field can be shown.
        if(getWorkflow() != TwoFactorWorkflow.OptOut && TwoFactorHelper.isAddressChangeEnabled(getUserContext())) {
            instructionsTextView.setText(R.string.wp_two_factor_verify_info_instructions);
            promptTextView.setText(R.string.wp_two_factor_verify_info_prompt);
        } else {
            instructionsTextView.setText(R.string.wp_two_factor_verify_info_instructions_password_only);
            promptTextView.setText(R.string.wp_two_factor_verify_info_prompt_password_only);
        }
        onboardingButton.setText(R.string.wp_two_factor_onboarding_button);

        // Email
        emailTextView.setText(R.string.wp_two_factor_email_label);
        // The stored email is both the starting text and the hint, so if the user deletes it the
        // hint still shows the current address; the generic hint appears only when none is stored.
        String email = getTwoFactorInformation().getEmail();
        emailEditText.setText(email);
        String emailHint = StringUtils.isEmpty(email) ? getString(R.string.wp_two_factor_email_hint) : email;
        emailEditText.setHint(emailHint);

        // Phone
        phoneTextView.setText(R.string.wp_two_factor_phone_label);
        String phone = getTwoFactorInformation().getPhone();
        phoneEditText.setText(phone);
        String phoneHint = StringUtils.isEmpty(phone) ? getString(R.string.wp_two_factor_phone_hint) : phone;
        phoneEditText.setHint(phoneHint);

        // Password
        passwordTextView.setText(R.string.wp_two_factor_password_label);
        passwordEditText.setHint(R.string.wp_two_factor_password_hint);

        // Continue button
        String buttonText = getString(R.string.wp_two_factor_verify_info_continue_button);
        continueButton.setText(buttonText.toUpperCase());
    }

    private void setupClickListeners() {
        onboardingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEnrollment();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden using the tapped button's window token, and this is
                // skipped when the fragment has no activity.
                if (getActivity() != null) {
                    // Hide the keyboard when continuing
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                }
                // Disabling before the request stops a second tap from starting another one; it is
                // re-enabled only through updateContinueButton, which runs on failure, on resume
                // or on a text change.
                continueButton.setEnabled(false);
                submitVerification();
            }
        });
    }

    private void setupTextWatchers() {
        // One watcher is shared by all three fields, and only onTextChanged does any work,
        // re-checking whether the form can be submitted.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateContinueButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        emailEditText.addTextChangedListener(textWatcher);
        phoneEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);
    }

    private void applyTheme(View fragmentView) {
        // With no user context, organization or theme, the layout's own colours are kept.
        if (getUserContext() == null || getUserContext().getOrganization() == null) {
            return;
        }
        IPETheme theme = getUserContext().getOrganization().getTheme();
        if(theme == null) {
            return;
        }

        onboardingButton.setTextColor(theme.getLinkTextColor());

        // Post-login screens take their background from the theme, and the edit texts get white
        // backgrounds so they still stand out against it.
        if (getWorkflow().isPostLoginWorkflow()) {
            fragmentView.setBackgroundColor(theme.getBackgroundColor());

            // Use white edit text backgrounds
            emailEditText.setBackgroundResource(R.color.wp_White);
            phoneEditText.setBackgroundResource(R.color.wp_White);
            passwordEditText.setBackgroundResource(R.color.wp_White);
        }
    }

    private void submitVerification() {
        // When address change is disabled, empty strings are sent for email and phone even though
        // the fields still hold the prefilled values.
        String email = "";
        String phone = "";
        if (TwoFactorHelper.isAddressChangeEnabled(getUserContext())) {
            email = emailEditText.getText().toString().trim();
            phone = phoneEditText.getText().toString().trim();
        }
        // Unlike email and phone, the password is not trimmed, so any leading or trailing spaces
        // are sent as typed.
        String password =  passwordEditText.getText().toString();
        UserContext userContext = getUserContext();

        // The final argument is true only in the Enrollment workflow, the same workflow that hides
        // and skips the password.
        IWebService service = AuthServiceLocator.getWebRequests().createVerifyContactInfoRequest(userContext, email, phone, password, getWorkflow() == TwoFactorWorkflow.Enrollment);
        service.setOnCompleteListener(new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object returnValue) {
                // Three outcomes: a null result gets the generic unknown-error toast, a successful
                // status starts a refetch, and an unsuccessful status supplies its own title and
                // message.
                TwoFactorStatus twoFactorStatus = (TwoFactorStatus)returnValue;
                if (twoFactorStatus == null) {
                    handleVerificationFailure(null);
                } else if(twoFactorStatus.getSuccess()) {
                    onVerificationSucceeded();
                } else {
                    handleVerificationFailure(twoFactorStatus);
                }
            }
        });
        service.setOnErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException webServiceFailedEx) {
                handleVerificationFailure(null);
            }
        });

        // Show the loading spinner and make the request
        LoadingDialog.showForFragment(this);
        // The dialog shown above is dismissed on every failure path; on success it stays up while
        // fetchTwoFactorInformation shows it again, and onInformationFetched dismisses it once the
        // new info arrives.
        service.execute();
    }

    private void onVerificationSucceeded() {
        // Submit request was successful so fetch the two-factor information again
        fetchTwoFactorInformation();
    }

    private void handleVerificationFailure(TwoFactorStatus twoFactorStatus) {
        // Clearing the password before re-checking the button means that, outside Enrollment,
        // canContinue sees an empty password and keeps continue disabled until the user types it
        // again.
        clearPasswordField();
        updateContinueButton();
        LoadingDialog.dismissForFragment(this);
        showVerificationError(twoFactorStatus);
        if(getView() != null) {
            getView().performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        }
    }

    private void showVerificationError(@Nullable TwoFactorStatus twoFactorStatus) {
        // With no status, the title is empty and the message falls back to the generic
        // unknown-error string.
        String title = (twoFactorStatus != null) ? twoFactorStatus.getErrorTitle(getContext()) : "";
        String message = (twoFactorStatus != null) ? twoFactorStatus.getErrorMessage(getContext(), getWorkflow()) : getString(R.string.wp_two_factor_error_unknown);

        // Only a status flagged as must-logout gets a modal alert; its OK button sets result code
        // 10001 on the activity and finishes it. The alert is shown through the host, so with no
        // host nothing is shown for this case.
        if(twoFactorStatus != null && twoFactorStatus.getMustLogout()) {
            // If the error indicates the user must logout, display an alert.
            // When the alert is dismissed, exit this flow.
            AlertUtil.AlertDialogFragment alertDialog = AlertUtil.createAlert(getUserContext(), title, message);
            alertDialog.setOkButton(getContext(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(getActivity() != null) {
                        getActivity().setResult(10001);
                        getActivity().finish();
                    }
                }
            });
            if(componentHost != null) {
                componentHost.navigateTo(alertDialog, NavigationType.ALERT);
            }
        } else {
            // For any other error, display a toast
            ToastUtil.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    private void fetchTwoFactorInformation() {
        UserContext userContext = getUserContext();

        IWebService service = AuthServiceLocator.getWebRequests().createGetInfoRequest(userContext, true);
        service.setOnCompleteListener(new OnWebServiceCompleteListener() {
            @Override
            public void onWebServiceComplete(Object returnValue) {
                // A null result goes to showUnknownError, while a service error goes to
                // handleVerificationFailure(null); both clear the password, re-check the button,
                // dismiss the dialog and show the unknown-error toast, and only the latter adds
                // haptic feedback.
                TwoFactorInfo twoFactorInfo = (TwoFactorInfo)returnValue;
                if(twoFactorInfo == null) {
                    showUnknownError();
                } else {
                    onInformationFetched(twoFactorInfo);
                }
            }
        });
        service.setOnErrorListener(new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException webServiceFailedEx) {
                handleVerificationFailure(null);
            }
        });

        LoadingDialog.showForFragment(this);
        service.execute();
    }

    private void onInformationFetched(TwoFactorInfo twoFactorInfo) {
        LoadingDialog.dismissForFragment(this);

        // Writing the fresh info back into the arguments makes navigateToNextStep and canContinue
        // read the updated delivery methods and trust-device flag, and it stays in the arguments
        // if the fragment is recreated.
        if(getArguments() != null) {
            getArguments().putSerializable("twoFactorInformation", twoFactorInfo);
        }

        navigateToNextStep();
    }

    private void showUnknownError() {
        clearPasswordField();
        updateContinueButton();
        LoadingDialog.dismissForFragment(this);
        String errorMessage = getString(R.string.wp_two_factor_error_unknown);
        ToastUtil.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
    }

    private UserContext getUserContext() {
        if(getArguments() != null && getArguments().containsKey("userContext")) {
            return getArguments().getParcelable("userContext");
        }
        return null;
    }

    private TwoFactorInfo getTwoFactorInformation() {
        if(getArguments() != null && getArguments().containsKey("twoFactorInformation")) {
            return (TwoFactorInfo)getArguments().getSerializable("twoFactorInformation");
        }
        return null;
    }

    /**
     * Falls back to Unknown when the key is absent or holds null, so callers can compare the value
     * or call isPostLoginWorkflow without a null check.
     */
    private TwoFactorWorkflow getWorkflow() {
        if(getArguments() != null && getArguments().containsKey("twoFactorWorkflow")) {
            TwoFactorWorkflow savedWorkflow = (TwoFactorWorkflow)getArguments().getSerializable("twoFactorWorkflow");
            if(savedWorkflow != null) {
                return savedWorkflow;
            }
        }
        return TwoFactorWorkflow.Unknown;
    }

    /**
     * Checks run in order: password, then OptOut, then the address-change setting, then delivery
     * methods. For example, in a non-Enrollment workflow where the system lists only SMS and no
     * phone is stored, a typed password alone returns false, and typing any phone number then
     * returns true.
     */
    private boolean canContinue(String email, String phone, String password) {
        if(StringUtils.isEmpty(password) && getWorkflow() != TwoFactorWorkflow.Enrollment) {
            // In all cases except for the enrollment workflow, the user has to enter their password.
            return false;
        }

        if (getWorkflow() == TwoFactorWorkflow.OptOut) {
            return true;
        }

        if(!TwoFactorHelper.isAddressChangeEnabled(getUserContext())) {
            return true;
        }

        if(getTwoFactorInformation() == null) {
            return false;
        }

        ArrayList<TwoFactorDeliveryMethod> systemDeliveryMethods = getTwoFactorInformation().getSystemDeliveryMethods();
        boolean doesSystemSupportEmail = systemDeliveryMethods.contains(TwoFactorDeliveryMethod.Email);
        boolean doesSystemSupportPhone = systemDeliveryMethods.contains(TwoFactorDeliveryMethod.SMS);

        // Boolean to check if user has entered an email address or if one exists in the 2fa info
        boolean isEmailValid = !StringUtils.isEmpty(email) || !StringUtils.isEmpty(getTwoFactorInformation().getEmail());

        // Boolean to check if user has entered a phone or if one exists in the 2fa info
        boolean isPhoneValid = !StringUtils.isEmpty(phone) || !StringUtils.isEmpty(getTwoFactorInformation().getPhone());

        // If the system supports both email and SMS, only one is required.
        // If the system is configured to support only one, that one is required
        if (doesSystemSupportEmail && doesSystemSupportPhone) {
            return isEmailValid || isPhoneValid;
        } else if (doesSystemSupportEmail) {
            return isEmailValid;
        }
        // Reached whenever the system list lacks Email, in which case only the phone requirement
        // decides the result.
        return isPhoneValid;
    }

    private void clearPasswordField() {
        passwordEditText.setText("");
    }

    private void updateContinueButton() {
        // Reads the raw field text, untrimmed and whether or not the field is visible; canContinue
        // then applies the workflow and delivery-method rules. Called from the watcher, onResume
        // and both failure handlers.
        String email = emailEditText.getText().toString();
        String phone = phoneEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        continueButton.setEnabled(canContinue(email, phone, password));
    }

    // Sends a delayed focus accessibility event for the given view
    private void sendAccessibilityEventDelayed(final View accessibleView) {
        // Without a view yet, no event is posted.
        if(getView() == null){
           return;
        }
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                accessibleView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }, 500);
    }

    /**
     * Onboarding always starts a new Enrollment flow, whatever workflow this screen was opened
     * for.
     */
    private void openEnrollment(){
        if (componentHost == null) {
            return;
        }
        TwoFactorOnboardingFragment onboardingFragment = TwoFactorOnboardingFragment.newInstance(getUserContext(), TwoFactorWorkflow.Enrollment);
        componentHost.navigateTo(onboardingFragment, NavigationType.DRILLDOWN);
    }

    private void navigateToNextStep() {
        if (componentHost == null || getTwoFactorInformation() == null) {
            return;
        }
        // Trusting the device is offered only when the refreshed info allows it and the workflow
        // is not post-login; TwoFactorHelper chooses the next fragment from the user's own
        // delivery methods, not the system ones.
        boolean isTrustDeviceSupported = getTwoFactorInformation().getCanTrustDevice() && !getWorkflow().isPostLoginWorkflow();
        Fragment fragment = TwoFactorHelper.createTwoFactorFragment(getUserContext(), getTwoFactorInformation().getUserDeliveryMethods(), isTrustDeviceSupported, getWorkflow());
        componentHost.navigateTo(fragment, NavigationType.DRILLDOWN);
    }
}
