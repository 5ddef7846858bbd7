/*
 * Holds one node of the education tree as read from JSON, with its children, its history of read
 * states and a title-complete flag. The current read state is the last status entry. Completion is
 * the share of direct Point children that count as complete, and nested elements are worked out
 * recursively. The package-private constructors and addChild let EducationChapter build an extra
 * grouping node in code.
 */
package com.brivitra.patientengagement.education.models;

import com.brivitra.patientengagement.education.enums.ElementLevel;
import com.brivitra.patientengagement.education.enums.ReadStatus;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EducationElement {
    @SerializedName("ElementId")
    private String elementId = "";

    @SerializedName("EncryptedElementId")
    private String encryptedElementId = "";

    @SerializedName("IsTitleComplete")
    private boolean isTitleComplete;

    public String getElementId() {
        return elementId;
    }

    @SerializedName("DisplayName")
    private String displayName = "";

    public String getDisplayName() {
        return displayName;
    }

    @SerializedName("ChildEducationElements")
    private List<EducationElement> childElements;

    public List<EducationElement> getChildElements() {
        return childElements;
    }

    @SerializedName("ElementKey")
    private String elementKey;

    public String getElementKey() {
        return elementKey;
    }

    /**
     * Entries are kept in order; getReadState treats the last one as the current state.
     */
    @SerializedName("StatusList")
    private List<StatusEntry> statusList = new ArrayList<StatusEntry>();

    public List<StatusEntry> getStatusList() {
        return statusList;
    }

    /**
     * The level is worked out on each call by ElementLevel.fromElement and is not stored.
     */
    public ElementLevel getElementType() {
        return ElementLevel.fromElement(this);
    }

    public ReadStatus getReadState() {
        // With no entries, a Title whose isTitleComplete flag is set counts as Done, and anything
        // else counts as Unread.
        if (statusList.size() == 0) {
            return (getElementType() == ElementLevel.Title && isTitleComplete) ? ReadStatus.Done : ReadStatus.Unread;
        }
        return statusList.get(statusList.size() - 1).getStatus();
    }

    EducationElement() {
    }

    EducationElement(String displayName) {
        this.displayName = displayName;
    }

    void addChild(EducationElement element) {
        if (childElements == null) {
            childElements = new ArrayList<>();
        }
        childElements.add(element);
    }

    boolean hasChildren() {
        return childElements != null && childElements.size() > 0;
    }

    public float getCompletionFraction() {
        // Only direct Point children count. With 4 Points of which 3 are complete, the result is 3
        // / 4 = 0.75. With no Points the result is 0, so there is no division by zero.
        int pointCount = countPointElements();
        if (pointCount == 0) {
            return 0.0f;
        }
        return (float) countCompletedPoints() / pointCount;
    }

    private int countPointElements() {
        if (childElements == null || childElements.size() == 0) {
            return 0;
        }

        int count = 0;
        for (EducationElement elem : childElements) {
            if (elem.getElementType() == ElementLevel.Point) {
                count++;
            }
        }

        return count;
    }

    private int countCompletedPoints() {
        if (childElements == null || childElements.size() == 0) {
            return 0;
        }

        int count = 0;
        for (EducationElement elem : childElements) {
            if (elem.getElementType() == ElementLevel.Point && elem.isElementComplete()) {
                count++;
            }
        }

        return count;
    }

    /**
     * countCompletedPoints calls this only on Points, so there the Point case decides. The other
     * cases serve the recursion, where an element with children is complete only when each child
     * is.
     */
    private boolean isElementComplete() {
        switch (getElementType()) {
            case Point:
                return getReadState() == ReadStatus.Done;
            case Title:
                return this.isTitleComplete;
            default:
                // A leaf that is neither a Point nor a Title falls back to its own read state.
                if (childElements == null || childElements.size() == 0) {
                    return getReadState() == ReadStatus.Done;
                }

                for (EducationElement elem : childElements) {
                    if (!elem.isElementComplete()) {
                        return false;
                    }
                }
                return true;
        }
    }
}
