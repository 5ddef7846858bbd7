package com.brivitra.patientengagement.core.ui.stickyheader;

class StickyHeaderAdapterClosure4 implements Runnable {

    StickyHeaderAdapter.Section section;
    int offset;
    int count;
    StickyHeaderAdapter adapter;

    @Override
    public void run() {
        // The cache is rebuilt, then count rows from the section start plus offset are notified
        // as removed.
        adapter.itemCacheManager.rebuildCache();
        Integer pos = StickyHeaderAdapter.access$1000(adapter, section);
        if (pos == null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeRemoved(pos + offset, count);
        }
    }
}
