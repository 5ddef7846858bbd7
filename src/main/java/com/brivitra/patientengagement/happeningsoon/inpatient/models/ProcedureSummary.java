/*
 * Holds a procedure summary that Gson reads from JSON: plain-text and HTML instructions, the
 * procedures, and the providers involved. The has* checks treat a missing list or string the same
 * as an empty one, so callers can test before reading. getUniqueProviders removes repeated
 * providers, comparing them by trimmed provider ID.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;

public class ProcedureSummary {
    @SerializedName("InstructionsPlainText")
    private String instructionsPlainText;
    @SerializedName("InstructionsHTML")
    private String instructionsHtml;
    @SerializedName("Procedures")
    private ArrayList<Procedure> procedures;
    @SerializedName("Providers")
    private ArrayList<EventProvider> providers;

    public Boolean hasProcedures() {
        boolean returnVal = false;
        if (this.procedures != null) {
            if (this.procedures.size() > 0)
                returnVal = true; // Got some.
        }
        return returnVal;
    }

    public Boolean hasProviders() {
        boolean returnVal = false;
        if (this.providers != null) {
            if (this.providers.size() > 0)
                returnVal = true; // Got some.
        }
        return returnVal;
    }

    public Boolean hasInstructions() {
        // One non-empty form is enough, so HTML-only or plain-text-only instructions both count.
        return !StringUtils.isNullOrEmpty(instructionsPlainText) || !StringUtils.isNullOrEmpty(instructionsHtml);
    }

    public String getInstructionsPlainText() {
        return instructionsPlainText;
    }

    public String getInstructionsHtml() {
        return instructionsHtml;
    }

    public ArrayList<Procedure> getProcedures() {
        return procedures;
    }

    /**
     * Keeps the first provider seen for each trimmed ID, in list order; for IDs " 12", "12 " and
     * "7" it returns the first and third providers. It reads the provider list directly, so it
     * expects the list to be present, which hasProviders reports.
     */
    public ArrayList<EventProvider> getUniqueProviders()
    {
        ArrayList<EventProvider> uniqueProviderList = new ArrayList<>();
        HashSet<String> uniqueProviderIDs = new HashSet<>();

        for (EventProvider provider : providers) {
            if(!uniqueProviderIDs.contains(provider.getProviderID())) {
                uniqueProviderList.add(provider);
                uniqueProviderIDs.add(provider.getProviderID());
            }
        }

        return uniqueProviderList;
    }
}
