/*
 * Receives drags and fling steps, and supplies the start position and bounds each fling runs
 * within.
 */
package com.brivitra.patientengagement.pdfviewer.gesture;

public interface FlingCallback {
    void onDrag(float distanceX, float distanceY);
    void onFling(float startX, float startY, float endX, float endY);
    void onFlingPaused();

    int getFlingStartX();
    int getFlingStartY();
    int getFlingMinX();
    int getFlingMaxX();
    int getFlingMinY();
    int getFlingMaxY();
}
