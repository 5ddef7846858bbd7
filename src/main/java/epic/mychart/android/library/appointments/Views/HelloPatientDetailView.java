/*
 * Extends the base detail row so that its action button clicks are forwarded. Binding keeps the
 * item when it is a HelloPatientViewModel, and the overridden click hook calls that model's
 * onButtonClicked.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.viewmodels.FutureDetailItemViewModel;
import epic.mychart.android.library.appointments.viewmodels.HelloPatientViewModel;

/**
 * Displays the Hello Patient detail view within Future Appointment details.
 */
public class HelloPatientDetailView extends FutureDetailItemView implements VisitGuideDetailBindable {
    private HelloPatientViewModel patientViewModel;

    @Keep
    public HelloPatientDetailView(Context context) {
        super(context);
    }

    public HelloPatientDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HelloPatientDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Handle the action button of this view being clicked
     */
    @Override
    protected void onActionClick() {
        // Clicks that come before any HelloPatientViewModel has been bound do nothing.
        if (patientViewModel != null) {
            patientViewModel.onButtonClicked();
        }
    }

    @Override
    public void setViewModel(FutureDetailItemViewModel item) {
        // The base class subscribes the text and button state first. The model is stored only when
        // it is a HelloPatientViewModel; otherwise the previously stored one is kept and keeps
        // receiving clicks.
        super.setViewModel(item);
        if (item instanceof HelloPatientViewModel) {
            this.patientViewModel = (HelloPatientViewModel) item;
        }
    }
}
