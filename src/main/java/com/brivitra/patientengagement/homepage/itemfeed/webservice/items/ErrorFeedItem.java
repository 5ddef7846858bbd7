package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;

/**
 * Built locally rather than parsed, to show a failure in the feed.
 */
public class ErrorFeedItem extends FeedItem {

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_error;
    }

    /**
     * Creates a primary action for this object with the given displayText
     */
    public void setErrorAction(String displayText){
        // The RELOAD type tells the handler to refresh the feed; the "reload" uri is only a label,
        // and the empty icon key also makes the id empty.
        _primaryAction = new Action("reload", displayText, Action.ActionUriType.RELOAD, "");
    }

    /**
     * Sets the value of displayText which is shown on the view for this item
     */
    public void setDisplayText(String displayText){
        _displayText = displayText;
    }

    @Override
    public boolean shouldShowSideBar(){
        // Error cells never show the side bar.
        return false;
    }
}
