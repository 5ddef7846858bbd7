package com.brivitra.patientengagement.core.ui.stickyheader;

import androidx.recyclerview.widget.RecyclerView;

class StickyHeaderAdapterClosure3 implements Runnable {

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
        Integer pos = StickyHeaderAdapter.access$1000(adapter, section);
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
