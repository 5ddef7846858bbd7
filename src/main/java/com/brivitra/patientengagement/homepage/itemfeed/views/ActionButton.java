/*
 * Draws a button-like text view: a white rounded rectangle first, then a themed rounded shape over
 * it, then the text on top. The constructors create the paints and sizes in initPaints, which ends
 * by applying the PRIMARY style. setStyle stores the chosen style and picks the stroke and text
 * colors from the current organization theme. onDraw reads the stored style to decide whether the
 * themed shape is filled (PRIMARY) or outlined (the other two styles).
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.homepage.R;

@SuppressLint("AppCompatCustomView")
public class ActionButton extends TextView {
    /**
     * White fill drawn under the themed shape, so outlined styles show a white interior.
     */
    private Paint backgroundPaint;
    private int cornerRadius;
    private Paint strokePaint;
    private int strokeWidth;
    private ButtonStyle style;

    public enum ButtonStyle {
        PRIMARY,
        SECONDARY,
        TERTIARY
    }

    public ActionButton(Context context) {
        super(context);
        initPaints();
    }

    public ActionButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initPaints();
    }

    public ActionButton(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        // The casts truncate the converted pixel sizes: at a density of 2.625, 2 dp is 5.25 px and
        // becomes a 5 px stroke.
        this.strokeWidth = (int) UiUtil.convertDpToPixels(getContext(), 2.0f);
        this.cornerRadius = (int) UiUtil.convertDpToPixels(getContext(), 4.0f);
        this.backgroundPaint = new Paint();
        this.backgroundPaint.setColor(getResources().getColor(R.color.wp_White));
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setStyle(Paint.Style.FILL);
        // This call must come after strokePaint is created, because setStyle sets its color. It
        // also reads the organization theme while the view is being constructed.
        setStyle(ButtonStyle.PRIMARY);
    }

    /**
     * Sets only colors and the stored style. Fill versus stroke is decided later in onDraw, so a
     * style change shows on the next draw.
     */
    public void setStyle(ButtonStyle buttonStyle) {
        this.style = buttonStyle;
        // Removes the view's own background so only the shapes drawn in onDraw appear behind the
        // text.
        setBackground(null);
        IPETheme ipeTheme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        switch (buttonStyle) {
            case PRIMARY:
                this.strokePaint.setColor(ipeTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BRIGHT));
                setTextColor(getResources().getColor(R.color.wp_White));
                break;
            case SECONDARY:
                this.strokePaint.setColor(ipeTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BRIGHT));
                setTextColor(ipeTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BRIGHT));
                break;
            case TERTIARY:
                this.strokePaint.setColor(ipeTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.ACTION_BUTTON_DEFAULT_BACK));
                setTextColor(ipeTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.ACTION_BUTTON_DEFAULT_BACK));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(0.0f, 0.0f, getWidth(), getHeight(), this.cornerRadius, this.cornerRadius, this.backgroundPaint);
        // Primary buttons are filled; the others are outlined.
        if (this.style == ButtonStyle.PRIMARY) {
            // The paint style is set again on every draw because setStyle does not touch it, and a
            // view switched from an outlined style back to PRIMARY would otherwise keep drawing a
            // stroke.
            this.strokePaint.setStyle(Paint.Style.FILL);
        } else {
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setStrokeWidth(this.strokeWidth);
        }
        canvas.drawRoundRect(0.0f, 0.0f, getWidth(), getHeight(), this.cornerRadius, this.cornerRadius, this.strokePaint);
        // The text is drawn last so it sits above both rounded rectangles.
        super.onDraw(canvas);
    }
}
