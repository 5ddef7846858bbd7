/*
 * Shows a one-time dialog that asks the user to turn geofencing on and saves the choice through
 * GeofenceManager. Accepting enables geofencing, then either tells a PostLoginMyChartActivity host
 * or starts an arrival check directly. Declining or cancelling disables it, and cancelling also
 * calls notifyUpdateFinished with null. The dialog is made non-cancelable, so the user has to pick
 * a button.
 */
package epic.mychart.android.library.geofence;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

public class InitialGeofenceAlertFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setTitle(R.string.wp_geofence_initial_alert_title);
        // The message string takes two format arguments: the app name and the localized name of
        // the account settings feature.
        builder.setMessage(getContext().getString(R.string.wp_geofence_initial_alert, getContext().getString(R.string.app_name), SpringboardFeature.ACCOUNT_SETTINGS.getName(getContext())));
        builder.setPositiveButton(R.string.wp_geofence_initial_alert_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GeofenceManager.setGeofenceEnabled(true, getContext());
                // A PostLoginMyChartActivity host handles the follow-up itself through
                // onGeofencingEnabled; any other host gets the arrival check started here.
                if (getActivity() instanceof PostLoginMyChartActivity) {
                    ((PostLoginMyChartActivity)getContext()).onGeofencingEnabled();
                }
                else {
                    GeofenceManager.startArrivalCheck(getActivity());
                }
            }
        }).setNegativeButton(R.string.wp_geofence_initial_alert_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GeofenceManager.setGeofenceEnabled(false, getContext());
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                GeofenceManager.setGeofenceEnabled(false, getContext());
                GeofenceManager.notifyUpdateFinished(null);
            }
        });

        AlertDialog dialog = builder.create();
        // Sets non-cancelable on the fragment, which governs back-press dismissal, and on the
        // dialog, so that neither back nor an outside tap closes it.
        setCancelable(false);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

}
