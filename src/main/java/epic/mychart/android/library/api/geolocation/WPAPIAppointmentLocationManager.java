package epic.mychart.android.library.api.geolocation;

import android.content.Context;

/**
 * The API surface for monitoring the locations of the patient's appointments
 */
@SuppressWarnings("unused")
public final class WPAPIAppointmentLocationManager {
    /**
     * Private so the class is never instantiated; it only holds the callback interface.
     */
    private WPAPIAppointmentLocationManager() {
        // Prevent instantiation - this class has static members only
    }

    /**
     * An interface for being told when the user arrives at a monitored appointment
     */
    public interface IWPAppointmentArrivalCallback {
        /**
         * Called when the user arrives at the location of a monitored appointment.
         *
         * @param context     The Context in which the arrival was detected
         * @param appointment The appointment the user arrived for
         */
        void didArriveForMonitoredAppointment(Context context, IWPAppointment appointment);
    }
}
