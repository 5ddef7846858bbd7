/*
 * Turns an appointment into a timed geofence and reacts when the device dwells inside it. The
 * constructor derives the fence id, time window, display time and radius from the appointment, and
 * keeps the csn and patient id. The JSON constructor and populateJson carry those two fields
 * alongside the TimedGeofence fields. onTriggered checks location permission, then the
 * organization, then whether the app is logged in and active. It then shows a dialog, sends an
 * ordered broadcast or posts a notification.
 */
package epic.mychart.android.library.geofence;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.geolocation.IWPAppointment;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.NotificationHelper;
import epic.mychart.android.library.utilities.PermissionHelper;
import epic.mychart.android.library.utilities.Session;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Timed geofence around an appointment's location; when triggered it shows an arrival dialog,
 * sends an arrival broadcast or shows a notification.
 */
public class AppointmentGeofence extends TimedGeofence implements IWPAppointment
{
    /**
     * Never null after construction: an empty string stands in when the appointment or the stored
     * JSON has no csn.
     */
    private String csn;
    private String wprId;

    @Override
    public IWPPatient getPatient()
    {
        return getPatientAccess();
    }

    /**
     * Constructor for {@code AppointmentGeofence}
     * @param appointment - The appointment to create a geofence for.
     * @param wprId - The id of the patient for the appointment.
     */
    public AppointmentGeofence(Appointment appointment, String wprId)
    {
        // The window runs from computeArrivalWindowStart to the appointment time. For example, an
        // appointment at 10:00 with arrival at 9:45 gives 9:15 to 10:00. The display time is the
        // arrival time only when check-in is available; a null display time falls back to the end
        // time in TimedGeofence. The radius is raised to at least 100 meters and the dwell delay
        // defaults to one minute in Geofence.
        super(buildFenceId(BrandingStrings.getCurrentKey(), appointment),
              BrandingStrings.getCurrentKey(),
              appointment.getLatLng(),
              computeArrivalWindowStart(appointment),
              appointment.getDateTime(),
              appointment.isCheckInAvailable() ?
                      appointment.getArrivalDateTime() : appointment.getDateTime(),
              appointment.getSearchRadius());

        if (!StringUtils.isNullOrEmpty(appointment.getCsn()))
        {
            csn = appointment.getCsn();
        }
        else
        {
            csn = "";
        }

        if (!StringUtils.isNullOrEmpty(wprId))
        {
            this.wprId = wprId;
        }
        else
        {
            this.wprId = "";
        }
    }

    public AppointmentGeofence(String fenceId, JSONObject fenceJson)
    {
        super(fenceId, fenceJson);

        try
        {
            // Both fields share one try, so a missing wprId also resets an already parsed csn to
            // an empty string.
            csn = fenceJson.getString("fence.csn");
            wprId = fenceJson.getString("fence.wprId");
        }
        catch (Exception e)
        {
            csn = "";
            wprId = "";
        }
    }

    @Override
    public FenceType getFenceType()
    {
        return FenceType.APPOINTMENT;
    }

    @Override
    public String getCsn()
    {
        return csn;
    }

    public String getWprId()
    {
        return wprId;
    }

    public PatientAccess getPatientAccess()
    {
        // Looked up in Session on every call, so the result follows the current session state
        // rather than the state when the fence was built.
        return Session.getPatientAccessByAccountId(wprId);
    }

    @Override
    public Date getStartTime()
    {
        // endTime holds the appointment time from the constructor, so this reports the appointment
        // start rather than the fence window start, which getFenceStartTime returns.
        return endTime;
    }

    @Override
    public Date getDisplayTime()
    {
        return (displayTime == null) ? endTime : displayTime;
    }

    /**
     * Builds the geofencing request for appointments, which expires after one week.
     */
    @Override
    com.google.android.gms.location.Geofence buildGeofencingRequest()
    {
        // Same request as the base class plus an expiration. 60*60*24*1000 fits in an int, and the
        // trailing 7L makes the final product a long: 604,800,000 ms, seven days. Notification
        // responsiveness is 30,000 ms.
        return new com.google.android.gms.location.Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(5)
                .setCircularRegion(location.latitude,
                   location.longitude,
                   radius)
                .setLoiteringDelay(delay)
                .setNotificationResponsiveness(30000)
                .setExpirationDuration(60 * 60 * 24 * 1000 * 7L) // one week
                .build();
    }

    @Override
    public void onTriggered(Context context)
    {
        // Without fine location permission the trigger is dropped silently, with no dialog,
        // broadcast or notification.
        boolean hasPermission = PermissionHelper.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if(!hasPermission)
        {
            return;
        }

        // Repeats only the organization part of the validity test; the time window check in
        // TimedGeofence.isValidForCurrentOrg is not applied here.
        if ((BrandingStrings.getCurrentKey() == null) || TextUtils.equals(BrandingStrings.getCurrentKey(), orgId))
        {
            if (MyChartManager.isAppLoggedInAndActive())
            {
                // A dialog needs an activity context; any other context, such as a receiver's,
                // gets an ordered broadcast carrying the fence type instead.
                if (context instanceof AppCompatActivity || context instanceof Activity)
                {
                    // show the arrival dialog in the foreground activity
                    androidx.appcompat.app.AlertDialog arrivalDialog = GeofenceManager.createArrivalDialog(context, getCsn(), getFenceDisplayTime(), getPatientAccess());
                    // A null dialog means nothing is shown for this trigger.
                    if (arrivalDialog != null)
                    {
                        arrivalDialog.show();
                    }
                }
                else {
                    sendBroadcast("epic.mychart.android.library.geofence.ARRIVED", context);
                }
            }
            else
            {
                // otherwise, we should display a notification
                NotificationHelper.showSimpleNotification(context,
                                                          context.getString(R.string.app_name),
                                                          context.getString(R.string.wp_geofence_correct_time_dwell_message),
                                                          199,
                                                          getOrgId(),
                                                          PendingIntent.FLAG_UPDATE_CURRENT);
                // Clears prompt suppression only on the logged-out notification path, not after a
                // dialog or broadcast.
                GeofenceManager.setPromptSuppressed(false);
            }
        }
        else
        {
            // the fence belongs to another organization than the current one
            NotificationHelper.showSimpleNotification(context,
                                                      context.getString(R.string.app_name),
                                                      context.getString(R.string.wp_geofence_wrong_provider_error),
                                                      199,
                                                      getOrgId(),
                                                      PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    @Override
    protected void populateJson()
    {
        // The base call rebuilds json first; if it failed, json is null and these fields are
        // skipped. getEncryptedJson then returns an empty string.
        super.populateJson();

        if (json != null)
        {
            try
            {
                json.put("fence.csn", csn);
                json.put("fence.wprId", wprId);
            }
            catch (JSONException e)
            {
                // Discards the partly filled object, so a fence is never stored without its csn
                // and patient id.
                json = null;
            }
        }
    }

    /**
     * Computes the start of the "Arrived At Appointment" timeframe: 30 minutes before the arrival
     * time if it is set and earlier than the appointment time, otherwise 30 minutes before the
     * appointment time.
     */
    private static Date computeArrivalWindowStart(Appointment appointment)
    {
        Calendar arrivalWindowStart = Calendar.getInstance();

        // An arrival time at or after the appointment time is ignored. An appointment at 10:00
        // with arrival 10:05 or none starts the window at 9:30.
        if ((appointment.getArrivalDateTime() != null) && appointment.getArrivalDateTime().before(appointment.getDateTime()))
        {
            // only use this time as the arrival time if the appointment has this time defined
            // AND if it is before the appointment startTime
            arrivalWindowStart.setTime(appointment.getArrivalDateTime());
        }
        else
        {
            arrivalWindowStart.setTime(appointment.getDateTime());
        }
        arrivalWindowStart.add(Calendar.MINUTE, -30);

        return arrivalWindowStart.getTime();
    }

    /**
     * Creates an identifier based on the org and appointment csn.
     */
    private static String buildFenceId(String orgId, Appointment appointment)
    {
        // Joins the org key and csn with a pipe; key "abc" and csn "123" give "abc|123". Java
        // string concatenation turns a null key or csn into "null".
        return orgId + "|" + appointment.getCsn();
    }
}
