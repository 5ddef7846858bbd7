/*
 * A placeholder entry that reuses FeedItem but uses the loading layout and hides the side bar.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;

/**
 * Feed item shown with the loading layout
 */

public class LoadingFeedItem extends FeedItem {
    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_loading;
    }

    @Override
    public boolean shouldShowSideBar() {
        return false;
    }
}
