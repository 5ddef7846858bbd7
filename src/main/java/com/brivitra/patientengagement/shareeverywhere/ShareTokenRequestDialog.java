/*
 * Dialog that asks for the name of the person the share token is for and reports the outcome to a
 * ShareTokenRequestListener. onCreateDialog builds the alert from a layout that holds the name
 * field. onStart runs once the dialog exists: it disables the request button, attaches a watcher
 * that enables the button only while the name is non-empty, limits input to a character set, and
 * focuses the field with the keyboard shown. The request button passes the typed name to
 * onConfirmTokenRequest, while the cancel button and a cancel of the dialog itself both call
 * onCancelTokenRequest.
 */
package com.brivitra.patientengagement.shareeverywhere;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Manages an alert that prompts the user for the name to give the shared token and uses it to
 * make a request to get a new share token.
 */
public class ShareTokenRequestDialog extends DialogFragment {

    /**
     * Set by the host after newInstance; every callback is skipped while it is null.
     */
    private ShareTokenRequestListener listener;

    public static ShareTokenRequestDialog newInstance() {
        return new ShareTokenRequestDialog();
    }

    public void setListener(ShareTokenRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        String title = getContext().getString(R.string.wp_share_everywhere_alert_title);
        builder.setTitle(title);

        String message = getContext().getString(R.string.wp_share_everywhere_alert_message);
        builder.setMessage(message);

        // The layout is inflated only when the dialog is shown, so the EditText is found later
        // through getDialog instead of here.
        builder.setView(R.layout.wp_sew2_request_token_alert_fragment);

        builder.setPositiveButton(R.string.wp_share_everywhere_alert_button_request, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Starts empty, so the listener gets an empty string instead of null when the
                // field cannot be found.
                String name = "";
                EditText editText = getEditText();
                if (editText != null) {
                    name = editText.getText().toString();
                }
                if (listener != null) {
                    listener.onConfirmTokenRequest(name);
                }
            }
        });

        builder.setNegativeButton(R.string.wp_share_everywhere_alert_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onCancelTokenRequest();
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // disable the positive button until the share name is not empty
        Button positiveButton = getPositiveButton();
        // The button starts disabled even if text is already present, and it stays disabled until
        // the watcher sees a change.
        if (positiveButton != null) {
            positiveButton.setEnabled(false);
        }

        setupTextWatcher();

        final EditText editText = getEditText();
        if (editText != null) {
            editText.requestFocus();
            // Posted so that the keyboard request and the spoken announcement of the alert message
            // run after the focus change has been handled.
            editText.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(editText, 1);

                    Context context = ShareTokenRequestDialog.this.getContext();
                    String message = context.getString(R.string.wp_share_everywhere_alert_message);
                    editText.announceForAccessibility(message);
                }
            });
        }
    }

    /**
     * Covers cancellation that does not go through the negative button, so the host hears about a
     * cancel either way.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onCancelTokenRequest();
        }
    }

    /**
     * Both lookups return null until the dialog has been created, which is why each caller checks
     * for null.
     */
    private Button getPositiveButton() {
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog == null) {
            return null;
        }
        return alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    private EditText getEditText() {
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog == null) {
            return null;
        }
        return alertDialog.findViewById(R.id.wp_share_everywhere_alert_edittext);
    }

    private void setupTextWatcher() {
        EditText editText = getEditText();
        if (editText == null) {
            return;
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For example, clearing the field disables the request button, and typing one
                // allowed character enables it again.
                boolean enable = !StringUtils.isNullOrEmpty(s);
                Button positiveButton = getPositiveButton();
                if (positiveButton != null) {
                    positiveButton.setEnabled(enable);
                }
            }
        });

        // limit input to the supported character set
        InputFilter charFilter = new CharacterSetInputFilter(getContext());
        // setFilters replaces any filters set by the layout, which leaves only the character set
        // filter.
        editText.setFilters(new InputFilter[] { charFilter });
    }

    /**
     * A listener interaction with the alert that requests a shared token.
     */
    public interface ShareTokenRequestListener {
        /**
         * Called when the user confirms that they are ready to request a share token.
         * @param shareTokenName The name of the audience for the shared token.
         */
        void onConfirmTokenRequest(String shareTokenName);

        /**
         * Called when the user cancels the request for a shared token.
         */
        void onCancelTokenRequest();
    }
}
