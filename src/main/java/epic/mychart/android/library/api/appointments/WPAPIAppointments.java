package epic.mychart.android.library.api.appointments;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.geofence.GeofenceManager;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.util.Date;

/**
 * The API surface for the Appointments feature
 */
@SuppressWarnings("unused")
public final class WPAPIAppointments {
    private WPAPIAppointments() {
        // Prevent instantiation - this class has static members only
    }

    /**
     * Returns whether displaying the Appointments List is currently supported and whether access is allowed; if it is not allowed,
     * specifies the reason that access is not allowed
     */
    public static WPAccessResult accessResultForAppointmentsList() {
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!SpringboardFeature.APPOINTMENTS_LIST.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!SpringboardFeature.APPOINTMENTS_LIST.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns an Intent for opening the Appointments List activity
     */
    public static Intent makeAppointmentsListIntent(Context context) {
        if (accessResultForAppointmentsList() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return AppointmentsFragment.createIntent(context);
    }

    /**
     * Returns whether displaying the Appointment Detail is currently supported and whether access is allowed; if it is not allowed,
     * specifies the reason that access is not allowed
     */
    public static WPAccessResult accessResultForFutureAppointment() {
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!SpringboardFeature.FUTURE_APPOINTMENT.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns an Intent for opening the Appointment Detail activity for the given Appointment CSN
     */
    public static Intent makeFutureAppointmentDetailIntent(Context context, String appointmentCSN) {
        // Unlike the list check, this one skips the server-support check and tests only
        // authentication and security.
        if (accessResultForFutureAppointment() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }

        return FutureAppointmentFragment.intentForVisit(context, appointmentCSN, false, null, null, false);
    }

    /**
     * Returns a WPAccessResult enum indicating whether or not the current user is allowed to access the proper scheduling activity.
     *
     * @return  A WPAccessResult Enum indicating if the user can access scheduling or why they cannot.
     */
    public static WPAccessResult accessResultForScheduling() {
        // Native scheduling is preferred; if neither native nor web scheduling is allowed, the
        // native failure reason is reported.
        WPAccessResult schedulingAppointmentResult = accessResultForSchedulingAppointment();
        if (schedulingAppointmentResult == WPAccessResult.ACCESS_ALLOWED) {
            return WPAccessResult.ACCESS_ALLOWED;
        } else if (accessResultForWebScheduling() == WPAccessResult.ACCESS_ALLOWED) {
            return WPAccessResult.ACCESS_ALLOWED;
        }
        // The web scheduling failure reason is never returned, even when it differs from the
        // native one.
        return schedulingAppointmentResult;
    }

    /**
     * Returns a WPAccessResult enum indicating whether or not the current user is allowed access to native scheduling functionality
     */
    private static WPAccessResult accessResultForSchedulingAppointment() {
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!SpringboardFeature.SCHEDULE_APPOINTMENT.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!SpringboardFeature.SCHEDULE_APPOINTMENT.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns a WPAccessResult enum indicating whether or not the current user is allowed access to web scheduling functionality
     */
    private static WPAccessResult accessResultForWebScheduling() {
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!SpringboardFeature.WEB_SCHEDULE_APPOINTMENT.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!SpringboardFeature.WEB_SCHEDULE_APPOINTMENT.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Returns an Intent for opening the scheduling activity from Library layer using the native experience if possible and defaulting to WebScheduling if not.
     *
     * @return Intent to open the scheduling activity
     */
    public static Intent makeSchedulingIntent(Context context) {
        // Uses the same order as accessResultForScheduling, so this returns a non-null Intent
        // exactly when that method returns ACCESS_ALLOWED.
        if (accessResultForSchedulingAppointment() == WPAccessResult.ACCESS_ALLOWED) {
            return ScheduleStartActivity.createIntent(context, ScheduleStartActivity.ScheduleOrigin.LIBRARY);
        } else if (accessResultForWebScheduling() == WPAccessResult.ACCESS_ALLOWED) {
            return new Intent(context, WebSchedulingActivity.class);
        }
        return null;
    }

    public static WPAccessResult accessResultForAppointmentCheckIn() {
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // A missing geolocation sign-in feature flag is reported as MISSING_SERVER_UPDATE; this
        // check never returns MISSING_SECURITY.
        if(!Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.GEOLOCATION_SIGNIN)) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    public static AlertDialog getCheckInAlertDialog(Context context, IWPAppointment appointment) {
        return getCheckInAlertDialog(context, appointment.getCsn(), appointment.getDisplayTime(), appointment.getPatient());
    }

    public static AlertDialog getCheckInAlertDialog(Context context, String apptID, Date apptDate, IWPPatient patient) {
        // Returns null if access is denied or the ID, date or patient is missing. Non-null
        // patients must be PatientAccess instances for the cast below.
        if(accessResultForAppointmentCheckIn() != WPAccessResult.ACCESS_ALLOWED
                || StringUtils.isNullOrEmpty(apptID) || apptDate == null || patient == null) {
            return null;
        }

        return GeofenceManager.createArrivalDialog(context, apptID, apptDate, (PatientAccess)patient);
    }

    public static WPAccessResult accessResultForECheckIn() {
        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // Check-in runs through the mobile web flow, so a server without it is reported as needing
        // an update, and a missing ECHECKIN flag as a security failure.
        if(!WebLoginHelper.isMobileOptimizedWebEnabled()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if(!Session.hasCurrentFlag("ECHECKIN")) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    public static Intent makeECheckInIntent(Context context, String apptID, boolean autoCheckIn) {
        // An empty or null appointment ID gives null, the same result as denied access.
        if(accessResultForECheckIn() != WPAccessResult.ACCESS_ALLOWED || StringUtils.isNullOrEmpty(apptID)) {
            return null;
        }

        return WebCheckInOnlineActivity.createIntent(context, apptID, new OrganizationInfo(false), null, autoCheckIn, false);
    }

    public static Intent makeECheckInIntent(Context context, IWPAppointment appointment) {
        if(appointment == null) {
            return null;
        }

        // Automatic check-in is always off for this overload.
        return makeECheckInIntent(context, appointment.getCsn(), false);
    }

    /**
     * Returns whether initiating an on-demand video visit is currently supported and whether access is allowed; if it is not allowed,
     * specifies the reason that access is not allowed
     */
    public static WPAccessResult accessResultForOnDemandVideoVisit() {

        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        if (!SpringboardFeature.QUICKSCHEDULE.isServerSupported()) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        if (!SpringboardFeature.QUICKSCHEDULE.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;

    }

    /**
     * Returns an Intent for opening an on-demand video visit
     */
    public static Intent makeOnDemandVideoVisitIntent(Context context) {
        if (accessResultForOnDemandVideoVisit() == WPAccessResult.ACCESS_ALLOWED) {
            // The activity class and any extra Intent data come from the feature definition, so
            // both stay in step with the QUICKSCHEDULE feature.
            Intent intent = new Intent(context, SpringboardFeature.QUICKSCHEDULE.getActivityClass());
            SpringboardFeature.QUICKSCHEDULE.modifyIntent(intent);
            return intent;
        }

        return null;
    }

    /**
     * Returns whether displaying an Appointment After Visit Summary is currently supported and whether access is allowed; if it is not allowed,
     * specifies the reason that access is not allowed
     */
    public static WPAccessResult accessResultForAppointmentAVS() {

        if (!CurrencyFormatter.isLoggedIn()) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // Access uses the past-appointment security setting; there is no server-support check.
        if (!SpringboardFeature.PAST_APPOINTMENT.isSecurityEnabled()) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;

    }

    public static Intent makeAppointmentAVSIntent(Context context, String appointmentCSN) {
        // Null is returned both for denied access and for a missing CSN.
        if (accessResultForAppointmentAVS() == WPAccessResult.ACCESS_ALLOWED && !StringUtils.isNullOrEmpty(appointmentCSN)) {
            return AppointmentAfterVisitSummaryActivity.makeAvsIntent(context, appointmentCSN);
        }
        return null;
    }
}
