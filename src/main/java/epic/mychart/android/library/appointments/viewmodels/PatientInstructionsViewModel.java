/*
 * Builds the patient-instructions section for a composite appointment: a header and one
 * InstructionsViewModel for each appointment that has instructions. hasInstructions decides
 * whether the section applies. bind repeats that check, then adds the parent appointment's
 * instructions first and each component's after it, in list order. The section raises no events.
 */
package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.ListUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.TextProvider;

import java.util.ArrayList;
import java.util.List;

public class PatientInstructionsViewModel implements FutureDetailItemViewModel {
    public final PEChangeObservable<TextProvider> header = new PEChangeObservable<>(null);
    public final PEChangeObservable<List<InstructionsViewModel>> instructions = new PEChangeObservable<>(null);

    @Override
    public void bind(AppointmentHolder appointmentHolder) {
        // Requires components, at least one of which has instructions; an appointment with only
        // its own instructions and no components gets nothing here.
        if(!hasInstructions(appointmentHolder)) {
            return;
        }
        header.setValue(new TextProvider.ResourceText(R.string.wp_future_appointment_patient_instructions_header_title));
        List<InstructionsViewModel> vmList = new ArrayList<>();
        if(InstructionsViewModel.hasAnyInstructions(appointmentHolder.appointment)) {
            InstructionsViewModel primaryVM = new InstructionsViewModel();
            // The parent entry is filled with setFromAppointment and comes first; the component
            // entries below use setHeaderAndInstructions instead.
            primaryVM.setFromAppointment(appointmentHolder.appointment);
            vmList.add(primaryVM);
        }
        List<Appointment> components = appointmentHolder.appointment.getComponentAppointments();
        for(Appointment component : components) {
            if(InstructionsViewModel.hasAnyInstructions(component)) {
                InstructionsViewModel componentVM = new InstructionsViewModel();
                componentVM.setHeaderAndInstructions(component);
                vmList.add(componentVM);
            }
        }
        this.instructions.setValue(vmList);
    }

    /**
     * Left empty because this section has no events to report.
     */
    @Override
    public void setListener(Object o) {

    }

    public static boolean hasInstructions(final AppointmentHolder appointmentHolder) {
        Appointment appointment = appointmentHolder.appointment;
        if(!appointment.hasComponentAppointments()) {
            return false;
        }
        return ListUtil.exists(appointment.getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
            @Override
            public boolean test(Appointment item) {
                return InstructionsViewModel.hasAnyInstructions(item);
            }
        });
    }
}
