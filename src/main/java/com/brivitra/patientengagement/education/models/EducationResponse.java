/*
 * Wraps a response whose PatientEducationList field is read as a flat ElementList.
 */
package com.brivitra.patientengagement.education.models;

import com.google.gson.annotations.SerializedName;

public class EducationResponse {
    @SerializedName("PatientEducationList")
    private ElementList patientEducationList;

    public ElementList getPatientEducationList() {
        return patientEducationList;
    }
}
