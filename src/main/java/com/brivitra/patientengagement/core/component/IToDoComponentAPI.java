package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * API for the To Do component; reminders take a time of day as hour and minute.
 */
public interface IToDoComponentAPI extends IComponentAPI{

    /**
     * Schedules a reminder notification for a To Do item
     * @param patientContext PatientContext
     * @param context Context
     * @param taskId Task ID
     * @param taskInstant Task instant
     * @param hourOfDay hour
     * @param minuteOfHour minute
     */
    void scheduleToDoReminder(final PatientContext patientContext, final Context context, String taskId, String taskInstant, final int hourOfDay, final int minuteOfHour);

    Fragment getToDoFragment(final PatientContext patientContext);
    /**
     * Returns the To Do list for the task given by its id and instant.
     */
    Fragment getToDoFragmentFor(final PatientContext patientContext, final String taskId, final String taskInstant);
    /**
     * showToDoChanges controls whether the To Do changes are shown.
     */
    Fragment getToDoFragmentWithFilter(final PatientContext patientContext, final boolean showToDoChanges);

    /**
     * Checks to see if have access to the Departments ToDo Information Task Service
     * @param patientContext Patient
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getToDoAccess(final PatientContext patientContext);
}
