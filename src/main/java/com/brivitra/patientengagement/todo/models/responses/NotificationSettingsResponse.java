/*
 * Gson maps the server's notification settings reply onto these fields: personalized groups plus
 * three time zone values, which buildTimeZoneInfo packs into one TimeZonePreferences. Keys the
 * reply leaves out keep the defaults of an empty list, empty strings and false.
 */
package com.brivitra.patientengagement.todo.models.responses;

import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TimeZonePreferences;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NotificationSettingsResponse {

    @SerializedName("PersonalizedGroups") private List<NotificationGroup> personalizedGroups = new ArrayList<>();

    //notification time zone
    @SerializedName("NotificationTimeZoneTitle") String notificationTimeZoneTitle = "";
    @SerializedName("ServerTimeZoneTitle") String serverTimeZoneTitle = "";
    @SerializedName("AlertWhenTimeZoneDiffers") boolean alertWhenTimeZoneDiffers = false;

    public List<NotificationGroup> getPersonalizedGroups() {
        return personalizedGroups;
    }

    /**
     * Builds a new TimeZonePreferences on each call.
     */
    public TimeZonePreferences buildTimeZoneInfo() {
        return new TimeZonePreferences(notificationTimeZoneTitle, serverTimeZoneTitle, alertWhenTimeZoneDiffers);
    }
}
