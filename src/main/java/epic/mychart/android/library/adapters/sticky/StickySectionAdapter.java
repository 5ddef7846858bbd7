package epic.mychart.android.library.adapters.sticky;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides an adapter built from sections. Each section is defined by extending the Section class
 * and maps a number of items into rows of the RecyclerView. A section may add a header row in
 * front of its items by returning true in hasHeader; its item positions are then offset by one.
 * <p>
 * The header of the section at the top of the RecyclerView is drawn pinned to the top by
 * StickyHeaderDecoration.
 */
public abstract class StickySectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaderCallback {

    /**
     * Section index in this list is the header position used by the sticky header callbacks.
     */
    private List<Section> sections;
    private WeakReference<RecyclerView> recyclerViewRef;
    /**
     * One header view is shared by every section; setupHeader reconfigures it for the current
     * section each draw.
     */
    private final View headerView;
    private final RowCache rowCache = new RowCache();
    private final StickyTouchListener touchListener = new StickyTouchListener();

    public StickySectionAdapter(Context context) {
        sections = new ArrayList<>();
        recyclerViewRef = new WeakReference<>(null);
        headerView = createHeader(context);
    }

    /**
     * The list is copied so later changes to the caller's list do not shift section indexes; each
     * section is given this adapter as owner so it can report changes.
     */
    public final void setSections(List<Section> sections) {
        this.sections = new ArrayList<>(sections);
        for (Section section : sections) {
            section.setOwner(this);
        }
        rowCache.rebuildRows();
        notifyDataSetChanged();
    }

    /***
     * Keeps a reference to the RecyclerView, adds the sticky header decoration to it and
     * rebuilds the rows.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        recyclerView.addItemDecoration(new StickyHeaderDecoration(this));
        rowCache.rebuildRows();
        notifyDataSetChanged();
    }

    /***
     * Get the total item count(headers and non headers) within all the sections. This is implemented
     * by our own Cached Row object.
     */
    @Override
    public final int getItemCount() {
        return rowCache.getRowCount();
    }

    @Override
    public final int getItemViewType(int position) {
        // Every position must fall inside the cache; getRow rebuilds once and otherwise throws for
        // out-of-range positions.
        RowCache.CachedRow row = rowCache.getRow(position);
        return row.viewType;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowCache.CachedRow row = rowCache.getRow(position);

        // Guards against a cache built from a larger section list than the current one.
        if (row.sectionIndex >= sections.size()) {
            Log.e("MyChartError", "StickyHeaderSectionAdapter - item cache out of date");
            return;
        }

        Section section = sections.get(row.sectionIndex);
        if (row.isHeader) {
            section.onBindHeaderViewHolder(holder);
        } else {
            section.onBindRowViewHolder(holder, row.itemIndex);
        }
    }

    /**
     * The cache is rebuilt and the change notified right away, so each notification matches the
     * rows counted (a posted rebuild also counted later changes that were not yet notified).
     * Nothing is done while no RecyclerView is attached.
     */
    private void notifyRowsInserted(Section section, int sectionRowStart, int count) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }

        new Runnable() {
            @Override
            public void run() {
                // Rebuild the row cache before notifying
                rowCache.rebuildRows();
                // The pool is cleared because rebuilt rows can change view types at the same
                // positions.
                recyclerView.getRecycledViewPool().clear();

                // A section no longer in this adapter cannot be located, so the whole list is
                // refreshed instead.
                Integer sectionStartRow = findSectionStart(section);
                if (sectionStartRow == null) {
                    notifyDataSetChanged();
                    return;
                }
                notifyItemRangeInserted(sectionStartRow + sectionRowStart, count);
            }
        }.run();
    }

    private void notifyRowsRemoved(Section section, int sectionRowStart, int count) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }

        new Runnable() {
            @Override
            public void run() {
                // Rebuild the row cache before notifying
                rowCache.rebuildRows();
                recyclerView.getRecycledViewPool().clear();

                Integer sectionStartRow = findSectionStart(section);
                if (sectionStartRow == null) {
                    notifyDataSetChanged();
                    return;
                }
                notifyItemRangeRemoved(sectionStartRow + sectionRowStart, count);
            }
        }.run();
    }

    private void notifyRowsMoved(Section section, int sectionRowStart, int oldCount, int newCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }

        new Runnable() {
            @Override
            public void run() {
                // Rebuild the row cache before notifying
                rowCache.rebuildRows();
                recyclerView.getRecycledViewPool().clear();

                Integer sectionStartRow = findSectionStart(section);
                if (sectionStartRow == null) {
                    notifyDataSetChanged();
                    return;
                }
                // Scroll offset is taken before the changes so a list that was at the top can be
                // returned there afterwards.
                int scrollYBefore = recyclerView.computeVerticalScrollOffset();
                if (oldCount > 0) {
                    notifyItemRangeRemoved(sectionStartRow + sectionRowStart, oldCount);
                }
                if (newCount > 0) {
                    notifyItemRangeInserted(sectionStartRow + sectionRowStart, newCount);
                }
                if (scrollYBefore == 0) {
                    // The list was at the top before the update.
                    recyclerView.scrollToPosition(0);
                }
            }
        }.run();
    }

    private void notifyRowsChanged(Section section, int sectionRowStart, int count) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return;
        }

        new Runnable() {
            @Override
            public void run() {
                // Rebuild the row cache before notifying
                rowCache.rebuildRows();
                recyclerView.getRecycledViewPool().clear();

                Integer sectionStartRow = findSectionStart(section);
                if (sectionStartRow == null) {
                    notifyDataSetChanged();
                    return;
                }
                notifyItemRangeChanged(sectionStartRow + sectionRowStart, count);
            }
        }.run();
    }

    /**
     * Returns null when the section is not in this adapter, letting callers fall back to a full
     * refresh.
     */
    private Integer findSectionStart(Section section) {
        int sectionIndex = sections.indexOf(section);
        if (sectionIndex == -1) {
            // This section is not attached to the current adapter
            return null;
        }
        return findFirstRowOfSection(sectionIndex);
    }


    /***
     * Used to calculate the row number of the first row of this section in the RecyclerView
     *
     * @param sectionIndex The section index
     * @return the first row whose section index is not less than sectionIndex, or the total
     * row count if there is no such row.
     */
    private int findFirstRowOfSection(int sectionIndex) {
        // Because sections with no rows add no cached rows, this can land on the next section's
        // first row or the row count.
        Integer firstRow = null;
        for (int i = 0; i < rowCache.getRowCount(); i++) {
            RowCache.CachedRow row = rowCache.getRow(i);
            if (row.sectionIndex < sectionIndex) {
                continue;
            }

            firstRow = i;
            break;
        }

        return firstRow != null ? firstRow : rowCache.getRowCount();
    }

    /**
     * The header position is the section index of the row, not a row position; out-of-range rows
     * give NO_POSITION.
     */
    @Override
    public final int getHeaderPositionForItem(int itemPosition) {
        if (itemPosition >= 0 && itemPosition < rowCache.getRowCount()) {
            RowCache.CachedRow row = rowCache.getRow(itemPosition);
            return row.sectionIndex;
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public final void setupHeader(View header, int headerPosition) {
        if (headerPosition >= 0 && headerPosition < sections.size()) {
            Section section = sections.get(headerPosition);
            section.onHeaderViewAttached(header);
        }
    }

    @Override
    public final View createHeaderView(Context context, int headerPosition) {
        return headerView;
    }

    /**
     * itemPosition here is a section index, as returned by getHeaderPositionForItem.
     */
    @Override
    public final boolean isHeaderPosition(int itemPosition) {
        if (itemPosition >= 0 && itemPosition < sections.size()) {
            Section section = sections.get(itemPosition);
            return section.hasHeader();
        }
        return false;
    }

    /**
     * The listener is removed before being added again so it is registered at most once per draw.
     */
    @Override
    public final void bindHeader(int headerPosition, int headerBottom, View header) {
        touchListener.clearHeader();
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            recyclerView.removeOnItemTouchListener(touchListener);
            touchListener.setHeader(headerPosition, headerBottom, header);
            recyclerView.addOnItemTouchListener(touchListener);
        }
    }

    @Override
    public final void clearHeader() {
        touchListener.clearHeader();
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            recyclerView.removeOnItemTouchListener(touchListener);
        }
    }

    /**
     * Creates the header row
     */
    protected abstract View createHeader(Context context);

    /**
     * Called when the pinned header is tapped.
     */
    protected abstract void bindHeaderView(int headerPosition, View header);

    /**
     * Touch listener used to pass touch events to header view.
     */
    private class StickyTouchListener implements RecyclerView.OnItemTouchListener {
        private int headerBottom = 0;
        private boolean touchingHeader = false;
        private int headerPosition = RecyclerView.NO_POSITION;
        private View headerView;

        void setHeader(int headerPosition, int headerBottom, View headerView) {
            this.headerBottom = headerBottom;
            this.headerPosition = headerPosition;
            this.headerView = headerView;
        }

        void clearHeader() {
            this.headerView = null;
            headerPosition = RecyclerView.NO_POSITION;
            headerBottom = 0;
        }

        /**
         * A tap opens the header only if it goes down and up inside the header area. Only the up
         * event is consumed, so scrolling that starts on the header still reaches the list.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            boolean needToHandle = false;
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (e.getY() < headerBottom) {
                        // Remember that the touch started on the header area
                        touchingHeader = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (e.getY() < headerBottom) {
                        needToHandle = true;
                        if (touchingHeader && headerView != null && headerPosition >= 0) {
                            // Tap released on the header
                            bindHeaderView(headerPosition, headerView);
                        }
                    }

                    touchingHeader = false;
                    break;
            }
            return needToHandle;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * An observable section that uses a PEListObservable for underlying data.
     *
     * @param <ItemRowDataType> A class representing a row of data. This should not include headers.
     */
    public static abstract class ObservableSection<ItemRowDataType> extends Section {
        private PEListObservable<ItemRowDataType> items = new PEListObservable<>(new ArrayList<>());

        public ObservableSection(PEListObservable<ItemRowDataType> items) {
            // A null list is replaced by an empty observable so getItemCount and countRows always
            // have data.
            items = (items == null) ? new PEListObservable<ItemRowDataType>(new ArrayList<ItemRowDataType>()) : items;
            setItems(items);
        }

        /**
         * Existing bindings for this section are dropped before subscribing, so repeated calls
         * keep a single subscription.
         */
        public final void setItems(PEListObservable<ItemRowDataType> items) {
            this.items = items;

            // Observe any changes to the data set.
            PEBindingManager.unbind(this);
            this.items.subscribe(this, new IPEListEventListener<ObservableSection<ItemRowDataType>, ItemRowDataType>() {
                @Override
                public void onChange(ObservableSection<ItemRowDataType> source, List<ItemRowDataType> oldItems, List<ItemRowDataType> newItems) {
                    source.notifyAllChanged(oldItems);
                }

                @Override
                public void onInsert(ObservableSection<ItemRowDataType> source, List<ItemRowDataType> oldItems, List<ItemRowDataType> newItems, PEIndexRange indexRange) {
                    source.notifyRangeInserted(oldItems, indexRange.getStartIndex(), indexRange.getCount());
                }

                @Override
                public void onDelete(ObservableSection<ItemRowDataType> source, List<ItemRowDataType> oldItems, List<ItemRowDataType> newItems, PEIndexRange indexRange) {
                    source.notifyRangeRemoved(oldItems, indexRange.getStartIndex(), indexRange.getCount());
                }

                @Override
                public void onReplace(ObservableSection<ItemRowDataType> source, List<ItemRowDataType> oldItems, List<ItemRowDataType> newItems, PEIndexRange oldIndexRange, PEIndexRange newIndexRange) {
                    // A moved range with a different start is treated as a full refresh of the
                    // section.
                    if (oldIndexRange.getStartIndex() != newIndexRange.getStartIndex()) {
                        // The start position has changed, so the whole section is refreshed.
                        source.notifyAllChanged(oldItems);
                    } else {
                        //notify the sticky header adapter that the rows in this section moved.
                        source.notifyRangeMoved(oldItems, oldIndexRange.getStartIndex(), oldIndexRange.getCount(), newIndexRange.getCount());
                    }
                }
            });
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final int getRowViewType(int position) {
            final ItemRowDataType item = getItem(position);
            return getViewType(position, item);
        }

        /***
         * Binds data to the ViewHolder implementations.
         */
        @Override
        void onBindRowViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemCount() < 1)
                return;
            bindRow(holder, position, getItem(position));
        }

        /**
         * Row counts include the header, so old and new totals describe the section's whole span
         * from its first row.
         */
        private void notifyAllChanged(List<ItemRowDataType> items) {  // previous items & count
            int oldItemCount = countRows(items);
            int newItemCount = countRows(this.items.getItems());    // new items & count
            if (owner != null)
                owner.notifyRowsMoved(this, 0, oldItemCount, newItemCount);
        }

        private void notifyRangeInserted(List<ItemRowDataType> items, int loc, int count) {
            if (items == null || items.size() == 0) {
                notifyAllChanged(items);
                return;
            }

            // Item indexes are shifted by one past the header row to become row offsets within the
            // section.
            if (hasHeader())
                ++loc;
            if (owner != null)
                owner.notifyRowsInserted(this, loc, count);
        }

        private void notifyRangeRemoved(List<ItemRowDataType> items, int loc, int count) {
            if (this.items.size() == 0) {
                // The list is now empty, so the whole section is refreshed.
                notifyAllChanged(items);
                return;
            }

            if (hasHeader())
                ++loc;
            if (owner != null)
                owner.notifyRowsRemoved(this, loc, count);
        }

        private void notifyRangeMoved(List<ItemRowDataType> items, int start, int oldRowCount, int newRowCount) {
            if (items == null || items.size() == 0 || this.items.size() == 0) {
                // Either the old list or the new list is empty, so the whole section is refreshed.
                notifyAllChanged(items);
                return;
            }

            if (hasHeader())
                ++start;
            if (owner != null)
                owner.notifyRowsMoved(this, start, oldRowCount, newRowCount);
        }

        /**
         * Adds one for the header only when the list has items, as getRowCount does: an empty
         * section shows no rows, not even its header.
         */
        private int countRows(List<ItemRowDataType> items) {
            if (items == null)
                return 0;
            int count = items.size();
            if (hasHeader() && count > 0)
                ++count;
            return count;
        }

        /**
         * A null item is treated as fatal, since every row index below the count must have data.
         */
        private ItemRowDataType getItem(int position) {
            ItemRowDataType item = items.getItem(position);
            if (item == null)
                throw new Error("No data for row in StickyHeaderSectionAdapter.Section");
            return item;
        }

        //Child classes should override to provide the bind interface.

        /**
         * Returns the view type for the row given the position and the data item associated with
         * that position.
         */
        public abstract int getViewType(int position, ItemRowDataType dataItem);

        /**
         * Binds the data item to the provide view holder at the position.
         */
        public abstract void bindRow(RecyclerView.ViewHolder holder, int position, ItemRowDataType dataItem);

    }

    /**
     * Allows the configuration of a single section within the RecyclerView.
     */
    public static abstract class Section {
        StickySectionAdapter owner;

        public Section() {
        }

        /**
         * Gets the total number of rows within this section including the header row.
         */
        public final int getRowCount() {
            // An empty section produces no rows at all, including no header.
            int count = getItemCount();
            if (count <= 0) {
                return 0;
            }
            if (hasHeader()) {
                ++count;
            }
            return count;
        }

        final void setOwner(StickySectionAdapter owner) {
            this.owner = owner;
        }

        /**
         * Only the header row is reported, and only when it is actually shown.
         */
        public final void notifySectionChanged() {
            if (owner == null)
                return;

            // Notify the owner about the header row of this section.
            if (hasHeader() && getItemCount() > 0)
                owner.notifyRowsChanged(this, 0, 1);
        }

        //Child classes should override to provide the bind interface.

        /**
         * Gets the number of body rows this section expects to provide (not including the header)
         */
        public abstract int getItemCount();

        /**
         * Returns a boolean indicating if the current section has a header.
         */
        public abstract boolean hasHeader();

        /**
         * Return a unique integer that is used by the parent RecyclerView to cache and reuse
         * the header views
         */
        public int getHeaderViewType() {
            // Default header view type; sections whose header needs its own view type must
            // override this.
            return -1;
        }

        /**
         * Return a unique integer that is used by the parent RecyclerView to cache and reuse
         * the row views
         */
        public abstract int getRowViewType(int position);

        /**
         * Opportunity to bind data to the header view.
         *
         * @param holder The holder class for the given view type
         */
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) { /* do nothing */}

        /**
         * Bind to the correct view holder at the given rowPosition
         **/
        abstract void onBindRowViewHolder(RecyclerView.ViewHolder holder, int rowPosition);

        /**
         * Called just before the view is used to draw an overlay on the screen.
         *
         * @param headerView The view attached for this section header
         */
        public void onHeaderViewAttached(View headerView) { /* do nothing */}
    }

    /**
     * Provides a cache of row locations and types to avoid having to loop through the entire set
     * of sections every time we need to answer a question about a position.
     */
    private class RowCache {
        private List<CachedRow> rows = new ArrayList<>();

        int getRowCount() {
            return rows.size();
        }

        /**
         * A position past the cache triggers one rebuild, and if it is still out of range, get
         * throws.
         */
        CachedRow getRow(int rowPosition) {
            if (rowPosition >= rows.size()) {
                // The position is past the cached rows, so rebuild them first.
                rebuildRows();
            }
            return rows.get(rowPosition);
        }

        /**
         * Rows are listed section by section: an optional header with itemIndex -1, then one row
         * per item with its section-local index.
         */
        private void rebuildRows() {
            rows.clear();
            for (int sectionIndex = 0; sectionIndex < sections.size(); ++sectionIndex) {
                Section section = sections.get(sectionIndex);
                boolean hasSectionHeader = section.hasHeader();
                int sectionCount = section.getRowCount();
                for (int rowIndex = 0; rowIndex < sectionCount; ++rowIndex) {
                    CachedRow row = new CachedRow();
                    row.sectionIndex = sectionIndex;
                    row.isHeader = hasSectionHeader && rowIndex == 0;
                    if (row.isHeader) {
                        row.viewType = section.getHeaderViewType();
                        row.itemIndex = -1;
                    } else {
                        int itemIndex = hasSectionHeader ? rowIndex - 1 : rowIndex;
                        row.itemIndex = itemIndex;
                        row.viewType = section.getRowViewType(itemIndex);
                    }
                    rows.add(row);
                }
            }
        }

        /**
         * The -1 defaults mean unset; rebuildRows fills every field for each row it adds.
         */
        private class CachedRow {
            int sectionIndex = -1;
            int itemIndex = -1;
            boolean isHeader = false;
            int viewType = -1;
        }
    }
}
