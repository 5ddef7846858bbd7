package epic.mychart.android.library.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import epic.mychart.android.library.utilities.Session;

/**
 * Marks an unread item of a list: a dot, or a closed envelope that shows open once read.
 */
public class ReadIndicatorView extends View
{
    /**
     * How the indicator looks.
     */
    public enum IndicatorStyle
    {
        /** A dot while unread; nothing once read. */
        DOT,
        /** A filled envelope while unread; its outline once read. */
        ENVELOPE
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private IndicatorStyle indicatorStyle = IndicatorStyle.DOT;
    private boolean read;

    public ReadIndicatorView(Context context)
    {
        super(context);
    }

    public ReadIndicatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ReadIndicatorView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setIndicatorStyle(IndicatorStyle indicatorStyle)
    {
        this.indicatorStyle = indicatorStyle;
        invalidate();
    }

    public void setReadStatus(boolean read)
    {
        this.read = read;
        // Only an unread item is announced; a read one has no description.
        setContentDescription(read ? null : "Unread");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Read on every draw, so the color follows the current server's accent.
        paint.setColor(Session.getServerAccentColor());
        // The box inside the padding; every shape is placed within it.
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft();
        float top = getPaddingTop();
        if (indicatorStyle == IndicatorStyle.DOT)
        {
            if (!read)
            {
                paint.setStyle(Paint.Style.FILL);
                // The radius is a quarter of the shorter side: a 24 by 16 box gets a dot of radius
                // 4.
                canvas.drawCircle(left + width / 2, top + height / 2, Math.min(width, height) / 4, paint);
            }
            return;
        }
        // The envelope is a rectangle with its flap drawn from the top corners to the middle.
        float envelopeHeight = height * 0.7f;
        // The body is 70% of the box height, centred: a height of 20 gives a body 14 tall starting
        // 3 below the top.
        float envelopeTop = top + (height - envelopeHeight) / 2;
        // A sixteenth of the width, at least 1 px: a width of 32 gives 2.
        paint.setStrokeWidth(Math.max(1f, width / 16));
        paint.setStyle(read ? Paint.Style.STROKE : Paint.Style.FILL_AND_STROKE);
        canvas.drawRect(left, envelopeTop, left + width, envelopeTop + envelopeHeight, paint);
        paint.setStyle(Paint.Style.STROKE);
        // Unread, the flap is drawn white over the filled body so it shows; read, it is an accent
        // outline like the body.
        paint.setColor(read ? Session.getServerAccentColor() : Color.WHITE);
        canvas.drawLine(left, envelopeTop, left + width / 2, envelopeTop + envelopeHeight / 2, paint);
        canvas.drawLine(left + width, envelopeTop, left + width / 2, envelopeTop + envelopeHeight / 2, paint);
    }
}
