/*
 * Plain Gson data holder: each private field is filled from the JSON key named in its annotation,
 * and the getters return the values unchanged for the layout chosen by getViewHolderLayoutId. A
 * key absent from the payload leaves its field null.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.homepage.R;
import com.google.gson.annotations.SerializedName;

/**
 * A feed item for displaying detail about an ongoing encounter for the MyChartNowFeedItem
 */

public class MyChartNowFeedItem extends FeedItem {

    /**
     * Kept as an opaque identifier; this class never reads or parses it and only returns it
     * through getNowContextId.
     */
    @SerializedName("NowContextId")
    private String _nowContextId;

    @SerializedName("EncounterReasonDisplayText")
    private String _encounterReasonDisplayText;

    @SerializedName("StartDateDisplayText")
    private String _startDateDisplayText;

    @SerializedName("EndDateDisplayText")
    private String _endDateDisplayText;

    @SerializedName("DepartmentDisplayText")
    private String _departmentDisplayText;

    @SerializedName("WhatsNewDisplayText")
    private String _whatsNewDisplayText;

    @Override
    public int getViewHolderLayoutId() {
        return R.layout.wp_hmp_feed_mychart_now;
    }

    public String getNowContextId() {
        return _nowContextId;
    }

    public String getEncounterReasonDisplayText() {
        return _encounterReasonDisplayText;
    }

    public String getStartDateDisplayText() {
        return _startDateDisplayText;
    }

    public String getEndDateDisplayText() {
        return _endDateDisplayText;
    }

    public String getDepartmentDisplayText() {
        return _departmentDisplayText;
    }

    public String getWhatsNewDisplayText() {
        return _whatsNewDisplayText;
    }
}
