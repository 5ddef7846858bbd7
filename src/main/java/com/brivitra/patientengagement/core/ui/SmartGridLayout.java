package com.brivitra.patientengagement.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;

/**
 * A {@link GridLayout} subclass that positions the child views according to the current width of the parent.
 * <p>
 * Children views will be positioned left to right, top to bottom. Set the desired item width via
 * {@link #setItemWidth(int)} which will dictate how many columns are spanned in the grid.
 */
public class SmartGridLayout extends GridLayout {

    private int itemWidth = 0;
    private boolean measuring = false;

    public SmartGridLayout(Context context) {
        super(context);
    }

    public SmartGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adjusts the layout parameters of each item view so the items fill the columns that fit
     * into the measured width, then measures as usual.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The flag keeps this pass from running again while requestLayout and setColumnCount
        // inside it cause another measure.
        if (itemWidth > 0 && !measuring) {
            measuring = true;
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Integer division drops the remainder, so a 1000 px width with 300 px items gives 3
            // columns. A width smaller than one item still gives 1 column.
            int columns = Math.max(1, parentWidth / itemWidth);
            int r = 0, c = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                lp.rowSpec = GridLayout.spec(r, 1);
                // A column weight of 1 makes the columns share any leftover width equally.
                lp.columnSpec = GridLayout.spec(c, 1, 1.0f);
                child.setLayoutParams(lp);

                c++;
                // Children fill each row left to right, then wrap to column 0 of the next row.
                if (c >= columns) {
                    c = 0;
                    r++;
                }
            }
            requestLayout();
            // The column count is set after every child has its row and column, so no child points
            // past the grid.
            setColumnCount(columns);

            measuring = false;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setItemWidth(int width) {
        itemWidth = width;
    }


}
