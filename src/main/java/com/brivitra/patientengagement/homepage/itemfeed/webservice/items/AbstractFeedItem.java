package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

/**
 * Base of every entry shown in the home page feed: each entry names the layout its cell is built
 * from and whether the feed's side bar line runs beside it.
 */
public abstract class AbstractFeedItem {

    /**
     * @return The layout resource the feed inflates for this entry's cell.
     */
    public abstract int getViewHolderLayoutId();

    /**
     * By default the side bar line is drawn beside the entry; entries that stand apart from the
     * timeline override this.
     */
    public boolean shouldShowSideBar() {
        // FeedItemCell makes the line INVISIBLE, keeping its space, when this returns false.
        return true;
    }
}
