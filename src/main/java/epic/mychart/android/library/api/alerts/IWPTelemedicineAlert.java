package epic.mychart.android.library.api.alerts;

/**
 * An Alert for a telemedicine visit
 */
@SuppressWarnings("unused")
public interface IWPTelemedicineAlert extends IWPAlert {

    /**
     * @return The date of the appointment
     */
    IWPFormattedDate getAppointmentDate();

    /**
     * @return The name of the provider
     */
    String getProviderName();

    /**
     * @return The ID of the appointment
     */
    String getAppointmentId();
}
