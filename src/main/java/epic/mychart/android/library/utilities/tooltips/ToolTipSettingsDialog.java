/*
 * Shows a multi-choice dialog with one checkbox per tool tip that ToolTipManager registers. The
 * row labels and initial checks come from the manager's parallel name and state arrays. Each
 * toggle is written straight back to the manager by row index, so the two arrays must keep the
 * same length and order.
 */
package epic.mychart.android.library.utilities.tooltips;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import epic.mychart.android.library.R;

/**
 * A simple {@link DialogFragment} that provides a list of all the tooltips the app has registered
 */
public class ToolTipSettingsDialog extends DialogFragment {

    /**
     * Alloc and init the object
     */
    public static ToolTipSettingsDialog newInstance(Context context) {
        ToolTipSettingsDialog fragment = new ToolTipSettingsDialog();

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        CharSequence[] options = ToolTipManager.getToolTipNames();

        // Build the dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(R.string.wp_preferences_tool_tips_title);
        // The row index `which` is also the index into the states array, so switching off the
        // first row sets enabledStates[0] to false.
        dialogBuilder.setMultiChoiceItems(
                options,
                ToolTipManager.getEnabledStates(), new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which,
                                        boolean isChecked) {
                        ToolTipManager.setToolTipEnabled(which, isChecked);
                    }
                });

        // Close button
        dialogBuilder.setPositiveButton(R.string.wp_generic_close, new DialogInterface
                .OnClickListener() {
            // An AlertDialog dismisses itself when a button is clicked, so the close button needs
            // no body.
            @Override
            public void onClick(final DialogInterface dialog, final int which) {

            }
        });

        return dialogBuilder.create();
    }
}
