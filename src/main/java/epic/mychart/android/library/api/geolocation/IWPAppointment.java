package epic.mychart.android.library.api.geolocation;

import epic.mychart.android.library.api.patient.IWPPatient;

import java.util.Date;

/**
 * An IWPAppointment is an appointment whose location is monitored so the patient can be told of
 * their arrival.
 */
public interface IWPAppointment {
    /**
     * @return The patient the appointment is for
     */
    IWPPatient getPatient();

    /**
     * @return The contact serial number of the appointment
     */
    String getCsn();

    /**
     * @return The date and time of the appointment
     */
    Date getStartTime();

    /**
     * @return The date and time to show for the appointment (the arrival time when check-in is available)
     */
    Date getDisplayTime();
}
