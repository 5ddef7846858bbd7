/*
 * Shows a fixed screen while a video visit is being set up. Each constructor only inflates one
 * layout into this frame; the view holds no state and takes no data.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;

/**
 * The view that is shown when the Video Visit is being set up.
 */
public class VideoConnectingView extends FrameLayout
{
    @Keep
    public VideoConnectingView(Context context)
    {
        super(context);
        initViews();
    }

    public VideoConnectingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public VideoConnectingView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews()
    {
        // Inflating into this frame makes the layout's contents the children of this view.
        inflate(getContext(), R.layout.wp_apt_future_appointment_video_connecting_view, this);
    }
}
