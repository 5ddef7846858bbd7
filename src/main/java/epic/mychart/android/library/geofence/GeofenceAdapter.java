package epic.mychart.android.library.geofence;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists geofences for the debug screen, one row per fence with a button to delete it.
 */
public class GeofenceAdapter extends RecyclerView.Adapter<GeofenceAdapter.GeofenceViewHolder>
{
    /**
     * Told when the delete button of a row is tapped.
     */
    public interface OnDeleteListener
    {
        void onDelete(Geofence fence);
    }

    /**
     * The adapter's own list, so later changes to a caller's list do not shift rows.
     */
    private final List<Geofence> fences = new ArrayList<>();
    private OnDeleteListener deleteListener;

    public GeofenceAdapter(List<Geofence> fences)
    {
        // A copy is kept, so the rows only change when reloadGeofences is called.
        if (fences != null) {
            this.fences.addAll(fences);
        }
    }

    public void setDeleteListener(OnDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the fences again from the geofence store and redraws the list.
     */
    public void reloadGeofences()
    {
        fences.clear();
        for (Geofence fence : GeofenceStore.getInstance().copyFences()) {
            // The store holds null for a fence it could not decrypt; such fences are not listed.
            if (fence != null) {
                fences.add(fence);
            }
        }
        // The whole list may have changed, so every row is redrawn.
        notifyDataSetChanged();
    }

    public int getFenceCount()
    {
        return fences.size();
    }

    @NonNull
    @Override
    public GeofenceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_geo_fence_item, parent, false);
        return new GeofenceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GeofenceViewHolder holder, int position)
    {
        // Captured per bind, so the button reports the fence shown now, even in a reused holder.
        final Geofence fence = fences.get(position);
        holder.idText.setText(fence.getId());
        // Locale.US keeps a period as the decimal separator. A latitude of 43.0731 prints as
        // 43.07310.
        holder.detailText.setText(String.format(Locale.US, "%s  %.5f, %.5f",
                fence.getFenceType().name(), fence.getLatitude(), fence.getLongitude()));
        // Replaced on every bind because holders are reused for other positions.
        holder.deleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Deleting does not remove the row; the list changes only when reloadGeofences
                // runs.
                if (deleteListener != null) {
                    deleteListener.onDelete(fence);
                }
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return fences.size();
    }

    static class GeofenceViewHolder extends RecyclerView.ViewHolder
    {
        final TextView idText;
        final TextView detailText;
        final Button deleteButton;

        GeofenceViewHolder(View itemView)
        {
            super(itemView);
            idText = itemView.findViewById(R.id.wp_geo_fence_item_id);
            detailText = itemView.findViewById(R.id.wp_geo_fence_item_detail);
            deleteButton = itemView.findViewById(R.id.wp_geo_fence_item_delete);
        }
    }
}
