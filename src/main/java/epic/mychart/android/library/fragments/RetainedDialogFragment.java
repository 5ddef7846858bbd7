/*
 * Wraps a dialog built from a caller-supplied AlertDialog.Builder in a fragment that is kept
 * across configuration changes. It forwards dismiss and cancel events to an optional
 * DialogEventListener. Callers set the builder and the listener before the dialog is created.
 * Without a builder, a plain Dialog from the superclass is shown.
 */
package epic.mychart.android.library.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class RetainedDialogFragment extends DialogFragment
{
    private AlertDialog.Builder dialogBuilder;
    private DialogEventListener dismissListener;

    /**
     * Retaining the instance keeps the builder and listener fields when the activity is recreated.
     */
    public RetainedDialogFragment()
    {
        this.setRetainInstance(true);
    }

    public static RetainedDialogFragment newInstance()
    {
        return new RetainedDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dlg = null;

        if (dialogBuilder != null)
            dlg = dialogBuilder.create();
        else
            dlg = super.onCreateDialog(savedInstanceState);

        // A touch outside the dialog never cancels it.
        dlg.setCanceledOnTouchOutside(false);

        return dlg;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // The listener hears of the event before the superclass handles it.
        if(dismissListener != null)
            dismissListener.onDismissed(dialog);

        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        if(dismissListener != null)
            dismissListener.onCancelled(dialog);

        super.onCancel(dialog);
    }

    @Override
    public void onDestroyView()
    {
        Dialog dlg = getDialog();
        // Clearing the dismiss message stops the dialog, when it is torn down with the old view,
        // from dismissing this retained fragment.
        if ((dlg != null) && getRetainInstance())
        {
            // If this is the retained instance, the dialog should not be active
            dlg.setDismissMessage(null);
        }

        super.onDestroyView();
    }


    public void setDialogBuilder(AlertDialog.Builder dialogBuilder)
    {
        this.dialogBuilder = dialogBuilder;
    }

    public void setDismissListener(DialogEventListener listener)
    {
        this.dismissListener = listener;
    }

    public interface DialogEventListener
    {
        void onDismissed(DialogInterface dialog);
        void onCancelled(DialogInterface dialog);
    }

}
