/*
 * Builds a row of text segments from labels and keeps one selected, filling it with the tint color
 * and drawing the rest in the off color. Once attachListeners has run, touches reach onTouch,
 * which selects the touched segment and tells the SelectionListener only when the position
 * changes. Call order matters: set size and colors, then setSegments, then attachListeners;
 * setSelection needs segments to exist and a handler set before the position changes.
 */
package com.brivitra.patientengagement.todo.shared;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

import com.brivitra.patientengagement.todo.R;

import java.util.ArrayList;
import java.util.List;

public class SegmentedControl extends LinearLayout implements View.OnTouchListener {

    public interface SelectionListener {
        /**
         * Called when a different segment becomes selected.
         *
         * @param position position of the selected segment
         */
        void onSegmentSelected(int position);
    }

    /**
     * Passed to TextView.setTextSize, which reads it as scaled pixels (sp), and read only when
     * setSegments builds the segments.
     */
    private int textSize = 14;
    private int tintColor = Color.rgb(0, 128, 255);
    private int offColor = Color.rgb(233, 233, 233);
    private SelectionListener handler;
    /**
     * Starts at 0, so the first segment is drawn selected when the segments are built.
     */
    private int selection = 0;
    private List<SegmentTextView> segments = new ArrayList<>();

    public SegmentedControl(Context context) {
        this(context, null);
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextSize(int px) {
        this.textSize = px;
    }

    public void setTintColor(int color) {
        this.tintColor = color;
    }

    public void setOffColor(int color) {
        this.offColor = color;
    }

    /**
     * Recolors first, then notifies the handler only for a new position. position must be a valid
     * segment index, or segments.get throws.
     */
    public void setSelection(int position) {
        updateSegmentColors(position);

        if (this.selection != position) {
            handler.onSegmentSelected(position);
        }
        this.selection = position;
    }

    public int getSelection() {
        return selection;
    }

    /**
     * Call after setSegments, since only the segments present at that point get the touch
     * listener.
     */
    public void attachListeners() {
        this.setOnTouchListener(this);

        for (TextView segment : segments) {
            segment.setOnTouchListener(this);
        }
    }

    public void detachListeners() {
        this.setOnTouchListener(null);

        for (SegmentTextView segmentTextView : segments) {
            segmentTextView.setOnTouchListener(null);
        }
    }

    public void setHandler(SelectionListener handler) {
        this.handler = handler;
    }

    /**
     * Called for every touch event on the control or on a segment, including down, move and up, so
     * one tap may call setSelection several times, but only the first change reaches the handler.
     * Touches on the control itself return false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int i = 0;
        performClick();

        for (View child : segments) {
            if (child == view) {
                setSelection(i);
                child.performClick();
                return true;
            }
            i++;
        }

        return false;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private class SegmentTextView extends AppCompatTextView {

        public SegmentTextView(Context context) {
            super(context);
        }

        /**
         * Runs only when no touch listener consumed the event, because an OnTouchListener that
         * returns true skips onTouchEvent. callOnClick returns true only if a click listener is
         * set.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            return callOnClick();
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }

    public void setSegments(List<String> labels) {

        //if we have already added our segments, don't try to add them again
        if (segments.size() != 0) return;

        // Fewer than two labels adds nothing and leaves the segment list empty.
        if (labels.size() < 2) {
            return;
        }

        int index = 0;


        for (String label : labels) {
            SegmentTextView segment = new SegmentTextView(this.getContext());
            Configuration config = this.getContext().getResources().getConfiguration();

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1);
            // Every segment gets weight 1. The -2 side margins make neighbours overlap by 4 px, so
            // their 4 px strokes lie on top of each other instead of doubling.
            layoutParams.setMargins(-2, 0, -2, 0);

            segment.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            segment.setPadding(0, 15, 0, 15);
            segment.setTextSize(textSize);
            segment.setText(label);
            segment.setTextColor(tintColor);

            Drawable d;

            // In a right-to-left layout the first label sits at the right end of a horizontal row,
            // so the two edge drawables swap. Middle segments always use the mid drawable.
            if (index == 0) {
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    d = ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_right_segment, null);
                } else {
                    d = ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_left_segment, null);
                }
            } else if (index == labels.size() - 1) {
                if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    d = ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_left_segment, null);
                } else {
                    d = ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_right_segment, null);
                }
            } else {
                d = ResourcesCompat.getDrawable(getResources(), R.drawable.wp_segmented_control_mid_segment, null);
            }

            segment.setLayoutParams(layoutParams);
            // mutate gives each segment its own drawable, so the color and stroke set below stay
            // with that segment. The GradientDrawable cast requires shape resources.
            segment.setBackground(d.mutate());

            GradientDrawable gd = (GradientDrawable) segment.getBackground();
            gd.setStroke(4, tintColor);

            if (index == selection) {
                gd.setColor(tintColor);
                segment.setTextColor(offColor);
            }

            this.addView(segment);
            segment.setFocusable(true);
            segments.add(segment);
            index++;
        }
    }

    /**
     * Resets every segment to the off colors, then fills the chosen one. For example, with three
     * segments and selection 2, the last segment gets the tint fill and off-color text.
     */
    private void updateSegmentColors(int selection) {
        for (TextView segment : segments) {
            GradientDrawable gd = (GradientDrawable) segment.getBackground();
            gd.setColor(offColor);
            segment.setTextColor(tintColor);
        }

        TextView selectedSegment = segments.get(selection);
        GradientDrawable selectedBackground = (GradientDrawable) selectedSegment.getBackground();
        selectedBackground.setColor(tintColor);
        selectedSegment.setTextColor(offColor);
    }
}
