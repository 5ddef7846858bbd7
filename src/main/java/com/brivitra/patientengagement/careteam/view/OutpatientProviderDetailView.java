/*
 * Builds the detail view for one outpatient provider, entirely in the constructor. It inflates a
 * layout, fills in the photo, name, roles and primary label, adds organizations and a badge for
 * external providers, and decides whether the message and schedule buttons show. Only visible
 * buttons get this object as their click listener. onClick forwards each click to the
 * OnActionListener set through setListener, along with the provider held since construction. The
 * listener can be set after construction, because it is read at click time.
 */
package com.brivitra.patientengagement.careteam.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.OrganizationInfo;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Builds a view with details about an OutpatientProvider.
 */
public class OutpatientProviderDetailView implements View.OnClickListener {
    private OnActionListener listener;
    private final View view;
    private final OutpatientProvider provider;

    /**
     * Creates the view to display details of the OutpatientProvider.
     *
     * @param context     Context object containing information about environment.
     * @param provider    OutpatientProvider object to display.
     * @param showMessageButton Whether the message button should be shown (assuming the provider even has the ability to message)
     * @param showScheduleButton Whether the schedule button should be shown (assuming the provider even has the ability to schedule)
     */
    public OutpatientProviderDetailView(final Context context, final OutpatientProvider provider,
                                        final PatientContext patientContext, final boolean showMessageButton,
                                        final boolean showScheduleButton) {
        this.provider = provider;
        // Inflated with no parent, so the caller must attach the returned view itself before any
        // layout params from a parent apply.
        view = LayoutInflater.from(context).inflate(R.layout.wp_careteam_outpatient_providerdetail_fragment, null);

        final ProviderImageView photoView = (ProviderImageView) view.findViewById(R.id.wp_fragment_pt_providers_photo);
        // When ImageLoader reports that the image can't be loaded, the photo is removed from the
        // layout rather than left blank.
        if (ImageLoader.canLoad(provider, patientContext)) {
            photoView.loadDefaultImage(provider, provider.getName(), patientContext);
        } else {
            photoView.setVisibility(View.GONE);
        }

        // The organization may be null. The external badge and extra padding apply only when the
        // organization supports HAPPY_TOGETHER and the provider is external.
        if (patientContext.getOrganization() != null && patientContext.getOrganization().supportsFeature(SupportedFeature.HAPPY_TOGETHER)) {
            ImageView externalView = (ImageView) view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_external_data_badge);

            if (provider.isExternalProvider()) {
                RelativeLayout photoViewGroup = (RelativeLayout) view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_photo_group);
                // Converts 8 dp to pixels, rounded to the nearest whole pixel. For example,
                // density 2.0 gives 16.5, cast down to 16; density 3.0 gives 24.5, cast down to
                // 24.
                photoViewGroup.setPaddingRelative(0, 0, (int) ((8 * context.getResources().getDisplayMetrics().density) + 0.5f), 0);
                externalView.setVisibility(View.VISIBLE);
            }
        }

        TextView nameView = (TextView) view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_name);
        nameView.setText(provider.getName());

        TextView rolesTextView = (TextView) view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_role);
        String rolesText = provider.getRolesText(rolesTextView.getContext());

        // Roles and the primary label are each hidden when null or empty, rather than left as
        // blank lines.
        if (!StringUtils.isNullOrEmpty(rolesText)) {
            rolesTextView.setText(rolesText);
        } else {
            rolesTextView.setVisibility(View.GONE);
        }

        TextView providerInfoTextView = (TextView) view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_specialty);
        String providerInfo = provider.getPrimaryLabel();
        if (!StringUtils.isNullOrEmpty(providerInfo)) {
            providerInfoTextView.setText(providerInfo);
        } else {
            providerInfoTextView.setVisibility(View.GONE);
        }

        // Organization names are listed only for external providers, one inflated text view per
        // entry, in list order. A null list adds nothing.
        if (provider.isExternalProvider()) {
            LinearLayout orgListGroup = (LinearLayout) view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_external_org_list);

            if (provider.getOrganizations() != null) {
                for (OrganizationInfo organizationInfo : provider.getOrganizations()) {
                    // Inflated against orgListGroup with attach set to false, so it gets the
                    // group's layout params before addView adds it.
                    TextView orgView = (TextView) LayoutInflater.from(context).inflate(R.layout.wp_empty_text_view, orgListGroup, false);
                    orgView.setText(organizationInfo.getOrganizationName());
                    orgView.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
                    orgView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                    orgListGroup.addView(orgView);
                }
            }
        }

        Button messageButton = (Button) view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton);
        // The message button shows only when the caller allows it, the provider can message, and
        // the provider is not external. Hidden buttons get no click listener, so onClick only ever
        // receives visible ones.
        if (!showMessageButton || !provider.canMessage()) {
            messageButton.setVisibility(View.GONE);
        } else if (provider.isExternalProvider()) {
            messageButton.setVisibility(View.GONE);
        } else {
            messageButton.setOnClickListener(this);
        }

        Button scheduleButton = (Button) view.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_schedulebutton);
        // Scheduling needs all of these: caller permission, eligibility or the ability to request,
        // a non-null organization supporting CARETEAM_SCHEDULING, and new scheduling enabled for
        // the provider.
        if (showScheduleButton
                && (provider.isEligible() || provider.canRequestAppointment())
                && patientContext.getOrganization() != null
                && patientContext.getOrganization().supportsFeature(SupportedFeature.CARETEAM_SCHEDULING)
                && provider.isNewSchedulingEnabled()) {

            // Eligibility takes precedence: a provider who is both eligible and able to request
            // shows the schedule label, not the request label.
            if (provider.isEligible()) {
                scheduleButton.setText(R.string.wp_care_team_popup_schedule_appointment);
            } else if (provider.canRequestAppointment()) {
                scheduleButton.setText(R.string.wp_care_team_popup_request_appointment);
            }

            // External providers that pass every check above still have the button hidden.
            if (provider.isExternalProvider()) {
                scheduleButton.setVisibility(View.GONE);
            } else {
                scheduleButton.setOnClickListener(this);
            }
        } else {
            scheduleButton.setVisibility(View.GONE);
        }
    }

    /**
     * A view's access point.
     *
     * @return The inflated view.
     */
    public View getView() {
        return view;
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(final View v) {
        // Clicks that arrive before a listener is set are dropped. Clicks on any view other than
        // the two buttons are ignored.
        if (listener != null) {
            if (v.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton) {
                listener.onMessageClick(provider);
            } else if (v.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_schedulebutton) {
                listener.onScheduleClick(provider);
            }
        }
    }

    /**
     * Set the listener for this view
     * @param listener The listener notified when the message or schedule button is clicked.
     */
    public void setListener(final OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host to act on button taps. Each callback receives the provider this view
     * was built for.
     */
    public interface OnActionListener {
        /**
         * Callback when the user wants to message a provider.
         *
         * @param outpatientProvider The provider.
         */
        void onMessageClick(final OutpatientProvider outpatientProvider);

        /**
         * Callback when the user wants to schedule with a provider.
         *
         * @param provider The provider.
         */
        void onScheduleClick(final OutpatientProvider provider);
    }
}
