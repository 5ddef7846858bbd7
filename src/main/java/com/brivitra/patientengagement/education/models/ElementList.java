/*
 * Holds a flat list of per-element states and finds one by id.
 */
package com.brivitra.patientengagement.education.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ElementList {
    @SerializedName("ChildEducationElements")
    private List<ElementState> elements;

    public List<ElementState> getElements() {
        return elements;
    }

    /**
     * Returns the first entry whose id matches ignoring case. It returns null when nothing matches
     * or the list is absent, and elementId must not be null.
     */
    public ElementState findElement(String elementId) {
        if (elements != null) {
            for (ElementState es : getElements()) {
                if (elementId.equalsIgnoreCase(es.getElementId())) {
                    return es;
                }
            }
        }
        return null;
    }
}
