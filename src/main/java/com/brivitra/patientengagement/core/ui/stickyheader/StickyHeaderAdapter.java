package com.brivitra.patientengagement.core.ui.stickyheader;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * An adapter built from {@link Section}s, each of which may have a header.
 * <p>
 * This adapter implements a very basic sticky header, the header is always a {@link View}.
 * If headers are not needed, turn them off by setting {@link Section#hasHeader()} to return false.
 * <p>
 * Make sure to extend this class, implement the abstract methods, and then
 * call {@link #setSections(List)}.
 */
public abstract class StickyHeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements IStickyHeaderDelegate {

    private List<Section> sections = new ArrayList<>();
    final ItemCacheManager itemCacheManager = new ItemCacheManager();
    private WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    private final OnItemTouchListener touchListener = new OnItemTouchListener();
    private final View headerView;

    /**
     * Lets the nested notifiers reach the private findHeaderPosition.
     */
    static Integer headerPositionOf(StickyHeaderAdapter adapter, Section section) {
        return adapter.findHeaderPosition(section);
    }

    @Deprecated
    public StickyHeaderAdapter() {
        headerView = null;
    }

    public StickyHeaderAdapter(Context context) {
        headerView = createHeaderView(context);
    }

    /**
     * Supply the sections to this adapter.
     * <p>
     * NOTE: There is no validation on the section list, but it should contain no null values,
     * otherwise an exception may be thrown.
     */
    public void setSections(List<Section> sections) {
        // The list is copied, so later changes to the caller's list are not seen until setSections
        // is called again.
        this.sections = new ArrayList<>(sections);
        for (Section section : sections) {
            section.setAdapter(this);
        }
        // The cache must be rebuilt before notifying, because counts and view types are read from
        // it.
        itemCacheManager.rebuildCache();
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Each attach adds another decoration. Attaching the same adapter to a list again stacks
        // decorations.
        recyclerView.addItemDecoration(new StickyHeaderItemDecoration(this));
        itemCacheManager.rebuildCache();
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        return itemCacheManager.getCount();
    }

    @Override
    public final int getItemViewType(int position) {
        return itemCacheManager.getCache(position).viewType;
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        StickyHeaderAdapter.ItemCacheManager.ItemCache cache = this.itemCacheManager.getCache(position);
        // A stale cache can point past the current sections. That row is left unbound rather than
        // throwing.
        if (cache.sectionIndex >= sections.size()) {
            Log.e("MyChartError", "WPStickyHeaderSectionAdapter - item cache out of date");
            return;
        }
        Section section = sections.get(cache.sectionIndex);
        if (cache.isHeader) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindItemViewHolder(holder, cache.itemIndex);
        }

    }

    @Nullable
    private Integer findHeaderPosition(Section section) {
        int ix = sections.indexOf(section);
        if (ix == -1) {
            return null;
        }
        // If the section has no rows, this gives the start of the next section, or the total count
        // if none follows.
        return getSectionStartPosition(ix);
    }

    /**
     * Returns the first position whose section index is at least sectionIndex, which needs the
     * cache to be ordered by section.
     */
    private int getSectionStartPosition(int sectionIndex) {
        Integer pos = null;
        for (int i = 0; i < itemCacheManager.getCount(); i++) {
            ItemCacheManager.ItemCache cache = itemCacheManager.getCache(i);
            if (cache.sectionIndex < sectionIndex) {
                continue;
            }
            pos = i;
            break;
        }
        return pos == null ? this.itemCacheManager.getCount() : pos;
    }

    @Override
    public final int getSectionIndexForItem(int position) {
        return itemCacheManager.getCache(position).sectionIndex;
    }

    @Override
    public final void bindStickyHeader(View headerHost, int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= sections.size()) {
            return;
        }
        Section section = sections.get(sectionIndex);
        section.onHeaderViewAttached(headerHost);
    }

    @Override
    public final View getStickyHeaderView(Context context, int position) {
        // The same view instance is returned for every section. Only binding tells the sections
        // apart.
        return headerView;
    }

    @Override
    public final boolean sectionHasHeader(int sectionIndex) {
        if (sectionIndex < 0 || sectionIndex >= sections.size()) {
            return false;
        }
        return sections.get(sectionIndex).hasHeader();
    }

    @Override
    public final void showHeader(int sectionIndex, int headerHeight, View headerView) {
        // The listener is reset and removed, then added again, so only one copy is registered and
        // it holds the latest header bounds.
        touchListener.reset();
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }
        recyclerView.removeOnItemTouchListener(touchListener);
        touchListener.setHeader(sectionIndex, headerHeight, headerView);
        recyclerView.addOnItemTouchListener(touchListener);
    }

    @Override
    public final void clearHeader() {
        touchListener.reset();
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }
        recyclerView.removeOnItemTouchListener(touchListener);
    }

    /**
     * Create a simple view which will be used exclusively as the header for this adapter.
     */
    @NonNull
    protected abstract View createHeaderView(Context context);

    /**
     * Called when the sticky header is tapped.
     * <p>
     * The header view instance will be the same object returned from {@link #createHeaderView(Context)}.
     */
    protected abstract void bindHeaderView(int sectionIndex, @NonNull View headerHost);

    /**
     * Touch listener for the sticky header.
     * <p>
     * Only intercepts the touch event (returning true) when a touch that started on the sticky header is released on it.
     */
    private class OnItemTouchListener implements RecyclerView.OnItemTouchListener {
        private boolean pressed = false; //True when a touch event started on the header
        /**
         * This is the height of the visible part of the header, measured from the top of the list.
         */
        private int headerBottom = 0; //Touch events with a Y less than this are on the sticky header
        private int headerPosition = -1;
        private View header = null;

        void setHeader(int sectionIndex, int headerHeight, View headerView) {
            this.headerBottom = headerHeight;
            this.headerPosition = sectionIndex;
            this.header = headerView;
        }

        void reset() {
            header = null;
            headerPosition = -1;
            headerBottom = 0;
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent motionEvent) {

        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            boolean intercepted = false;
            // The raw action is compared, so pointer actions with an index in the high bits match
            // no case.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (motionEvent.getY() < headerBottom) {
                        pressed = true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    intercepted = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // An UP inside the header is always consumed. The tap is only reported when
                    // the press also began there.
                    if (motionEvent.getY() < headerBottom) {
                        intercepted = true;
                        if (pressed && header != null && headerPosition >= 0) {
                            bindHeaderView(headerPosition, header);
                        }
                    }
                    pressed = false;
                    break;
            }
            return intercepted;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {

        }
    }

    /**
     * Section callback.
     */
    public static abstract class Section {

        StickyHeaderAdapter adapter;

        /**
         * Get the number of items this section contains, not counting the header.
         */
        public abstract int getItemCount();

        /**
         * Return true if this section should have a separate view representing the header.
         */
        public abstract boolean hasHeader();

        /**
         * Return the view type used to create the header viewholder.
         */
        public int getHeaderViewType() {
            // Sections with headers should override this, or their header rows get INVALID_TYPE.
            return RecyclerView.INVALID_TYPE;
        }

        /**
         * Return true to keep this section, with its header, when it has no items.
         * Otherwise an empty section shows no views at all.
         */
        public boolean showHeaderWhenEmpty() {
            return false;
        }

        /**
         * Return the number of total items in this section, including the header.
         * <p>
         * This count is very important! It controls the number and position of the children of this
         * section.
         */
        public final int getItemTotalCount() {
            // A negative count is treated as an empty section.
            int count = getItemCount();
            if (count < 0) {
                return 0;
            }
            // An empty section has no rows, not even a header, unless showHeaderWhenEmpty returns
            // true.
            if (count == 0 && !showHeaderWhenEmpty()) {
                return 0;
            } else if (hasHeader()) {
                count++;
            }
            return count;
        }

        /**
         * Get the view type for this item in this section.
         *
         * HEADER VIEW AND ITEM'S SHOULD BE DIFFERENT VIEW TYPES
         */
        public abstract int getItemViewType(int position);

        /**
         * Called to bind the sticky header view for this section.
         */
        public void onHeaderViewAttached(View headerView) {
        }

        /**
         * Called from the adapter to bind the header viewholder.
         *
         * HEADER VIEW AND ITEM'S SHOULD BE DIFFERENT VIEW TYPES
         */
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        }

        /**
         * Called from the adapter to bind an item viewholder.
         *
         * HEADER VIEW AND ITEM'S SHOULD BE DIFFERENT VIEW TYPES
         */
        public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

        final void setAdapter(StickyHeaderAdapter adapter) {
            this.adapter = adapter;
        }
    }

    class ItemCacheManager {

        private List<ItemCache> caches = new ArrayList<>();

        int getCount() {
            return caches.size();
        }

        ItemCache getCache(int position) {
            // An out-of-range position triggers one rebuild. If the position is still past the
            // end, get throws.
            if (position >= caches.size()) {
                rebuildCache();
            }
            return caches.get(position);
        }

        final void rebuildCache() {
            caches.clear();
            for (int sIx = 0; sIx < sections.size(); sIx++) {
                Section section = sections.get(sIx);
                boolean hasHeader = section.hasHeader();
                for (int i = 0; i < section.getItemTotalCount(); i++) {
                    ItemCache cache = new ItemCache();
                    cache.sectionIndex = sIx;
                    if (hasHeader && i == 0) {
                        cache.isHeader = true;
                    }
                    if (cache.isHeader) {
                        cache.viewType = section.getHeaderViewType();
                        cache.itemIndex = -1;
                    } else {
                        // Item indexes skip the header. For example, in a section with a header,
                        // row 1 is item 0.
                        int index = hasHeader ? i - 1 : i;
                        cache.itemIndex = index;
                        cache.viewType = section.getItemViewType(index);
                    }
                    caches.add(cache);
                }
            }
        }

        private class ItemCache {

            int sectionIndex = -1;
            int itemIndex = -1;
            boolean isHeader = false;
            int viewType = -1;
        }
    }

    static class RangeChangedNotifier implements Runnable {

        StickyHeaderAdapter.Section section;
        int offset;
        int count;
        StickyHeaderAdapter adapter;

        @Override
        public void run() {
            // The cache is rebuilt first, so the section's start reflects its new size. If the section
            // is gone, everything is refreshed.
            adapter.itemCacheManager.rebuildCache();
            Integer pos = StickyHeaderAdapter.headerPositionOf(adapter, section);
            if (pos == null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeChanged(pos + offset, count);
            }
        }
    }

    static class RangeInsertedNotifier implements Runnable {

        StickyHeaderAdapter.Section section;
        int offset;
        int count;
        StickyHeaderAdapter adapter;

        @Override
        public void run() {
            // Same as RangeChangedNotifier, but it notifies the range as inserted at the section start
            // plus offset.
            adapter.itemCacheManager.rebuildCache();
            Integer pos = StickyHeaderAdapter.headerPositionOf(adapter, section);
            if (pos == null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeInserted(pos + offset, count);
            }
        }
    }

    static class RangeInsertedAndChangedNotifier implements Runnable {

        StickyHeaderAdapter.Section section;
        int offset;
        int firstCount;
        int secondCount;
        RecyclerView recyclerView;
        StickyHeaderAdapter adapter;

        @Override
        public void run() {
            // The cache is rebuilt, then firstCount rows are notified as inserted and secondCount rows as changed,
            // both at the same start.
            adapter.itemCacheManager.rebuildCache();
            Integer pos = StickyHeaderAdapter.headerPositionOf(adapter, section);
            if (pos == null) {
                adapter.notifyDataSetChanged();
            } else {
                int startY = recyclerView.computeVerticalScrollOffset();

                if (firstCount > 0) {
                    adapter.notifyItemRangeInserted(pos + offset, firstCount);
                }
                if (secondCount > 0) {
                    adapter.notifyItemRangeChanged(pos + offset, secondCount);
                }

                // If the list was at the very top, it is scrolled back to position 0 so inserted rows
                // at the top stay in view.
                if (startY == 0) {
                    recyclerView.scrollToPosition(0);
                }
            }
        }
    }

    static class RangeRemovedNotifier implements Runnable {

        StickyHeaderAdapter.Section section;
        int offset;
        int count;
        StickyHeaderAdapter adapter;

        @Override
        public void run() {
            // The cache is rebuilt, then count rows from the section start plus offset are notified
            // as removed.
            adapter.itemCacheManager.rebuildCache();
            Integer pos = StickyHeaderAdapter.headerPositionOf(adapter, section);
            if (pos == null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRangeRemoved(pos + offset, count);
            }
        }
    }
}
