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
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Asks the user for the account password before a secondary login (passcode or fingerprint) is set
 * up or changed. The password goes back to the caller, which sends it to the server with the
 * request that needs it.
 */
public class VerifyPasswordActivity extends TitledMyChartActivity
{
    /**
     * Optional; without it, or when it is empty, the screen keeps its default title.
     */
    private static final String EXTRA_REASON = ".accountsettings.VerifyPasswordActivity#REASON";

    private EditText passwordEditText;

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_act_verify_password;
    }

    @Override
    protected void setupViews()
    {
        // The reason names the action the password unlocks, e.g. setting a new passcode.
        String reason = getIntent().getStringExtra(EXTRA_REASON);
        // A null or empty reason keeps the layout's default title.
        if (!TextHelper.isNullOrEmpty(reason)) {
            setTitle(reason);
        }
        passwordEditText = (EditText) findViewById(R.id.wp_verify_password_edittext);
        Button continueButton = (Button) findViewById(R.id.wp_verify_password_button);
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onContinueClicked();
            }
        });
    }

    @Override
    protected void displayData()
    {
        TextView descriptionView = (TextView) findViewById(R.id.wp_verify_password_description);
        descriptionView.setText(R.string.wp_verify_password_description);
    }

    @Override
    protected void loadData()
    {
        // Nothing comes from the server before the password is typed.
        displayData();
    }

    @Override
    protected boolean isDataLoaded()
    {
        // Always true because nothing has to load before the password is typed.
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
        // The typed password is kept by the EditText itself.
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        // The typed password is restored by the EditText itself.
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

    private void onContinueClicked()
    {
        String password = passwordEditText.getText().toString();
        // Only emptiness is checked here; whether the password is correct is left to the server
        // when the caller sends it.
        if (TextHelper.isNullOrEmpty(password)) {
            passwordEditText.setError(getString(R.string.wp_verify_password_empty));
            return;
        }
        // The text goes back as typed, without trimming. Backing out without Continue sends no
        // password.
        setResult(RESULT_OK, AccountSettingsActivity.createPasswordIntent(password));
        finish();
    }

    /**
     * Creates an intent for launching the password verification.
     *
     * @param context The context to use.
     * @param reason  The title that tells the user what the password is needed for.
     */
    public static Intent createIntent(Context context, String reason)
    {
        Intent intent = new Intent(context, VerifyPasswordActivity.class);
        intent.putExtra(EXTRA_REASON, reason);
        return intent;
    }
}
