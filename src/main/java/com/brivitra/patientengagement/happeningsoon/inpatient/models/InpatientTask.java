/*
 * Models one inpatient task as Gson deserializes it, and turns its fields into display values for
 * task rows. Completion drives the detail text and the status icon, and a cancel or skip status
 * takes priority over a completion time. The frequency text does not depend on completion and is
 * lowercased inside a localized template. There are no setters, so values come only from
 * deserialization.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class InpatientTask {
    @SerializedName("Comments")
    private String comments;
    @SerializedName("Frequency")
    private String frequency;
    @SerializedName("Status")
    private TaskStatus status;
    @SerializedName("IsComplete")
    private Boolean isComplete;
    @SerializedName("CompletedInstant")
    private Date completedInstant;
    @SerializedName("CompletedByProvider")
    private EventProvider completedByProvider;

    public Boolean getIsComplete() {
        return isComplete;
    }

    public TaskStatus getStatus() {
        return status;
    }
    public String getComments() {
        return comments;
    }

    /**
     * Returns an empty string for incomplete tasks. It also returns one for complete tasks that
     * are neither canceled nor skipped and have no completion instant. CANCELED is tested before
     * SKIPPED, and both before the instant, so a canceled task with a completion time still reads
     * as canceled.
     */
    public String getDetailsText(Context context) {
        String text = "";
        if (isComplete) {
            if (status == TaskStatus.CANCELED) {
                text = context.getString(R.string.wp_happening_soon_task_details_canceled);
            } else if (status == TaskStatus.SKIPPED) {
                text = context.getString(R.string.wp_happening_soon_task_details_skipped);
            } else if (completedInstant != null) {
                String formattedDate = DateUtil.formatDate(completedInstant, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
                text = context.getString(R.string.wp_happening_soon_task_details_completed, formattedDate);
            }
        }
        return text;
    }

    public EventProvider getCompletedByProvider() {
        return completedByProvider;
    }

    /**
     * Returns -1 as a no-icon marker for incomplete tasks. For complete tasks only COMPLETED
     * status gets the complete drawable; every other status, including null, gets the incomplete
     * one.
     */
    public int getStatusIconResId() {
        if (isComplete) {
            return status == TaskStatus.COMPLETED ? R.drawable.complete_task_or_med : R.drawable.incomplete_task_or_med;
        }
        return -1;
    }

    public String getFrequencyText(Context context) {
        String text = "";
        if (!StringUtils.isNullOrEmpty(frequency)) {
            // A frequency of "Twice Daily" becomes "twice daily" before it goes into the template;
            // a null or empty frequency gives an empty string.
            String convertedFrequency = this.frequency.toLowerCase();
            text = context.getString(R.string.wp_happening_soon_task_details_frequency, convertedFrequency);
        }
        return text;
    }

    /**
     * Gson maps the JSON values "0" through "5" onto these constants through their serialized
     * names.
     */
    public enum TaskStatus {
        @SerializedName("0") INCOMPLETE,
        @SerializedName("1") COMPLETED,
        @SerializedName("2") CANCELED,
        @SerializedName("3") REMOVED,
        @SerializedName("4") FORWARDED,
        @SerializedName("5") SKIPPED;
    }
}
