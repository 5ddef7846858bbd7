/*
 * Carries the email and phone texts for a notification preferences card, filled by Gson from the
 * Email and Phone keys and returned unchanged to the layout's view holder.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class NotificationPreferencesFeedItem extends FeedItem {

    @SerializedName("Email")
    private String _email;

    @SerializedName("Phone")
    private String _phone;

    public String getEmail() {
        return _email;
    }

    public String getPhone() {
        return _phone;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_notification_preferences;
    }

}
