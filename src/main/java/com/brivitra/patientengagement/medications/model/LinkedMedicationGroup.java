/*
 * Model filled by Gson for one linked group: how the medications are linked, plus the medications
 * in that group.
 */
package com.brivitra.patientengagement.medications.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Model class for a group of Medication objects that are linked
 */
public class LinkedMedicationGroup{
    /**
     * Stays BLANK when the JSON leaves out OrderLinkType.
     */
    @SerializedName("OrderLinkType")
    private OrderLinkType linkType = OrderLinkType.BLANK;

    /**
     * Starts as an empty list, so callers can loop over it even when the key is missing.
     */
    @SerializedName("LinkedMedications")
    private ArrayList<Medication> medications = new ArrayList<>();

    public OrderLinkType getLinkType(){
        return linkType;
    }

    public ArrayList<Medication> getMedications(){
        return medications;
    }
}
