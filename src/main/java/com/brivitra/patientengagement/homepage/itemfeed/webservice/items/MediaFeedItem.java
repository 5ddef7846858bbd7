/*
 * Adds a media URL and a media icon key to the inherited FeedItem fields for a media card. Both
 * come from the annotated JSON keys and are returned unchanged.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class MediaFeedItem extends FeedItem {
    @SerializedName("MediaUrl")
    private String _mediaUrl;
    @SerializedName("MediaIconKey")
    private String _mediaIconKey;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_media;
    }

    public String getMediaUrl() {
        return _mediaUrl;
    }

    public String getMediaIconKey() {
        return _mediaIconKey;
    }
}
