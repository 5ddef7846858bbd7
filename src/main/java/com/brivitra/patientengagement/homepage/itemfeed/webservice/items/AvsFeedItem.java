/*
 * Pairs a feature name with a nested VisitDisplayDetails for a visit card. Gson builds both from
 * the annotated keys, and getVisitDetails is null when VisitDetails is missing.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

public class AvsFeedItem extends FeedItem {
    @SerializedName("FeatureNameDisplayText")
    private String _featureNameDisplayText;
    @SerializedName("VisitDetails")
    private VisitDisplayDetails _visitDetails;

    public String getFeatureNameDisplayText() {
        return _featureNameDisplayText;
    }

    public VisitDisplayDetails getVisitDetails() {
        return _visitDetails;
    }

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_avs;
    }
}
