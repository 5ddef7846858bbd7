/*
 * Holds a title key and a status string under the JSON names TitleKey and Status. Both values are
 * set only through the constructor.
 */
package com.brivitra.patientengagement.education.models;

import com.google.gson.annotations.SerializedName;

public class TitleStatus {
    @SerializedName("TitleKey")
    private String titleKey;

    @SerializedName("Status")
    private String status;

    public TitleStatus(String titleKey, String status) {
        this.titleKey = titleKey;
        this.status = status;
    }
}
