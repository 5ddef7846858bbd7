/*
 * Classifies an element as Title, Topic or Point by counting the caret-separated parts of its key;
 * fromElement never returns Unknown.
 */
package com.brivitra.patientengagement.education.enums;

import com.brivitra.patientengagement.education.models.EducationElement;

public enum ElementLevel {
    Title,
    Topic,
    Point,
    Unknown;

    public static ElementLevel fromElement(EducationElement element) {
        String key = element.getElementKey();
        // "a^b^c" has 3 parts and is a Point, "a^b" is a Topic, and a null key or a key without a
        // caret is a Title.
        int components = (key != null ? key.split("\\^").length : 0);
        if (components > 2) {
            return Point;
        } else if (components > 1) {
            return Topic;
        } else {
            return Title;
        }
    }
}
