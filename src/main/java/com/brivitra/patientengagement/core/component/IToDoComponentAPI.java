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
     * @param menuTitle Title
     * @param detail Item Detail
     * @param hour hour
     * @param minute minute
     */
    void scheduleToDoReminder(final PatientContext patientContext, final Context context, String menuTitle, String detail, final int hour, final int minute);

    Fragment getToDoFragment(final PatientContext patientContext);
    /**
     * Returns the To Do list for the item given by id, shown under the given title.
     */
    Fragment getToDoFragmentFor(final PatientContext patientContext, final String id, final String title);
    /**
     * hidePopup controls whether the fragment's popup is shown.
     */
    Fragment getToDoFragmentWithFilter(final PatientContext patientContext, final boolean hidePopup);

    /**
     * Checks to see if have access to the Departments ToDo Information Task Service
     * @param patientContext Patient
     * @return ComponentAccessResult An ENUM containing a ACCESS_ALLOWED, MISSING_SERVER_UPDATE, MISSING_SECURITY or UNKNOWN_ERROR
     */
    ComponentAccessResult getToDoAccess(final PatientContext patientContext);
}
