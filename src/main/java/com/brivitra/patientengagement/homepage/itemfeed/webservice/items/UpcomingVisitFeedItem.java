/*
 * Gson-filled entry for an upcoming visit: the nested VisitDetails object becomes a
 * VisitDisplayDetails carrying the date, place and provider texts, while this class adds the visit
 * type text and the Csn value.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * A Feed Item for displaying information about upcoming appointments
 */

public class UpcomingVisitFeedItem extends FeedItem {

    /**
     * Null when the payload has no VisitDetails key, so callers of getVisitDetails must cope with
     * a missing object.
     */
    @SerializedName("VisitDetails")
    private VisitDisplayDetails _visitDetails;

    @SerializedName("ECheckInStatusDisplayText")
    private String _eCheckInStatusDisplayText;

    @SerializedName("VisitTypeDisplayText")
    private String _visitTypeDisplayText;

    @SerializedName("Csn")
    private String _csn;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_upcoming_appointment;
    }

    public String getVisitTypeDisplayText() {
        return _visitTypeDisplayText;
    }

    public VisitDisplayDetails getVisitDetails() {
        return _visitDetails;
    }

    public String getCsn() {
        return _csn;
    }

}
