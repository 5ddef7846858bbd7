/*
 * Passes each horizontal scroll change on to one optional listener before the scroll view's own
 * handling runs.
 */
package epic.mychart.android.library.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import epic.mychart.android.library.custominterfaces.ScrollListener;

public class CustomHorizontalScrollView extends HorizontalScrollView {
    private ScrollListener scrollListener;
    public CustomHorizontalScrollView(Context context) {
        super(context);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public CustomHorizontalScrollView(Context context, AttributeSet attributeSet, int defStyleInt) {
        super(context, attributeSet, defStyleInt);
    }

    /**
     * Replaces any earlier listener; passing null stops the forwarding.
     */
    public void setOnScrollChangedListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener gets the new left and top offsets, then the old ones, before the superclass
        // sees the change.
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
