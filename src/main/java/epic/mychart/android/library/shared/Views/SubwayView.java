/*
 * Lays out a vertical route of stops. Each stop wraps a content view from the caller beside a
 * circle and a connecting line, both given the brand colors. setStops replaces all children with
 * one stop per view and shows the line on each stop. It then hides the line on the final stop, so
 * the route ends at its last circle.
 */
package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical list of stops, each drawn with a circle and a line leading to the next stop.
 */
public class SubwayView extends LinearLayout
{
    public SubwayView(Context context)
    {
        super(context);
        init();
    }

    public SubwayView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SubwayView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        setOrientation(VERTICAL);
    }

    public void setStops(List<View> stopViews)
    {
        // Earlier stops are removed, so each call describes the whole route.
        removeAllViews();

        for (View v : stopViews)
        {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Passing false makes each new stop show its line; the final stop is changed below.
            addView(createStopView(v, false), params);
        }

        SubwayStopView lastSubwayStopView = getLastSubwayStopView();
        // Null when the list was empty, in which case there is nothing to adjust.
        if (lastSubwayStopView != null)
        {
            // Passing true hides the line, so with three views the first two stops show a line and
            // the third does not.
            lastSubwayStopView.setLineVisible(true);
        }
    }

    /**
     * Collects only the children that are stops and skips any other child views.
     */
    private List<SubwayStopView> getSubwayViews()
    {
        List<SubwayStopView> subwayViews = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++)
        {
            View v = getChildAt(i);
            if (v instanceof SubwayStopView)
            {
                subwayViews.add((SubwayStopView)v);
            }
        }
        return subwayViews;
    }

    /**
     * Creates a new stop wrapping the given content view.
     */
    private SubwayStopView createStopView(View content, boolean isInitialStop)
    {
        return new SubwayStopView(getContext(), content, isInitialStop);
    }

    /**
     * Returns null when there are no children or when the last child is not a stop.
     */
    private SubwayStopView getLastSubwayStopView()
    {
        int childCount = getChildCount();
        if (childCount > 0)
        {
            View potentialStopView = getChildAt(childCount - 1);
            return potentialStopView instanceof SubwayStopView ? (SubwayStopView)potentialStopView : null;
        }
        return null;
    }

    /**
     * Each stop inflates a layout holding a circle, a line and a frame that holds one content
     * view.
     */
    private class SubwayStopView extends ConstraintLayout
    {
        private View circleView;
        private View lineView;
        private FrameLayout contentContainer;

        public SubwayStopView(Context context, View content, boolean isInitialStop)
        {
            super(context);
            init();
            // init runs first so that the child views exist before content is placed in them.
            setContent(content, isInitialStop);
        }

        private void init(){
            inflate(getContext(), R.layout.wp_shared_subway_stop, this);

            circleView = findViewById(R.id.wp_subway_circle_stop_view);
            lineView = findViewById(R.id.wp_subway_line_view);
            contentContainer = (FrameLayout) findViewById(R.id.wp_content_container);

            applyTheme();
        }

        private void applyTheme()
        {
            int accentColor = Session.getServerAccentColor();
            Drawable circle = circleView.getBackground();
            // The circle's background drawable is tinted with the brand color, while the line's
            // background is set to the accent color directly.
            ViewUtil.tintDrawableWithBrand(circle);
            lineView.setBackgroundColor(accentColor);
        }

        public void setContent(View content, boolean isInitialStop){
            // Clearing first keeps a single content view in the frame when content is set again.
            contentContainer.removeAllViews();
            contentContainer.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            setLineVisible(isInitialStop);
        }

        public void setLineVisible(boolean isInitialStop){
            // true makes the line GONE and false makes it VISIBLE.
            lineView.setVisibility(isInitialStop ? GONE : VISIBLE);
        }
    }
}
