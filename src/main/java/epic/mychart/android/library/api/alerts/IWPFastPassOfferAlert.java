package epic.mychart.android.library.api.alerts;

/**
 * An Alert for an offer of an earlier appointment
 */
@SuppressWarnings("unused")
public interface IWPFastPassOfferAlert extends IWPAlert {

    /**
     * @return The type of the appointment offered
     */
    String getAppointmentType();
}
