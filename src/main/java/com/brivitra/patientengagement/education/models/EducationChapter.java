/*
 * Builds two cached views of a chapter's deserialized child elements: a flat list of Point
 * elements, and a list of topics where loose top-level Points are grouped under one extra topic.
 * Each list is built on the first call and then kept in its field, so later changes to the element
 * tree do not show up in it. hasProgress reads the flat Point list.
 */
package com.brivitra.patientengagement.education.models;

import android.content.Context;

import com.brivitra.patientengagement.education.R;
import com.brivitra.patientengagement.education.enums.ElementLevel;
import com.brivitra.patientengagement.education.enums.ReadStatus;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EducationChapter {
    /**
     * Top-level children of the chapter. This is null when the JSON has no such array, which both
     * builders check.
     */
    @SerializedName("ChildEducationElements")
    private List<EducationElement> elements;

    public List<EducationElement> getElements() {
        return elements;
    }

    /**
     * Caches for the two builders below; null means the list has not been built yet.
     */
    private List<EducationElement> otherTopicElements;
    private List<EducationElement> pointElements;

    public List<EducationElement> getPointElements() {
        if (pointElements == null) {
            pointElements = new ArrayList<>();
            if (getElements() != null) {
                List<EducationElement> pointChildren = null;
                // Points nested in a Topic are added as they are met, while top-level Points wait
                // in pointChildren and are appended after the loop. For elements [P1, T(P2, P3)]
                // the result is [P2, P3, P1]. Only one level under a Topic is searched.
                for (EducationElement element : getElements()) {
                    switch (element.getElementType()) {
                        case Topic:
                            if (element.getChildElements() != null) {
                                for (EducationElement child : element.getChildElements()) {
                                    if (child.getElementType() == ElementLevel.Point) {
                                        pointElements.add(child);
                                    }
                                }
                            }
                            break;
                        case Point:
                            if (pointChildren == null) {
                                pointChildren = new ArrayList<>();
                            }
                            pointChildren.add(element);
                    }
                }
                if (pointChildren != null) {
                    pointElements.addAll(pointChildren);
                }
            }
        }
        return pointElements;
    }

    public List<EducationElement> getOtherTopicElements(Context context) {
        if (otherTopicElements == null) {
            otherTopicElements = new ArrayList<>();
            // The header text comes from the first call's context, and a null context gives an
            // empty name. Later calls return the cached list with that header.
            EducationElement miscTopic = new EducationElement(context != null ? context.getString(R.string.wp_education_chapter_section_header_other_topics) : "");
            if (getElements() != null) {
                for (EducationElement element : getElements()) {
                    switch (element.getElementType()) {
                        case Topic:
                            // A Topic with no children is left out.
                            if (element.hasChildren()) {
                                otherTopicElements.add(element);
                            }
                            break;
                        case Point:
                            miscTopic.addChild(element);
                            break;
                    }
                }
                // The extra topic goes last, and only when at least one top-level Point was found.
                if (miscTopic.hasChildren()) {
                    otherTopicElements.add(miscTopic);
                }
            }
        }
        return otherTopicElements;
    }

    public boolean hasProgress() {
        // Returns true at the first Point whose state is not Unread; an empty Point list gives
        // false.
        for (EducationElement point : getPointElements()) {
            if (point.getReadState() != ReadStatus.Unread) {
                return true;
            }
        }
        return false;
    }
}
