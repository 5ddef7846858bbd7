/*
 * Lists the stored geofences in a RecyclerView for debugging and lets the user add, delete or
 * clear them, or check whether the device is inside one. Adds and deletes go through the
 * GeofenceRegistrar singleton and do not touch the list directly. The list is rebuilt from
 * GeofenceStore whenever a storage-complete broadcast arrives, and once when the view is first
 * created. The adapter and bound views are created in onViewCreated, so refreshGeofenceList must
 * not run before it. The receiver is registered only between onResume and onPause.
 */
package epic.mychart.android.library.geofence;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import epic.mychart.android.library.R;

public class GeofenceListFragment extends Fragment implements AddGeofenceDialogFragment.AddGeofenceListener {

    /**
     * Holds the bound child views; it is null until onCreateView runs and filled by bindViews in
     * onViewCreated.
     */
    private FragmentViews views;
    private FragmentViews getViews() {
        return views;
    }

    private GeofenceRegistrar geofenceManager;
    private GeofenceAdapter adapter;
    // Reloads the list whenever the geofence store finishes a storage operation
    private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshGeofenceList();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        geofenceManager = GeofenceRegistrar.getInstance(getContext());
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.wp_geo_fragment_all_debug, container, false);

        // Only the holder is created here; its fields stay null until onViewCreated calls
        // bindViews with the inflated view.
        views = new FragmentViews();
        return fragmentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getViews().bindViews(view);

        views.recycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        views.recycler.setLayoutManager(layoutManager);

        // The adapter starts with the store's current fences; later changes reach it through
        // reloadGeofences in refreshGeofenceList.
        adapter = new GeofenceAdapter(GeofenceStore.getInstance().getFences());
        views.recycler.setAdapter(adapter);

        adapter.setDeleteListener(new GeofenceAdapter.OnDeleteListener() {
            @Override
            public void onDelete(Geofence fence) {
                // The row is not removed here; the list changes only when the storage-complete
                // broadcast triggers refreshGeofenceList.
                geofenceManager.removeGeofence(getActivity(), fence.getId());
            }
        });

        views.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddGeofenceDialogFragment fragment = new AddGeofenceDialogFragment();
                // The dialog reports back through onFenceAdded or onFenceDialogCancelled on this
                // fragment.
                fragment.setListener(GeofenceListFragment.this);
                fragment.show(getActivity().getSupportFragmentManager(), "AddGeofenceDebugFragment");
            }
        });

        // Sets the empty-state visibility for the first render, since no broadcast may have
        // arrived yet.
        refreshGeofenceList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_action_inside_fence_check) {
            if (geofenceManager.isInsideGeofence(getContext())) {
                Toast.makeText(getContext(), "You are inside a valid Geofence", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getContext(), "You are not inside a valid Geofence", Toast.LENGTH_LONG).show();
            }
        }
        else if (item.getItemId() == R.id.wp_action_delete_all) {
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage("Really?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        geofenceManager.removeAllGeofences(getActivity());
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // do nothing
                    }
                })
                .create();
            dialog.show();
            // Returning true marks the delete-all item as handled, so the superclass does not see
            // it.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void refreshGeofenceList() {
        adapter.reloadGeofences();

        // INVISIBLE hides the empty-state view but keeps its layout space, whereas VISIBLE shows
        // it when the adapter has zero fences.
        if (adapter.getFenceCount() > 0) {
            getViews().emptyState.setVisibility(View.INVISIBLE);
        }
        else {
            getViews().emptyState.setVisibility(View.VISIBLE);
        }

        // Makes the host activity rebuild its options menu after the fence count changes.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onFenceAdded(DialogFragment dialog, Geofence fence) {
        // The new fence is handed to the registrar; the list updates on the later storage
        // broadcast.
        geofenceManager.addGeofence(getActivity(), fence);
    }

    @Override
    public void onFenceDialogCancelled(DialogFragment dialog) {

    }

    /**
     * Caches view references looked up once from the inflated layout so callers avoid repeated
     * findViewById calls.
     */
    static class FragmentViews {

        ViewGroup container;
        ViewGroup emptyState;
        RecyclerView recycler;
        FloatingActionButton addButton;

        public void bindViews(@NonNull final View view) {
            container = view.findViewById(R.id.wp_fragment_all_geofences_container);
            emptyState = view.findViewById(R.id.wp_fragment_all_geofences_emptyState);
            recycler = view.findViewById(R.id.wp_fragment_all_geofences_geofenceRecyclerView);
            addButton = view.findViewById(R.id.wp_fragment_all_geofences_actionButton);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action string must match the one broadcast by the storage code, or the list is never
        // reloaded after adds or deletes.
        getActivity().registerReceiver(storageReceiver, new IntentFilter("epic.mychart.android.library.geofence.STORAGE_ACTION_COMPLETE"));
    }

    @Override
    public void onPause() {
        // Must pair with the registration in onResume, since unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        getActivity().unregisterReceiver(storageReceiver);

        super.onPause();
    }
}
