/*
 * Blank feed item that takes up a non-negative height and hides the side bar.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;

public class SpacerFeedItem extends FeedItem {

    private int _height = 0;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_spacer_item;
    }

    @Override
    public boolean shouldShowSideBar() {
        return false;
    }

    public SpacerFeedItem() {

    }

    public void setHeight(int height) {
        // Negative heights are clamped to 0, so setHeight(-8) stores 0, while 0 and every positive
        // value are stored as given.
        _height = (height<0)?0:height;
    }

    public int getHeight() {
        return _height;
    }

}
