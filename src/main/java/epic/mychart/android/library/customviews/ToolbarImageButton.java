package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;

import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

/**
 * A button of a toolbar that switches something on and off, such as the camera or the
 * microphone of a video visit. It shows its off image and description while off, or shows faded
 * when it has no off image.
 */
public class ToolbarImageButton extends AppCompatImageButton
{
    private static final int ALPHA_ON = 255;
    /**
     * 102 of 255 is 40% opacity.
     */
    private static final int ALPHA_OFF = 102;

    private boolean on = true;
    private Drawable drawableOn;
    private Drawable drawableOff;
    private CharSequence contentDescriptionOn;
    private CharSequence contentDescriptionOff;

    public ToolbarImageButton(Context context)
    {
        super(context);
    }

    public ToolbarImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ToolbarImageButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public boolean isOn()
    {
        return on;
    }

    /**
     * Sets the image shown while the button is off; the image of the layout shows while it is on.
     */
    public void setDrawableOff(int drawableResId)
    {
        // The layout's image is taken as the on image only once, before the off image can replace
        // it.
        if (drawableOn == null)
        {
            drawableOn = getDrawable();
        }
        drawableOff = ContextCompat.getDrawable(getContext(), drawableResId);
        // Reapplies the current state so the change shows at once.
        setOn(on);
    }

    public void setContentDescriptionOn(String description)
    {
        contentDescriptionOn = description;
        setOn(on);
    }

    public void setContentDescriptionOff(String description)
    {
        contentDescriptionOff = description;
        setOn(on);
    }

    /**
     * Shows the button as on or off.
     */
    public void setOn(boolean on)
    {
        this.on = on;
        setActivated(on);
        if (drawableOff != null)
        {
            setImageDrawable(on ? drawableOn : drawableOff);
            // The swapped image shows the state, so the alpha goes back to full in case it was
            // faded.
            setImageAlpha(ALPHA_ON);
        }
        else
        {
            setImageAlpha(on ? ALPHA_ON : ALPHA_OFF);
        }
        CharSequence description = on ? contentDescriptionOn : contentDescriptionOff;
        // With no description for this state, the previous description stays.
        if (description != null)
        {
            setContentDescription(description);
        }
    }
}
