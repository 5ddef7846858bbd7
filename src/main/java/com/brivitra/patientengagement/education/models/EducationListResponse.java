/*
 * Wraps a response whose PatientEducationList field is read as a full EducationChapter tree.
 */
package com.brivitra.patientengagement.education.models;

import com.google.gson.annotations.SerializedName;

public class EducationListResponse {
    @SerializedName("PatientEducationList")
    private EducationChapter patientEducationList;

    public EducationChapter getPatientEducationList() {
        return patientEducationList;
    }
}
