/*
 * Shows a cancellation-request prompt for an appointment. bind sets the prompt resource text only
 * when canRequestCancellation passes; otherwise it leaves prompt unchanged.
 */
package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.TextProvider;

public class CancellationRequestViewModel implements AppointmentDetailItem {
    public final PEChangeObservable<TextProvider> prompt = new PEChangeObservable<>(null);

    public CancellationRequestViewModel() { }

    @Override
    public void setListener(Object listener) { }

    @Override
    public void bind(AppointmentWrapper appointmentWrapper) {
        if (!canRequestCancellation(appointmentWrapper)) return;


        prompt.setValue(new TextProvider.ResourceText(R.string.wp_appointment_cancellation_request_prompt));
    }

    public static boolean canRequestCancellation(AppointmentWrapper src) {
        Appointment appointment = src.appointment;
        // Admissions never get the prompt. For any other appointment the result is exactly whether
        // a cancel request has been sent.
        if (appointment.isAdmission()) return false;

        return appointment.isCancelRequestSent();
    }
}
