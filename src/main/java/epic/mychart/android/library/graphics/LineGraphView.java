package epic.mychart.android.library.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * Plots series of values over time as points joined by lines.
 */
public class LineGraphView extends PointGraphView
{
    public LineGraphView(Context context)
    {
        super(context);
    }

    public LineGraphView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LineGraphView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Joins each point with a value to the next one, then draws the points over the lines.
     */
    @Override
    protected void drawSeries(Canvas canvas, GraphDataSet dataSet)
    {
        ValueScale scale = getScale();
        DataPoint previous = null;
        // Every line uses the normal color; only the points take the abnormal color.
        getGraphPaint().setColor(getNormalColor());
        for (DataPoint point : dataSet.getPoints())
        {
            if (!point.hasValue())
            {
                // Points without a value are skipped, so the line joins the valued points on
                // either side of a gap.
                continue;
            }
            if (previous != null)
            {
                canvas.drawLine(scale.toPixelX(toLogicalX(previous.getX())), scale.valueToPixelY(previous.getY()),
                        scale.toPixelX(toLogicalX(point.getX())), scale.valueToPixelY(point.getY()), getGraphPaint());
            }
            previous = point;
        }
        // Drawn after the lines so the points sit on top of them.
        super.drawSeries(canvas, dataSet);
    }
}
