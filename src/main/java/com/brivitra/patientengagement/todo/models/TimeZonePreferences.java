package com.brivitra.patientengagement.todo.models;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.util.TodoHelper;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TimeZonePreferences {

    @SerializedName("AlertWhenTimeZoneDiffers")
    private boolean alertWhenTimeZoneDiffers = false;

    /**
     * Starts as an empty list, so a new object reports no available zones rather than null.
     */
    @SerializedName("AvailableTimeZones")
    private List<String> availableTimeZones = new ArrayList<>();

    @SerializedName("NotificationTimeZoneTitle")
    private String notificationTimeZoneTitle;

    @SerializedName("ServerTimeZoneTitle")
    private String serverTimeZoneTitle;

    /**
     * Sets both titles to the local zone's title, looking it up separately for each.
     */
    public TimeZonePreferences() {
        this.notificationTimeZoneTitle = TodoHelper.getLocalTimeZoneInfo().getTitle();
        this.serverTimeZoneTitle = TodoHelper.getLocalTimeZoneInfo().getTitle();
    }

    /**
     * Stores only the titles, so flags such as pinned on the given objects are not kept; the alert
     * flag stays false.
     */
    public TimeZonePreferences(TimeZoneInfo notificationTimeZone, TimeZoneInfo preferredServerTimeZone) {
        this.notificationTimeZoneTitle = notificationTimeZone.getTitle();
        this.serverTimeZoneTitle = preferredServerTimeZone.getTitle();
    }

    public TimeZonePreferences(String notificationTimeZoneTitle, String serverTimeZoneTitle, boolean alertWhenTimeZoneDiffers) {
        this.notificationTimeZoneTitle = notificationTimeZoneTitle;
        this.serverTimeZoneTitle = serverTimeZoneTitle;
        this.alertWhenTimeZoneDiffers = alertWhenTimeZoneDiffers;
    }

    public void setNotificationTimeZone(TimeZoneInfo notificationTimeZone) {
        notificationTimeZoneTitle = notificationTimeZone.getTitle();
    }

    /**
     * Builds a new TimeZoneInfo per call, so setting pinned or default on the result does not
     * affect later results.
     */
    public TimeZoneInfo getNotificationTimeZone() {
        if(StringUtils.isNullOrEmpty(notificationTimeZoneTitle))
            return TodoHelper.getLocalTimeZoneInfo();
        else
            return new TimeZoneInfo(notificationTimeZoneTitle);
    }

    public TimeZoneInfo getServerTimeZone() {
        if(StringUtils.isNullOrEmpty(serverTimeZoneTitle))
            return TodoHelper.getLocalTimeZoneInfo();
        else
            return new TimeZoneInfo(serverTimeZoneTitle);
    }

    public boolean isAlertWhenTimeZoneDiffers() {
        return alertWhenTimeZoneDiffers;
    }

    public void setAlertWhenTimeZoneDiffers(boolean alertWhenTimeZoneDiffers) {
        this.alertWhenTimeZoneDiffers = alertWhenTimeZoneDiffers;
    }

    /**
     * Returns the stored list itself, so changes by the caller alter this object.
     */
    public List<String> getAvailableTimeZones() {
        return availableTimeZones;
    }

    public void setNotificationTimeZoneTitle(String notificationTimeZoneTitle) {
        this.notificationTimeZoneTitle = notificationTimeZoneTitle;
    }

    public String getNotificationTimeZoneTitle() {
        // Unlike getNotificationTimeZone, this getter writes the local title back into the field
        // when it is null or empty, so the fallback sticks for later reads.
        if(StringUtils.isNullOrEmpty(notificationTimeZoneTitle)) notificationTimeZoneTitle = TodoHelper.getLocalTimeZoneInfo().getTitle();
        return notificationTimeZoneTitle;
    }
}
