package com.brivitra.patientengagement.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public class LoadingDialog extends DialogFragment {
    /**
     * All instances share one tag, so at most one loading dialog is found per fragment manager.
     * Each show call dismisses the earlier one first.
     */
    private static String KEY_CANCEL = "LoadingDialog$Cancel";
    private static String KEY_MESSAGE = "LoadingDialog$Message";
    private static String KEY_POSITIVE = "LoadingDialog$Positive";
    private static String KEY_NEGATIVE = "LoadingDialog$Negative";
    private static String KEY_TAG = "LoadingDialog$Tag";

    private LoadingDialogListener listener;

    /**
     * Creates a configured instance of the dialog
     * @param cancellable whether the dialog can be cancelled
     * @param message     will override the default message of loading
     * @param positive    text of a positive action, null if none
     * @param negative    text of a negative action, null if none
     * @return configured dialog fragment ready for showing
     */
    public static LoadingDialog newInstance(boolean cancellable, String message, String positive, String negative) {
        LoadingDialog loadingDialog = new LoadingDialog();
        Bundle args = new Bundle();
        args.putBoolean(KEY_CANCEL, cancellable);

        // Empty strings are left out of the arguments. onCreateDialog treats a missing key and an
        // empty value the same way.
        if (!StringUtils.isNullOrEmpty(message)) {
            args.putString(KEY_MESSAGE, message);
        }

        if (!StringUtils.isNullOrEmpty(positive)) {
            args.putString(KEY_POSITIVE, positive);
        }

        if (!StringUtils.isNullOrEmpty(negative)) {
            args.putString(KEY_NEGATIVE, negative);
        }

        loadingDialog.setArguments(args);
        return loadingDialog;
    }

    /**
     * Creates and configures the default loading dialog, but does not display it
     * @return the default loading dialog
     */
    public static LoadingDialog createDefault() {
        // The default dialog cannot be cancelled and has no message or buttons. It can only be
        // closed in code.
        return newInstance(false, null, null, null);
    }

    /**
     * Creates the default loading dialog and shows it associated to the provided fragment
     * @param hostFragment to be associated with the new dialog
     */
    public static void showForFragment(Fragment hostFragment) {
        dismissForFragment(hostFragment);
        LoadingDialog loadingDialog = createDefault();
        // This uses the host fragment's manager, which is null once the fragment is detached.
        loadingDialog.show(hostFragment.getFragmentManager(), KEY_TAG);
    }

    /**
     * Creates dialog for the provided fragment manager and shows it
     * @param fragmentManager to use
     * @param listener may be null
     */
    public static void showForManager(FragmentManager fragmentManager, LoadingDialogListener listener) {
        // Dismissing the previous dialog fires its own listener's onDismiss before the new
        // listener is attached.
        dismissDialog(fragmentManager);
        LoadingDialog loadingDialog = LoadingDialog.createDefault();
        // The listener lives only in this field and is not saved in the arguments. A dialog
        // recreated by the system gets its listener only from onAttach, and only when the activity
        // implements LoadingDialogListener.
        loadingDialog.setListener(listener);
        loadingDialog.show(fragmentManager, KEY_TAG);
    }

    /**
     * Will show a dialog with provided options with the provided fragment manager
     * @param cancellable whether the dialog can be cancelled
     * @param message     will override the default message of loading
     * @param positive    text of a positive action, null if none
     * @param negative    text of a negative action, null if none
     * @param fragmentManager to use
     */
    public static void showWithOptions(boolean cancellable, String message, String positive, String negative, FragmentManager fragmentManager) {
        dismissExistingDialog(fragmentManager);
        LoadingDialog newDialog = newInstance(cancellable, message, positive, negative);
        newDialog.show(fragmentManager, KEY_TAG);
    }

    /**
     * Dismisses an existing dialog associated with the provided fragment
     * @param hostFragment where the looking for a previously shown dialog
     */
    public static void dismissForFragment(Fragment hostFragment){
        LoadingDialog dismissDialog = (LoadingDialog)hostFragment.getFragmentManager().findFragmentByTag(KEY_TAG);
        if (dismissDialog != null) {
            dismissDialog.dismiss();
        }
    }

    /**
     * Dismiss any existing dialogs for the fragment manager provided
     * @param fragmentManager to use
     */
    public static void dismissDialog(FragmentManager fragmentManager) {
        LoadingDialog dismissDialog = (LoadingDialog)fragmentManager.findFragmentByTag(LoadingDialog.KEY_TAG);
        if (dismissDialog != null) {
            dismissDialog.dismiss();
        }
    }

    /**
     * Dismiss any existing dialogs that were related to a fragment manager
     * @param fragmentManager to use
     */
    public static void dismissExistingDialog(FragmentManager fragmentManager) {
        LoadingDialog loadDialog = (LoadingDialog) fragmentManager.findFragmentByTag(LoadingDialog.KEY_TAG);
        if (loadDialog != null) {
            loadDialog.dismiss();
        }
    }

    /**
     * Returns whether there is a LoadingDialog being shown by the given FragmentManager
     * @param fragmentManager to use
     * @return true if a loading dialog is being shown, false otherwise
     */
    public static boolean isShowing(FragmentManager fragmentManager) {
        LoadingDialog loadDialog = (LoadingDialog) fragmentManager.findFragmentByTag(LoadingDialog.KEY_TAG);
        // A tagged fragment that is still being added or removed also counts as showing.
        return loadDialog != null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set the listener if the context is a listener
        if (context instanceof LoadingDialogListener) {
            // onAttach overwrites any listener set through setListener, so an activity that
            // implements the interface always wins.
            listener = (LoadingDialogListener) context;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.wp_loading_dialog, null);

        TextView message = (TextView) layout.findViewById(R.id.wp_loading_message);
        // With no message, the text view is hidden and only the spinner shows.
        if (!getArguments().containsKey(KEY_MESSAGE) || StringUtils.isNullOrEmpty(getArguments().getString(KEY_MESSAGE))) {
            message.setVisibility(View.GONE);
        } else {
            message.setText(getArguments().getString(KEY_MESSAGE));
        }
        ProgressBar progress = (ProgressBar)layout.findViewById(R.id.Loading_Progress);
        progress.setIndeterminate(true);
        builder.setView(layout);

        // Add our buttons if needed
        if (getArguments().containsKey(KEY_POSITIVE) && !StringUtils.isNullOrEmpty(getArguments().getString(KEY_POSITIVE))) {
            builder.setPositiveButton(getArguments().getString(KEY_POSITIVE),
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      // A null listener makes a button just close the dialog with
                                      // no callback.
                                      if (listener != null) {
                                          listener.onPositiveClick();
                                      }
                                  }
                              });
        }
        if (getArguments().containsKey(KEY_NEGATIVE) && !StringUtils.isNullOrEmpty(getArguments().getString(KEY_NEGATIVE))) {
            builder.setNegativeButton(getArguments().getString(KEY_NEGATIVE),
                              new DialogInterface.OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                      if (listener != null) {
                                          listener.onNegativeClick();
                                      }
                                  }
                              });
        }
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dialog dialog = getDialog();
        // The listeners are attached here rather than in onCreateDialog, because DialogFragment
        // replaces the dialog's own cancel and dismiss listeners when it sets the dialog up.
        attachDialogListeners(dialog, this.listener);
        if (getArguments() != null && getArguments().containsKey(KEY_CANCEL) && getArguments().getBoolean(KEY_CANCEL)) {
            setCancelable(true);
        } else {
            setCancelable(false);
        }
        // Touching outside never closes the dialog, even when it is cancellable. Only back, when
        // allowed, or code can close it.
        dialog.setCanceledOnTouchOutside(false);
    }

    private void attachDialogListeners(Dialog dialog, LoadingDialogListener listener) {
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LoadingDialog.this.onCancel(dialog);
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LoadingDialog.this.onDismiss(dialog);
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    private void setListener(LoadingDialogListener listener) {
        this.listener = listener;
    }

    /**
     * How a listener can interact with the dialog loading box
     */
    public interface LoadingDialogListener{

        /**
         * When the user clicks on positive
         */
        void onPositiveClick();

        /**
         * When the user clicks on negative
         */
        void onNegativeClick();

        /**
         * When the user cancels out of the dialog
         */
        void onCancel();

        /**
         * When the dialog is dismissed
         */
        void onDismiss();
    }
}
