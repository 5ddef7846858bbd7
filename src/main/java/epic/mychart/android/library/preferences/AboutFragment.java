/*
 * Shows the About entry of the preferences screen as a dialog with the app's version name and the
 * current calendar year. newInstance packs the preference key and target fragment that the
 * androidx preference dialog base class needs, and onCreateDialog builds the alert. Its single OK
 * button only dismisses the dialog, so no preference value is ever written.
 */
package epic.mychart.android.library.preferences;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragment;

import epic.mychart.android.library.R;

import java.util.Calendar;

public class AboutFragment extends PreferenceDialogFragment implements DialogInterface.OnClickListener {
    /*
     * Creates a new instance of this fragment.
     */
    public static AboutFragment newInstance(Fragment fragmentParent) {
        Bundle bundle = new Bundle();
        AboutFragment fragment = new AboutFragment();
        // The base dialog class looks up its preference from the "key" argument, so this string
        // must equal the key of the About preference in the hosting fragment.
        bundle.putString("key", fragmentParent.getString(R.string.wp_key_preferences_about));
        fragment.setArguments(bundle);
        // The target fragment is how the base class finds the preference screen that owns the key;
        // the request code is not used here.
        fragment.setTargetFragment(fragmentParent, 0);

        return fragment;
    }


    /*
     * Creates a dialog showing the version name and the current year.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        try {
            // If the package lookup throws, no message is set and the dialog shows only its title
            // and OK button.
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            String message = getString(R.string.wp_menuabout_text, version, Calendar.getInstance().get(Calendar.YEAR));
            builder.setMessage(message);
        } catch (PackageManager.NameNotFoundException e) {
        }
        builder.setTitle(R.string.wp_menu_about);
        builder.setPositiveButton(R.string.wp_generic_ok, this);
        return builder.create();
    }

    /*
     * Handles clicks.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /*
     * Called when the dialog is closed.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
        //do nothing
    }
}
