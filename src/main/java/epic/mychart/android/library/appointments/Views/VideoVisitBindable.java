package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailItem;

/**
 * A section view on the appointment details page. Each class is created by reflection through a
 * constructor that takes a single Context, then given the section's view model.
 */
public interface VideoVisitBindable {
    /**
     * The argument may be any AppointmentDetailItem, so implementations must check its type.
     */
    void setViewModel(AppointmentDetailItem viewModel);
}
