package com.brivitra.patientengagement.core.ui.tutorials;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * Custom widget representing step progress for a tutorial
 */
public class PETutorialProgressBar extends LinearLayout {

    /**
     * -1 means no dot selected yet, so the first setSelection(0) is never skipped as unchanged.
     */
    private int m_selectedIndex = -1;

    public PETutorialProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setFocusable(true);
    }

    public PETutorialProgressBar(Context context) {
        this(context, null);
    }

    public PETutorialProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Returns selected index in terms of tutorial step index.
     *
     * @return m_selectedIndex
     */
    public int getSelection() {
        return m_selectedIndex;
    }

    /**
     * Sets the selected tutorial dot index in terms of tutorial step index.
     */
    public void setSelection(int index) {

        // No change to index, no changes required.
        if (index == m_selectedIndex) {
            return;
        }

        // Bad index value, defaulting to 0.
        if (index < 0) {
            // Negative indexes clamp to 0.
            setSelection(0);
            return;
        }

        // Bad index value, defaulting to last tutorial dot.
        if (index >= getChildCount()) {
            // Clamps to the last dot; with no dots the selection is cleared to -1.
            if (getChildCount() == 0) {
                m_selectedIndex = -1;
                return;
            }
            setSelection(getChildCount() - 1);
            return;
        }


        m_selectedIndex = index;
        for (int i = 0; i < getChildCount(); ++i) {
            View iView = getChildAt(i);
            iView.setSelected(i == index);
        }

        updateContentDescription();

    }

    /**
     * Sets the content description from the selected position and the total dot count
     */
    public void updateContentDescription() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Reads as position of total, one-based; e.g. index 1 of 4 dots gives 2 and 4.
        setContentDescription(context.getString(R.string.wp_core_tutorials_progress_accessibility_label, m_selectedIndex + 1, getChildCount()));
    }

    /**
     * Sets the size in terms of total dot count. It updates the displayed tutorial view dots.
     */
    public void setSize(int size) {
        // Old dots are removed first; the selection index is kept and is not reapplied to the new
        // dots.
        removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        for (int i = 0; i < size; ++i) {
            RelativeLayout tutorialDotHolder = new RelativeLayout(this.getContext());
            // Each dot sits in a 24 dp square holder, centered.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) UiUtil.dpToPx(getContext(), 24), (int) UiUtil.dpToPx(getContext(), 24));
            tutorialDotHolder.setLayoutParams(params);
            tutorialDotHolder.setTag(i);
            tutorialDotHolder.setGravity(Gravity.CENTER);
            tutorialDotHolder.addView(inflater.inflate(R.layout.wp_tutorial_progress_dot, tutorialDotHolder, false));
            addView(tutorialDotHolder);
        }
    }
}
