/*
 * Top-level reply of the mixed feed, a list of subjects that stays null if the JSON has no
 * Subjects key.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MixedFeedResponse {
    
    @SerializedName("Subjects")
    private List<MixedFeedSubject> subjects;

    public List<MixedFeedSubject> getSubjects() {
        return subjects;
    }
}
