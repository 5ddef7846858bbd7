/*
 * Holds one deserialized feed entry that groups explore-more entries under a header with an icon
 * key. Gson fills the fields from the annotated JSON keys, and the getters hand them to the view
 * holder for the layout it names. Only the header text is passed through
 * StringUtils.formatForDisplay, and that happens on every read.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.explore;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExploreMoreGroup extends AbstractFeedItem {

    @SerializedName("HeaderDisplayText")
    private String headerDisplayText;

    @SerializedName("HeaderIconKey")
    private String headerIconKey;

    @SerializedName("ExploreMoreItems")
    private List<ExploreMoreItem> exploreMoreItems;

    @Override
    public int getViewHolderLayoutId(){
        return R.layout.wp_hmp_feed_explore_more_group;
    }

    public String getHeaderDisplayText() {
        return StringUtils.formatForDisplay(headerDisplayText);
    }

    public String getHeaderIconKey() {
        return headerIconKey;
    }

    public List<ExploreMoreItem> getExploreMoreItems() {
        return exploreMoreItems;
    }

    /**
     * Groups never show the side bar.
     */
    @Override
    public boolean shouldShowSideBar() {
        return false;
    }
}
