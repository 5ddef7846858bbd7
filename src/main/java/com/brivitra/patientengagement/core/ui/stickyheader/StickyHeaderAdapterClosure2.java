package com.brivitra.patientengagement.core.ui.stickyheader;

class StickyHeaderAdapterClosure2 implements Runnable {

    StickyHeaderAdapter.Section section;
    int offset;
    int count;
    StickyHeaderAdapter adapter;

    @Override
    public void run() {
        // Same as the other closure, but it notifies a different range change at the section start
        // plus offset.
        adapter.itemCacheManager.rebuildCache();
        Integer pos = StickyHeaderAdapter.access$1000(adapter, section);
        if (pos == null) {
            adapter.e();
        } else {
            adapter.d(pos + offset, count);
        }
    }
}
