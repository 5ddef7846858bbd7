/*
 * Gson model for one medication: the name, the dose parts and the route and frequency shown on a
 * card, and a flag for inline education. It implements IInlineEducationSource, so the medication
 * itself is the source handed to the education view. The view is keyed by its ID and typed as
 * MEDICATIONS.
 */
package com.brivitra.patientengagement.medications.model;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.google.gson.annotations.SerializedName;

public class Medication implements IInlineEducationSource{
    @SerializedName("Name")
    private String name = "";

    @SerializedName("ID")
    private String medicationId = "";

    @SerializedName("IsPRN")
    private boolean isPrn = false;

    /**
     * Deserialized here, but no method of this class reads it.
     */
    @SerializedName("LinkedOrdersInfo")
    private LinkedOrdersInfo linkedOrdersInfo = null;

    @SerializedName("Dose")
    private String dose = "";

    @SerializedName("DoseUnits")
    private String doseUnits = "";

    @SerializedName("Route")
    private String route = "";

    @SerializedName("Frequency")
    private String frequency = "";

    /**
     * The adapter and the linked-group holder read this flag before they bind education views.
     */
    @SerializedName("HasEducationSource")
    private final boolean hasEducationSource;

    public Medication() {
        // assigned here rather than inline so the value set during deserialization is read back
        hasEducationSource = false;
    }

    public String getName() {
        return name;
    }

    public String getDose() {
        return dose;
    }

    public String getDoseUnits() {
        return doseUnits;
    }

    public String getRoute() {
        return route;
    }

    public String getFrequency() {
        return frequency;
    }

    public boolean hasEducationSource() {
        return hasEducationSource;
    }

    @Override
    public IInlineEducationSource.InlineEducationType getType() {
        return InlineEducationType.MEDICATIONS;
    }

    @Override
    public String getKey() {
        return medicationId;
    }
}
