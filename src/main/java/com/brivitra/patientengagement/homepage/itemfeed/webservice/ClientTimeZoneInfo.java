/*
 * Captures the device's current time zone offset, its short display name and the user's 12/24-hour
 * clock preference at construction time, so a feed request carries them as a JSON object.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

class ClientTimeZoneInfo {

    @SerializedName("OffsetFromUTC")
    private int offsetFromUtc;

    @SerializedName("TimeZoneMarker")
    private String timeZoneMarker;

    @SerializedName("Use24HourFormat")
    private boolean use24HourFormat;

    ClientTimeZoneInfo(Context context) {
        Date currentDate = new Date();
        long timestamp = currentDate.getTime();
        TimeZone timeZone = TimeZone.getDefault();
        boolean isSummerTime = timeZone.inDaylightTime(currentDate);
        // getOffset at this instant already includes any daylight saving shift, and milliseconds
        // are turned into seconds, e.g. 19800000 ms becomes 19800.
        offsetFromUtc = (int) TimeUnit.MILLISECONDS.toSeconds(timeZone.getOffset(timestamp));
        // The daylight flag picks the summer or standard short name, matching the offset computed
        // just above.
        timeZoneMarker = timeZone.getDisplayName(isSummerTime, TimeZone.SHORT);
        use24HourFormat = DateFormat.is24HourFormat(context);
    }
}
