package epic.mychart.android.library.customviews;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ScrollView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * A bottom button with text and an icon that collapses to the icon while scrolling down and expands again at the top.
 */
public class BottomButton extends View {
    /**
     * fillPaint's color is swapped between normalColor and pressedColor by onTouchEvent, so its
     * current color is the pressed state.
     */
    private Paint fillPaint;
    private TextPaint textPaint;

    private RectF buttonRect;
    private Rect textBounds;

    private boolean rightToLeft;
    private int margin;
    private int baseCornerRadius;
    /**
     * Interpolated in layoutContents between half the collapsed height (a circle) at progress 0
     * and baseCornerRadius at progress 1.
     */
    private float currentCornerRadius;
    /**
     * Includes a margin on both sides; onMeasure asks for this as both width and height.
     */
    private int buttonHeight;
    private int normalColor;
    private int pressedColor;

    private int imageTop;
    private int imageSize;
    private int imageSpacing;

    private String upperText = "";
    /**
     * upperText shortened with an ellipsis when it does not fit even at the smallest text size;
     * this is what onDraw draws.
     */
    private String displayText;

    private Drawable icon;

    private float textCenterY;
    private float textWidth;
    private float textBaselineY;

    /**
     * 0 is fully collapsed to the icon and 1 is fully expanded; layout, text alpha and corner
     * radius are all interpolated from it.
     */
    private float progress;
    /**
     * The target state, set before any animation starts, so expand and collapse do nothing if
     * called again mid-animation.
     */
    private boolean expanded;
    private ObjectAnimator animator;


    public BottomButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Set the button text to a string value.
     */
    public void setText(String text) {
        // Throws if text is null. textPaint's size here is whatever the last layoutContents left
        // it at; layoutContents then measures, fits and shortens the text again at its own size,
        // so a button already laid out draws the new text at once.
        Rect bounds = new Rect();

        setContentDescription(text);
        upperText = text.toUpperCase();

        textPaint.getTextBounds(upperText, 0, upperText.length(), bounds);
        textWidth = bounds.width();
        textCenterY = bounds.exactCenterY();
        updateTextBaseline();
        layoutContents();

        invalidate();
    }

    /**
     * Set the button text to the string resource with the provided resource ID.
     */
    public void setText(int resID) {
        String str = (String)getContext().getText(resID);
        setText(str);
    }

    /**
     * Force an update of the text baseline value
     */
    private void updateTextBaseline() {
        // Subtracting the bounds' center, which is negative for text above the baseline, puts the
        // glyphs' visual middle on the button's middle line.
        textBaselineY = buttonRect.centerY() - textCenterY;
    }

    public void setDrawable(int resID) {
        // Only a BitmapDrawable resource works here; any other drawable type throws
        // ClassCastException.
        BitmapDrawable draw = (BitmapDrawable)getResources().getDrawable(resID);

        if (draw != null) {
            // The bitmap is scaled once to imageSize so onDraw only has to place it.
            icon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(draw.getBitmap(), imageSize, imageSize, true));

            // Separate getColor calls for before and after Android M
            int buttonTextColor;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                buttonTextColor = getResources().getColor(R.color.Branding_BottomButtonTextColor, null);
            } else {
                buttonTextColor = getResources().getColor(R.color.Branding_BottomButtonTextColor);
            }

            ViewUtil.tintDrawableColor(icon, buttonTextColor);

        } else {
            icon = null;
        }
    }

    /**
     * Initializes custom properties.
     */
    private void init(Context context, AttributeSet attrs) {

        rightToLeft = context.getResources().getBoolean(R.bool.wp_is_right_to_left);
        margin = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin);
        baseCornerRadius = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_button_corner_radius);

        // For example, a 56px button height with a 16px margin gives 88px, leaving room for the
        // elevation shadow around the button.
        buttonHeight = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_bottom_button_height) + (2 * margin);
        imageSpacing = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin_half);
        imageSize = (int)getResources().getDimension(R.dimen.wp_general_bottom_button_image_size);

        buttonRect = new RectF();
        textBounds = new Rect();

        normalColor = ContextCompat.getColor(context, R.color.Branding_BottomButtonColor);
        pressedColor = ContextCompat.getColor(context, R.color.Branding_BottomButtonPressedColor);

        // Create button background paint with initial values
        fillPaint = new Paint();
        fillPaint.setColor(normalColor);
        fillPaint.setAntiAlias(true);

        textPaint = ViewUtil.createTextPaint(getContext(), R.style.WP_Text_Button_Big);

        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            @TargetApi(21)
            public void getOutline(View view, Outline outline) {
                // Clipping to this outline hides everything onDraw paints outside buttonRect and
                // gives the rounded corners and shadow.
                outline.setRoundRect((int)buttonRect.left, (int)buttonRect.top, (int)buttonRect.right, (int)buttonRect.bottom, currentCornerRadius);
            }
        });
        setClipToOutline(true);
        setElevation(getContext().getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));

        // Process attributes
        if (attrs != null) {
            int drawableID = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);

            TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });

            // A view declared in XML with attributes must set android:text, or getText returns
            // null and this throws.
            setText(typedArray.getText(0).toString());
            // Needs android:src as well: with no src the id is 0 and the resource lookup throws.
            setDrawable(drawableID);
        }

        expanded = true;
        // Passing false skips invalidation, since the view is not yet measured or attached while
        // it is constructed.
        setProgress(1, false);
    }

    /**
     * Uses the preset button height as the desired size for both dimensions.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // layoutContents reads the measured size, so it has to run after setMeasuredDimension.
        setMeasuredDimension(resolveSizeAndState(buttonHeight, widthMeasureSpec, 1), resolveSizeAndState(buttonHeight, heightMeasureSpec, 1));
        layoutContents();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int textLeft;
        int imageLeft;

        // Draw a plain background rectangle; the outline provider gives the rounded corners and the shadow.
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), fillPaint);

        // In right-to-left layouts the icon sits after the text and the button grows from the left
        // edge; otherwise the icon comes first.
        if (rightToLeft) {
            // Start off our text left coordinate
            textLeft = (int)(buttonRect.left + ((buttonRect.width() - (textWidth + (progress * (imageSize + imageSpacing)))) / 2f));

            // Start right before our text left coordinate + the complete width of our text, then bump to the right for
            // this progress point.
            imageLeft = (int) ((int) (buttonRect.left + ((buttonRect.width() - (imageSize + (progress * (imageSpacing + textWidth)))) / 2f)) + (progress * (textWidth + imageSpacing)));
        } else {
            // Start off our text left coordinate.  Shift it past the icon based on progress.
            textLeft = (int) ((int)(buttonRect.left + ((buttonRect.width() - (textWidth + (progress * (imageSize + imageSpacing)))) / 2f))
                            + (progress * (imageSize + imageSpacing)));

            // Start at the expanded center point for our image
            imageLeft = (int)(buttonRect.left + ((buttonRect.width() - (imageSize + (progress * (imageSpacing + textWidth)))) / 2f));
        }

        // Draw the text
        canvas.drawText(displayText, textLeft, textBaselineY, textPaint);

        // Draw the icon
        icon.setBounds(imageLeft, imageTop, imageLeft + imageSize, imageTop + imageSize);
        icon.draw(canvas);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;

        if (!isEnabled())
            return false;

        // Only touches that start inside buttonRect are consumed; with progress below 1 the button
        // is narrower than the view, and touches outside it fall through.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (buttonRect.contains(event.getX(), event.getY())) {
                fillPaint.setColor(pressedColor);
                invalidate();
                ret = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A click needs the finger lifted inside buttonRect; lifting anywhere still restores
            // the normal color.
            if (buttonRect.contains(event.getX(), event.getY())) {
                playSoundEffect(SoundEffectConstants.CLICK);
                callOnClick();
                ret = true;
            }

            fillPaint.setColor(normalColor);
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            fillPaint.setColor(normalColor);
            invalidate();
            ret = true;
        }

        return ret;
    }

    /**
     * Expand the button to its full width.
     */
    public void expand() {
        // If we're already expanded nothing to do...
        if (expanded)
            return;

        expanded = true;

        animateProgress(progress, 1);
    }

    /**
     * Shrink the button to its minimum width.
     */
    public void collapse() {
        // If we're already collapsed nothing to do...
        if (!expanded)
            return;

        expanded = false;

        animateProgress(progress, 0);
    }

    private void animateProgress(float startValue, float endValue) {
        // Nothing to do if we're asked to transition from where we already are...
        if (startValue == endValue)
            return;

        // If we have an animator and it's running, cancel it
        if ((animator != null) && animator.isRunning())
            animator.cancel();

        // The property name "animation" makes ObjectAnimator call setAnimation(float) by
        // reflection; @Keep stops that setter from being stripped.
        animator = ObjectAnimator.ofFloat(this, "animation", startValue, endValue);
        animator.setDuration(300);
        animator.setStartDelay(50);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    /**
     * Called only through ObjectAnimator reflection; do not rename it without changing the
     * property name.
     */
    @Keep
    public void setAnimation(float progress) {
        setProgress(progress, true);
    }

    private void setProgress(float newProgress, boolean updateOutline) {
        progress = newProgress;
        // Text fades with progress: at 0.5 the alpha is 127, and at 0 the text is invisible.
        textPaint.setAlpha((int)(newProgress * 255f));
        layoutContents();
        if (updateOutline) {
            invalidate();
            invalidateOutline();
        }
    }

    private void layoutContents() {
        // Calculate new dimensions
        int width = getMeasuredHeight();
        int bigWidth = getMeasuredWidth() - (2 * margin);
        int sm = width - (2 * margin);
        // For example, a height of 88, a width of 400 and a margin of 16 give sm = 56 and bigWidth
        // = 368, so progress 0.5 gives a width of 212.
        width = (int) (sm + ((bigWidth - sm) * progress));

        // Set button rectangle based on measured boundaries
        float left, right;
        if (rightToLeft) {
            left = margin;
            right = margin + width;
        } else {
            // In left-to-right layouts the right edge stays fixed and the button shrinks toward
            // the right.
            left = getMeasuredWidth() - (width + margin);
            right = getMeasuredWidth() - margin;
        }

        buttonRect.set(left, margin, right, getMeasuredHeight() - margin);
        // sm / 2 uses integer division, so an odd sm rounds the collapsed radius down.
        currentCornerRadius = (sm / 2) + progress * (baseCornerRadius - (sm / 2));

        // Using the width for the expanded text and image, figure out how large the text can be and still fit it on
        // one line without overlapping with the icon.  We'll preserve the size of the icon when doing this.  Start by default
        // at 16sp and shrink it down to a minimum of 8sp.
        float textSize = 16;
        // Computed from the current, possibly collapsed width, so the text size and ellipsis
        // change as the animation runs.
        float availWidth = buttonRect.width() - imageSize - imageSpacing - (2 * margin);

        // Set the initial text value to be the same as the upper cased text value, and then change it if we find it doesn't fit.
        displayText = upperText;
        // Steps down 1sp at a time. The final text size can be one step below what the stopping
        // check used, but each width is measured after setTextSize, so textWidth matches the
        // paint.
        do {
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, this.getResources().getDisplayMetrics()));
            textPaint.getTextBounds(upperText, 0, upperText.length(), textBounds);
            textWidth = textBounds.width();

            textSize--;
        } while ((textWidth > availWidth) && (textSize >= 8));

        // Still too wide at the smallest size, so cut the text to availWidth; at that point
        // textWidth records the limit, not the measured width.
        if (textWidth > availWidth) {
            displayText = TextUtils.ellipsize(upperText, textPaint, availWidth, TextUtils.TruncateAt.END).toString();
            textWidth = availWidth;
        }

        textCenterY = textBounds.exactCenterY();
        imageTop = (int)(buttonRect.centerY() - (imageSize / 2));
        updateTextBaseline();
    }

    public void setRecyclerView(RecyclerView rv) {
        if (rv == null)
            return;

        // Each call adds another listener; calling it twice on the same list doubles the updates.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                updateForScroll(dy, recyclerView.computeVerticalScrollOffset());
            }
        });
    }

    public void setScrollView(final ScrollView sv) {
        if (sv == null)
            return;

        sv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // ScrollView gives no delta, so the position stands in for dy. Any position above
                // 0 counts as scrolling down, so scrolling up past the threshold also collapses.
                updateForScroll(sv.getScrollY(), sv.getScrollY());
            }
        });
    }

    private void updateForScroll(int dy, int scrollPos) {

        // If we're at the top we don't need to perform any fanciness.  Just expand the button and we're done here.
        if (scrollPos == 0) {
            expand();
            return;
        }


        int offsetThreshold = getResources().getDimensionPixelSize(R.dimen.wp_general_bottom_button_offset_threshold);

        // If we're scrolling down and past our threshold value, deflate
        if ((dy > 0) && (scrollPos > offsetThreshold)) {
            collapse();
        }
    }
}
