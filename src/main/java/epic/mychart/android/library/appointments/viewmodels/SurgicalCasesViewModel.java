/*
 * Exposes one SurgicalCaseViewModel per surgical case of an appointment, each built with the
 * appointment's effective time zone. bind sets the observable to null when there are no cases, so
 * observers see either null or a non-empty list.
 */
package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;

import java.util.ArrayList;
import java.util.List;

public class SurgicalCasesViewModel implements AppointmentDetailItem {
    public final PEChangeObservable<List<SurgicalCaseViewModel>> surgicalCases = new PEChangeObservable<>(null);

    public SurgicalCasesViewModel() { }

    @Override
    public void setListener(Object listener) { }

    @Override
    public void bind(AppointmentWrapper appointmentWrapper) {
        Appointment appointment = appointmentWrapper.appointment;
        List<SurgicalCase> surgicalCaseList = appointment.getSurgicalCases();

        // Unlike the barcode and cancellation items, an appointment that does not qualify resets
        // the value to null here rather than keeping the previous one.
        if (!hasSurgicalCases(appointmentWrapper) || surgicalCaseList == null || surgicalCaseList.size() == 0) {
            surgicalCases.setValue(null);

            return;
        }

        List<SurgicalCaseViewModel> newSurgicalCases = new ArrayList<>();
        for (SurgicalCase surgicalCase : surgicalCaseList) {
            newSurgicalCases.add(new SurgicalCaseViewModel(surgicalCase, appointment.getEffectiveTimeZone()));
        }

        surgicalCases.setValue(newSurgicalCases);
    }

    public static boolean hasSurgicalCases(AppointmentWrapper wrapper) {
        List<SurgicalCase> surgicalCases = wrapper.appointment.getSurgicalCases();

        return surgicalCases != null && surgicalCases.size() > 0;
    }
}
