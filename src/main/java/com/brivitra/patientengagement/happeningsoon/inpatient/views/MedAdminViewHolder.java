/*
 * Binds one medication administration row: the name, dose description, ordering provider,
 * administration status and the provider who documented it. Views are looked up once in the
 * constructor. bindMedication then sets text, visibility, colors and click listeners on every
 * call, so each branch sets both the shown and the hidden state for a recycled holder. Provider
 * taps are forwarded to the ProviderCallback, which gets the provider read from the medication at
 * tap time. Chevrons are tinted from the encounter organization's theme, while text colors come
 * from the theme argument. setupInlineEducation is a separate call that turns on the info button
 * and makes the info area tappable.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.MedicationCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.callbacks.ProviderCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.MedicationDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.EventProvider;

public class MedAdminViewHolder extends RecyclerView.ViewHolder implements MedicationCallback{
    private View itemView;
    private TextView medNameView;
    private TextView doseRouteFrequencyView;
    /**
     * Shown only when bindMedication receives true for isInnerOrLastLinkedMed.
     */
    private View dividerLine;
    private InlineEducationView inlineEducationButton;

    private ImageView statusIcon;
    private TextView statusText;
    private TextView statusProviderView;
    private ImageView statusProviderChevron;
    private ConstraintLayout infoContainer;
    /**
     * Tapping this container opens the administering provider; its listener is replaced or cleared
     * on each bind.
     */
    private ConstraintLayout adminContainer;

    private ConstraintLayout orderingProviderContainer;
    private ProviderImageView orderingProviderImage;
    private TextView orderingProviderName;
    private ImageView orderingProviderChevron;
    /**
     * Made visible when the medication is completed.
     */
    private ConstraintLayout providerDividerView;

    public MedAdminViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        bindViews();
    }

    private void bindViews() {
        medNameView = itemView.findViewById(R.id.event_details_med_admin_med_name);
        doseRouteFrequencyView = itemView.findViewById(R.id.event_details_med_admin_dose_route_frequency);
        dividerLine = itemView.findViewById(R.id.event_details_med_admin_divider_line);
        inlineEducationButton = itemView.findViewById(R.id.event_details_med_admin_info_button);
        infoContainer = itemView.findViewById(R.id.event_details_med_info_container);
        orderingProviderContainer = itemView.findViewById(R.id.event_details_med_admin_ordering_provider_container);
        orderingProviderName = itemView.findViewById(R.id.event_details_med_admin_ordering_provider_name);
        orderingProviderImage = itemView.findViewById(R.id.event_details_med_admin_ordering_provider_image);
        orderingProviderChevron = itemView.findViewById(R.id.event_details_med_admin_ordering_provider_chevron);
        providerDividerView = itemView.findViewById(R.id.event_details_med_provider_divider);

        adminContainer = itemView.findViewById(R.id.event_details_med_admin_container);
        statusIcon = itemView.findViewById(R.id.event_details_med_admin_status_icon);
        statusText = itemView.findViewById(R.id.event_details_med_admin_status_text);
        statusProviderView = itemView.findViewById(R.id.event_details_med_admin_status_provider);
        statusProviderChevron = itemView.findViewById(R.id.event_details_med_admin_status_provider_chevron);
    }

    @Override
    public void bindMedication(final MedicationDetails.Medication med, EncounterContext encounterContext, Boolean isGroup, IPETheme theme, final ProviderCallback callback, Boolean isInnerOrLastLinkedMed) {
        // The flag is a boxed Boolean that is unboxed here, so callers must pass a non-null value.
        if (isInnerOrLastLinkedMed) {
            dividerLine.setVisibility(View.VISIBLE);
        } else {
            dividerLine.setVisibility(View.GONE);
        }
        medNameView.setText(med.getName());
        // The name color is fixed to the black color resource and does not follow the theme.
        medNameView.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_Black));

        // The description serves as the combined dose, route and frequency line. A null or empty
        // description hides the line, and its color is themed only when a theme is given.
        String doseString = med.getDescription();
        if (!StringUtils.isNullOrEmpty(doseString)) {
            doseRouteFrequencyView.setText(doseString);
            doseRouteFrequencyView.setVisibility(View.VISIBLE);
            if (theme != null) {
                doseRouteFrequencyView.setTextColor(theme.getSubtleTextColor());
            }
        } else {
            doseRouteFrequencyView.setVisibility(View.GONE);
        }

        // The listener is attached even when there is no ordering provider; in that case the
        // container is hidden below, so it cannot be tapped.
        View.OnClickListener onOrderingProviderClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    callback.onProviderSelected(med.getOrderingProvider());
            }
        };
        orderingProviderContainer.setOnClickListener(onOrderingProviderClick);

        // Both the organization and its theme are checked because this chevron tint comes from the
        // encounter context, not from the theme argument. Without them, the chevron keeps its
        // earlier tint.
        if(encounterContext.getOrganization() != null && encounterContext.getOrganization().getTheme() != null) {
            InpatientTaskViewHolder.tintIcon(orderingProviderChevron, encounterContext.getOrganization().getTheme().getSubtleTextColor());
        }


        EventProvider orderingProvider = med.getOrderingProvider();
        if (orderingProvider != null) {
            orderingProviderContainer.setVisibility(View.VISIBLE);

            orderingProviderImage.loadDefaultImage(orderingProvider, orderingProvider.getName(), encounterContext);

            Context context = itemView.getContext();
            // With no context, the name text is left as it was from the previous binding while the
            // container is still shown.
            if (context != null) {
                orderingProviderName.setText(context.getString(R.string.wp_happening_soon_medications_ordered_by, orderingProvider.getName()));
                if (theme != null) {
                    orderingProviderName.setTextColor(theme.getSubtleTextColor());
                }
            }
        } else {
            orderingProviderContainer.setVisibility(View.GONE);
        }

        if(encounterContext.getOrganization() != null && encounterContext.getOrganization().getTheme() != null) {
            InpatientTaskViewHolder.tintIcon(statusProviderChevron, encounterContext.getOrganization().getTheme().getSubtleTextColor());
        }


        // Only completed medications show the status icon and text. The same status string feeds
        // both the visible text and an accessibility description built from a template.
        if (med.isCompleted()) {
            statusIcon.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            providerDividerView.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(med.getIconResource());
            String statusString = med.getStatusText(itemView.getContext());
            statusText.setText(statusString);
            String status = itemView.getContext().getString(R.string.wp_happening_soon_acc_medication_status, statusString);
            statusText.setContentDescription(status);

            // The null check on the admin status is needed because a switch on a null enum throws.
            // With no theme or no status, the icon and text keep their previous colors.
            if (theme != null && med.getAdminStatus() != null) {
                switch (med.getAdminStatus()) {
                    case COMPLETED:
                        statusText.setTextColor(theme.getCompletedColor());
                        InpatientTaskViewHolder.tintIcon(statusIcon, theme.getCompletedColor());
                        break;
                    default: // All not given states
                        statusText.setTextColor(theme.getIncompleteColor());
                        InpatientTaskViewHolder.tintIcon(statusIcon, theme.getIncompleteColor());
                        break;
                }
            }
        } else {
            statusIcon.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }

        // Colored before the provider branch so the color is in place whether or not the text is
        // shown.
        if (theme != null) {
            statusProviderView.setTextColor(theme.getSubtleTextColor());
        }
        // When there is no administering provider, the admin container's click listener is
        // cleared.
        if (med.getAdministeringProvider() != null) {
            // The visible text uses the documented-by template, while the content description
            // below uses the status-set-by template; both are filled with the same provider name.
            statusProviderView.setText(itemView.getContext().getString(R.string.wp_happening_soon_task_details_documented_by, med.getAdministeringProvider().getName()));

            // Updates content description with provider who did the administration
            statusProviderView.setContentDescription(itemView.getContext().getString(R.string.wp_happening_soon_medication_status_set_by, med.getAdministeringProvider().getName()));

            statusProviderView.setVisibility(View.VISIBLE);
            statusProviderChevron.setVisibility(View.VISIBLE);

            // The administering provider is read again at tap time, from the same med captured in
            // the listener.
            View.OnClickListener onAdministeringProviderClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onProviderSelected(med.getAdministeringProvider());
                }
            };
            adminContainer.setOnClickListener(onAdministeringProviderClick);

        } else {
            statusProviderView.setVisibility(View.GONE);
            statusProviderChevron.setVisibility(View.GONE);
            // Clearing matters for recycled holders, which would otherwise keep the previous
            // medication's provider listener.
            adminContainer.setOnClickListener(null);
        }
    }

    /**
     * The encounter context is passed for two parameters of bindWithFragment. Tapping anywhere in
     * the info container loads the education, and the button is made visible only here.
     */
    public void setupInlineEducation(IInlineEducationSource source, IComponentHost componentHost, EncounterContext encounterContext, Fragment fragmentToNotify) {
        inlineEducationButton.bindWithFragment(source, componentHost, encounterContext, encounterContext, fragmentToNotify);
        infoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inlineEducationButton.loadEducation();
            }
        });
        inlineEducationButton.setVisibility(View.VISIBLE);
    }
}
