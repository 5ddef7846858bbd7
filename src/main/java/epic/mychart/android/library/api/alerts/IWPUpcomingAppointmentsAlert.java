package epic.mychart.android.library.api.alerts;

/**
 * An Alert for an upcoming appointment
 */
@SuppressWarnings("unused")
public interface IWPUpcomingAppointmentsAlert extends IWPAlert {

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

    /**
     * @return Whether the patient may tell the clinic of their arrival
     */
    boolean isUserInitiatedArrivalAllowed();
}
