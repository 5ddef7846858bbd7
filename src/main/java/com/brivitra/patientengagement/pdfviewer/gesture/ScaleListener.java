/*
 * Declares a single callback for scaling by a factor about a pivot point.
 */
package com.brivitra.patientengagement.pdfviewer.gesture;

public interface ScaleListener {
    void onScale(float pivotX, float pivotY, float scaleFactor);
}
