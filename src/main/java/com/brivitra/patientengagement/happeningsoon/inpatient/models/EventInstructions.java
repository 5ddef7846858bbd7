/*
 * Gson model of an event's instructions, patient notes, visit type names, procedures and
 * providers. The has methods report whether each optional part is present so a caller can skip
 * empty sections, and getUniqueProviders returns the provider list with repeated ids removed.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class EventInstructions {

    @SerializedName("InstructionsHTML")
    private String instructionsHtml;

    @SerializedName("InstructionsPlainText")
    private String instructionsPlainText;

    @SerializedName("PatientNotes")
    private String patientNotes;

    @SerializedName("VisitTypeNames")
    private ArrayList<String> visitTypeNames;

    @SerializedName("Procedures")
    private ArrayList<Procedure> procedures;

    @SerializedName("Providers")
    private ArrayList<EventProvider> providers;

    /**
     * The three list checks treat null and empty alike: a null list and a list of size 0 both give
     * false.
     */
    public Boolean hasVisitTypeNames() {
        return visitTypeNames != null && visitTypeNames.size() > 0;
    }

    public Boolean hasProcedures() {
        return procedures != null && procedures.size() > 0;
    }

    public Boolean hasProviders() {
        return providers != null && providers.size() > 0;
    }

    public boolean hasPatientNotes() {
        return !StringUtils.isNullOrEmpty(patientNotes);
    }

    /**
     * True when either the plain-text or the HTML form is non-empty; one of them is enough.
     */
    public boolean hasInstructions() {
        return !StringUtils.isNullOrEmpty(instructionsPlainText) || !StringUtils.isNullOrEmpty(instructionsHtml);
    }

    public String getInstructionsPlainText() {
        return instructionsPlainText;
    }

    public String getInstructionsHtml() {
        return instructionsHtml;
    }

    public String getPatientNotes() {
        return patientNotes;
    }

    public ArrayList<String> getVisitTypeNames() {
        return visitTypeNames;
    }

    public ArrayList<Procedure> getProcedures() {
        return procedures;
    }

    /**
     * Keeps the first provider seen for each provider ID and preserves order, so IDs A, B, A yield
     * A, B. The providers list must be non-null here, which hasProviders reports.
     */
    public ArrayList<EventProvider> getUniqueProviders() {
        ArrayList<EventProvider> uniqueProviders = new ArrayList<>();
        Set<String> uniqueProviderIds = new HashSet<>();
        for (EventProvider provider : providers) {
            if(uniqueProviderIds.contains(provider.getProviderID())) {
                continue;
            }

            uniqueProviders.add(provider);
            uniqueProviderIds.add(provider.getProviderID());
        }
        return uniqueProviders;
    }
}
