package com.brivitra.patientengagement.core.ui.stickyheader;

class StickyHeaderAdapterClosure2 implements Runnable {

    StickyHeaderAdapter.Section section;
    int offset;
    int count;
    StickyHeaderAdapter adapter;

    @Override
    public void run() {
        // Same as the other closure, but it notifies the range as inserted at the section start
        // plus offset.
        adapter.itemCacheManager.rebuildCache();
        Integer pos = StickyHeaderAdapter.access$1000(adapter, section);
        if (pos == null) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyItemRangeInserted(pos + offset, count);
        }
    }
}
