/*
 * Screen where the current patient signs up for paperless billing or, when already signed up,
 * cancels it. loadData fetches PaperlessBillingSignupSettings and its success callback calls
 * displayData, which either reveals the email, phone and notification controls the settings allow
 * or turns the button into a red cancel button, then wires listeners. Listeners rerun
 * validateForm(false) to enable or disable the button; a tap runs validateForm(true), which may
 * warn or ask for the terms, and submitPaperlessUpdate sends an UpdatePaperlessStatusRequest,
 * returning result code 100 with the new status before finishing. createIntent gates entry on the
 * alert patient's security points.
 */
package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.utilities.FormValidator;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.Set;

public class PaperlessSignupActivity extends TitledMyChartActivity {
    /**
     * createIntent checks these security points against the alert's patient.
     */
    private static final Set<String> allowedSecurityPoints = BillingActivity.billingSecurityPoints;

    /**
     * Loading overlay inflated into the root in setupViews; displayData hides it once settings
     * arrive.
     */
    private View loadingContainer;

    //Loading screen
    private PaperlessBillingSignupSettings paperlessSettings;
    /**
     * Set only by loadData's success callback and reported by isDataLoaded; an error leaves it
     * false.
     */
    private boolean settingsLoaded;

    //Signup Form
    private boolean formShown;
    private EditText emailEditText;
    private EditText phoneEditText;
    private LinearLayout emailNotifyLayout;
    private LinearLayout textNotifyLayout;
    private CheckBox emailNotifyCheckBox;
    private CheckBox textNotifyCheckBox;
    private View termsView;
    private TextView termsTextView;
    private CheckBox termsCheckBox;
    private CustomButton signupButton;
    /**
     * True only when fetched settings report SignedUp; it then selects cancel mode in displayData,
     * attachListeners and addRequestFields. Null settings leave it false.
     */
    private boolean alreadySignedUp;

    @Override
    protected int getLayoutId() {
        return R.layout.wp_bil_paperless_signup;
    }

    @Override
    protected void setupViews() {
        // Inflating with the root as parent attaches the loading layout to the root and returns
        // the root, so Loading_Container is found inside it.
        loadingContainer = getLayoutInflater().inflate(R.layout.wp_loading_dialog,
                (ViewGroup) findViewById(R.id.PaperlessSignUp_Root)).findViewById(R.id.Loading_Container);

        ((View) findViewById(R.id.PaperlessSignUp_Root)).setBackgroundColor(Session.getServerSenaryColor());
        setTitle(getString(R.string.wp_paperlessbilling_title));
        termsView = findViewById(R.id.PaperlessBilling_Terms);
        emailEditText = findViewById(R.id.PaperlessSignup_Email);
        phoneEditText = findViewById(R.id.PaperlessSignup_PhoneNumber);
        emailNotifyLayout = findViewById(R.id.PaperlessBilling_EmailNotifyLayout);
        emailNotifyCheckBox = findViewById(R.id.PaperlessSignup_EmailNotify);
        textNotifyLayout = findViewById(R.id.PaperlessBilling_TextNotifyLayout);
        textNotifyCheckBox = findViewById(R.id.PaperlessSignup_TextNotify);
        termsCheckBox = findViewById(R.id.PaperlessBilling_TermsAndConditions);
        termsTextView = findViewById(R.id.PaperlessBilling_TermsAndConditionsText);
        signupButton = findViewById(R.id.PaperlessSignup_SignupButton);
    }

    @Override
    protected void loadData() {
        BillingRequests.fetchPaperlessSettings(new BillingRequests.PaperlessSettingsCallback() {
            @Override
            public void onSuccess(PaperlessBillingSignupSettings settings) {
                paperlessSettings = settings;
                // With null settings alreadySignedUp stays false, so displayData takes neither
                // branch yet still shows terms and button, and validateForm then always returns
                // false.
                if (paperlessSettings != null) {
                    alreadySignedUp = paperlessSettings.getPaperlessStatus() == SignUpStatus.SignedUp;
                }
                settingsLoaded = true;
                // isDataLoaded now reports true. formShown is set only on the sign-up path, so
                // isLoadingData stays false on the cancel path.
                displayData();
            }

            @Override
            public void onError(ServiceResult serviceResult) {
                // On failure settingsLoaded stays false and displayData is not called from here.
                handleServiceError(serviceResult, true);
            }
        });
    }

    @Override
    protected boolean restoreRetainedData(Object e) {
        // Nothing is kept across recreation: getRetainedData returns null and this reports that
        // nothing was restored.
        return false;
    }

    @Override
    protected boolean isLoadingData() {
        return formShown;
    }

    @Override
    protected boolean isDataLoaded() {
        return settingsLoaded;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outBundle) {

    }

    @Override
    protected void displayData() {
        // After hiding the overlay, listeners are attached; that must follow the alreadySignedUp
        // assignment in loadData because attachListeners picks sign-up or cancel handlers from it.
        loadingContainer.setVisibility(View.GONE);

        //Set-up user interactions for the form.
        attachListeners();

        //Reset signupButton color before anything, on signup or cancel page.
        signupButton.getBackground().clearColorFilter();

        if (paperlessSettings != null && !alreadySignedUp) {
            if (paperlessSettings.getEmailAllowed()) {
                // The field is prefilled with the email on file, so validation can pass without
                // typing.
                findViewById(R.id.PaperlessSignup_EmailSection).setVisibility(View.VISIBLE);
                emailEditText.setText(paperlessSettings.getPatientEmail());
            }

            if (paperlessSettings.getPhoneAllowed()) {
                findViewById(R.id.PaperlessSignup_PhoneSection).setVisibility(View.VISIBLE);
                // Wrapped in a SpannableStringBuilder, an Editable, matching what validatePhone
                // passes to UiCompat.formatPhoneNumber.
                SpannableStringBuilder phoneNumber = new SpannableStringBuilder(paperlessSettings.getPatientPhone());
                phoneEditText.setText(UiCompat.formatPhoneNumber(phoneNumber));
                // Phone input type brings up a phone keypad for this field.
                phoneEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            }

            //Only show notification preference when email & phone are allowed
            if (paperlessSettings.getEmailAllowed() && paperlessSettings.getPhoneAllowed()) {
                // Notification choice rows appear only when both channels exist; with one channel
                // addRequestFields decides the flag itself.
                emailNotifyLayout.setVisibility(View.VISIBLE);
                textNotifyLayout.setVisibility(View.VISIBLE);
            }

            formShown = true;
            // Sets the starting button state from prefilled values without warnings; e.g. a valid
            // email on file but unchecked terms gives a disabled button.
            setSignupButtonEnabled(validateForm(false));
        } else if (alreadySignedUp) {
            // Cancel mode: the terms text becomes the cancel confirmation, no terms checkbox is
            // needed, and the button is tinted red and enabled because cancelling has no form to
            // validate.
            termsTextView.setText(R.string.wp_paperlessbilling_confirmcancelmessage);
            termsCheckBox.setVisibility(View.GONE);
            signupButton.getBackground().setColorFilter(getResources().getColor(R.color.wp_btn_red), PorterDuff.Mode.SRC_ATOP);
            signupButton.setText(R.string.wp_paperlessbilling_cancel_button);
            setSignupButtonEnabled(true);
        }

        //Show terms & conditions and the button once loading has finished.
        termsView.setVisibility(View.VISIBLE);
        signupButton.setVisibility(View.VISIBLE);
    }

    /**
     * Wires sign-up handlers when not already signed up; otherwise only a button click that
     * submits cancellation. Row layouts toggle their checkbox on tap, and each checkbox change
     * reruns validateForm(false) to refresh the button.
     */
    private void attachListeners() {
        if (!alreadySignedUp) {
            emailNotifyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emailNotifyCheckBox.setChecked(!emailNotifyCheckBox.isChecked());
                }
            });

            textNotifyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textNotifyCheckBox.setChecked(!textNotifyCheckBox.isChecked());
                }
            });

            emailNotifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (paperlessSettings != null) {
                        setSignupButtonEnabled(validateForm(false));
                    } else {
                        // With no settings a checked box is undone; setChecked(false) on an
                        // already unchecked box fires no further change, so this does not loop.
                        emailNotifyCheckBox.setChecked(false);
                        setSignupButtonEnabled(false);
                    }
                }
            });

            textNotifyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (paperlessSettings != null) {
                        setSignupButtonEnabled(validateForm(false));
                    } else {
                        textNotifyCheckBox.setChecked(false);
                        setSignupButtonEnabled(false);
                    }
                }
            });

            termsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    termsCheckBox.setChecked(!termsCheckBox.isChecked());
                }
            });
            termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (paperlessSettings != null) {
                        setSignupButtonEnabled(validateForm(false));
                    } else {
                        termsCheckBox.setChecked(false);
                        setSignupButtonEnabled(false);
                    }
                }
            });
            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap reruns validation with warnings; a false result also covers the
                    // terms-dialog case, whose positive button submits on its own.
                    if (validateForm(true)) {
                        submitPaperlessUpdate();
                    } else {
                        setSignupButtonEnabled(false);
                    }
                }
            });

            // Phone listeners are attached only when phone is allowed, so a hidden field never
            // validates or shows errors.
            if (paperlessSettings != null && paperlessSettings.getPhoneAllowed()) {
                phoneEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Any non-empty edit clears the inline error; the number is checked again
                        // only on focus loss or by validateForm.
                        if (s.length() > 0) {
                            phoneEditText.setError(null);
                        }
                    }
                });

                phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        //When focused off from the edit text, BUT there's text to be validated.
                        if (!hasFocus && phoneEditText.getText().length() > 0) {
                            //Validate Phone
                            //Note: display error as necessary.
                            validatePhone(false, false);

                            //Use everything from form to determine enable button or not.
                            setSignupButtonEnabled(validateForm(false));
                        }
                    }
                });
            }

            // Email listeners mirror the phone ones and are likewise attached only when email is
            // allowed.
            if (paperlessSettings != null && paperlessSettings.getEmailAllowed()) {
                emailEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (s.length() > 0) {
                            emailEditText.setError(null);
                        }
                    }
                });

                emailEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        //When focused off from the edit text, BUT there's text to be validated.
                        if (!hasFocus && emailEditText.getText().length() > 0) {
                            //Validate Email
                            //Note: display error as necessary.
                            validateEmail(false, false);

                            //Use everything from form to determine enable button or not.
                            setSignupButtonEnabled(validateForm(false));
                        }
                    }
                });
            }
        } else {
            // Cancel mode skips validation entirely; the click sends status 2 straight away.
            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitPaperlessUpdate();
                }
            });
        }
    }

    private void setSignupButtonEnabled(boolean enabled) {
        signupButton.setPseudoEnabled(enabled);
    }

    /**
     * Builds the request document around the fields from addRequestFields and posts it; an
     * exception while writing or sending is wrapped in a ServiceResult and handled like a service
     * error.
     */
    private void submitPaperlessUpdate() {
        try {
            XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2012_Service);
            writer.startUtf8Document();
            writer.startElement("UpdatePaperlessStatusRequest");
            addRequestFields(writer);
            writer.endElement("UpdatePaperlessStatusRequest");
            writer.endDocument();

            BillingRequests.updatePaperlessStatus(writer.toString()
                    , new BillingRequests.PaperlessStatusCallback() {
                        @Override
                        public void onSuccess(UpdatePaperlessStatusResponse response) {
                            Intent intent = new Intent();
                            intent.putExtra("PaperlessUpdateSuccess", true);
                            // The result carries a success flag and the ID of the server's new
                            // status under result code 100 for the activity that started this one.
                            intent.putExtra("PaperlessStatus", response.getNewStatus().getID());
                            setResult(100, intent);

                            //Update the alert cache.
                            AlertCache.getInstance().refreshAccount(PaperlessSignupActivity.this,
                                    Session.getCurrentPatientAccess());

                            showSignupResultToast(response.getNewStatus());

                            // Finishing here returns the result set above to the opener.
                            finish();
                        }

                        @Override
                        public void onError(ServiceResult serviceResult) {
                            // On error the screen stays open and no result is set.
                            PaperlessSignupActivity.this.handleServiceError(serviceResult, true);
                        }
                    });
        } catch (Exception e) {
            ServiceResult serviceResult = new ServiceResult();
            serviceResult.setError(e);
            handleServiceError(serviceResult, false);
        }
    }

    /**
     * Sign-up mode writes status 1 with contact details and two notification flags; cancel mode
     * writes only status 2. With tickler sign-up required, the flags come from the checkboxes when
     * both channels are allowed, or the single allowed channel is forced on. When not required,
     * both-allowed again uses the checkboxes; otherwise the first non-empty of email then phone is
     * turned on, e.g. a blank email and a filled phone send SMS true and email false.
     */
    private void addRequestFields(XmlWriter writer) throws IOException {
        if (!alreadySignedUp) {
            // Channels not allowed, or missing settings, send empty text rather than omitting the
            // element.
            String patientEmail = "";
            boolean sendEmailNotifications = false;
            if (paperlessSettings != null && paperlessSettings.getEmailAllowed()) {
                //send from edit text.
                patientEmail = emailEditText.getText().toString();
            }

            String patientPhone = "";
            boolean sendTextNotifications = false;
            if (paperlessSettings != null && paperlessSettings.getPhoneAllowed()) {
                //Send the phone number as entered in the phone edit text
                patientPhone = phoneEditText.getText().toString();
            }

            // Tickler sign-up required: the patient cannot opt out, so a single allowed channel is
            // switched on regardless of any checkbox.
            if (paperlessSettings != null && paperlessSettings.getTicklerSignupRequired()) {
                if (paperlessSettings.getEmailAllowed() && paperlessSettings.getPhoneAllowed()) {
                    sendEmailNotifications = emailNotifyCheckBox.isChecked();
                    sendTextNotifications = textNotifyCheckBox.isChecked();
                } else {
                    if (!paperlessSettings.getEmailAllowed()) {
                        if (paperlessSettings.getPhoneAllowed()) {
                            //patient can only be notified by text
                            sendTextNotifications = true;
                        }
                    } else {
                        //patient can only be notified by email
                        sendEmailNotifications = true;
                    }
                }
            } else if (paperlessSettings != null && paperlessSettings.getEmailAllowed() &&
                    paperlessSettings.getPhoneAllowed()) {
                //user chose preference from setting that he has choice of email / sms notifications
                sendEmailNotifications = emailNotifyCheckBox.isChecked();
                sendTextNotifications = textNotifyCheckBox.isChecked();
            } else {
                //The only way email or text notification preference can be displayed by the settings
                //in this mode is if both options can be selected. Otherwise, whatever single
                //option is allowed to have value.
                if (patientEmail.length() > 0) {
                    sendEmailNotifications = true;
                } else if (patientPhone.length() > 0) {
                    sendTextNotifications = true;
                }
            }

            //Write the new status and the contact preferences.
            writer.writeElement("NewStatus", "1");
            writer.writeElement("PatientEmail", patientEmail);
            writer.writeElement("PatientPhone", patientPhone);
            writer.writeElement("SignUpForEmailTickler", Boolean.toString(sendEmailNotifications));
            writer.writeElement("SignUpForSmsTickler", Boolean.toString(sendTextNotifications));
        } else {
            writer.writeElement("NewStatus", "2");
        }
    }

    /**
     * isSubmission false is the silent check used to enable the button; true, from a tap, shows
     * warnings and may open the terms dialog. Returns true only when settings exist, the required
     * fields pass and the terms box is checked.
     */
    private boolean validateForm(boolean isSubmission) {
        // Missing settings keep the button disabled and the form unsubmittable.
        if (paperlessSettings == null) {
            return false;
        }

        // Optional mode: a blank field passes and a filled one must be well formed; e.g. a blank
        // email, a valid phone and checked terms return true, while unchecked terms return false
        // with no dialog in this mode.
        if (!paperlessSettings.getTicklerSignupRequired()) {
            //Notification sign-up isn't required, so only validate what was entered.
            boolean emailValid = true;
            if (paperlessSettings.getEmailAllowed()) {
                //User has something in email field to validate
                if (emailEditText.getText().length() > 0) {
                    // required=true has no effect here because the field is non-empty; only the
                    // format is checked.
                    emailValid = validateEmail(true, isSubmission);
                } else {
                    //Nothing in email field to validate.
                    emailValid = true;
                }
            }
            boolean phoneValid = true;
            if (paperlessSettings.getPhoneAllowed()) {
                if (phoneEditText.getText().length() > 0) {
                    phoneValid = validatePhone(true, isSubmission);
                } else {
                    phoneValid = true;
                }
            }

            //No preference? Then let's just see if user checked the known terms.
            return emailValid && phoneValid && termsCheckBox.isChecked();
        }

        //Validate form with certain validation such as:
        // 1. Patient must have at least one notification item: email, phone or both.
        // 2. Patient must have at least one notification preference checked.
        // 3. If notification is enabled, then there must be valid information
        if (paperlessSettings.getEmailAllowed() && paperlessSettings.getPhoneAllowed()) {
            int emailLength = emailEditText.getText().length();
            int phoneLength = phoneEditText.getText().length();

            // Neither contact filled: fail at once, warning only on submission.
            if (emailLength <= 0 && phoneLength <= 0) {
                if (isSubmission) {
                    showWarning(R.string.wp_paperlessbilling_noemailandphone);
                }

                return false;
            }

            // Boxes are read only when both channels are allowed, the one case where displayData
            // shows them.
            boolean sendEmail = emailNotifyCheckBox.isChecked();
            boolean sendSMS = textNotifyCheckBox.isChecked();

            // At least one notification box must be checked, even if both fields are filled.
            if (!sendEmail && !sendSMS) {
                if (isSubmission) {
                    showWarning(R.string.wp_paperlessbilling_notificationpreference);
                }

                return false;
            }

            //Validate a field when its notification is checked or it has text.
            if (sendEmail || emailLength > 0) {
                // E.g. email box checked but email blank: validateEmail(true, ...) fails and, on
                // submission, warns that email notification needs an address.
                if (!validateEmail(true, isSubmission)) {
                    return false;
                }
            }

            // Same rule for the phone: a checked SMS box with a blank phone fails with the text
            // notification warning on submission.
            if (sendSMS || phoneLength > 0) {
                if (!validatePhone(true, isSubmission)) {
                    return false;
                }
            }
        } else {
            // Only one channel allowed: its field is mandatory. If neither is allowed, no contact
            // check runs and only the terms decide.
            if (paperlessSettings.getEmailAllowed()) {
                if (!validateEmail(true, isSubmission)) {
                    return false;
                }
            } else if (paperlessSettings.getPhoneAllowed()) {
                if (!validatePhone(true, isSubmission)) {
                    return false;
                }
            }
        }

        //So, it looks like everything is valid so far.
        //Last, check the terms; on submission, ask the user to accept them in a dialog.
        if (!termsCheckBox.isChecked() && !isSubmission) {
            //Only show the terms dialog on submission.
            return false;
        } else if (!termsCheckBox.isChecked()) {
            // Reached only on submission with terms unchecked. Accepting in the dialog calls
            // submitPaperlessUpdate directly without ticking the box, while this call still
            // returns false.
            if (isSubmission) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.wp_paperlessbilling_signup_button));
                builder.setMessage(getString(R.string.wp_paperlessbilling_signupterms));
                // Not cancelable, so the user must choose one of the two buttons.
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.wp_paperlessbilling_signupbuttontitle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitPaperlessUpdate();
                    }
                });
                builder.setNegativeButton(getString(R.string.wp_paperlessbilling_cancelbuttontitle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                // show() returns immediately, so this method returns false before the user
                // answers; any submission happens later in the button callback.
                builder.show();
            }

            return false;
        }

        return true;
    }

    /**
     * Returns true for a well-formed email, or for an empty field when not required. The inline
     * error is shown whatever isSubmission is; the toast-style error only on submission.
     */
    private boolean validateEmail(boolean required, boolean isSubmission) {
        String email = emailEditText.getText().toString();
        if (email.length() > 0) {
            if (!FormValidator.isValidEmail(email)) {
                // The inline error stays until the text watcher sees non-empty text.
                emailEditText.setError(getString(R.string.wp_paperlessbilling_invalidemail));
                return false;
            }
        } else if (required) {
            //The field is required
            if (isSubmission) {
                // Display an error message
                showWarning(R.string.wp_paperlessbilling_emailnotificationerror);
            }

            // Blank and required: fail; the warning appears only on submission, with no inline
            // error.
            return false;
        }

        return true;
    }

    /**
     * Same contract as validateEmail, but a valid number is also rewritten in place in formatted
     * form.
     */
    private boolean validatePhone(boolean required, boolean isSubmission) {
        Editable phone = phoneEditText.getText();
        if (phone.length() > 0) {
            if (!FormValidator.isValidPhoneNumber(phone.toString())) {
                phoneEditText.setError(getString(R.string.wp_paperlessbilling_invalidphonenumber));
                return false;
            } else {
                // Replacing the text triggers the phone text watcher, which clears any inline
                // error because the text is non-empty.
                phoneEditText.setText(UiCompat.formatPhoneNumber(phone));
            }
        } else if (required) {
            if (isSubmission) {
                // Display an error message
                showWarning(R.string.wp_paperlessbilling_textnotificationerror);
            }

            return false;
        }

        return true;
    }

    /**
     * Statuses other than SignedUp and Declined show no toast.
     */
    private void showSignupResultToast(SignUpStatus signupStatus) {
        if (signupStatus == SignUpStatus.SignedUp) {
            Toast.makeText(this, getString(R.string.wp_billing_paperlesssignupsuccessmessage), Toast.LENGTH_LONG).show();
        } else if (signupStatus == SignUpStatus.Declined) {
            Toast.makeText(this, getString(R.string.wp_billing_paperlesssignupcancelmessage), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates an {@link android.content.Intent} that opens the paperless billing sign-up screen.
     *
     * @param context The parent activity's context.
     * @param alert   The alert whose patient is checked for access.
     * @return An Intent to open PaperlessSignupActivity, or null if the alert's patient has no access.
     */
    public static Intent createIntent(Context context, BaseAlert alert) {
        // Callers must handle a null result, returned when the alert's patient holds none of the
        // billing security points.
        if (!Session.hasAnyFlagForIndex(allowedSecurityPoints, alert.getPatientIndex())) {
            return null;
        }

        // When the check passes, the intent carries no extras; the screen loads its own settings.
        return new Intent(context, PaperlessSignupActivity.class);
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }
}
