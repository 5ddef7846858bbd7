package com.brivitra.patientengagement.core.mychartweb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.R;

/**
 * Asks the user to confirm leaving the app or downloading a file. The choice is passed to the
 * listener, or the dialog is dismissed when none is set.
 */
public class ExternalJumpDialogFragment extends DialogFragment {

    private static final String ACTION_KEY = "ExternalJumpDialogFragment.ACTION_KEY";
    private static final String TARGET_URI_KEY = "ExternalJumpDialogFragment.TARGET_URI_KEY";
    private static final String FILE_ARGS_KEY = "ExternalJumpDialogFragment.FILE_ARGS_KEY";

    /**
     * The supported actions to use.
     */
    public enum Action {

        /**
         * Launch a link in an external app.
         */
        LAUNCH_APP(0),

        /**
         * Download a file.
         */
        DOWNLOAD_FILE(1);

        /**
         * The number stored in the arguments bundle. fromValue must map each value back to its
         * constant.
         */
        private int value;

        Action(int value) {
            this.value = value;
        }

        private static Action fromValue(int value) {
            switch (value) {
                case 0:
                    return LAUNCH_APP;
                case 1:
                    return DOWNLOAD_FILE;
            }
            // An unknown value yields null. onCreateDialog then shows no message and sets no
            // button text.
            return null;
        }

    }

    /**
     * The listener for interactions with this fragment.
     */
    public interface Listener {

        /**
         * Called when the user confirms the action.
         * @param action The action to perform.
         * @param targetUri A target {@link Uri} to involve in the action.
         * @param fileDownloadArgs The arguments of the file to download, if any.
         */
        void onActionRequested(Action action, Uri targetUri, FileDownloadArgs fileDownloadArgs);

        /**
         * Called when the user declines the action.
         * @param targetUri A target {@link Uri} to involve in the action.
         */
        void onLaunchUri(Uri targetUri);

    }

    private Action action;
    private Uri targetUri;
    private FileDownloadArgs fileArgs;
    private Listener listener;

    /**
     * Create a new instance of this fragment.
     * @param action The action to perform, like {@link Action#LAUNCH_APP}.
     * @param targetUri The target {@link Uri} to act upon.
     * @param fileDownloadArgs The arguments of the file to download, if any.
     * @return A new instance of this fragment.
     */
    public static ExternalJumpDialogFragment newInstance(Action action, Uri targetUri, FileDownloadArgs fileDownloadArgs) {
        Bundle args = new Bundle();
        args.putInt(ACTION_KEY, action.value);
        args.putParcelable(TARGET_URI_KEY, targetUri);
        args.putParcelable(FILE_ARGS_KEY, fileDownloadArgs);
        ExternalJumpDialogFragment fragment = new ExternalJumpDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set a listener for interactions with this fragment.
     * @param listener A listener for interactions with this fragment.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // After recreation, the saved state is read first. Nothing here writes to that bundle,
            // so these keys may be absent.
            action = Action.fromValue(savedInstanceState.getInt(ACTION_KEY));
            targetUri = savedInstanceState.getParcelable(TARGET_URI_KEY);
            fileArgs = savedInstanceState.getParcelable(FILE_ARGS_KEY);
        }
        // Falls back to the creation arguments whenever either value is still null. A launch with
        // no file arguments therefore always reloads from getArguments().
        if (targetUri == null || fileArgs == null) {
            if (getArguments() != null) {
                // A missing ACTION_KEY reads as 0, which maps to LAUNCH_APP.
                action = Action.fromValue(getArguments().getInt(ACTION_KEY));
                targetUri = getArguments().getParcelable(TARGET_URI_KEY);
                fileArgs = getArguments().getParcelable(FILE_ARGS_KEY);
            }
        }
        // A target fragment that implements Listener replaces any listener set earlier. This also
        // restores the link after recreation, when the setListener value is lost.
        if(this.getTargetFragment() instanceof ExternalJumpDialogFragment.Listener) {
            this.listener = (ExternalJumpDialogFragment.Listener) this.getTargetFragment();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The user must pick one of the two buttons; back and outside taps do not close the
        // dialog.
        setCancelable(false);
        // Stays 0 when action is null. The buttons are then given resource id 0.
        int positiveText = 0, negativeText = 0;
        if (action != null) {
            switch (action) {
                case DOWNLOAD_FILE:
                    builder.setMessage(R.string.wp_core_mychartweb_download);
                    positiveText = R.string.wp_core_mychartweb_download_yes;
                    negativeText = R.string.wp_core_mychartweb_download_no;
                    break;
                // Every action other than DOWNLOAD_FILE gets the open-app prompt, with the target
                // URI shown when present.
                default:
                    if (targetUri != null) {
                        builder.setMessage(getString(R.string.wp_core_mychartweb_opennewapp, targetUri.toString()));
                    }
                    positiveText = R.string.wp_core_mychartweb_opennewapp_yes;
                    negativeText = R.string.wp_core_mychartweb_opennewapp_no;
                    break;
            }
        }
        builder.setPositiveButton(positiveText, (dialog, which) -> onPositiveClick(dialog, which));
        builder.setNegativeButton(negativeText, (dialog, which) -> onNegativeClick(dialog, which));
        return builder.create();
    }

    private void onPositiveClick(DialogInterface di, int which) {
        performAction();
    }

    private void onNegativeClick(DialogInterface di, int which) {
        // Declining still reports onLaunchUri with the same target, leaving the listener to decide
        // what declining means.
        launchUri();
    }

    private void performAction() {
        if (listener != null) {
            listener.onActionRequested(action, targetUri, fileArgs);
        } else {
            // With no listener, either button only closes the dialog.
            dismiss();
        }
    }

    private void launchUri() {
        if (listener != null) {
            listener.onLaunchUri(targetUri);
        } else {
            dismiss();
        }
    }

}
