package epic.mychart.android.library.adapters.sticky;

import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;

/**
 * A decoration that adds sticky header indicators to a RecyclerView
 * <p>
 * This decoration finds the header for the topmost visible item and draws it pinned to the
 * top of the RecyclerView. When the next header reaches it, the drawn header is translated
 * upwards so it appears to be pushed out.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private StickyHeaderCallback callback;

    StickyHeaderDecoration(StickyHeaderCallback callback) {
        this.callback = callback;
    }

    /**
     * Runs after children are drawn and paints the header of the topmost visible row over them.
     * Every early exit calls clearHeader so a stale header can no longer receive taps.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.State state) {
        super.onDrawOver(c, recyclerView, state);

        if (callback == null)
            return;

        // Only a child crossing y = 0 counts; if a gap sits at the top, no header is drawn.
        View stickHeaderChild = findStickyHeaderChild(recyclerView);
        if (stickHeaderChild == null) {
            callback.clearHeader();
            return;
        }

        //Find the topmost visible item to use as the passed in current position.
        int topmostVisibleItemPosition = recyclerView.getChildAdapterPosition(stickHeaderChild);
        if (topmostVisibleItemPosition == RecyclerView.NO_POSITION) {
            callback.clearHeader();
            return;
        }

        // Before Android 8.0 the header is not drawn while accessibility services are on.
        if (AccessibilityUtil.isAccessibilityEnabled(recyclerView.getContext())
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //Prior to Android 8.0 - skip drawing the header while accessibility is enabled.
            callback.clearHeader();
            return;
        }

        int headerPosition = callback.getHeaderPositionForItem(topmostVisibleItemPosition);
        if (headerPosition == RecyclerView.NO_POSITION) {
            callback.clearHeader();
            return;
        }

        // A section without a header yields no sticky header even though it has a header position.
        boolean isHeader = callback.isHeaderPosition(headerPosition);
        if (!isHeader) {
            callback.clearHeader();
            return;
        }

        //Create and setup the new header view.
        View headerView = createStickyHeader(headerPosition, recyclerView);
        if (headerView == null) {
            callback.clearHeader();
            return;
        }
        // The header view is never attached to the RecyclerView, so it must be measured and laid
        // out by hand before drawing.
        measureAndLayout(recyclerView, headerView);

        //Get the next header below the topmost visible header.
        View nextHeaderView = findNextHeader(recyclerView, headerPosition);
        if (nextHeaderView == null) {
            //Draw the current header view.
            drawHeader(c, headerView, headerPosition);
            return;
        }

        // Overlap means the next header has reached the pinned one and should push it up.
        boolean currentHeaderPushedOut = (headerView.getBottom() > nextHeaderView.getTop());
        if (currentHeaderPushedOut) {
            //Draw the "pushed out" version of the header.
            drawPushedHeader(c, headerView, nextHeaderView, headerPosition);
        } else {
            //Draw the current header view.
            drawHeader(c, headerView, headerPosition);
        }
    }

    private View createStickyHeader(int headerPosition, RecyclerView parent) {
        if (callback == null)
            return null;

        View headerView = callback.createHeaderView(parent.getContext(), headerPosition);
        if (headerView == null)
            return null;
        callback.setupHeader(headerView, headerPosition);
        return headerView;
    }

    /**
     * Returns the first child in child order that spans the top edge of the RecyclerView.
     */
    private View findStickyHeaderChild(RecyclerView parent) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View child = parent.getChildAt(i);
            if (child.getTop() <= 0 && child.getBottom() > 0) {
                //This view spans a fixed point anchored to the top of the recycler.
                return child;
            }
        }
        return null;
    }

    /**
     * Among visible rows whose header position is greater than the current one, picks the one with
     * the smallest top, i.e. the first row of a later section.
     */
    private View findNextHeader(RecyclerView parent, int headerPosition) {
        if (callback == null)
            return null;

        View nextHeader = null;

        for (int i = 0; i < parent.getChildCount(); ++i) {
            View view = parent.getChildAt(i);

            int position = parent.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION)
                continue;

            int nextHeaderPosition = callback.getHeaderPositionForItem(position);
            if (nextHeaderPosition == RecyclerView.NO_POSITION)
                continue;

            boolean isNextHeaderBelow = (nextHeaderPosition > headerPosition);
            if (!isNextHeaderBelow)
                continue;

            //We have a next header - now we need to return the topmost visible item.
            boolean isFirstHeaderFound = (nextHeader == null);
            if (isFirstHeaderFound || view.getTop() < nextHeader.getTop()) {
                //This is the first header found OR the next header.
                nextHeader = view;
            }
        }
        return nextHeader;
    }

    /**
     * Drawn at the top of the canvas; the bottom passed on is the header height and marks the
     * tappable area.
     */
    private void drawHeader(Canvas c, View header, int headerPosition) {
        c.save();
        c.translate(0, 0);
        header.draw(c);
        c.restore();

        if (callback != null) {
            callback.bindHeader(headerPosition, header.getHeight(), header);
        }
    }

    /**
     * Shifts the header so its bottom meets the next header's top. For example, next top 30 and
     * height 50 give offsetY -20, and 50 + (-20) = 30 is passed on as the bottom.
     */
    private void drawPushedHeader(Canvas c, View currentHeader, View nextHeader, int headerPosition) {
        int offsetY = nextHeader.getTop() - currentHeader.getHeight();
        c.save();
        c.translate(0, offsetY);
        currentHeader.draw(c);
        c.restore();

        if (callback != null) {
            callback.bindHeader(headerPosition, currentHeader.getHeight() + offsetY, currentHeader);
        }
    }

    /**
     * Width is exact to the RecyclerView and height is unbounded, both minus padding. Missing
     * layout params default to match_parent by wrap_content.
     */
    private void measureAndLayout(RecyclerView parent, View headerView) {
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        if (headerView.getLayoutParams() == null) {
            headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), headerView.getLayoutParams().width);
        final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), headerView.getLayoutParams().height);

        headerView.measure(childWidthSpec, childHeightSpec);
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
    }
}
