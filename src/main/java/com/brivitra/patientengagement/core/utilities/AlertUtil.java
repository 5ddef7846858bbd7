/*
 * Builds themed alert dialogs as DialogFragments that keep their title, message and button text
 * colours in the fragment's argument Bundle. createAlert takes the theme from the organization
 * context, and newInstance stores the texts and theme colours in the arguments. The setter methods
 * add button titles to those same arguments and keep their listeners in fields. onCreateDialog
 * later reads everything back to build the AlertDialog, so the setters have to run before the
 * framework creates the dialog. Colours are applied only once the dialog is shown, when its
 * buttons exist.
 */
package com.brivitra.patientengagement.core.utilities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;

public class AlertUtil {

    /**
     * A null context, or a context without an organization, gives a null theme, which leaves the
     * buttons in the platform's default colours.
     */
    public static AlertDialogFragment createAlert(OrganizationContext context, String title, String message) {
        IPETheme theme = null;
        if (context != null && context.getOrganization() != null) {
            theme = context.getOrganization().getTheme();
        }
        return createAlertForTheme(theme, title, message);
    }

    public static AlertDialogFragment createAlertForTheme(IPETheme theme, String title, String message) {
        return AlertDialogFragment.newInstance(theme, title, message);
    }

    public static class AlertDialogFragment extends DialogFragment {

        /**
         * Listeners live in fields rather than in the argument Bundle, which holds only the
         * titles; buttonClickListener pairs with the generic setButton title.
         */
        private DialogInterface.OnClickListener buttonClickListener;
        private DialogInterface.OnClickListener positiveClickListener;
        private DialogInterface.OnClickListener negativeClickListener;
        private DialogInterface.OnClickListener neutralClickListener;

        static AlertDialogFragment newInstance(IPETheme theme, String title, String message) {

            AlertDialogFragment frag = new AlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);

            // Without a theme no colour keys are written, so getInt later returns 0, which equals
            // Color.TRANSPARENT and makes applyButtonColors leave every button alone.
            if (theme != null) {
                args.putInt("buttonColor", theme.getButtonTextColor());
                // The generic, positive and neutral buttons all take the theme's button text
                // colour; only the negative button uses a colour of its own.
                args.putInt("positiveButtonColor", theme.getButtonTextColor());
                args.putInt("negativeButtonColor", theme.getNegativeButtonTextColor());
                args.putInt("neutralButtonColor", theme.getButtonTextColor());
            }
            frag.setArguments(args);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // newInstance always sets arguments, so this path only covers a fragment built some
            // other way, and it gives a dialog with no title, message or buttons.
            if (getArguments() == null) {
                return builder.create();
            }

            String title = getArguments().getString("title");
            String message = getArguments().getString("message");
            String buttonTitle = getArguments().getString("buttonTitle");
            String positiveButtonTitle = getArguments().getString("positiveButtonTitle");
            String negativeButtonTitle = getArguments().getString("negativeButtonTitle");
            String neutralButtonTitle = getArguments().getString("neutralButtonTitle");

            builder.setTitle(title);
            builder.setMessage(message);

            // setButton and setPositiveButton both fill the positive slot; when both titles are
            // present, the positive title and its listener are applied second and replace the
            // generic button.
            if (!StringUtils.isNullOrEmpty(buttonTitle)) {
                builder.setPositiveButton(buttonTitle, buttonClickListener);
            }
            if (!StringUtils.isNullOrEmpty(positiveButtonTitle)) {
                builder.setPositiveButton(positiveButtonTitle, positiveClickListener);
            }
            if (!StringUtils.isNullOrEmpty(negativeButtonTitle)) {
                builder.setNegativeButton(negativeButtonTitle, negativeClickListener);
            }
            if (!StringUtils.isNullOrEmpty(neutralButtonTitle)) {
                builder.setNeutralButton(neutralButtonTitle, neutralClickListener);
            }

            final AlertDialog alertDialog = builder.create();
            // Button views are looked up only after the dialog is shown, so colouring waits for
            // the show callback instead of running right after create().
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    applyButtonColors(alertDialog);
                }
            });

            return alertDialog;
        }

        /**
         * Writes the title into the existing arguments, so it must be called before onCreateDialog
         * runs; if the arguments are missing, only the listener is kept and no button appears.
         */
        public void setButton(String buttonTitle, DialogInterface.OnClickListener clickListener) {
            if (getArguments() != null) {
                getArguments().putString("buttonTitle", buttonTitle);
            }
            buttonClickListener = clickListener;
        }

        public void setOkButton(Context context, DialogInterface.OnClickListener clickListener) {
            setButton(context.getString(R.string.wp_generic_ok), clickListener);
        }

        public void setPositiveButton(String positiveTitle, DialogInterface.OnClickListener clickListener) {
            if (getArguments() != null) {
                getArguments().putString("positiveButtonTitle", positiveTitle);
            }
            positiveClickListener = clickListener;
        }

        public void setNegativeButton(String negativeTitle, DialogInterface.OnClickListener clickListener) {
            if (getArguments() != null) {
                getArguments().putString("negativeButtonTitle", negativeTitle);
            }
            negativeClickListener = clickListener;
        }

        public void setNeutralButton(String neutralTitle, DialogInterface.OnClickListener clickListener) {
            if (getArguments() != null) {
                getArguments().putString("neutralButtonTitle", neutralTitle);
            }
            neutralClickListener = clickListener;
        }

        /**
         * getButton gives null for a button whose title was never set, so only the buttons that
         * onCreateDialog added are coloured.
         */
        private void applyButtonColors(AlertDialog dialog) {
            if (getArguments() == null) {
                return;
            }
            int buttonColor = getArguments().getInt("buttonColor");
            int positiveButtonColor = getArguments().getInt("positiveButtonColor");
            int negativeButtonColor = getArguments().getInt("negativeButtonColor");
            int neutralButtonColor = getArguments().getInt("neutralButtonColor");

            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null && buttonColor != Color.TRANSPARENT) {
                button.setTextColor(buttonColor);
            }
            // The positive button is coloured a second time, now with the positive colour;
            // newInstance fills both keys from the same theme colour, so the result is the same
            // either way.
            button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null && positiveButtonColor != Color.TRANSPARENT) {
                button.setTextColor(positiveButtonColor);
            }
            button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (button != null && negativeButtonColor != Color.TRANSPARENT) {
                button.setTextColor(negativeButtonColor);
            }
            button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (button != null && neutralButtonColor != Color.TRANSPARENT) {
                button.setTextColor(neutralButtonColor);
            }
        }
    }
}
