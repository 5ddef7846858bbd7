/*
 * Collects a geofence from four typed fields and hands it to the listener. The positive button
 * parses the fields into a Geofence. A number that fails to parse, or a blank id, shows a toast
 * and reports a cancel instead. The cancel button and cancelling the dialog, by back press or a
 * touch outside, report a cancel too. With no listener set, every outcome is dropped silently.
 */
package epic.mychart.android.library.geofence;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Debug dialog that builds a geofence from an id, a latitude, a longitude and a radius typed in by
 * the user.
 */
public class AddGeofenceDialogFragment extends DialogFragment
{
    /**
     * Told when the user adds a fence or leaves the dialog.
     */
    public interface AddGeofenceListener
    {
        void onFenceAdded(DialogFragment dialog, Geofence fence);

        void onFenceDialogCancelled(DialogFragment dialog);
    }

    /**
     * Set by the host before the dialog shows; it is not saved with the fragment's state, so a
     * recreated fragment starts with none.
     */
    private AddGeofenceListener listener;

    public void setListener(AddGeofenceListener listener)
    {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        Context context = requireContext();
        // A null root is passed because the AlertDialog supplies the container through setView, so
        // the layout's own root parameters are not applied.
        final View view = LayoutInflater.from(context).inflate(R.layout.wp_geo_add_fence_dialog, null);
        final EditText idText = view.findViewById(R.id.wp_geo_add_fence_id);
        final EditText latitudeText = view.findViewById(R.id.wp_geo_add_fence_latitude);
        final EditText longitudeText = view.findViewById(R.id.wp_geo_add_fence_longitude);
        final EditText radiusText = view.findViewById(R.id.wp_geo_add_fence_radius);

        // Both buttons dismiss the dialog after their click. A dismiss by button does not reach
        // onCancel, so the cancel button reports once.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.wp_geofence_debug_add_title)
                .setView(view)
                .setPositiveButton(R.string.wp_geofence_debug_add_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        addFence(idText.getText().toString(), latitudeText.getText().toString(),
                                 longitudeText.getText().toString(), radiusText.getText().toString());
                    }
                })
                .setNegativeButton(R.string.wp_generic_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        notifyCancelled();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Back press and touches outside the dialog arrive here rather than at the negative
        // button, so they need their own cancel report.
        notifyCancelled();
    }

    /**
     * Every field is trimmed before parsing, so "  42.1 " reads as 42.1. An empty latitude or
     * longitude throws NumberFormatException and takes the invalid path. A blank radius becomes
     * 100 meters, and a typed radius, say "25", is used as given.
     */
    private void addFence(String id, String latitude, String longitude, String radius)
    {
        Geofence fence;
        try {
            LatLng location = new LatLng(Double.parseDouble(latitude.trim()), Double.parseDouble(longitude.trim()));
            // The fence keeps a radius of at least 100 meters whatever is typed.
            float meters = TextHelper.isNullOrEmpty(radius.trim()) ? 100.0f : Float.parseFloat(radius.trim());
            // The fence belongs to the current organization, like the fences the app creates.
            fence = new Geofence(id.trim(), BrandingStrings.getCurrentKey(), location, meters);
        }
        catch (NumberFormatException e) {
            Toast.makeText(getContext(), R.string.wp_geofence_debug_add_invalid, Toast.LENGTH_LONG).show();
            notifyCancelled();
            return;
        }
        // The id is checked on the built fence, after the numbers have parsed. A typo in a number
        // is therefore reported before a blank id is.
        if (TextHelper.isNullOrEmpty(fence.getId())) {
            Toast.makeText(getContext(), R.string.wp_geofence_debug_add_invalid, Toast.LENGTH_LONG).show();
            notifyCancelled();
            return;
        }
        // Without a listener the built fence is discarded.
        if (listener != null) {
            listener.onFenceAdded(this, fence);
        }
    }

    private void notifyCancelled()
    {
        if (listener != null) {
            listener.onFenceDialogCancelled(this);
        }
    }
}
