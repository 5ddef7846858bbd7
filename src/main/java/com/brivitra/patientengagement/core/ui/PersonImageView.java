package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * PersonImageView is a View capable of displaying a circular image for a Provider or named contact
 */
public class PersonImageView extends View {
    /**
     * The stroke width is this fraction of the view height, or half of it when the view is not
     * square. For example, a 100px square view gets a 7px stroke.
     */
    private static float STROKE_WIDTH_RATIO = 0.07f;

    private RectF bounds;
    private Path clipPath;
    private Rect sourceRect;
    private Bitmap photo;
    private Paint strokePaint;
    private int accentColor;

    public PersonImageView(Context context) {
        super(context);
        initPaints();
    }

    public PersonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PersonImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints(){
        bounds = new RectF();
        clipPath = new Path();
        sourceRect = new Rect();
        strokePaint = new Paint();
        strokePaint.setColor(Color.TRANSPARENT);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        bounds.left = 0f;
        bounds.right = getWidth();
        bounds.top = 0f;
        bounds.bottom = getHeight();

        clipPath.reset();
        // The corner radius is half the width, which gives a circle only when the view is square.
        // A non-square view gets a pill shape.
        clipPath.addRoundRect(bounds, bounds.width()/2, bounds.width()/2, Path.Direction.CW);
        clipPath.close();

        canvas.clipPath(clipPath);
        if(photo != null) {
            // Crop the image to be centered if its aspect differs from the view's aspect
            float wideAspect = (float) getWidth() / getHeight();
            // If the photo is narrower relative to the view, the full width is kept and the
            // height is cropped instead, so the source rect stays within the bitmap.
            int projectedWidth = Math.min(photo.getWidth(), (int) (photo.getHeight() * wideAspect));
            int projectedHeight = Math.min(photo.getHeight(), (int) (projectedWidth / wideAspect));
            int verticalPadding = (photo.getHeight() - projectedHeight) / 2;
            // For example, a 200px photo in a 100x200 view gives aspect 0.5, a projected width of
            // 100 and 50px cropped from each side.
            int cropPadding = (photo.getWidth() - projectedWidth) / 2;

            sourceRect.left = cropPadding;
            sourceRect.top = verticalPadding;
            sourceRect.right = photo.getWidth() - cropPadding;
            sourceRect.bottom = photo.getHeight() - verticalPadding;

            canvas.drawBitmap(photo, sourceRect, bounds, null);

            strokePaint.setColor(accentColor);
            // The stroke sits on the clip path, so only its inner half shows inside the clip.
            float strokeWidth = getWidth() != getHeight() ? STROKE_WIDTH_RATIO * getHeight() / 2f : STROKE_WIDTH_RATIO * getHeight();
            strokePaint.setStrokeWidth(strokeWidth);

            canvas.drawPath(clipPath, strokePaint);
        }
    }

    /**
     * Sets the person information to be maintained by the image view
     * @param person containing photo and theme color information
     * @param personIndex index of the person in a list of persons
     */
    public void setPerson(IPEPerson person, int personIndex) {
        photo = person.getDefaultPhoto(getContext());
        accentColor = person.getColor(getContext());
        invalidate();
    }
}
