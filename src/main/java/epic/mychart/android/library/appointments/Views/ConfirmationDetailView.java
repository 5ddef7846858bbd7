/*
 * Turns the shared detail row into a confirmation action. setViewModel keeps a typed reference
 * only when the model is an AppointmentConfirmViewModel, and a tap forwards to its confirm call
 * after the base click handling has run.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.viewmodels.AppointmentConfirmViewModel;
import epic.mychart.android.library.appointments.viewmodels.FutureDetailItemViewModel;

public class ConfirmationDetailView extends FutureDetailItemView {
    private AppointmentConfirmViewModel confirmationViewModel;

    @Keep
    public ConfirmationDetailView(final Context context) {
        super(context);
    }

    public ConfirmationDetailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmationDetailView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The base handling always runs. confirm is added only when a matching model was bound.
     */
    @Override
    protected void onActionClick() {
        super.onActionClick();
        if (confirmationViewModel != null) {
            confirmationViewModel.confirm();
        }
    }

    @Override
    public void setViewModel(final FutureDetailItemViewModel futureDetailItemViewModel) {
        super.setViewModel(futureDetailItemViewModel);

        // A model of another type leaves any earlier confirmation model in place, so a later tap
        // would still confirm that one.
        if (futureDetailItemViewModel instanceof AppointmentConfirmViewModel) {
            confirmationViewModel = (AppointmentConfirmViewModel) futureDetailItemViewModel;
        }
    }
}
