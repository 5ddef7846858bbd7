package com.brivitra.patientengagement.core.ui;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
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
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.annotation.Keep;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * A button which sits flush at the bottom of the screen. The button's dimensions can be animated.
 */
public class BottomButton extends View {
    private RectF bounds;
    private int buttonHeight;
    private int margin;
    private float cornerRadius;
    private int cornerRadiusPx;

    private Paint backgroundPaint;
    private TextPaint textPaint;

    private Rect textBounds;
    private float textBaselineY;
    private float textWidth;
    private float textCenterY;
    private int iconPadding;
    private int iconSize;
    private int iconTop;

    private float animationProgress;
    private int normalColor;
    private int pressedColor;
    private int disabledColor;

    private String upperCaseText = "";
    private String displayText;
    private Drawable icon;

    private boolean isVisibleState;
    private ObjectAnimator slideAnimator;

    private boolean isRightToLeft;

    public BottomButton(Context context){
        this(context, null);
    }

    public BottomButton(Context context,  AttributeSet attributeSet){
        this(context, attributeSet, 0);
    }

    public BottomButton(Context context, AttributeSet attributeSet, int defStyleAttr){
        super(context, attributeSet, defStyleAttr);
        initialize(context, attributeSet);
    }

    /** Sets the text displayed on the bottom button
     * @param text The text to be displayed
     */
    public void setText(String text){
        Rect bounds = new Rect();
        this.setContentDescription(text);
        // Upper-casing happens once here, and every later measure and draw uses upperCaseText, so
        // the label is always drawn in capitals while the content description keeps the caller's
        // casing.
        upperCaseText = text.toUpperCase();
        // These bounds are measured at the paint's current size, and layoutContent then replaces
        // textWidth and textCenterY at its own size and fits the text that is drawn.
        textPaint.getTextBounds(upperCaseText, 0, upperCaseText.length(), bounds);
        textWidth = bounds.width();
        textCenterY = bounds.exactCenterY();
        updateTextBaseline();
        layoutContent();
        invalidate();
    }

    /** Sets the text displayed on the bottom button
     * @param stringResourceId Resource id of the string to be displayed
     */
    public void setText(int stringResourceId){
        // The cast assumes a plain string resource; a styled resource returns a non-String
        // CharSequence and the cast throws.
        setText((String)getContext().getText(stringResourceId));
    }

    private void updateTextBaseline(){
        // Text bounds run from the baseline, so the center is negative above it; subtracting puts
        // the glyphs' visual center on the button's center. With bounds.centerY() 40 and
        // textCenterY -6, the baseline lands at 46.
        textBaselineY = bounds.centerY() - textCenterY; // center vertically
    }

    /** Sets the drawable displayed on the button
     * @param drawableResourceId Resource id of the drawable to be displayed
     */
    public void setDrawable(int drawableResourceId){
        // A resource id of 0 means no icon, and that takes the branch that also zeroes iconSize
        // and iconPadding.
        BitmapDrawable bitmapDrawable = drawableResourceId != 0 ?
                (BitmapDrawable)this.getResources().getDrawable(drawableResourceId) :
                null;

        if(bitmapDrawable != null) {
            // The bitmap is scaled to iconSize before tinting; size and padding are set again here
            // because an earlier call without an icon zeroed them.
            iconPadding = getResources().getDimensionPixelOffset(R.dimen.wp_general_margin_half);
            iconSize = (int)getResources().getDimension(R.dimen.wp_general_bottom_button_image_size);
            icon = new BitmapDrawable(
                    getResources(),
                    Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), iconSize, iconSize, true));
            int fillColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    getResources().getColor(R.color.Branding_BottomButtonTextColor,
                            null) :
                    //noinspection deprecation
                    getResources().getColor(R.color.Branding_BottomButtonTextColor);
            UiUtil.tintDrawable(icon, fillColor);
        }else {
            icon = null;
            // Zeroing padding and size lets the text centering and maxWidth arithmetic in onDraw
            // and layoutContent treat the button as text-only. A later setDrawable with a real id
            // sets them again.
            iconPadding = 0;
            iconSize = 0;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            backgroundPaint.setColor(normalColor);
        } else {
            backgroundPaint.setColor(disabledColor);
        }
        this.invalidate(); // force view to redraw since enabled state updated
    }

    private void initialize(Context context, AttributeSet attributeSet){
        isRightToLeft = context.getResources().getBoolean(R.bool.wp_is_right_to_left);
        margin = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin);
        cornerRadiusPx = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_button_corner_radius);
        // The height includes a margin above and below the visible pill, because bounds are inset
        // by margin on every side.
        buttonHeight = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_bottom_button_height) + (margin * 2);
        iconPadding = context.getResources().getDimensionPixelOffset(R.dimen.wp_general_margin_half);
        iconSize = (int)this.getResources().getDimension(R.dimen.wp_general_bottom_button_image_size);

        bounds = new RectF();
        textBounds = new Rect();

        normalColor = ContextCompat.getColor(context, R.color.Branding_BottomButtonColor);
        pressedColor = ContextCompat.getColor(context, R.color.Branding_BottomButtonPressedColor);
        disabledColor = ContextCompat.getColor(context, R.color.wp_Grey69);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(normalColor);
        backgroundPaint.setAntiAlias(true);
        // The text size from this style is overwritten by the sp loop in layoutContent; only
        // typeface and color last.
        textPaint = createTextPaint(getContext(), R.style.WP_Text_Button_Big);

        setOutlineProvider(new ViewOutlineProvider() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline follows the animated bounds and radius, so the elevation shadow and
                // clip shrink with the pill; setProgress calls invalidateOutline to keep them in
                // step.
                outline.setRoundRect((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom, cornerRadius);
            }
        });
        // Clipping to the outline is what makes the full-view rectangle drawn in onDraw show as a
        // rounded pill.
        setClipToOutline(true);
        setElevation(getContext().getResources().getDimensionPixelSize(R.dimen.cardview_default_elevation));
        if (attributeSet != null) {

            // Get drawable
            int resourceId = attributeSet.getAttributeResourceValue("http://schemas.android.com/apk/res/android" , "src", 0);

            // Get text
            TypedArray textAttributes = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.text});
            // A layout that sets android:src but no android:text gives a null here; the button then
            // shows no text.
            String text = textAttributes.getText(0) != null ? textAttributes.getText(0).toString() : "";

            // Set initial attribute values
            this.setText(text);
            // setText runs before setDrawable in this order, and neither depends on the other's
            // result.
            this.setDrawable(resourceId);
        }


        isVisibleState = true;
        // The button starts fully expanded; no invalidate is needed because the view has not drawn
        // yet.
        setProgress(1.0f, false);
    }


    private static TextPaint createTextPaint(Context context, @StyleRes int styleResourceId) {
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);

        TypedArray textAttributes = context.obtainStyledAttributes(styleResourceId, new int[] { android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor });
        paint.setTextSize(textAttributes.getDimensionPixelSize(0, 0));
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, textAttributes.getInt(1, Typeface.NORMAL)));
        paint.setColor(textAttributes.getColor(2, Color.BLACK));

        return paint;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both axes resolve from buttonHeight; under an exact or at-most width the parent's width
        // wins, otherwise the view is a square.
        setMeasuredDimension(
                resolveSizeAndState(buttonHeight, widthMeasureSpec, 1),
                resolveSizeAndState(buttonHeight, heightMeasureSpec, 1));
        // Layout is redone on every measure because bounds depend on the measured width.
        layoutContent();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), backgroundPaint);

        // Draw text & icon
        int textOffset, iconOffset;
        if(isRightToLeft){
            // In right-to-left the text comes first and the icon sits after it. The icon and
            // padding width scales with progress, so a collapsed button centers only the icon.
            textOffset = (int) (bounds.left + (bounds.width() - ((iconSize + iconPadding) * animationProgress + textWidth)) / 2);
            iconOffset = (int) (bounds.left + (bounds.width() - (iconSize + (iconPadding + textWidth) * animationProgress)) / 2);
            // This shifts the icon past the text and padding, scaled by progress.
            iconOffset += (textWidth + iconPadding) * animationProgress;
        }else{
            textOffset =  (int) (bounds.left + (bounds.width() - ((iconSize + iconPadding) * animationProgress + textWidth)) / 2);
            // In left-to-right the icon comes first, so the text moves right by the icon and
            // padding width.
            textOffset += (iconSize + iconPadding) * animationProgress;
            iconOffset = (int) (bounds.left + (bounds.width() - (iconSize + (iconPadding + textWidth) * animationProgress)) / 2);
        }

        canvas.drawText(displayText, textOffset, textBaselineY, textPaint);

        if(icon != null) {
            icon.setBounds(iconOffset, iconTop, iconOffset + iconSize, iconTop + iconSize);
            icon.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch in the margin around the pill is refused, so only the visible shape starts a
            // press.
            if (!bounds.contains(event.getX(), event.getY())) {
                return false;
            }
            backgroundPaint.setColor(pressedColor);
            invalidate();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // A release counts as a click only inside the current bounds, so dragging off the pill
            // cancels the click.
            boolean processedClick = bounds.contains(event.getX(), event.getY());
            if (processedClick) {
                playSoundEffect(SoundEffectConstants.CLICK);
                callOnClick();
            }
            backgroundPaint.setColor(normalColor);
            invalidate();
            return processedClick;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            backgroundPaint.setColor(normalColor);
            invalidate();
            // Cancel returns true to consume the gesture and resets the pressed color.
            return true;
        } else {
            return false;
        }
    }

    /** Starts an animation which shows the bottom button.  No-op if the button is already visible. */
    public void show() {
        if(isVisibleState){
            return;
        }
        isVisibleState = true;
        // The animation starts from the current progress, so reversing mid-animation continues
        // smoothly with no jump.
        animateProgress(animationProgress, 1.0f);
    }

    /** Starts an animation which hides the bottom button.  No-op if the button is already hidden. */
    public void hide() {
        if(!isVisibleState){
            return;
        }
        isVisibleState = false;
        animateProgress(animationProgress, 0.0f);
    }

    private void animateProgress(float from, float to) {
        if (from == to) {
            return;
        }

        if (slideAnimator != null && slideAnimator.isRunning()) {
            slideAnimator.cancel();
        }

        // The property name "animation" resolves by reflection to setAnimation, which is why that
        // method is @Keep and must keep its name.
        slideAnimator = ObjectAnimator.ofFloat(this, "animation", from, to);
        // This runs 300 ms after a 50 ms delay.
        slideAnimator.setDuration(300L);
        slideAnimator.setStartDelay(50L);
        slideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        slideAnimator.start();
    }

    @Keep
    public void setAnimation(float progress) {
        // Every frame invalidates both the drawing and the outline.
        setProgress(progress, true);
    }

    private void setProgress(float progress, boolean invalidate) {
        animationProgress = progress;
        // Text fades with the collapse. At progress 0.5 the alpha is 127.
        textPaint.setAlpha((int) (progress * 255));
        layoutContent();
        if (invalidate) {
            this.invalidate();
            invalidateOutline();
        }
    }

    private void layoutContent() {

        // Determine view dimensions based on animation progress
        int fullHeight = this.getMeasuredHeight();
        int fullWidth = getMeasuredWidth();
        // The collapsed pill is a square of the inner height, which leaves the icon alone.
        int collapsedSize = fullHeight - (margin * 2);
        // The width goes linearly from collapsedSize to the full inner width. With fullWidth 400,
        // margin 16 and collapsedSize 48, progress 0.5 gives 48 + 0.5 * (368 - 48) = 208.
        int currentSize = (int)(collapsedSize + (animationProgress * ((fullWidth - margin * 2) - collapsedSize)));

        // Position button
        float start;
        float end;
        if (isRightToLeft) {
            start = margin;
            end = margin + currentSize;
        } else {
            // In left-to-right the pill is anchored to the end edge and collapses toward it; in
            // right-to-left it is anchored to the left.
            start = fullWidth - (currentSize + margin);
            end = fullWidth - margin;
        }

        bounds.set(start, margin, end, fullHeight - margin);

        // Update corner radius based on new height
        float minRadius = collapsedSize / 2;
        float maxRadius = cornerRadiusPx;
        float currentRadius = minRadius + (animationProgress * (maxRadius - minRadius));
        cornerRadius = currentRadius;

        // Determine text display size and position based latest text bounds
        // Try to display at max text size. In case text doesn't fit very well, try shaving text size one sp at a time.
        float maxWidth = bounds.width() - iconSize - iconPadding - 2 * margin;
        float size = 16.0f;
        displayText = upperCaseText;
        do {
            textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
            textPaint.getTextBounds(upperCaseText, 0, upperCaseText.length(), textBounds);
            textWidth = textBounds.width();
            size -= 1.0f;
        } while (textWidth > maxWidth && size >= 8.0f);

        // Worst-case scenario, if text still won't fit at smallest size, ellipsize it
        if (textWidth > maxWidth) {
            displayText = TextUtils.ellipsize(upperCaseText, textPaint,
                    maxWidth, TextUtils.TruncateAt.END).toString();
            // textWidth is set to maxWidth rather than remeasured, so centering treats the
            // ellipsized text as filling the space.
            textWidth = maxWidth;
        }

        textCenterY = textBounds.exactCenterY();
        iconTop = (int)(bounds.centerY() - (iconSize / 2));
        updateTextBaseline();
    }

    /** Sets a RecyclerView that will cause this BottomButton to automatically hide when the view scrolls down */
    public void setRecyclerView(final RecyclerView recyclerView) {
        // With accessibility on, auto-hide is never attached, so the button stays reachable.
        if (AccessibilityUtil.isAccessibilityEnabled(getContext()) || recyclerView == null) {
            return;
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onScrollOffsetChanged(dy, recyclerView.computeVerticalScrollOffset());
            }
        });
    }

    /** Sets a ScrollView that will cause this BottomButton to automatically hide when the view scrolls down */
    public void setScrollView(final ScrollView scrollView) {
        if (AccessibilityUtil.isAccessibilityEnabled(getContext()) || scrollView == null) {
            return;
        }
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // ScrollView gives no delta here, so scrollY stands in for dy; any non-zero offset
                // past the threshold counts as scrolling down and hides the button, and scrolling
                // back up shows it only at offset 0.
                onScrollOffsetChanged(scrollView.getScrollY(), scrollView.getScrollY());
            }
        });
    }

    private void onScrollOffsetChanged(int dy, int verticalOffset) {
        // Only reaching the very top shows the button again; scrolling up elsewhere leaves it
        // hidden.
        if (verticalOffset == 0) {
            show();
        } else if (dy > 0 && verticalOffset > getResources().getDimensionPixelSize(R.dimen.wp_general_bottom_button_offset_threshold)) {
            hide();
        }
    }

    /**
     * Sets a ListView that will cause this BottomButton to automatically hide when the view scrolls down
     *
     * @param listView - The view to apply the bottom button to.
     * @param pixelsPerItem - The average pixel height of one of your rows.
     */
    @Deprecated
    public void setListView(ListView listView, int pixelsPerItem) {
        if (AccessibilityUtil.isAccessibilityEnabled(getContext()) || listView == null) {
            return;
        }
        // This replaces any scroll listener the ListView already has.
        listView.setOnScrollListener(new ListViewScrollListener(pixelsPerItem));
    }

    private class ListViewScrollListener implements AbsListView.OnScrollListener {

        private int lastScrollY;
        private int scrollFactor;

        ListViewScrollListener(int scrollFactor) {
            this.scrollFactor = scrollFactor;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The offset is estimated by rows, so it moves in steps of pixelsPerItem and is 0 only
            // when the first row is at the top.
            int verticalOffset = (firstVisibleItem * scrollFactor);
            onScrollOffsetChanged(verticalOffset - lastScrollY, verticalOffset);
            lastScrollY = verticalOffset;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
