/*
 * Gson-mapped list of time zone strings, handed out as TimeZoneInfo objects.
 */
package com.brivitra.patientengagement.todo.models.responses;

import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TimeZoneListResponse {
    @SerializedName("TimeZones")
    private ArrayList<String> timeZones = new ArrayList<>();

    /**
     * Wraps each string in a new TimeZoneInfo on every call, so edits to the returned list leave
     * this response unchanged.
     */
    public ArrayList<TimeZoneInfo> getTimeZones() {
        ArrayList<TimeZoneInfo> outList = new ArrayList<>();
        for (String tz : timeZones) {
            outList.add(new TimeZoneInfo(tz));
        }
        return outList;
    }

}
