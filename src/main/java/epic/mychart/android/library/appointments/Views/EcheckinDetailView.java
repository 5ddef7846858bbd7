/*
 * Turns the shared detail row into an eCheck-in action. A tap notifies the bound
 * AppointmentCheckInPresenter's listener after the base click handling. Both setters end in the
 * general override, which keeps the presenter only when the model has that type.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.viewmodels.AppointmentCheckInPresenter;
import epic.mychart.android.library.appointments.viewmodels.FutureDetailItemViewModel;

public class EcheckinDetailView extends FutureDetailItemView {
    private AppointmentCheckInPresenter echeckinViewModel;

    @Keep
    public EcheckinDetailView(final Context context) {
        super(context);
    }

    public EcheckinDetailView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public EcheckinDetailView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The base click handling runs first. The presenter is notified only if one was bound.
     */
    @Override
    protected void onActionClick() {
        super.onActionClick();
        if (echeckinViewModel != null) {
            echeckinViewModel.notifyListener();
        }
    }

    @Override
    public void setViewModel(final FutureDetailItemViewModel futureDetailItemViewModel) {
        super.setViewModel(futureDetailItemViewModel);
        // A model of another type leaves a previously held presenter in place.
        if (futureDetailItemViewModel instanceof AppointmentCheckInPresenter) {
            echeckinViewModel = (AppointmentCheckInPresenter) futureDetailItemViewModel;
        }
    }

    /**
     * The cast makes Java pick the FutureDetailItemViewModel overload. Without it the call would
     * resolve to this more specific method and recurse without end.
     */
    public void setViewModel(final AppointmentCheckInPresenter futureDetailItemViewModel) {
        setViewModel((FutureDetailItemViewModel) futureDetailItemViewModel);
    }
}
