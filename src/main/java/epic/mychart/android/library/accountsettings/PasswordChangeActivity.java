package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.TermsConditionsActivity;
import epic.mychart.android.library.prelogin.WebServerPreferences;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Lets the user change the account password: either by choice from account settings (the old
 * password is checked first) or because the server reported the password as expired at login.
 */
public class PasswordChangeActivity extends TitledMyChartActivity
{
    /**
     * Holds the enum constant's name(), which getChangeType turns back with valueOf.
     */
    private static final String EXTRA_CHANGE_TYPE = ".accountsettings.PasswordChangeActivity#CHANGE_TYPE";
    /**
     * Matched in onActivityResult to tell the terms screen's result from any other.
     */
    private static final int REQUEST_TERMS = 1;

    /**
     * Why the password is being changed.
     */
    public enum PasswordChangeType
    {
        // The user chose to change the password; the old password is asked for.
        PasswordReset,
        // The password expired; the login already proved the old one, so only a new one is set.
        PasswordExpiry
    }

    private PasswordChangeType changeType;
    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmPasswordEditText;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Read first: the views set up during creation depend on it.
        changeType = getChangeType(getIntent());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_act_password_change;
    }

    @Override
    protected void setupViews()
    {
        oldPasswordEditText = (EditText) findViewById(R.id.wp_password_change_old);
        newPasswordEditText = (EditText) findViewById(R.id.wp_password_change_new);
        confirmPasswordEditText = (EditText) findViewById(R.id.wp_password_change_confirm);
        saveButton = (Button) findViewById(R.id.wp_password_change_save);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSaveClicked();
            }
        });
    }

    @Override
    protected void displayData()
    {
        setTitle(BrandingStrings.getString(this, changeType == PasswordChangeType.PasswordExpiry
                ? BrandingStrings.BrandingStringType.ExpiredPasswordTitle
                : BrandingStrings.BrandingStringType.PasswordResetTitle));
        TextView requirementsView = (TextView) findViewById(R.id.wp_password_change_requirements);
        requirementsView.setText(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.PasswordRequirements));
        // An expired password was already checked by the login, so it is not asked for again.
        oldPasswordEditText.setVisibility(changeType == PasswordChangeType.PasswordExpiry ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void loadData()
    {
        // Titles and requirements come from the branding, so nothing is fetched.
        displayData();
    }

    @Override
    protected boolean isDataLoaded()
    {
        // Always true because nothing is fetched.
        return true;
    }

    @Override
    protected boolean isLoadingData()
    {
        // Always false because no load is ever started.
        return false;
    }

    @Override
    protected void saveState(Bundle outState)
    {
        // The typed passwords are kept by the EditTexts themselves.
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        // The typed passwords are restored by the EditTexts themselves.
    }

    @Override
    protected Object getRetainedData()
    {
        return null;
    }

    @Override
    protected boolean restoreRetainedData(Object data)
    {
        return false;
    }

    private void onSaveClicked()
    {
        // Read even for an expiry, where the field is hidden, but only checked and sent for
        // PasswordReset.
        final String oldPassword = oldPasswordEditText.getText().toString();
        final String newPassword = newPasswordEditText.getText().toString();
        String confirmPassword = confirmPasswordEditText.getText().toString();

        // The checks run in field order and stop at the first failure, so only one field shows an
        // error and nothing is sent until all pass.
        if (changeType == PasswordChangeType.PasswordReset && TextHelper.isNullOrEmpty(oldPassword)) {
            oldPasswordEditText.setError(getString(R.string.wp_password_change_empty));
            return;
        }
        if (TextHelper.isNullOrEmpty(newPassword)) {
            newPasswordEditText.setError(getString(R.string.wp_password_change_empty));
            return;
        }
        // Exact comparison: case and surrounding spaces count, so "abc " does not confirm "abc".
        if (!newPassword.equals(confirmPassword)) {
            confirmPasswordEditText.setError(getString(R.string.wp_password_change_mismatch));
            return;
        }

        // Disabled until the server answers, so a second tap cannot send a second request.
        saveButton.setEnabled(false);
        // An expiry sends only the new password; a reset sends the old one too, so the server can
        // check it.
        if (changeType == PasswordChangeType.PasswordExpiry) {
            PasswordResetHelper.setNewPassword(newPassword, new PasswordResetHelper.SetPasswordCallback()
            {
                @Override
                public void onSetPasswordResponse(PasswordResetResponse response)
                {
                    onPasswordChangeResponse(response, newPassword);
                }

                @Override
                public void onSetPasswordFailed(ServiceResult result)
                {
                    onPasswordChangeFailed();
                }
            });
        }
        else {
            PasswordResetHelper.resetPassword(oldPassword, newPassword, new PasswordResetHelper.ResetPasswordCallback()
            {
                @Override
                public void onResetPasswordResponse(PasswordResetResponse response)
                {
                    onPasswordChangeResponse(response, newPassword);
                }

                @Override
                public void onResetPasswordFailed(ServiceResult result)
                {
                    onPasswordChangeFailed();
                }
            });
        }
    }

    private void onPasswordChangeResponse(PasswordResetResponse response, String newPassword)
    {
        // A null response counts as a failure, like an explicit false.
        if (response != null && response.isSuccess()) {
            // A passcode or fingerprint login set up before keeps working with the new password.
            PasswordResetHelper.registerDeviceAfterLogin(this, Session.getPatientUsername(), newPassword);
            if (changeType == PasswordChangeType.PasswordExpiry) {
                finishLogin();
                return;
            }
            setResult(RESULT_OK);
            finish();
            return;
        }
        // Re-enabled so the user can correct the entry and try again.
        saveButton.setEnabled(true);
        // The server's reason is shown when it gives one; a null or empty reason falls back to the
        // generic text.
        String message = response == null ? null : response.getErrorMessage();
        if (TextHelper.isNullOrEmpty(message)) {
            message = getString(R.string.wp_password_change_failed);
        }
        DialogHelper.showMessage(this, message);
    }

    /**
     * The login stopped at the expired password, so the rest of it runs here as terms acceptance
     * does: the patient accesses, the terms when they changed, the push details, then signed in.
     */
    private void finishLogin()
    {
        // If loading the accesses fails, the login's failure result is handed back through this
        // activity instead of a password error.
        AuthenticationService.getPatientAccesses(new AuthenticationService.PatientAccessesCallback()
        {
            @Override
            public void onSuccess()
            {
                // When the terms changed, the push details and completeLogin are left to the terms
                // screen; its result is passed on in onActivityResult.
                if (WebServerPreferences.isTermsUpdateRequired()) {
                    startActivityForResult(new Intent(PasswordChangeActivity.this, TermsConditionsActivity.class), REQUEST_TERMS);
                    return;
                }
                AuthenticationService.fetchPushNotificationDetails(new AuthenticationService.PushDetailsCallback()
                {
                    @Override
                    public void onDetailsLoaded(String deepLinkUrl)
                    {
                        // Login is completed before RESULT_OK, so the caller sees a finished
                        // login.
                        AuthenticationService.completeLogin(PasswordChangeActivity.this);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(AuthenticationService.LoginResult result)
            {
                AuthenticationService.finishActivityWithResult(PasswordChangeActivity.this, result);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes leave this screen open.
        if (requestCode == REQUEST_TERMS) {
            // The terms screen finished the login (or reported why not); its result is the login's.
            setResult(resultCode, data);
            finish();
        }
    }

    private void onPasswordChangeFailed()
    {
        // No server message is available here, so the generic text is shown.
        saveButton.setEnabled(true);
        DialogHelper.showMessage(this, getString(R.string.wp_password_change_failed));
    }

    /**
     * Creates an intent for launching a password change of the given type.
     */
    public static Intent createIntent(Context context, PasswordChangeType changeType)
    {
        Intent intent = new Intent(context, PasswordChangeActivity.class);
        putChangeType(intent, changeType);
        return intent;
    }

    /**
     * Stores the change type in an intent that launches this activity.
     */
    public static void putChangeType(Intent intent, PasswordChangeType changeType)
    {
        // changeType must not be null, since name() is called on it.
        intent.putExtra(EXTRA_CHANGE_TYPE, changeType.name());
    }

    private static PasswordChangeType getChangeType(Intent intent)
    {
        // An unknown name makes valueOf throw IllegalArgumentException; only an absent or empty
        // extra falls back to PasswordReset.
        String name = intent == null ? null : intent.getStringExtra(EXTRA_CHANGE_TYPE);
        // An intent without a type is a change the user asked for.
        return TextHelper.isNullOrEmpty(name) ? PasswordChangeType.PasswordReset : PasswordChangeType.valueOf(name);
    }
}
