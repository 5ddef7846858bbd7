package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.alerts.IPEAlert;

import java.util.List;

/**
 * Interface representing a patient with access to the patient-specific details
 */
public interface IPEPatient extends IPEPerson {
    //region public methods

    /**
     * Returns the family name of the patient.
     * @return The family name of the patient of type String.
     */
    String getFamilyName();

    /**
     * Returns the patient key of the patient.
     * @return The key identifying the patient of type String.
     */
    String getPatientKey();

    /**
     * Returns whether the patient record is active.
     * @return true if active; otherwise false.
     */
    boolean isActive();

    /**
     * Returns whether the current patient is in a proxy status.
     * @return true if proxy; otherwise false.
     */
    boolean isProxy();

    /**
     * Returns whether the patient has the specified permission.
     * @param permissionName The name of the permission to evaluate.
     * @return true if the patient has the permission; otherwise false.
     */
    boolean isAllowedFor(String permissionName);

    /**
     * Sets the display label of the patient.
     * @param displayLabel String value that will be used as the patient label when displayed.
     */
    void setDisplayLabel(String displayLabel);

    /**
     * Sets the encounter the patient is being viewed in, replacing the encounters stored for the
     * patient in ContextProvider.
     * @param encounter The selected encounter, or null to clear the patient's encounters.
     */
    default void setSelectedEncounter(IPEEncounter encounter){
        ContextProvider.getInstance().setSelectedEncounter(this, encounter);
    }

    /**
     * Gets the patient's alerts.
     * @return A list of IPEAlerts.
     */
    List<? extends IPEAlert> getAlerts();
    //endregion
}
