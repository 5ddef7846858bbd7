/*
 * Gson-mapped to-do payload of appointments, health advisories, tasks, a notification flag and
 * extra time zone settings, plus a list of pending placeholders. The no-argument constructor sets
 * the defaults, so keys missing from the reply leave empty lists, notifications on and blank time
 * zone settings.
 */
package com.brivitra.patientengagement.todo.models.responses;

import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskPlaceholder;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZonePreferences;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ToDoDataResponse {

    @SerializedName("Appointments")
    private List<Appointment> appointments;
    @SerializedName("HealthAdvisories")
    private List<HealthAdvisory> healthAdvisories;
    @SerializedName("Tasks")
    private List<Task> tasks;
    @SerializedName("IsNotifOn")
    private boolean notifOn;
    @SerializedName("AdditionalTimeZoneSettings")
    private TimeZonePreferences additionalTimeZoneSettings;

    private List<TaskPlaceholder> pendingItems;


    /**
     * Gson reaches this private constructor through reflection. notifOn defaults to true here,
     * unlike the false a bare boolean field would get.
     */
    private ToDoDataResponse() {
        appointments = new ArrayList<>();
        healthAdvisories = new ArrayList<>();
        tasks = new ArrayList<>();
        notifOn = true;
        additionalTimeZoneSettings = new TimeZonePreferences();
        pendingItems = new ArrayList<>();
    }

    public List<Appointment> getAppointments() {
        return appointments;
    }

    public List<HealthAdvisory> getHealthAdvisories() {
        return healthAdvisories;
    }

    public List<TaskPlaceholder> getPendingItems() {
        return pendingItems;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public boolean isNotifOn() {
        return notifOn;
    }

    /**
     * Falls back to a fresh default object when the field is null, for instance after an explicit
     * null in the JSON; that fallback is not stored back into the field.
     */
    public TimeZonePreferences getAdditionalTimeZoneSettings() {
        if (additionalTimeZoneSettings != null) {
            return additionalTimeZoneSettings;
        } else {
            return new TimeZonePreferences();
        }
    }

    public void addTimeZone(TimeZoneInfo tzi) {
        additionalTimeZoneSettings.setNotificationTimeZone(tzi);

    }
}
