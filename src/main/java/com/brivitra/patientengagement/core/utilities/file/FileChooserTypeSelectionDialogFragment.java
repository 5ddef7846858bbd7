/*
 * Shows a list dialog of file chooser options and passes the user's choice to
 * FileUtil.requestChooserPermissions. The listener passed is the target fragment if it implements
 * FileUtil.FileChooserTypeSelectionListener, otherwise the host activity if that does. The allowed
 * options travel as integer values in the fragment arguments and are turned back into
 * FileChooserType entries when the dialog is built. Cancelling through the negative button or
 * through onCancel reports onPermissionDenied to the same listener. If neither the target nor the
 * activity implements the listener, both selections and cancels go unreported.
 */
package com.brivitra.patientengagement.core.utilities.file;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class FileChooserTypeSelectionDialogFragment extends DialogFragment {
    /**
     * Bundle key for the list of FileChooserType integer values, written in newInstance and read
     * in getAllowedTypes.
     */
    private static final String ALLOWED_TYPES_KEY = "FileChooserChooserDialogFragment.ALLOWED_TYPES_KEY";

    /**
     * @param allowedTypes A set of the types of file chooser options that should be displayed by this dialog
     * @return A FileChooserTypeSelectionDialogFragment configured with the provided set of allowed types.
     */
    public static FileChooserTypeSelectionDialogFragment newInstance(Set<FileChooserType> allowedTypes) {
        // Types go in as integer values because a Bundle holds an Integer list. Fragment arguments
        // are kept when the fragment is re-created, so the allowed types survive that.
        Bundle args = new Bundle();
        ArrayList<Integer> typeList = new ArrayList<>();
        for (FileChooserType type : allowedTypes) {
            typeList.add(type.getValue());
        }
        args.putIntegerArrayList(ALLOWED_TYPES_KEY, typeList);
        FileChooserTypeSelectionDialogFragment result = new FileChooserTypeSelectionDialogFragment();
        result.setArguments(args);
        return result;
    }

    /**
     * @param allowedTypes A set of the types of file chooser options that should be displayed by this dialog
     * @param target Another fragment that will listen to this one's callbacks
     * @param <T> A target that implements FileChooserTypeSelectionListener and Fragment
     * @return A FileChooserTypeSelectionDialogFragment configured with the provided set of allowed types in addition
     * to a target fragment.
     */
    public static <T extends Fragment & FileUtil.FileChooserTypeSelectionListener>
    FileChooserTypeSelectionDialogFragment newInstanceWithTarget(Set<FileChooserType> allowedTypes, T target) {
        FileChooserTypeSelectionDialogFragment result = newInstance(allowedTypes);
        // Request code 0 is never read in this class; the target is used only to find the
        // listener.
        result.setTargetFragment(target, 0);
        return result;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // options and allowedTypes share indices, so the click index i maps straight back to a
        // type.
        final List<FileChooserType> allowedTypes = getAllowedTypes();

        final List<String> options = new ArrayList<>();

        for (FileChooserType type : allowedTypes) {
            options.add(getString(type.getButtonText()));
        }

        final CharSequence[] optionsArray = options.toArray(new CharSequence[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.wp_core_filechooser_attachmenttitle)
                .setItems(optionsArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Indices outside the list are ignored rather than reported.
                        if (i >= 0 && i < allowedTypes.size()) {
                            FileChooserType type = allowedTypes.get(i);
                            notifyTypeSelected(type);
                        }
                    }
                }).setNegativeButton(R.string.wp_generic_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        notifyCancelled();
                    }
                });

        Dialog dialog = builder.create();
        // Touching outside does not cancel the dialog, so cancellation comes only from the button
        // or from onCancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or any other cancel reports the same denial as the cancel button.
        notifyCancelled();
    }

    private List<FileChooserType> getAllowedTypes() {
        List<FileChooserType> result = new ArrayList<>();

        if (getArguments() != null) {
            List<Integer> allowedValues = getArguments().getIntegerArrayList(ALLOWED_TYPES_KEY);
            if (allowedValues != null) {
                // Sorting by value fixes the display order as ImageTaker, ImageChooser,
                // VideoTaker, VideoChooser, FileChooser, whatever the Set's iteration order was.
                // Values that fromValue does not know return null and are skipped.
                Collections.sort(allowedValues);
                for (Integer allowedValue : allowedValues) {
                    FileChooserType val = FileChooserType.fromValue(allowedValue);
                    if (val != null) {
                        result.add(val);
                    }
                }
            }
        }
        return result;
    }

    private void notifyTypeSelected(FileChooserType fileChooserType) {
        // The target fragment comes first; the activity is used only when no target listener
        // exists.
        if (getTargetListener() != null) {
            FileUtil.requestChooserPermissions(getTargetListener(), fileChooserType);
        } else if (getActivityListener() != null) {
            FileUtil.requestChooserPermissions(getActivityListener(), fileChooserType);
        }
    }

    private void notifyCancelled() {
        if (getTargetListener() != null) {
            getTargetListener().onPermissionDenied();
        } else if (getActivityListener() != null) {
            getActivityListener().onPermissionDenied();
        }
    }

    @Nullable
    private <T extends Fragment & FileUtil.FileChooserTypeSelectionListener> T getTargetListener() {

        Fragment target = getTargetFragment();
        if (target instanceof FileUtil.FileChooserTypeSelectionListener) {
            // Unchecked cast; the instanceof check vouches only for the listener interface, and T
            // is inferred at each call site.
            return (T)target;
        }
        return null;
    }

    @Nullable
    private <T extends FragmentActivity & FileUtil.FileChooserTypeSelectionListener> T getActivityListener() {
        FragmentActivity activity = getActivity();
        // Same lookup for the host activity, which may be null when the fragment is detached, in
        // which case instanceof is false.
        if (activity instanceof FileUtil.FileChooserTypeSelectionListener) {
            return (T)activity;
        }
        return null;
    }
}
