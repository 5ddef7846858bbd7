package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import epic.mychart.android.library.R;

/**
 * GraphView is the base class for MyChart graphs.
 */
public abstract class GraphView extends View {
    private double logicalWidth;
    private double logicalHeight;
    private double logicalPaddingLeft;
    private double logicalPaddingRight;
    private double logicalPaddingTop;
    private double logicalPaddingBottom;
    /**
     * Default colors and sizes are read from resources when the view is constructed.
     */
    private int normalColor = getResources().getColor(R.color.wp_graph_normal);
    private int abnormalColor = getResources().getColor(R.color.wp_graph_abnormal);
    private int textColor = getResources().getColor(R.color.wp_graph_text);
    private int canvasBackgroundColor = getResources().getColor(R.color.wp_graph_canvas_background);
    private float strokeWidth = getResources().getDimensionPixelSize(R.dimen.wp_graph_line_width);
    private float textSize = getResources().getDimensionPixelSize(R.dimen.wp_graph_text_size);
    private boolean drawText = true;
    private boolean drawTextOnLeft = true;
    private Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Create a GraphView with a Context object.
     *
     * @param context The Context to use.
     */
    public GraphView(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Create a GraphView with a Context object and attributes.
     *
     * @param context The Context to use.
     * @param attrs   The attributes to create the GraphView.
     */
    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Create a GraphView with attributes and a default style to apply.
     *
     * @param context  The Context to use.
     * @param attrs    The attributes to use.
     * @param defStyle The default style to apply.
     */
    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * The text size and stroke width are copied into the paints only here, at construction.
     */
    private void initPaints() {
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getTextSize());

        graphPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        graphPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * Set the values used by the graph to scale the graph.
     *
     * @param width         The width of the graph.
     * @param height        The height of the graph.
     * @param paddingLeft   The padding for the left of the graph.
     * @param paddingRight  The padding for the right side of the graph.
     * @param paddingTop    The padding for the top of the graph.
     * @param paddingBottom The padding for the bottom side of the graph.
     */
    public void setLogicalDimensions(double width, double height, double paddingLeft, double paddingRight, double paddingTop, double paddingBottom) {
        // Each axis is applied only when its span is valid. An invalid axis keeps its previous
        // values without any error.
        if (isValidSpan(width, paddingLeft, paddingRight)) {
            setLogicalWidth(width);
            this.logicalPaddingLeft = paddingLeft;
            this.logicalPaddingRight = paddingRight;
        }

        if (isValidSpan(height, paddingTop, paddingBottom)) {
            setLogicalHeight(height);
            this.logicalPaddingTop = paddingTop;
            this.logicalPaddingBottom = paddingBottom;
        }
    }

    private boolean isValidSpan(double amount, double padding1, double padding2) {
        // The size must exceed the sum of both paddings. A width of 100 with paddings of 40 and 60
        // fails, because 100 is not greater than 100.
        return amount > 0 && padding1 >= 0 && padding2 >= 0 && amount > padding1 + padding2;
    }

    protected double getLogicalWidth() {
        return logicalWidth;
    }

    /**
     * Sets the logical width of the canvas. This should be called before invalidating the View.
     *
     * @param logicalWidth The logical width.
     */
    public void setLogicalWidth(double logicalWidth) {
        // Written as !(x > 0) so that NaN is rejected as well.
        if (!(logicalWidth > 0)) {
            throw new IllegalArgumentException("Logical width must be greater than zero.");
        }
        this.logicalWidth = logicalWidth;
    }

    protected double getLogicalHeight() {
        return logicalHeight;
    }

    /**
     * Sets the logical height of the canvas. This should be called before invalidating the View.
     *
     * @param logicalHeight The logical height.
     */
    public void setLogicalHeight(double logicalHeight) {
        if (!(logicalHeight > 0)) {
            throw new IllegalArgumentException("Logical height must be greater than zero.");
        }
        this.logicalHeight = logicalHeight;
    }

    protected double getLogicalPaddingLeft() {
        return logicalPaddingLeft;
    }

    /**
     * Sets the left padding of the canvas in logical units.
     *
     * @param logicalPaddingLeft The left padding in logical units.
     */
    public void setLogicalPaddingLeft(double logicalPaddingLeft) {
        if (!(logicalPaddingLeft > 0)) {
            throw new IllegalArgumentException("Logical padding left must be greater than zero.");
        }
        this.logicalPaddingLeft = logicalPaddingLeft;
    }

    protected double getLogicalPaddingRight() {
        return logicalPaddingRight;
    }

    /**
     * Sets the right padding of the canvas in logical units.
     *
     * @param logicalPaddingRight The logical right padding.
     */
    public void setLogicalPaddingRight(double logicalPaddingRight) {
        if (!(logicalPaddingRight > 0)) {
            throw new IllegalArgumentException("Logical padding right must be greater than zero.");
        }
        this.logicalPaddingRight = logicalPaddingRight;
    }

    protected double getLogicalPaddingTop() {
        return logicalPaddingTop;
    }

    /**
     * Sets the top padding of the canvas in logical units.
     *
     * @param logicalPaddingTop The top padding in logical units.
     */
    public void setLogicalPaddingTop(double logicalPaddingTop) {
        if (!(logicalPaddingTop > 0)) {
            throw new IllegalArgumentException("Logical padding top must be greater than zero.");
        }
        this.logicalPaddingTop = logicalPaddingTop;
    }

    protected double getLogicalPaddingBottom() {
        return logicalPaddingBottom;
    }

    /**
     * Sets the bottom padding of the canvas in logical units.
     *
     * @param logicalPaddingBottom The bottom padding in logical units.
     */
    public void setLogicalPaddingBottom(double logicalPaddingBottom) {
        if (!(logicalPaddingBottom > 0)) {
            throw new IllegalArgumentException("Logical padding bottom must be greater than zero.");
        }
        this.logicalPaddingBottom = logicalPaddingBottom;
    }

    /**
     * Gets the color used when showing a normal range.
     *
     * @return The color normal range color.
     */
    public int getNormalColor() {
        return normalColor;
    }

    /**
     * Sets the color to use when showing a normal range.
     *
     * @param normalColor The color to use when showing a normal range.
     */
    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
    }

    /**
     * Gets the color used when showing an abnormal range.
     *
     * @return The color abnormal range color.
     */
    public int getAbnormalColor() {
        return abnormalColor;
    }

    /**
     * Sets the color to use when showing an abnormal range.
     *
     * @param abnormalColor The color to use when showing an abnormal range.
     */
    public void setAbnormalColor(int abnormalColor) {
        this.abnormalColor = abnormalColor;
    }

    /**
     * Returns the color of the text drawn on the canvas.
     *
     * @return Color of the text.
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * Sets the color of the text drawn on the canvas.
     *
     * @param textColor Color of the text.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * Gets the background color of the canvas.
     *
     * @return The background color of the canvas.
     */
    public int getCanvasBackgroundColor() {
        return canvasBackgroundColor;
    }

    /**
     * Sets the background color of the canvas.
     *
     * @param canvasBackgroundColor The background color of the canvas.
     */
    public void setCanvasBackgroundColor(int canvasBackgroundColor) {
        this.canvasBackgroundColor = canvasBackgroundColor;
    }

    /**
     * Gets the stroke width.
     *
     * @return The stroke width.
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Sets the stroke width. If this is not set, the width defaults to R.dimen.wp_graph_line_width.
     *
     * @param strokeWidth The graph's Paint stroke width.
     */
    public void setStrokeWidth(float strokeWidth) {
        if (strokeWidth > 0) {
            this.strokeWidth = strokeWidth;
        }
    }

    /**
     * Gets the text size.
     *
     * @return The text size.
     */
    public float getTextSize() {
        return textSize;
    }

    /**
     * Sets the text size. If this is not set, the size defaults to R.dimen.wp_graph_text_size.
     *
     * @param textSize The graph's Paint text size.
     */
    public void setTextSize(float textSize) {
        if (textSize > 0) {
            this.textSize = textSize;
        }
    }

    public boolean isDrawText() {
        return drawText;
    }

    public void setDrawText(boolean drawText) {
        this.drawText = drawText;
    }

    public boolean isDrawTextOnLeft() {
        return drawTextOnLeft;
    }

    public void setDrawTextOnLeft(boolean drawTextOnLeft) {
        this.drawTextOnLeft = drawTextOnLeft;
    }

    public Paint getGraphPaint() {
        return graphPaint;
    }

    public void setGraphPaint(Paint graphPaint) {
        this.graphPaint = graphPaint;
    }

    public Paint getTextPaint() {
        return textPaint;
    }

    public void setTextPaint(Paint textPaint) {
        this.textPaint = textPaint;
    }

    @Override
    protected abstract void onDraw(Canvas canvas);

    /**
     * @param canvas The Canvas to draw on.
     * @param label  The label to draw.
     * @param x      The x value (logical units). This is the center of the label.
     * @param y      The y value (logical units). This is the center of the label.
     * @param scale  The value scale for converting to and from pixels.
     */
    protected void drawLabel(Canvas canvas, String label, double x, double y, PixelMapper scale) {
        drawLabel(canvas, label, getTextColor(), x, y, scale);
    }

    protected void drawLabel(Canvas canvas, String label, int color, double x, double y, PixelMapper scale) {
        getTextPaint().setColor(color);
        float pixelX = scale.toPixelX(x);
        // Moves the baseline by half of (ascent + descent), so the text is centred vertically on
        // y.
        float pixelY = scale.toPixelY(y) - (getTextPaint().ascent() + getTextPaint().descent()) / 2;
        float textSize = getTextPaint().getTextSize();
        final float originalTextSize = textSize;
        Rect rect = new Rect();
        float widthToCheck;

        // Shrinks the text one unit at a time until half its width fits on both sides of pixelX,
        // or until the size drops below 8. The original size is restored after drawing.
        do {
            getTextPaint().setTextSize(textSize);
            getTextPaint().getTextBounds(label, 0, label.length(), rect);
            widthToCheck = rect.width() / 2;
            textSize--;
        } while ((widthToCheck > pixelX || widthToCheck > scale.getWidth() - pixelX) &&
                textSize >= 8);

        canvas.drawText(label, pixelX, pixelY, getTextPaint());
        getTextPaint().setTextSize(originalTextSize);
    }
}
