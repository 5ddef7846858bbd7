package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.appointments.viewmodels.FutureDetailItemViewModel;

/**
 * An item view inside the get-ready section of the appointment details page. Each class is
 * created by reflection through a constructor that takes a single Context, then given the item's
 * view model.
 */
public interface VisitGuideDetailBindable {
    /**
     * Called right after reflective construction. The argument may be any
     * FutureDetailItemViewModel subtype.
     */
    void setViewModel(FutureDetailItemViewModel viewModel);
}
