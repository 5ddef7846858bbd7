package epic.mychart.android.library.api.alerts;

/**
 * An Alert for appointments waiting to be scheduled
 */
@SuppressWarnings("unused")
public interface IWPSchedulingTicketAlert extends IWPAlert {
}
