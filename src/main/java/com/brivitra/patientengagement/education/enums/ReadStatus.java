/*
 * Lists an element's read states, with Gson reading and writing each one as the numeric string in
 * its annotation, "0" through "4".
 */
package com.brivitra.patientengagement.education.enums;

import com.google.gson.annotations.SerializedName;

public enum ReadStatus {
    @SerializedName("0")
    Unread,

    @SerializedName("1")
    Read,

    @SerializedName("2")
    Done,

    @SerializedName("3")
    Hidden,

    @SerializedName("4")
    Question;

    public static String getStatusCode(ReadStatus status) {
        SerializedName statusCodeAnnotation = null;
        if (status != null) {
            try {
                // Reflection reads the annotation on the enum constant's field, so getStatusCode
                // returns the same code that Gson writes.
                statusCodeAnnotation = ReadStatus.class.getField(status.name()).getAnnotation(SerializedName.class);
            } catch (NoSuchFieldException e) {/* No annotation */}
        }
        // A null status or a missing annotation yields "0", the code for Unread.
        return (statusCodeAnnotation != null ? statusCodeAnnotation.value() : "0");
    }
}
