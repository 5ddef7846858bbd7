/*
 * Draws a filled vertical bar of fixed width along one side of the view, with optional rounded
 * caps at its top and/or bottom. init reads the width and margin from resources once. The two
 * setters only store values, and onDraw reads them on each draw, building the bar from a top cap,
 * a middle span and a bottom cap.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.brivitra.patientengagement.homepage.R;

public class SideBarLineView extends View {

    private int lineWidth;
    private int margin;
    private Paint paint;
    private int lineColor = Color.BLACK;
    private CornerPosition cornerPosition = CornerPosition.None;
    public SideBarLineView(Context context) {
        super(context);
        init();
    }

    public SideBarLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SideBarLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(lineColor);
        lineWidth = this.getResources().getDimensionPixelSize(R.dimen.wp_feed_side_bar_line_width);
        margin = this.getResources().getDimensionPixelSize(R.dimen.wp_general_margin);

    }

    public void setLineColor(int color){
        this.lineColor =color;
    }
    public void setRoundedCornerPosition(CornerPosition position){
        this.cornerPosition = position;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(lineColor);
        float left;
        float right;

        // When this resource is true the bar sits at the left edge (x 0 to lineWidth); otherwise
        // it sits at the right edge (x getWidth() - lineWidth to getWidth()).
        boolean rightToLeft = this.getContext().getResources().getBoolean(R.bool.wp_is_right_to_left);

        if (rightToLeft) {
            left = 0;
            right = lineWidth;
        } else {
            left = getWidth() - lineWidth;
            right = getWidth();
        }

        // lineWidth / 2 is integer division. With lineWidth 8, margin 16 and height 100: topEnd is
        // 24, topCircleBottom 20, bottomStart 76 and bottomEnd 80. The middle rectangle 20..80
        // covers the inner half of each cap, so only the outer half shows rounding.
        float topStart = 0;
        float topEnd = margin + lineWidth;
        float topCircleBottom = topEnd - lineWidth / 2;
        float bottomStart = getHeight() - margin - lineWidth;
        float bottomEnd = bottomStart + lineWidth / 2;
        if (hasTopCorner()) {
            canvas.drawRoundRect(left, margin, right, topEnd, lineWidth / 2, lineWidth / 2, paint);
        } else {
            // The square cap starts at y 0, so the bar fills the margin and reaches the top edge.
            canvas.drawRect(left, topStart, right, topEnd, paint);
        }
        canvas.drawRect(left, topCircleBottom, right, bottomEnd, paint);
        if (hasBottomCorner()) {
            // The rounded cap stops margin pixels above the bottom, while the square one runs to
            // getHeight().
            canvas.drawRoundRect(left, bottomStart, right, getHeight() - margin, lineWidth / 2, lineWidth / 2, paint);
        } else {
            canvas.drawRect(left, bottomStart, right, getHeight(), paint);
        }


    }

    private boolean hasTopCorner() {
        return cornerPosition == CornerPosition.Top || cornerPosition == CornerPosition.Both;
    }

    private boolean hasBottomCorner() {
        return cornerPosition == CornerPosition.Bottom || cornerPosition == CornerPosition.Both;
    }

    public enum CornerPosition {
        Top,
        Bottom,
        Both,
        None
    }

}
