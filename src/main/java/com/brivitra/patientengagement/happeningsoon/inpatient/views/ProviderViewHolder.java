/*
 * Shows one provider row with a name, image and chevron, and reports taps on the whole row to a
 * ProviderCallback. A null provider hides the entire row instead of showing empty fields.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.ProviderCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventProvider;

public class ProviderViewHolder extends RecyclerView.ViewHolder {
    private View itemView;
    private ProviderImageView imageView;
    private TextView nameView;
    private ImageView chevronView;

    public ProviderViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        bindViews();
    }

    private void bindViews() {
        nameView = itemView.findViewById(R.id.event_details_appointment_provider_name);
        imageView = itemView.findViewById(R.id.event_details_appointment_provider_image);
        chevronView = itemView.findViewById(R.id.event_details_appointment_provider_chevron);
    }

    /**
     * When the provider is non-null, patientContext and callback must also be non-null. The
     * context is used for the image and theme lookups, and the callback is called on tap.
     */
    public void bindProvider(final EventProvider provider, PatientContext patientContext, final ProviderCallback callback) {
        if (provider == null) {
            itemView.setVisibility(View.GONE);
        } else {
            itemView.setVisibility(View.VISIBLE);

            nameView.setText(provider.getName());

            imageView.loadDefaultImage(provider, provider.getName(), patientContext);

            // The listener captures this provider, so each rebind replaces it with a listener for
            // the new provider.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onProviderSelected(provider);
                }
            });

            // The chevron tint comes from the patient's organization theme; without an
            // organization or theme, the chevron keeps its previous tint.
            if (patientContext.getOrganization() != null && patientContext.getOrganization().getTheme() != null) {
                InpatientTaskViewHolder.tintIcon(chevronView, patientContext.getOrganization().getTheme().getSubtleTextColor());
            }
        }
    }
}
