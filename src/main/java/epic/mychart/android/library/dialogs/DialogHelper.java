/*
 * Static helpers that build AppCompat alert dialogs with one, two or three buttons, show them at
 * once, and return them. The resource-id variants turn an id of 0 into null and resolve every
 * other id to a string, then delegate to the string variants. The string variants skip an empty
 * title or message and fall back to generic localized button labels when a label is empty. They
 * route each button tap and each dismissal to an optional listener, and they return null without
 * showing anything when the context is null.
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;

/**
 * A static class for showing normal and yes/no style dialogs.
 */
public final class DialogHelper
{

    /**
     * getString runs before any null check here, so the context must be non-null, and an id of 0
     * is not treated as absent; the shown dialog is not returned.
     */
    public static void showAlertFromResIds(Context context, int titleResId, int messageResId)
    {
        showAlert(context, context.getString(titleResId), context.getString(messageResId));
    }

    /**
     * Shows only a message with the default OK button and returns the dialog so the caller can
     * dismiss it later.
     */
    public static AlertDialog showAlertFromResId(Context context, int messageResId)
    {
        return showMessage(context, context.getString(messageResId));
    }

    public static void showAlert(Context context, String title, String message)
    {
        // A null OK text selects the generic label, and a null listener means the button simply
        // closes the dialog.
        showOkDialog(context, title, message, null, null);
    }

    public static AlertDialog showMessage(Context context, String message)
    {
        return showOkDialog(context, null, message, null, null);
    }

    /**
     * Example: title 0, message R.string.x and okText 0 produce a dialog with no title, the
     * resolved message, and the generic OK label.
     */
    public static AlertDialog showOkDialogFromResIds(Context context, int title, int message, int okText,
                                                    OkListener listener)
    {
        if (context == null)
        {
            return null;
        }

        String titleString = title == 0 ? null : context.getString(title);
        String messageString = message == 0 ? null : context.getString(message);
        String okString = okText == 0 ? null : context.getString(okText);

        return showOkDialog(context, titleString, messageString, okString, listener);
    }

    /**
     * The core one-button builder; the title and message are each set only when non-empty.
     */
    public static AlertDialog showOkDialog(Context context, String title, String message, String okText, final OkListener listener)
    {
        if (context == null)
        {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!StringUtils.isNullOrEmpty(title))
        {
            builder.setTitle(title);
        }
        if (!StringUtils.isNullOrEmpty(message))
        {
            builder.setMessage(message);
        }

        String okButtonText = okText;
        // An empty or null label falls back to the localized generic OK string; a custom label is
        // used untrimmed, unlike the yes/no variants.
        if (StringUtils.isNullOrEmpty(okText))
        {
            okButtonText = context.getString(R.string.wp_generic_ok);
        }

        // Set OK button
        builder.setPositiveButton(okButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // AlertDialog buttons close the dialog after the click handler, so a tap reaches
                // onPositiveClick first and then onDismiss.
                if (listener != null)
                {
                    listener.onPositiveClick(dialog, which);
                }
            }
        })
        .setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                // onDismiss also fires when the dialog closes without a button tap, for example
                // from the back key.
                if (listener != null)
                {
                    listener.onDismiss(dialogInterface);
                }
            }
        });
        // The dialog is shown before it is returned, so callers get a live dialog they can
        // dismiss.
        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Same id rule as the OK variant: 0 becomes null and then takes the default label or is left
     * out.
     */
    public static AlertDialog showYesNoDialogFromResIds(Context context, int title, int message, int yesText,
                                                       int noText, YesNoListener listener)
    {
        if (context == null)
        {
            return null;
        }

        String titleString = title == 0 ? null : context.getString(title);
        String messageString = message == 0 ? null : context.getString(message);
        String yesString = yesText == 0 ? null : context.getString(yesText);
        String noString = noText == 0 ? null : context.getString(noText);

        return showYesNoDialog(context, titleString, messageString, yesString, noString, listener);
    }

    public static AlertDialog showYesNoDialog(Context context, String title, String message, String yesText, String noText,
                                                    final YesNoListener listener)
    {
        if (context == null)
        {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!StringUtils.isNullOrEmpty(title))
        {
            builder.setTitle(title);
        }
        if (!StringUtils.isNullOrEmpty(message))
        {
            builder.setMessage(message);
        }

        // Custom labels are trimmed, so "  Delete " becomes "Delete"; null or empty labels use the
        // generic yes and no strings.
        String yesButtonText = StringUtils.isNullOrEmpty(yesText) ? context.getString(R.string.wp_generic_yes)
                                                      : yesText.trim();
        String noButtonText = StringUtils.isNullOrEmpty(noText) ? context.getString(R.string.wp_generic_no)
                                                    : noText.trim();

        // Set yes button
        builder.setPositiveButton(yesButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null)
                {
                    listener.onPositiveClick(dialog, which);
                }
            }
        })
        .setNegativeButton(noButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null)
                {
                    listener.onNegativeClick(dialog, which);
                }
            }
        })
        .setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                if(listener != null)
                {
                    listener.onDismiss(dialogInterface);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Three-button variant in which Cancel occupies the neutral slot; the labels follow the same
     * trim-or-default rule.
     */
    public static AlertDialog showYesNoCancelDialog(Context context, String title, String message, String yesText, String noText, String cancelText,
                                                    final YesNoCancelListener listener)
    {
        if (context == null)
        {
            return null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!StringUtils.isNullOrEmpty(title))
        {
            builder.setTitle(title);
        }
        if (!StringUtils.isNullOrEmpty(message))
        {
            builder.setMessage(message);
        }

        String yesButtonText = StringUtils.isNullOrEmpty(yesText) ? context.getString(R.string.wp_generic_yes)
                : yesText.trim();
        String noButtonText = StringUtils.isNullOrEmpty(noText) ? context.getString(R.string.wp_generic_no)
                : noText.trim();
        String cancelButtonText = StringUtils.isNullOrEmpty(cancelText) ? context.getString(R.string.wp_generic_cancel)
                : cancelText.trim();

        // Set yes button
        builder.setPositiveButton(yesButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null)
                {
                    listener.onPositiveClick(dialog, which);
                }
            }
        })
                .setNeutralButton(cancelButtonText, new DialogInterface.OnClickListener()
                {
                    // A Cancel tap goes to onCancelClick, not onNegativeClick, and is then
                    // followed by onDismiss.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        if (listener != null)
                        {
                            listener.onCancelClick(dialogInterface, i);
                        }
                    }
                })
                .setNegativeButton(noButtonText, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (listener != null)
                {
                    listener.onNegativeClick(dialog, which);
                }
            }
        })
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        if(listener != null)
                        {
                            listener.onDismiss(dialogInterface);
                        }
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    /**
     * Callers must implement both methods even when they only care about one of them.
     */
    public interface OkListener
    {
        void onDismiss(DialogInterface dialogInterface);
        void onPositiveClick(DialogInterface dialog, int which);
    }

    /**
     * Matches the callbacks of showYesNoDialog: positive, negative and dismissal.
     */
    public interface YesNoListener
    {
        void onDismiss(DialogInterface dialogInterface);
        void onPositiveClick(DialogInterface dialog, int which);
        void onNegativeClick(DialogInterface dialog, int which);
    }

    /**
     * The fourth callback receives taps on the neutral Cancel button.
     */
    public interface YesNoCancelListener
    {
        void onDismiss(DialogInterface dialogInterface);
        void onPositiveClick(DialogInterface dialog, int which);
        void onNegativeClick(DialogInterface dialog, int which);
        void onCancelClick(DialogInterface dialog, int which);
    }
}
