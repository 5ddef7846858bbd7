package com.brivitra.patientengagement.todo.component;

import com.brivitra.patientengagement.core.session.IPEPatient;

/**
 * A patient as the To Do component sees it: a patient that may be enrolled in the care companion
 * program, which always shows the To Do tab bar.
 */
public interface IPEToDoPatient extends IPEPatient {

    /**
     * @return true when the patient is enrolled in the care companion program
     */
    boolean isCareCompanionEnrolled();
}
