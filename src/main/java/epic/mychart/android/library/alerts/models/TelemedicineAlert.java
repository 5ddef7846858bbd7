/*
 * Builds the springboard entry for a video visit from a parsed alert. The constructor captures the
 * date, provider, appointment key and remote organization details, and reads the description to
 * flag the visit as on-demand or cross-organization. getDisplayString and getActivityIntent both
 * branch first on the cross-organization flag, then on proxy access, on-demand status, whether the
 * visit is today, and the count. Because no springboard setting hides it, only a zero count hides
 * the alert.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPTelemedicineAlert;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Springboard alert for telemedicine visits.
 */
public class TelemedicineAlert extends BaseAlert implements IWPTelemedicineAlert {
    ///
    /// Members
    ///
    private AlertFormattedDate appointmentDate;

    private String providerName;
    private String appointmentId;
    private boolean isOnDemand;
    private boolean crossOrgFlag;
    private String remoteOrgName;
    private String remoteOrgId;
    /**
     * These markers are matched exactly against the description. A description can equal at most
     * one of them, so a visit is never both on-demand and cross-organization.
     */
    private final String onDemandValue = "ondemand";
    private final String crossOrgValue = "xorg";
    ///
    /// Constructor
    ///

    public TelemedicineAlert(Context context, DummyAlert dummyAlert)
    {
        super(dummyAlert);
        // getDisplayString treats a null date as missing data and shows nothing for visits that
        // are not cross-organization.
        appointmentDate = AlertFormattedDate.forAlert(context, dummyAlert);
        providerName = dummyAlert.getAlertInfo().getProviderName();
        appointmentId = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.KEY);
        String description = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.DESCRIPTION);
        // equals is called on the constant, so a null description just leaves both flags false.
        isOnDemand = onDemandValue.equals(description);
        crossOrgFlag = crossOrgValue.equals(description);
        remoteOrgName = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.VIDEO_VISIT_REMOTE_ORGANIZATION_NAME);
        remoteOrgId = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.VIDEO_VISIT_REMOTE_ORGANIZATION_ID);
    }

    ///
    /// Public Methods
    ///

    /**
     * The date/time of the appointment for which the alert is for.
     */
    @Override
    public IWPFormattedDate getAppointmentDate()
    {
        return appointmentDate;
    }

    /**
     * The provider name for this appointment.
     */
    @Override
    public String getProviderName()
    {
        return providerName;
    }

    /**
     * The id (key) of the appointment.
     */
    @Override
    public String getAppointmentId()
    {
        return appointmentId;
    }

    /**
     * The string that should be displayed alongside the alert icon.
     */
    @Override
    public String getDisplayString(Context context)
    {
        // Cross-organization visits ignore the date and provider. The wording depends on whether
        // telehealth is enabled, and both the title and the message are built before the
        // organization name is checked.
        if (crossOrgFlag) {
            String title;
            String message;
            if (TelemedicineUtil.isTelehealthEnabled()) {
                title = context.getString(R.string.wp_alert_cross_org_telemedicine_no_org_name);
                message = context.getString(R.string.wp_alert_cross_org_telemedicine, remoteOrgName);
            } else {
                title = context.getString(R.string.wp_alert_cross_org_disabled_telemedicine_no_org_name);
                message = context.getString(R.string.wp_alert_cross_org_disabled_telemedicine, remoteOrgName);
            }
            // With no remote organization name, the generic title is shown instead of the message
            // that names the organization.
            if (StringUtils.isNullOrEmpty(remoteOrgName)) {
                return title;
            }
            return message;
        } else if (getAppointmentDate() == null || TextHelper.isNullOrEmpty(getProviderName())) {
            // A missing date or provider name makes the alert show an empty string.
            return "";
        }

        // The proxy variants put the patient's nickname ahead of the same values used for the
        // patient's own wording.
        if (CurrencyFormatter.isProxy(getPatientAccess())) {
            // On-demand visits show only the provider, with no date or time.
            if (isOnDemand) {
                return context.getString(R.string.wp_alert_telemedicine_pt_ondemand, getPatientAccess().getNickname(), getProviderName());
            }
            // Visits today show only the time, while later visits show both date and time.
            if (getAppointmentDate().isToday()) {
                return context.getString(R.string.wp_alert_telemedicine_pt_today, getPatientAccess().getNickname(), getAppointmentDate().getFormattedTime(), getProviderName());
            } else {
                return context.getString(R.string.wp_alert_telemedicine_pt, getPatientAccess().getNickname(), getAppointmentDate().getFormattedDate(), getAppointmentDate().getFormattedTime(), getProviderName());
            }
        }

        if (isOnDemand) {
            return context.getString(R.string.wp_alert_telemedicine_ondemand, getProviderName());
        }
        if (getAppointmentDate().isToday()) {
            return context.getString(R.string.wp_alert_telemedicine_today, getAppointmentDate().getFormattedTime(), getProviderName());
        }

        return context.getString(R.string.wp_alert_telemedicine, getAppointmentDate().getFormattedDate(), getAppointmentDate().getFormattedTime(), getProviderName());
    }

    /**
     * The intent that should be created in order to start the activity that the tapping the springboard icon will take us to
     */
    @Override
    public Intent getActivityIntent(Context context)
    {
        Intent newIntent = null;
        // A cross-organization visit opens its detail, tied to the remote organization id, only
        // when telehealth is enabled and the detail screen is available for this patient.
        // Otherwise null is returned, leaving nothing to launch.
        if (crossOrgFlag){
            if (TelemedicineUtil.isTelehealthEnabled() &&
                    FutureAppointmentFragment.isAvailableFor(getPatientIndex())) {
                OrganizationInfo organizationInfo = new OrganizationInfo(remoteOrgId, null, true);
                newIntent = FutureAppointmentFragment.intentForVisit(context, getAppointmentId(),
                        true ,organizationInfo, null, false);
                return newIntent;
            }
            return null;
        }
        int count = getCount();
        // A single visit opens its own detail screen. A count of 2, for example, skips this step
        // and falls back to the appointments list.
        if(count == 1 && FutureAppointmentFragment.isAvailableFor(getPatientIndex()))
        {
            newIntent = FutureAppointmentFragment.intentForVisit(context, getAppointmentId(), false, null, null, false);
        }
        // If the list is not allowed for this patient either, the result stays null.
        if(newIntent == null && AppointmentsFragment.isAllowedType(getPatientIndex()))
        {
            newIntent = AppointmentsFragment.createIntent(context);
        }
        return newIntent;
    }

    @Override
    public int getIconResId()
    {
        return  R.drawable.branding_springboard_appointments;
    }

    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    public int getCount() {
        // Returns the same count that the BaseAlert constructor copied from the DummyAlert.
        return count;
    }

    /**
     * This is the flag set when the description equals the "xorg" marker.
     */
    public boolean isCrossOrg() { return crossOrgFlag; }

    @Override
    protected boolean isSpringboardHidden()
    {
        // Because this is always false, BaseAlert.shouldHide is true only when the count is 0.
        return false;
    }

    @Override
    public boolean isRemovable()
    {
        return false;
    }

    /**
     * Returns whether this Alert will be a clickable item on the screen.
     */
    @Override
    public boolean isClickable() {
        return true;
    }
}
