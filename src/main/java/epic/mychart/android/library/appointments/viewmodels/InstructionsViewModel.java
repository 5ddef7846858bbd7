/*
 * Holds two observable values, a header and the patient instruction text, for the instructions
 * section of a future appointment or a surgical case. The surgical-case constructor, bind,
 * setHeaderAndInstructions and setFromAppointment each fill them from a different source.
 * InstructionText.create picks the text for an appointment, and hasAnyInstructions gives the same
 * yes-or-no answer without building it. The isFromSurgicalCase flag on each text is true only when
 * the text came from the non-plain instruction getter of the appointment or case.
 */
package epic.mychart.android.library.appointments.viewmodels;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.customobjects.TextProvider;

/**
 * View model holding the header and patient instructions of an appointment or surgical case.
 */
public class InstructionsViewModel implements FutureDetailItemViewModel {
    /**
     * A class to hold the instruction text and whether it comes from html
     */
    public static class InstructionText {
        /**
         * Either a fixed resource string or the raw instruction text wrapped as plain text; the
         * constructors here never pass null.
         */
        public final TextProvider text;
        public final boolean isFromSurgicalCase;

        private InstructionText(TextProvider text, boolean isFromSurgicalCase) {
            this.text = text;
            this.isFromSurgicalCase = isFromSurgicalCase;
        }

        /**
         * Checks in priority order: a surgery always gets the default surgery resource text, even
         * when it also has its own instructions, and otherwise HTML instructions win over plain
         * ones. Returns null only when neither string is non-empty, which is exactly the case in
         * which hasAnyInstructions returns false.
         */
        public static InstructionText create(Appointment appointment) {
            if(appointment.isSurgery()) {
                return new InstructionText(new TextProvider.ResourceText(R.string.wp_future_appointment_default_surgery_patient_instructions), false);
            } else if(!StringUtils.isNullOrEmpty(appointment.getHtmlPatientInstructions())) {
                return new InstructionText(new TextProvider.PlainText(appointment.getHtmlPatientInstructions()), true);
            } else if(!StringUtils.isNullOrEmpty(appointment.getPatientInstructions())) {
                return new InstructionText(new TextProvider.PlainText(appointment.getPatientInstructions()), false);
            } else {
                return null;
            }
        }
    }

    /**
     * Both observables start as null, and a null instructions value means there is nothing to
     * show.
     */
    public final PEChangeObservable<InstructionText> instructions = new PEChangeObservable<>(null);
    public final PEChangeObservable<TextProvider> header = new PEChangeObservable<>(null);

    /**
     * Create an empty view model.
     */
    public InstructionsViewModel() {}

    /**
     * Initialize a view model from a surgical case.
     * @param surgicalCase the surgical case
     */
    public InstructionsViewModel(SurgicalCase surgicalCase) {
        // The header is set even when the case has no instructions and instructions ends up null.
        header.setValue(new TextProvider.ResourceText(R.string.wp_appointment_surgical_instructions));

        if (!StringUtils.isNullOrEmpty(surgicalCase.getPatientInstructions())) {
            instructions.setValue(new InstructionText(new TextProvider.PlainText(surgicalCase.getPatientInstructions()), true));
        } else if (!StringUtils.isNullOrEmpty(surgicalCase.getPlainPatientInstructions())) {
            instructions.setValue(new InstructionText(new TextProvider.PlainText(surgicalCase.getPlainPatientInstructions()), false));
        } else {
            instructions.setValue(null);
        }
    }

    @Override
    public void setListener(Object listener) {
        //intentional
    }

    @Override
    public void bind(AppointmentHolder holder) {
        // With nothing to show, both observables keep what they held before, so a reused instance
        // still carries an earlier appointment's values.
        if(!isOfferWithInstructions(holder)) {
            return;
        }

        header.setValue(new TextProvider.ResourceText(R.string.wp_future_appointment_patient_instructions_header_title));
        instructions.setValue(InstructionText.create(holder.appointment));
    }

    /**
     * Set the header and instructions from the given appointment.
     * @param appointment the appointment
     */
    public void setHeaderAndInstructions(Appointment appointment) {
        // Unlike bind, the header here is the appointment's visit type rather than the fixed
        // instructions title.
        header.setValue(appointment.getVisitType());
        instructions.setValue(InstructionText.create(appointment));
    }

    /**
     * @param surgicalCase surgical case
     * @return true if surgicalcase has instructions
     */
    public static boolean hasInstructions(SurgicalCase surgicalCase){
        return !StringUtils.isNullOrEmpty(surgicalCase.getPatientInstructions()) || !StringUtils.isNullOrEmpty(surgicalCase.getPlainPatientInstructions());
    }

    /**
     * Set the instructions from an appointment
     * @param appointment the appointment
     */
    public void setFromAppointment(Appointment appointment) {
        // Uses the same HTML-then-plain order as create, but without the surgery default, and
        // leaves the header unchanged.
        if(!StringUtils.isNullOrEmpty(appointment.getHtmlPatientInstructions())) {
            instructions.setValue(new InstructionText(new TextProvider.PlainText(appointment.getHtmlPatientInstructions()), true));
        } else if(!StringUtils.isNullOrEmpty(appointment.getPatientInstructions())) {
            instructions.setValue(new InstructionText(new TextProvider.PlainText(appointment.getPatientInstructions()), false));
        } else {
            instructions.setValue(null);
        }
    }

    /**
     * Looks only at the holder's appointment.
     */
    public static boolean isOfferWithInstructions(AppointmentHolder holder) {
        return hasAnyInstructions(holder.appointment);
    }

    public static boolean hasAnyInstructions(Appointment appointment) {
        if(appointment.isSurgery()) {
            return true;
        } else if(!StringUtils.isNullOrEmpty(appointment.getHtmlPatientInstructions())) {
            return true;
        } else if(!StringUtils.isNullOrEmpty(appointment.getPatientInstructions())) {
            return true;
        } else {
            return false;
        }
    }


}
