/*
 * Draws the pages of a document one below another and moves them by drag, fling and pinch.
 * layoutPages turns each page's aspect ratio and the view width into page tops at zoom 1.
 * scrollOffsetX and scrollOffsetY are kept in zoomed pixels, and clampScroll holds them within the
 * content. Every drag, fling step and pinch ends in clampScroll, a redraw and the page-change
 * check. onDraw renders each visible page on a cache miss and also drives the fling forward.
 */
package com.brivitra.patientengagement.pdfviewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.brivitra.patientengagement.pdfviewer.gesture.FlingCallback;
import com.brivitra.patientengagement.pdfviewer.gesture.FlingGestureListener;
import com.brivitra.patientengagement.pdfviewer.gesture.ScaleListener;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener;
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfPageChangeListener;
import com.brivitra.patientengagement.pdfviewer.pdf.PdfFile;

/**
 * Shows the pages of a {@link PdfFile} one below the other, scrolled by dragging and flinging and zoomed by
 * pinching. Pages are rendered at the width of the view when they come into sight, and kept in a cache.
 */
public class PdfView extends View implements FlingCallback, ScaleListener {

    /**
     * The lowest zoom of 1 makes a page exactly as wide as the view, so there is nothing to scroll
     * sideways until the user zooms in.
     */
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;
    private static final float PAGE_GAP_DP = 8f;
    private static final int BACKGROUND_COLOR = Color.rgb(0xE0, 0xE0, 0xE0);

    private PdfFile pdfFile;
    private IOnPdfLoadListener loadListener;
    private IOnPdfPageChangeListener pageChangeListener;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final FlingGestureListener flingListener;

    /** The top of each page, at zoom 1, in pixels; one extra entry holds the height of all pages. */
    private float[] pageTops = new float[0];
    /**
     * Page height divided by page width: layoutPages and onDraw get a page's height as width times
     * this value.
     */
    private float[] pageAspectRatios = new float[0];
    private int pageCount;
    private final float pageGap;

    private float zoom = MIN_ZOOM;
    /**
     * These offsets are in zoomed pixels: jumpToPage sets scrollOffsetY to a page top at zoom 1
     * times zoom.
     */
    private float scrollOffsetX;
    private float scrollOffsetY;
    /**
     * While this is true, each onDraw asks the fling listener for one more fling step.
     */
    private boolean flinging;
    /**
     * A value of -1 means no page has been reported yet, so the next notifyPageChange always calls
     * the listener.
     */
    private int currentPage = -1;
    /**
     * The page a jumpToPage call asked for before the view had a width; onSizeChanged makes the
     * jump and then resets this to -1.
     */
    private int pendingPage = -1;

    /**
     * Maps a page index to its bitmap, which is rendered at the view width.
     */
    private final LruCache<Integer, Bitmap> pageCache;
    /**
     * Both rectangles are reused on every frame rather than created inside onDraw.
     */
    private final Rect sourceRect = new Rect();
    private final RectF pageRect = new RectF();

    public PdfView(Context context) {
        this(context, null);
    }

    public PdfView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PdfView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // For example, a display density of 2 gives a gap of 16 pixels.
        pageGap = PAGE_GAP_DP * context.getResources().getDisplayMetrics().density;
        flingListener = new FlingGestureListener(context, this);
        gestureDetector = new GestureDetector(context, flingListener);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                PdfView.this.onScale(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
                return true;
            }
        });
        // An eighth of the heap, in kilobytes, for rendered pages.
        int cacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        // sizeOf counts kilobytes to match cacheSizeKb; a bitmap of 6,000,000 bytes counts as
        // 5859.
        pageCache = new LruCache<Integer, Bitmap>(cacheSizeKb) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        setBackgroundColor(BACKGROUND_COLOR);
    }

    //region public methods

    public void setOnPdfLoadListener(IOnPdfLoadListener listener) {
        this.loadListener = listener;
    }

    public void setOnPdfPageChangeListener(IOnPdfPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Shows the file from its first page, and tells the load listener whether it could be opened.
     */
    public void setPdfFile(PdfFile pdfFile) {
        // A different file closes the old one, but passing the file that is already shown does not
        // close it.
        if (this.pdfFile != null && this.pdfFile != pdfFile) {
            this.pdfFile.close();
        }
        this.pdfFile = pdfFile;
        // Cached bitmaps are keyed by page index, so they must not outlive the file they came
        // from.
        pageCache.evictAll();
        zoom = MIN_ZOOM;
        scrollOffsetX = 0f;
        scrollOffsetY = 0f;
        currentPage = -1;

        pageCount = pdfFile == null ? 0 : pdfFile.getPageCount();
        // A null file or one with no pages gets the error callback and never reaches onLoaded or
        // notifyPageChange.
        if (pageCount <= 0) {
            pageTops = new float[0];
            pageAspectRatios = new float[0];
            invalidate();
            if (loadListener != null) {
                loadListener.onError(IOnPdfLoadListener.PdfErrorCode.INVALID_FILE);
            }
            return;
        }

        pageAspectRatios = new float[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pageAspectRatios[i] = pdfFile.getPageAspectRatio(i);
        }
        // Before the view is laid out the width is 0, so every page top is 0; onSizeChanged lays
        // the pages out again once there is a width.
        layoutPages();
        invalidate();
        if (loadListener != null) {
            loadListener.onLoaded();
        }
        // currentPage was reset to -1, so the listener always hears of the page at the middle.
        notifyPageChange();
    }

    /**
     * Scrolls so the top of the page is at the top of the view.
     * @param page The zero-based index of the page.
     */
    public void jumpToPage(int page) {
        if (pageCount == 0) {
            return;
        }
        // Out-of-range pages are clamped: page 12 of 10 pages becomes 9, and -3 becomes 0.
        int target = Math.max(0, Math.min(pageCount - 1, page));
        if (getWidth() == 0) {
            // Not laid out yet: the jump happens once the pages have their size.
            pendingPage = target;
            return;
        }
        // clampScroll can pull a page near the end below the top of the view when the content ends
        // before that page could reach it.
        scrollOffsetY = pageTops[target] * zoom;
        clampScroll();
        invalidate();
        notifyPageChange();
    }

    /**
     * Renders the pages again, for example after the view's size has changed.
     */
    public void refresh() {
        pageCache.evictAll();
        layoutPages();
        clampScroll();
        invalidate();
        notifyPageChange();
    }
    //endregion

    //region layout and drawing

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a change of width makes the cached bitmaps the wrong size; a change of height alone
        // keeps them.
        if (w != oldw) {
            pageCache.evictAll();
        }
        layoutPages();
        if (pendingPage >= 0) {
            int page = pendingPage;
            pendingPage = -1;
            jumpToPage(page);
        } else {
            clampScroll();
        }
    }

    private void layoutPages() {
        // Example: width 1000, ratios 1.5 and 1.2, gap 16 gives tops 0 and 1516, and the total
        // 2716 leaves out the trailing gap.
        pageTops = new float[pageCount + 1];
        float top = 0f;
        int width = getWidth();
        for (int i = 0; i < pageCount; i++) {
            pageTops[i] = top;
            top += width * pageAspectRatios[i] + pageGap;
        }
        // With no pages the loop adds nothing, and the max keeps the total at 0 rather than minus
        // the gap.
        pageTops[pageCount] = Math.max(0f, top - pageGap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pdfFile == null || pageCount == 0 || getWidth() == 0) {
            return;
        }
        int width = getWidth();
        // This visible range is in zoom-1 units so it can be compared directly with pageTops.
        float visibleTop = scrollOffsetY / zoom;
        float visibleBottom = (scrollOffsetY + getHeight()) / zoom;

        for (int i = 0; i < pageCount; i++) {
            float pageTop = pageTops[i];
            float pageBottom = pageTop + width * pageAspectRatios[i];
            if (pageBottom < visibleTop || pageTop > visibleBottom) {
                continue;
            }
            // A cache miss renders the page right here, during drawing.
            Bitmap bitmap = getPageBitmap(i, width);
            // The bitmap is stretched to the zoomed rectangle, so at zoom 4 the bitmap rendered at
            // view width is drawn four times larger.
            pageRect.set(-scrollOffsetX, pageTop * zoom - scrollOffsetY,
                    width * zoom - scrollOffsetX, pageBottom * zoom - scrollOffsetY);
            if (bitmap != null) {
                sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                canvas.drawBitmap(bitmap, sourceRect, pageRect, null);
            } else {
                // A page whose rendering gave null is drawn white, and save and restore keep the
                // clip from reaching the pages drawn after it.
                canvas.save();
                canvas.clipRect(pageRect);
                canvas.drawColor(Color.WHITE);
                canvas.restore();
            }
        }

        if (flinging) {
            flingListener.advanceFling();
        }
    }

    private Bitmap getPageBitmap(int page, int width) {
        Bitmap bitmap = pageCache.get(page);
        if (bitmap == null) {
            bitmap = pdfFile.renderPage(page, width);
            if (bitmap != null) {
                pageCache.put(page, bitmap);
            }
        }
        return bitmap;
    }
    //endregion

    //region scrolling and zooming

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event; the gesture detector is skipped while a pinch is in
        // progress, so fingers moving during a pinch do not also scroll.
        boolean handled = scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            handled = gestureDetector.onTouchEvent(event) || handled;
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    public void onDrag(float distanceX, float distanceY) {
        // A drag stops any fling, so onDraw no longer advances it.
        flinging = false;
        scrollOffsetX += distanceX;
        scrollOffsetY += distanceY;
        onScrolled();
    }

    @Override
    public void onFling(float startX, float startY, float endX, float endY) {
        // The fling continues only while its start and end differ; each step posts another
        // animation frame, and that frame's onDraw advances the fling again.
        scrollOffsetX = startX;
        scrollOffsetY = startY;
        flinging = startX != endX || startY != endY;
        onScrolled();
        if (flinging) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void onFlingPaused() {
        flinging = false;
    }

    @Override
    public int getFlingStartX() {
        // The fling listener works in whole pixels, so the scroll position is rounded here.
        return Math.round(scrollOffsetX);
    }

    @Override
    public int getFlingStartY() {
        return Math.round(scrollOffsetY);
    }

    @Override
    public int getFlingMinX() {
        return 0;
    }

    @Override
    public int getFlingMaxX() {
        // The fling is given the same bounds that clampScroll uses.
        return Math.round(getMaxScrollX());
    }

    @Override
    public int getFlingMinY() {
        return 0;
    }

    @Override
    public int getFlingMaxY() {
        return Math.round(getMaxScrollY());
    }

    @Override
    public void onScale(float pivotX, float pivotY, float scaleFactor) {
        // When the clamped zoom does not change, for example when pinching out at zoom 4, nothing
        // is moved or redrawn.
        float newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * scaleFactor));
        if (newZoom == zoom) {
            return;
        }
        // Keeps the content under the pivot in place.
        float contentX = (scrollOffsetX + pivotX) / zoom;
        // Example: going from zoom 1 to zoom 2 with a scroll of 0 and a pivot of 100 gives a
        // content point of 100 and a new scroll of 100, so that point stays 100 pixels from the
        // edge of the view.
        float contentY = (scrollOffsetY + pivotY) / zoom;
        zoom = newZoom;
        scrollOffsetX = contentX * zoom - pivotX;
        scrollOffsetY = contentY * zoom - pivotY;
        onScrolled();
    }

    /**
     * Drags, fling steps and pinches all end here, so the scroll stays clamped and the page
     * listener stays current.
     */
    private void onScrolled() {
        clampScroll();
        invalidate();
        notifyPageChange();
    }

    private float getMaxScrollX() {
        // The content is the view width times zoom, so a view 1000 pixels wide at zoom 2 scrolls
        // up to 1000 pixels.
        return Math.max(0f, getWidth() * zoom - getWidth());
    }

    private float getMaxScrollY() {
        // The last entry of pageTops holds the total height of all pages.
        float contentHeight = pageTops.length == 0 ? 0f : pageTops[pageTops.length - 1] * zoom;
        return Math.max(0f, contentHeight - getHeight());
    }

    private void clampScroll() {
        scrollOffsetX = Math.max(0f, Math.min(getMaxScrollX(), scrollOffsetX));
        scrollOffsetY = Math.max(0f, Math.min(getMaxScrollY(), scrollOffsetY));
    }

    /**
     * Tells the page change listener when the page at the middle of the view changes.
     */
    private void notifyPageChange() {
        if (pageCount == 0) {
            return;
        }
        // The scan runs from the last page down to the first page whose top is at or above the
        // middle of the view, so a middle that falls in a gap counts as the page above it.
        float middle = (scrollOffsetY + getHeight() / 2f) / zoom;
        int page = 0;
        for (int i = pageCount - 1; i >= 0; i--) {
            if (middle >= pageTops[i]) {
                page = i;
                break;
            }
        }
        if (page != currentPage) {
            currentPage = page;
            if (pageChangeListener != null) {
                pageChangeListener.atPage(page, pageCount);
            }
        }
    }
    //endregion

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping the fling and dropping the bitmaps frees their memory while the view is off
        // screen; pages are rendered again when they are next drawn.
        flinging = false;
        pageCache.evictAll();
    }
}
