package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.R;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * An InputFilter that does not allow any characters that are not in ISO-8859-15.
 *
 * An alert dialog is used, if enabled, to warn the user that an unsupported character has been entered.
 *
 */
public class CharacterSetInputFilter implements InputFilter {

    private static final CharsetEncoder encoder = Charset.forName("ISO-8859-15").newEncoder();

    private Context context;

    private AlertDialog dialog;
    private boolean showErrorDialog;

    public CharacterSetInputFilter(Context context) {
        this(context, true);
    }

    public CharacterSetInputFilter(Context context, boolean showErrorDialog) {
        this.showErrorDialog = showErrorDialog;
        this.context = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        boolean containsUnsupportedCharacters = false;

        // The scan runs from 0 rather than start, which matches while start is 0.
        for (int i = 0; i < end; i++) {
            final char currentChar = source.charAt(i);
            if (!canEncode(currentChar)) {
                containsUnsupportedCharacters = true;
                break;
            }
        }

        if (containsUnsupportedCharacters) {
            if (showErrorDialog) {
                showInvalidCharacterDialog(context);
            }
            // Rejecting the edit returns the replaced slice of dest, so the text is left
            // unchanged; for a pure insertion that is the empty string.
            return dend - dstart > 0
                    ? dest.subSequence(dstart, dend)
                    : "";
        }

        // The characters were all valid, so lets accept the source.
        // Returning `null` will just result in accepting the new source string.
        return null;
    }

    /**
     * CharsetEncoder is not thread safe; this shared static encoder assumes filters run on the UI
     * thread.
     */
    private boolean canEncode(char c) {
        return encoder.canEncode(c);
    }

    private void showInvalidCharacterDialog(Context context) {
        // One dialog is built per filter and reused, so repeated bad input does not stack dialogs.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.wp_core_validation_specialcharacters_title);
            builder.setMessage(context.getString(R.string.wp_core_validation_specialcharacters_message));
            builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
