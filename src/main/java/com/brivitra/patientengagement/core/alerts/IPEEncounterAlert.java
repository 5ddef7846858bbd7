package com.brivitra.patientengagement.core.alerts;

/**
 * An alert that also tracks a number of encounters
 */
public interface IPEEncounterAlert extends IPEAlert {
    /**
     * @return The number of encounters
     */
    int getEncounterCount();
}
