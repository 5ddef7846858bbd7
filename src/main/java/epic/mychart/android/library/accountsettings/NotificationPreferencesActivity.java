package epic.mychart.android.library.accountsettings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.models.NotificationPreferencesAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.utilities.FormValidator;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;

/**
 * Notification Preferences activity.
 */
public class NotificationPreferencesActivity extends TitledMyChartActivity
{
    //region UI Elements
    private EditText emailEditText;
    private EditText phoneEditText;
    private Button saveButton;
    //endregion

    //region Member Variables

    //Holds the email prior to the user making any changes to it.
    private String email;

    //Holds the phone number prior to the user making any changes to it.
    private String phone;

    //endregion

    //region Construction

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // Query parameters take priority; the plain extras are used only when these give a
            // null or empty value.
            ArrayList<Parameter> queryParameters = startIntent.getParcelableArrayListExtra("queryparameters");
            if (queryParameters != null)
            {
                for (Parameter param : queryParameters)
                {
                    if ("email".equalsIgnoreCase(param.getName()))
                    {
                        email = param.getValue();
                    }

                    // A later parameter with the same name overwrites an earlier one.
                    if ("phone".equalsIgnoreCase(param.getName()))
                    {
                        phone = param.getValue();
                    }
                }
            }

            if (TextHelper.isNullOrEmpty(email))
            {
                email = startIntent.getStringExtra("email");
            }

            if (TextHelper.isNullOrEmpty(phone))
            {
                phone = startIntent.getStringExtra("phone");
            }
        }
    }

    @Override
    protected void saveState(final Bundle savedInstanceState){}

    @Override
    protected void restoreState(final Bundle savedInstanceState){}

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_act_notification_preferences_update;
    }

    //endregion

    //region UI

    @Override
    protected void setupViews()
    {
        setTitle(getString(R.string.wp_notificationpreferences_title));

        //Locate the UI elements.
        View rootLayout = findViewById(R.id.wp_notification_update_root);
        emailEditText = (EditText)findViewById(R.id.wp_email_edittext);
        phoneEditText = (EditText)findViewById(R.id.wp_phone_edittext);
        saveButton = (Button)findViewById(R.id.wp_notification_savebutton);

        // Setup the background color.
        if (rootLayout != null)
        {
            rootLayout.setBackgroundColor(Session.getServerSenaryColor());
        }

        //Set the values for the email/phone in the edittext fields. If the API does not have an email/phone, use the hint text instead.
        if (TextHelper.isNullOrEmpty(email))
        {
            emailEditText.setHint(R.string.wp_notificationpreferences_email);
        }
        else
        {
            // Showing the current value as the hint as well keeps it visible if the user clears
            // the field.
            emailEditText.setHint(email);
            emailEditText.setText(email);
        }

        if (TextHelper.isNullOrEmpty(phone))
        {
            phoneEditText.setHint(R.string.wp_notificationpreferences_phone);
        }
        else
        {
            phoneEditText.setHint(phone);
            phoneEditText.setText(phone);
        }

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                //Disable the save button, to prevent multiple taps.
                saveButton.setEnabled(false);

                //Get email.

                final String email = TextHelper.trimToEmpty(emailEditText.getText().toString());
                // An empty email is allowed through; only a non-empty value must pass the email
                // check.
                if (!TextHelper.isNullOrEmpty(email) && !FormValidator.isValidEmail(email))
                {
                    //The email does not match our email pattern.
                    DialogHelper.showAlert(NotificationPreferencesActivity.this, getString(R.string.wp_generic_alert_title), getString(R.string.wp_notificationpreferences_alert_validemail));
                    // The button is enabled again on every exit path so the user can retry after
                    // an error.
                    saveButton.setEnabled(true);
                    return;
                }

                //Get phone.
                final String phone = TextHelper.trimToEmpty(phoneEditText.getText().toString());

                //Send the information off to be saved, and display alert on problems.
                AccountSettingsHelper.savePreferencesReview(email, phone, new AccountSettingsHelper.NotificationPreferencesCallback()
                {
                    @Override
                    public void onSaveSucceeded()
                    {
                        //The save succeeded, so return the new values.
                        Intent resultIntent = new Intent();
                        // The trimmed values entered by the user are returned to the caller, not
                        // the starting values.
                        resultIntent.putExtra("email", email);
                        resultIntent.putExtra("phone", phone);
                        setResult(Activity.RESULT_OK, resultIntent);

                        //Refresh the alert cache.
                        AlertCache.getInstance().refreshAccount(NotificationPreferencesActivity.this, Session.getPatientAccess(0));
                        finish();
                    }

                    @Override
                    public void onSaveFailed(final boolean validPhoneNumber)
                    {
                        // With a valid phone number the save itself failed; otherwise the server
                        // rejected the phone number.
                        if (validPhoneNumber)
                        {
                            //Failed to save. Just let the user know that we had a problem.
                            DialogHelper.showMessage(NotificationPreferencesActivity.this, getString(R.string.wp_notificationpreferences_failed_to_save));
                        }
                        else
                        {
                            //Problem with the phone.
                            DialogHelper.showAlert(NotificationPreferencesActivity.this, getString(R.string.wp_generic_alert_title), getString(R.string.wp_notificationpreferences_alert_validphone));
                        }
                        saveButton.setEnabled(true);
                    }

                    @Override
                    public void onServerError(final ServiceResult serviceResult)
                    {
                        DialogHelper.showMessage(NotificationPreferencesActivity.this, getString(R.string.wp_notificationpreferences_failed_to_save));
                        saveButton.setEnabled(true);
                    }
                });
            }
        });
    }

    @Override
    protected void loadData(){}

    protected void reloadData() {}

    @Override
    protected boolean isDataLoaded()
    {
        return false;
    }

    @Override
    protected boolean isLoadingData()
    {
        return false;
    }

    @Override
    protected boolean restoreRetainedData(Object data)
    {
        // Nothing is kept over a configuration change; the fields keep their own text.
        return false;
    }

    @Override
    protected void displayData()
    {
        // The email and phone are shown by setupViews, as they come with the intent.
    }

    @Override
    protected Object getRetainedData()
    {
        return null;
    }

    protected boolean shouldRefreshOnResume(){ return false; }

    protected boolean processQueuedItem(Object queuedItem)
    {
        return false;
    }

    protected boolean showsLoadingIndicator()
    {
        return false;
    }

    @Override
    public void onSaveDialogDismissed(){}

    //endregion

    //region Save Helper

    /**
     * Save current entries of the text fields.
     */
    @Override
    public void onSaveChanges()
    {
        // Runs the same validation and save path as a tap on the save button.
        saveButton.callOnClick();
    }

    /**
     * Discard changes and leave
     */
    @Override
    public void onDiscardChanges()
    {
        // Calls the base class so the unsaved-changes check in this class's onBackPressed is
        // bypassed.
        super.onBackPressed();
    }

    //endregion

    //region Back Press

    @Override
    public void onBackPressed()
    {
        //If the email/phone has not been changed, allow the navigation back.
        String emailEntry = emailEditText.getText().toString();
        String phoneEntry = phoneEditText.getText().toString();

        boolean canExit;
        // With no starting value the entry must be empty to count as unchanged; otherwise it must
        // match ignoring case. Untrimmed entries are compared, so added spaces count as a change.
        if (email == null)
        {
            canExit = emailEntry.isEmpty();
        }
        else
        {
            canExit = TextHelper.equalsIgnoreCaseNullSafe(email, emailEntry);
        }

        if (phone == null)
        {
            canExit = canExit && phoneEntry.isEmpty();
        }
        else
        {
            canExit = canExit && TextHelper.equalsIgnoreCaseNullSafe(phone, phoneEntry);
        }

        if (canExit)
        {
            super.onBackPressed();
        }
        else
        {
            //Display Y/N/C prompt.
            showUnsavedChangesDialog(R.string.wp_personalize_unsaved_updates_message, R.string.wp_activity_preferences_alert_title_unsaved_changes, R.string.wp_personalize_unsaved_updates_save_button, R.string.wp_personalize_unsaved_updates_discard_button);
        }
    }

    //endregion

    //region Intent & Creation Methods

    /**
     * Creates an intent that can be started to launch this activity.
     *
     * @param context the Context to use.
     * @param alert   the NotificationPreferencesAlert instance containing the details for the alert to load.
     * @return An intent that can be launched to view the item detail for the specified alert.
     */
    public static Intent createIntent(Context context, NotificationPreferencesAlert alert)
    {
        //Create a new intent for NotificationPreferencesActivity.
        Intent intent = new Intent(context, NotificationPreferencesActivity.class);

        //Add the item to the intent.
        if (!StringUtils.isNullOrEmpty(alert.getEmail()))
        {
            // Empty values are left out, so onCreate sees no extra and the field shows the hint
            // text.
            intent.putExtra("email", alert.getEmail());
        }

        if (!StringUtils.isNullOrEmpty(alert.getPhoneNumber()))
        {
            intent.putExtra("phone", alert.getPhoneNumber());
        }

        return intent;
    }

    /**
     * Creates an intent that can be started to launch this activity.
     *
     * @param context  the Context to use.
     * @param phone {@link String} of the user's phone number
     * @param email {@link String} of the user's email
     * @return An intent that can be launched to view the NotificationPreferencesActivity.
     */
    public static Intent createIntent(Context context, final String email, final String phone)
    {
        //Create a new intent for NotificationPreferencesActivity.
        Intent intent = new Intent(context, NotificationPreferencesActivity.class);

        // Values are put as given, so null or empty strings are passed on here.
        intent.putExtra("email", email);
        intent.putExtra("phone", phone);

        return intent;
    }
    //endregion
}
