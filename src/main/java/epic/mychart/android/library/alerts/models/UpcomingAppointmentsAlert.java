/*
 * Models an upcoming appointments alert, reading at construction a formatted appointment date, the
 * provider name, the appointment id and whether user-initiated arrival is allowed. A Context is
 * needed because the date is built from it. The row text is chosen in three stages: an arrival
 * prompt first, then legacy wording when details are missing, then a detailed form picked by proxy
 * access, provider presence and whether the date is today. Tapping opens the single appointment
 * when possible and otherwise the appointments list.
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
import epic.mychart.android.library.api.alerts.IWPUpcomingAppointmentsAlert;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Alert model for the Upcoming Appointments alert type.
 */
public class UpcomingAppointmentsAlert extends BaseAlert implements IWPUpcomingAppointmentsAlert {
    private AlertFormattedDate appointmentDate;
    private String providerName;
    private String appointmentId;
    private boolean userInitiatedArrivalAllowed;

    public UpcomingAppointmentsAlert(Context context, DummyAlert dummyAlert) {
        super(dummyAlert);
        // getDisplayString checks this value for null before formatting it and treats a null date
        // as a legacy alert.
        appointmentDate = AlertFormattedDate.forAlert(context, dummyAlert);
        providerName = dummyAlert.getAlertInfo().getProviderName();
        appointmentId = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.KEY);
        String allowed = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.IS_USER_INITIATED_ARRIVAL_ALLOWED);
        // Any non-empty value counts as allowed; a missing or empty field means arrival is not
        // offered.
        userInitiatedArrivalAllowed = !TextHelper.isNullOrEmpty(allowed);
    }

    /**
     * Get the appointment date as a formatted date.
     * @return The appointment date as a formatted date.
     */
    @Override
    public IWPFormattedDate getAppointmentDate() {
        return appointmentDate;
    }

    /**
     * Get the provider name for the appointment.
     * @return The provider name for the appointment.
     */
    @Override
    public String getProviderName() {
        return providerName;
    }

    /**
     * Get the appointment DAT.
     * @return The appointment DAT.
     */
    @Override
    public String getAppointmentId() {
        return appointmentId;
    }

    /**
     * If user initiated arrival is allowed for this appointment
     * @return boolean whether arrival is allowed.
     */
    @Override
    public boolean isUserInitiatedArrivalAllowed() {
        return userInitiatedArrivalAllowed;
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    public String getDisplayString(Context context) {
        if (isUserInitiatedArrivalAllowed() && getAppointmentDate() != null)
        {
            // The arrival text needs the appointment date; without one the legacy wording below
            // is used instead.
            String time = getAppointmentDate().getFormattedTime();
            // The arrival prompt uses only the formatted time, not the date or the provider, and
            // ignores the count and proxy access.
            return context.getString(R.string.wp_appointment_arrival_is_user_initiated_arrival_allowed_alert, time);
        }

        // A count of -1, like a missing date, sends the alert down the legacy path below.
        int count = getCount();

        // Either a null date or a count of -1 selects the legacy wording, which passes no date or
        // provider; the proxy form still adds the nickname.
        if ((getAppointmentDate() == null) || (count == -1)) {
            // Legacy alert without appointment details
            if (CurrencyFormatter.isProxy(getPatientAccess())) {
                return context.getResources()
                        .getQuantityString(R.plurals.wp_alert_upcomingappointment_pt_2010,
                                count, getPatientAccess().getNickname());
            } else {
                return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_2010, count);
            }
        } else {
            // Otherwise, the largest set of data is returned back.
            if (CurrencyFormatter.isProxy(getPatientAccess())) {
                // In the proxy branch every string starts with the nickname. The today forms drop
                // the formatted date and the no-provider forms drop the provider name, which gives
                // four variants.
                if (!StringUtils.isNullOrEmpty(getProviderName())) {
                    if (getAppointmentDate().isToday()) {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt_today,
                                count, getPatientAccess().getNickname(), getProviderName());
                    } else {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt, count,
                                getPatientAccess().getNickname(), getAppointmentDate().getFormattedDate(), getProviderName());
                    }
                } else {
                    if (getAppointmentDate().isToday()) {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt_today_no_provider,
                                count, getPatientAccess().getNickname());
                    } else {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_pt_no_provider,
                                count, getPatientAccess().getNickname(), getAppointmentDate().getFormattedDate());
                    }
                }
            } else {
                // These are the same four variants as the proxy branch, without the nickname. For
                // example, a non-proxy alert for today with a provider uses the today string with
                // only the provider name as its argument.
                if (!StringUtils.isNullOrEmpty(getProviderName())) {
                    if (getAppointmentDate().isToday()) {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_today,
                                count, getProviderName());
                    } else {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment, count,
                                getAppointmentDate().getFormattedDate(), getProviderName());
                    }
                } else {
                    if (getAppointmentDate().isToday()) {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_today_no_provider,
                                count);
                    } else {
                        return context.getResources().getQuantityString(R.plurals.wp_alert_upcomingappointment_no_provider,
                                count, getAppointmentDate().getFormattedDate());
                    }
                }
            }
        }
    }

    @Override
    public Intent getActivityIntent(Context context) {
        Intent intent = null;
        // The detail screen for the single appointment is tried only when there is exactly one
        // alert and that screen is available for this patient index.
        if ((getCount() == 1) && (FutureAppointmentFragment.isAvailableFor(getPatientIndex()))) {
            intent = FutureAppointmentFragment.intentForVisit(context, getAppointmentId(), false, null, null, false);
        }

        // Falls back to the appointments list when the detail intent was not made or came back
        // null; if the list is not allowed either, null is returned.
        if ((intent == null) && (AppointmentsFragment.isAllowedType(getPatientIndex()))) {
            intent = AppointmentsFragment.createIntent(context);
        }

        return intent;
    }

    @Override
    protected boolean isSpringboardHidden() {
        return false;
    }

    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }
}
