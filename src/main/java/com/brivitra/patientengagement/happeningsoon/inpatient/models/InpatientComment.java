/*
 * Holds one comment text that Gson reads from the "Comments" JSON field; it is exposed read-only.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.google.gson.annotations.SerializedName;

public class InpatientComment {
    @SerializedName("Comments")
    private String comments;

    public String getComments() {
        return comments;
    }
}
