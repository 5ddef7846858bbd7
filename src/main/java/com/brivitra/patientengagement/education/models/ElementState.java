/*
 * Carries the state of one element from a response: its id, its display name, the title-complete
 * flag with its assignment time, and a position index.
 */
package com.brivitra.patientengagement.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ElementState {
    @SerializedName("ElementId")
    private String elementId = "";

    public String getElementId() {
        return elementId;
    }

    @SerializedName("DisplayName")
    private String displayName = "";

    public String getDisplayName() {
        return displayName;
    }

    @SerializedName("IsTitleComplete")
    private boolean titleComplete;

    public boolean isTitleComplete() {
        return titleComplete;
    }

    public void setTitleComplete(boolean titleComplete) {
        this.titleComplete = titleComplete;
    }

    @SerializedName("TitleAssignedAt")
    private Date titleAssignedAt;

    public Date getTitleAssignedAt() {
        return titleAssignedAt;
    }

    /**
     * Starts at -1 and is changed by setIndex. Unlike the other fields, it has no SerializedName.
     */
    private int index = -1;
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
