package com.brivitra.patientengagement.homepage;

import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.Action;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;

/**
 * Handles Actions requested by a feed card
 */
public interface FeedItemActionListener {
    /**
     * Default does nothing, so implementers override only if they act on feed card actions.
     */
    default void onFeedItemAction(FeedItem feedItem, Action action) {
    }
}
