/*
 * Top-level Gson model for one encounter's medications. It splits them into scheduled and PRN, and
 * into single and linked groups. Every list starts empty, so the getters return a list even for
 * keys missing from the JSON, and the adapter can call isEmpty on each one.
 */
package com.brivitra.patientengagement.medications.model.encounter;

import com.brivitra.patientengagement.medications.model.LinkedMedicationGroup;
import com.brivitra.patientengagement.medications.model.Medication;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Model class for medications
 *
 */

public class EncounterMedications{
    /**
     * False unless the JSON sets it.
     */
    @SerializedName("PossibleFilter")
    private boolean possibleFilter = false;

    @SerializedName("Medications")
    private ArrayList<Medication> medications = new ArrayList<>();

    @SerializedName("LinkedMedications")
    private ArrayList<LinkedMedicationGroup> linkedMedications = new ArrayList<>();

    @SerializedName("PRNMedications")
    private ArrayList<Medication> prnMedications = new ArrayList<>();

    @SerializedName("LinkedPRNMedications")
    private ArrayList<LinkedMedicationGroup> linkedPrnMedications = new ArrayList<>();

    /**
     * True if any one of the four lists has an entry. A response with only linked PRN groups still
     * counts as having medications.
     */
    public boolean hasAnyMedications(){
        return !medications.isEmpty() || !linkedMedications.isEmpty() || !prnMedications.isEmpty() || !linkedPrnMedications.isEmpty();
    }

    public boolean isPossibleFilter(){
        return possibleFilter;
    }

    /**
     * The getters return the model's own lists, so any change a caller makes shows up here.
     */
    public ArrayList<Medication> getMedications(){
        return medications;
    }

    public ArrayList<LinkedMedicationGroup> getLinkedMedications(){
        return linkedMedications;
    }

    public ArrayList<Medication> getPrnMedications(){
        return prnMedications;
    }

    public ArrayList<LinkedMedicationGroup> getLinkedPrnMedications(){
        return linkedPrnMedications;
    }
}
