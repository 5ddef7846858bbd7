package com.brivitra.patientengagement.core.ui.stickyheader;

class StickyHeaderAdapterClosure implements Runnable {

    StickyHeaderAdapter.Section section;
    int offset;
    int count;
    StickyHeaderAdapter adapter;

    @Override
    public void run() {
        // The cache is rebuilt first, so the section's start reflects its new size. If the section
        // is gone, everything is refreshed.
        adapter.itemCacheManager.rebuildCache();
        Integer pos = StickyHeaderAdapter.access$1000(adapter, section);
        if (pos == null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeChanged(pos + offset, count);
        }
    }
}
