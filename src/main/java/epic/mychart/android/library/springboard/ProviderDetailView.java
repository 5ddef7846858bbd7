/*
 * Builds the provider detail screen from a Provider. The constructor inflates one layout, fills in
 * the photo, name, role, category and organization rows, and decides which action buttons appear,
 * so every display decision is fixed at construction. getView hands back that inflated view for a
 * host to attach. The message and schedule buttons share this object as their click listener, and
 * onClick forwards a press to whichever OnProviderActionListener setListener last stored, passing
 * the same Provider given to the constructor.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.images.ImageLoader;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

import java.util.List;

public class ProviderDetailView implements View.OnClickListener {

    private Provider mProvider;
    private View v;
    /**
     * Read at click time, so a listener set after construction still receives presses; while it is
     * null, presses are dropped.
     */
    private OnProviderActionListener mListener;

    /**
     * Callbacks for the two actions; each receives the provider this view was built for.
     */
    public interface OnProviderActionListener {
        void onMessageClicked(Provider provider);

        void onScheduleClicked(Provider provider);
    }

    public ProviderDetailView(Context context, Provider provider, boolean canMessage, boolean canSchedule) {
        mProvider = provider;
        // Inflated without a parent, so the caller decides where the view returned by getView is
        // placed.
        v = LayoutInflater.from(context).inflate(R.layout.wp_spr_patient_providers_detail_fragment, null);

        //Set the provider image
        ProviderImageView imageView = (ProviderImageView) v.findViewById(R.id.wp_fragment_pt_providers_photo);
        // A provider whose image isn't loadable gets no photo slot at all rather than an empty
        // one.
        if (ImageLoader.isLoadable(provider)) {
            imageView.loadImage(provider, provider.getName());
        } else {
            imageView.setVisibility(View.GONE);
        }

        // The badge and the padding change need both the H2G_ENABLED feature and a provider with
        // isPrimaryOrganizationEnabled; otherwise the photo group stays as inflated.
        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)) {
            ImageView externalDataBadge = v.findViewById(R.id.wp_fragment_provider_external_data_badge);
            //move photo towards the center of the page and show badge
            if (provider.isPrimaryOrganizationEnabled()) {
                RelativeLayout layout = v.findViewById(R.id.wp_fragment_pt_providers_detail_photo_group);
                final float scale = context.getResources().getDisplayMetrics().density;
                // Converts 8 density-independent pixels to pixels, rounding to nearest: at density
                // 2.0, 8 * 2.0 + 0.5 = 16.5, cast to 16; at 1.5, 12.5 becomes 12.
                final int pointsRight = (int) (8 * scale + 0.5f);
                layout.setPaddingRelative(0, 0, pointsRight, 0);
                externalDataBadge.setVisibility(View.VISIBLE);
            }
        }

        //Set the provider name
        TextView titleView = (TextView) v.findViewById(R.id.wp_fragment_pt_providers_title);
        titleView.setText(provider.getName());

        //Set the provider type
        TextView providerTypeView = (TextView) v.findViewById(R.id.wp_fragment_pt_providers_type);
        CurrencyFormatter.setText(providerTypeView, provider.getRoleDescription(context));

        //Set the provider specialty
        TextView specialtyView = (TextView) v.findViewById(R.id.wp_fragment_pt_providers_specialty);
        CurrencyFormatter.setText(specialtyView, provider.getCategoryName());

        //Create the message action button
        Button messageBtn = (Button) v.findViewById(R.id.wp_fragment_pt_providers_detail_message);
        // The button shows only if both the provider and the caller allow messaging and, for a
        // provider with isPrimaryOrganizationEnabled, the session has H2G actions; a hidden button
        // never gets the listener.
        if (!provider.canMessage() || !canMessage) {
            messageBtn.setVisibility(View.GONE);
        } else if (provider.isPrimaryOrganizationEnabled() && !Session.hasH2GActions()) {
            messageBtn.setVisibility(View.GONE);
        } else {
            //Set the button listener
            messageBtn.setOnClickListener(this);
        }
        if (provider.isPrimaryOrganizationEnabled()){
            LinearLayout externalOrgList = v.findViewById(R.id.wp_fragment_pt_providers_external_org_list);
            List<OrganizationInfo> organizationInfos = provider.getOrganizations();
            // Adds one text row per organization, in list order, after whatever the layout already
            // holds.
            for (OrganizationInfo orgInfo : organizationInfos) {
                TextView orgView = (TextView) LayoutInflater.from(context).inflate(R.layout.wp_empty_text_view, null);
                orgView.setText(orgInfo.getOrganizationName());
                orgView.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
                orgView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                externalOrgList.addView(orgView);
            }
        }

        //Create the schedule action button
        Button scheduleBtn = (Button) v.findViewById(R.id.wp_fragment_pt_providers_detail_schedule);
        // Any single failed condition hides the button: the caller's flag, the provider being
        // neither eligible nor able to request, scheduling unavailable, the CARETEAM_SCHEDULING
        // feature off, or new scheduling disabled for this provider.
        if (!canSchedule || (!provider.isEligible() && !provider.canRequestAppointment()) || !AppointmentService.isSchedulingAvailable() || !Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.CARETEAM_SCHEDULING) || !provider.isNewSchedulingEnabled()) {
            scheduleBtn.setVisibility(View.GONE);
        } else {
            // Eligibility wins for the label; reaching the else branch without eligibility means
            // canRequestAppointment was true, so the request label applies.
            if (provider.isEligible()) {
                scheduleBtn.setText(R.string.wp_fragment_pt_providers_detail_schedule);
            } else if (provider.canRequestAppointment()) {
                scheduleBtn.setText(R.string.wp_fragment_pt_providers_detail_request);
            }
            // Same H2G rule as the message button, applied after the label is chosen.
            if (provider.isPrimaryOrganizationEnabled() && !Session.hasH2GActions()) {
                scheduleBtn.setVisibility(View.GONE);
            } else {
                scheduleBtn.setOnClickListener(this);
            }
        }
    }

    public View getView() {
        return v;
    }

    @Override
    public void onClick(View view) {
        if (mListener == null) {
            return;
        }

        // Dispatch is by view id because one listener serves both buttons.
        if (view.getId() == R.id.wp_fragment_pt_providers_detail_message) {
            mListener.onMessageClicked(mProvider);
        } else if (view.getId() == R.id.wp_fragment_pt_providers_detail_schedule) {
            mListener.onScheduleClicked(mProvider);
        }
    }

    public void setListener(OnProviderActionListener listener) {
        mListener = listener;
    }
}
