/*
 * Carries a title, body and image URL for an announcement card on top of the inherited FeedItem
 * actions. Gson fills them from the annotated keys, and the getters return them unchanged, null
 * when absent.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class AnnouncementFeedItem extends FeedItem {
    @SerializedName("TitleDisplayText")
    private String _titleDisplayText;
    @SerializedName("BodyDisplayText")
    private String _bodyDisplayText;
    @SerializedName("ImageUrl")
    private String _imageUrl;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_announcement;
    }

    public String getTitleDisplayText() {
        return _titleDisplayText;
    }

    public String getBodyDisplayText() {
        return _bodyDisplayText;
    }

    public String getImageUrl() { return _imageUrl; }
}
