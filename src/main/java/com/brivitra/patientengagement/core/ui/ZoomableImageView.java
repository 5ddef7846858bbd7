/*
 * Shows a drawable through an image Matrix that first fits and centres it in the view, then lets
 * the user pinch to zoom and drag to pan. onMeasure resets the fit. onTouchEvent passes every
 * event to a ScaleGestureDetector, whose listener scales the matrix. Drag moves go through
 * clampTranslation, which keeps the image edges from passing the view edges, or centres an axis
 * when the scaled image is smaller than the view. currentScale is relative to fitScale, and
 * overflowX and overflowY are set in onScale and then read by clampTranslation.
 */
package com.brivitra.patientengagement.core.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView which can be pinch zoomed in/out and dragged.
 */
@SuppressLint("ClickableViewAccessibility")
public class ZoomableImageView extends AppCompatImageView {

    /**
     * The only matrix every gesture changes; it holds the fit scale times the zoom, plus the
     * translation, and is reapplied with setImageMatrix.
     */
    private Matrix matrix = new Matrix();
    /**
     * The last finger point, so each move applies only the delta since the previous event.
     */
    private PointF lastTouch = new PointF();

    public enum TouchType {

        NONE (0), DRAG (1), ZOOM (2);

        private int _value;

        TouchType(int touchTypeVal) {
            _value = touchTypeVal;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Any integer that matches no constant maps to NONE.
         */
        public static TouchType getEnum(int intValue) {
            for (TouchType touchType : TouchType.values()) {
                if (touchType.getValue() == intValue) {
                    return touchType;
                }
            }
            return NONE;
        }
    }

    /**
     * Set to DRAG on the first finger down and to ZOOM on a second finger or at the start of a
     * scale, then back to NONE on release; only DRAG pans the image.
     */
    private TouchType touchType = TouchType.NONE;
    private ScaleGestureDetector scaleDetector;

    /**
     * Both limits are exclusive bounds on currentScale, checked in onScale.
     */
    private float minScale = 1.0f;
    private float maxScale = 10.0f;
    // The scale to 'fit' the image, this and less is no zoom, more is zoom
    private float fitScale = 1f;
    // The current scale, a zoom of 1 is equal to the fit scale
    private float currentScale = 1f;

    /**
     * Scratch buffer for Matrix.getValues, where index 2 is the x translation and index 5 is the y
     * translation.
     */
    private float[] matrixValues;
    //Image dimensions at the fit scale
    private float imageWidth;
    private float imageHeight;
    //How far the zoomed image extends past the view
    private float overflowX;
    /**
     * Both stay 0 until the first accepted scale step in onScale.
     */
    private float overflowY;

    public ZoomableImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrixValues = new float[9];
        // With the MATRIX scale type, the ImageView draws the drawable with this matrix exactly as
        // given.
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each measure pass refits the image, which drops any zoom and pan.
        fitToView();
    }

    /**
     * Example: a 1000x500 bitmap in a 500x500 view gives fitScale = min(0.5, 1) = 0.5, so the
     * image is 500x250 and is moved by (0, 125) to centre it vertically.
     */
    private void fitToView() {
        int bitmapWidth = getBitmapWidth();
        int bitmapHeight = getBitmapHeight();

        // Returns without touching the matrix when there is no drawable or the drawable reports no
        // intrinsic size.
        if (bitmapWidth <= 0 || bitmapHeight <= 0)
            return;

        float viewWidth = getMeasuredWidth();
        float viewHeight = getMeasuredHeight();

        fitScale = Math.min(viewWidth / bitmapWidth, viewHeight / bitmapHeight);
        // currentScale is relative to the fit scale, so the fit state is the lowest zoom.
        minScale = 1.0f;
        // maxScale can only grow here, so it is never below fitScale.
        maxScale = Math.max(maxScale, fitScale);

        matrix.setScale(fitScale, fitScale);
        currentScale = 1;

        imageWidth = fitScale * bitmapWidth;
        imageHeight = fitScale * bitmapHeight;
        float xSpace = viewWidth - imageWidth;
        float ySpace = viewHeight - imageHeight;

        matrix.postTranslate(xSpace / 2, ySpace / 2);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent motionEvent) {
        // The detector sees each event first, so its callbacks can switch touchType to ZOOM before
        // the switch below runs.
        scaleDetector.onTouchEvent(motionEvent);
        PointF curPoint = new PointF(motionEvent.getX(), motionEvent.getY());

        // ACTION_MASK strips the pointer-index bits, so second-finger down and up events match
        // their cases.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK){

            case MotionEvent.ACTION_DOWN:
                lastTouch.set(motionEvent.getX(), motionEvent.getY());
                touchType = TouchType.DRAG;
                break;

            case MotionEvent.ACTION_MOVE:
                // Panning only happens when zoomed past the fit; at currentScale 1 a drag does
                // nothing.
                if (this.touchType == TouchType.DRAG && this.currentScale > minScale) {
                    float tx = curPoint.x - lastTouch.x;
                    float ty = curPoint.y - lastTouch.y;
                    clampTranslation(tx, ty);
                    lastTouch.set(curPoint.x, curPoint.y);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Scaling around the focus point can leave a gap at an edge, so a clamp with zero
                // delta pulls the image back into bounds when the pinch ends.
                if (this.touchType == TouchType.ZOOM) {
                    clampTranslation(0, 0);
                }
                touchType = TouchType.NONE;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                lastTouch.set(motionEvent.getX(), motionEvent.getY());
                touchType = TouchType.ZOOM;
                break;
        }
        setImageMatrix(matrix);
        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }



    /**
     * Example: in a 500 px wide view, a scaled image 800 px wide has overflowX 300. With currentX
     * at -250 and tx at -100, updateX is -350, which is below -300, so tx becomes -(-250 + 300) =
     * -50 and the image stops at -300.
     */
    private void clampTranslation(float tx, float ty) {
        float finalWidth = Math.round(imageWidth * currentScale);
        float finalHeight = Math.round(imageHeight * currentScale);

        matrix.getValues(matrixValues);
        float currentX = matrixValues[2];
        float currentY = matrixValues[5];

        if (finalWidth > getWidth()) {
            float updateX = currentX + tx;
            //Don't allow the image to move past the split between available and blank space
            if (updateX > 0) {
                tx = -currentX;
            } else if (updateX < -overflowX) {
                tx = -(currentX + overflowX);
            }
        } else {
            // The requested delta is replaced with one that centres the axis. Example: a 500 px
            // view and a 300 px image put the target at 100, so a currentX of 120 gives tx = -20.
            float moveX = currentX - ((getWidth() - finalWidth) / 2F);
            tx = -moveX;
        }

        if (finalHeight > getHeight()) {
            float updateY = currentY + ty;
            //Don't allow the image to move past the split between available and blank space
            if (updateY > 0) {
                ty = -currentY;
            } else if (updateY < -overflowY) {
                ty = -(currentY + overflowY);
            }
        } else {
            float moveY = currentY - ((getHeight() - finalHeight) / 2F);
            ty = -moveY;
        }

        matrix.postTranslate(tx, ty);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // From here until release, drag moves are ignored.
            touchType = TouchType.ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float proposedScale = currentScale * scaleFactor;
            // A step that would reach or cross either limit is dropped entirely, which keeps the
            // matrix and currentScale changing by the same factor.
            if (proposedScale < maxScale && proposedScale > minScale ) {
                currentScale = proposedScale;
                float width = getWidth();
                float height = getHeight();
                // The overflow is negative while the scaled image is still narrower or shorter
                // than the view.
                overflowX = imageWidth * currentScale - width;
                overflowY = imageHeight * currentScale - height;

                float imageWidthCurrentScale = imageWidth * currentScale;
                float imageHeightCurrentScale = imageHeight * currentScale;
                // If the image is smaller than the view then zooming is centered
                //  otherwise zoom centers around the touch location
                float zoomX = imageWidthCurrentScale <= width ? width / 2F : detector.getFocusX();
                float zoomY = imageHeightCurrentScale <= height ? height / 2F : detector.getFocusY();
                matrix.postScale(scaleFactor, scaleFactor, zoomX, zoomY);
            }
            return true;
        }
    }

    private int getBitmapWidth() {
        Drawable drawable = getDrawable();
        return drawable != null ? drawable.getIntrinsicWidth() : 0;
    }

    private int getBitmapHeight() {
        Drawable drawable = getDrawable();
        return drawable != null ? drawable.getIntrinsicHeight() : 0;
    }

}
