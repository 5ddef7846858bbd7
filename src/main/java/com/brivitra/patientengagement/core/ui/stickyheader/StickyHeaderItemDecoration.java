/*
 * Draws a floating section header over a RecyclerView after the children are drawn. Each
 * onDrawOver finds the child crossing the top edge and asks the delegate for its section. It then
 * gets and binds the header view, measures and lays it out at the list width, and draws it at the
 * top, or shifted up when the first visible child of a later section reaches it. After drawing it
 * reports the header height to the delegate so taps can be intercepted, and every case that draws
 * nothing calls clearHeader instead.
 */
package com.brivitra.patientengagement.core.ui.stickyheader;

import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;

/**
 * An {@link RecyclerView.ItemDecoration} that draws the header of the section at the top of the list,
 * pushed up by the first item of the next section when it reaches the header.
 */
@SuppressWarnings("WeakerAccess")
public class StickyHeaderItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * When this is null, onDrawOver returns before drawing anything.
     */
    private IStickyHeaderDelegate delegate;

    /**
     * The adapter in this package creates one in onAttachedToRecyclerView and passes itself as the
     * delegate.
     */
    StickyHeaderItemDecoration(IStickyHeaderDelegate delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // onDrawOver runs after the children are drawn, so the header covers them.
        super.onDrawOver(c, parent, state);
        if (delegate == null) {
            return;
        }

        // The child crossing the top edge of the list
        View topChild = findTopChild(parent);
        if (topChild == null) {
            delegate.clearHeader();
            return;
        }

        // A child with no adapter position clears the header, so no stale tap area is left behind.
        int position = parent.getChildAdapterPosition(topChild);
        if (position == RecyclerView.NO_POSITION) {
            delegate.clearHeader();
            return;
        }

        // When accessibility is on and the SDK is below 26, the header is never shown.
        if (AccessibilityUtil.isAccessibilityEnabled(parent.getContext())) {
            // disable sticky header if accessibility on & built version < 26
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                delegate.clearHeader();
                return;
            }
        }

        int sectionIndex = delegate.getSectionIndexForItem(position);
        if (sectionIndex == RecyclerView.NO_POSITION) {
            delegate.clearHeader();
            return;
        }
        if (!delegate.sectionHasHeader(sectionIndex)) {
            delegate.clearHeader();
            return;
        }

        View header = createHeader(sectionIndex, parent);
        if (header == null) {
            delegate.clearHeader();
            return;
        }
        // Measure and lay out the header before drawing it
        measureAndLayout(parent, header);

        // The first child of a later section, this is what pushes the header off screen
        View nextHeader = findNextHeader(parent, sectionIndex);
        if (nextHeader == null) {
            drawHeader(c, header, sectionIndex);
            return;
        }

        // Example: with a header 60 px tall and the next section's first child at top 40, 60 > 40,
        // so the header is drawn pushed up by 20 px.
        boolean headerOffScreen = (header.getBottom() > nextHeader.getTop());
        if (headerOffScreen) {
            drawPushedHeader(c, header, nextHeader, sectionIndex);
        } else {
            drawHeader(c, header, sectionIndex);
        }
    }

    /**
     * The delegate may return the same view for every section, so it is rebound to the current
     * section on each frame.
     */
    private View createHeader(int sectionIndex, @NonNull RecyclerView parent) {
        if (delegate == null) {
            return null;
        }
        View header = delegate.getStickyHeaderView(parent.getContext(), sectionIndex);
        if (header == null) {
            return null;
        }
        delegate.bindStickyHeader(header, sectionIndex);
        return header;
    }

    private View findTopChild(@NonNull RecyclerView parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The match is the first child whose span covers y = 0; when a gap or padding sits at
            // the top, no child matches and the header is cleared.
            if (child.getTop() <= 0 && child.getBottom() > 0) {
                return child;
            }
        }
        return null;
    }

    /**
     * Children are not assumed to be in screen order, so tops are compared to keep the highest
     * child from any section with a greater index.
     */
    private View findNextHeader(@NonNull RecyclerView parent, int startAfter) {
        if (delegate == null) {
            return null;
        }
        View next = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int adapterPos = parent.getChildAdapterPosition(child);
            if (adapterPos == RecyclerView.NO_POSITION) {
                continue;
            }
            int childSectionIndex = delegate.getSectionIndexForItem(adapterPos);
            if (childSectionIndex == RecyclerView.NO_POSITION) {
                continue;
            }
            if (childSectionIndex <= startAfter) {
                continue;
            }

            // must be in a section after startAfter; keep the topmost one
            if (next == null || child.getTop() < next.getTop()) {
                next = child;
            }
        }
        return next;
    }

    private void drawHeader(Canvas c, View header, int headerPosition) {
        c.save();
        // The header was laid out at (0, 0), so it is drawn at the top-left corner of the list.
        c.translate(0, 0);
        header.draw(c);
        c.restore();

        if (delegate != null) {
            // The full header height is reported as the tap area.
            delegate.showHeader(headerPosition, header.getHeight(), header);
        }
    }

    private void drawPushedHeader(Canvas c, View header, View nextHeader, int headerPosition) {
        // offsetY is negative while the next section overlaps the header, for example 40 - 60 =
        // -20.
        int offsetY = nextHeader.getTop() - header.getHeight();
        c.save();
        c.translate(0, offsetY);
        header.draw(c);
        c.restore();

        if (delegate != null) {
            delegate.showHeader(headerPosition, header.getHeight() - offsetY, header);
        }
    }

    private void measureAndLayout(@NonNull RecyclerView parent, @NonNull View view) {
        // The width is fixed to the list width and the height is unspecified, so the header takes
        // its natural height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // The header view is never added to the list, so it may have no layout params; it gets
        // full width and wrap-content height.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // The list padding is subtracted. Example: in a 1080 px list with 16 px padding on each
        // side, MATCH_PARENT measures exactly 1048 px.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);

        // The direction is set from the resource before measuring, so the header content is
        // mirrored for right-to-left layouts.
        boolean isRightToLeft = view.getContext().getResources().getBoolean(R.bool.wp_is_right_to_left);
        view.setLayoutDirection(isRightToLeft ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        view.measure(childWidthSpec, childHeightSpec);
        // Lay out the header at its measured size so it can be drawn
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
}
