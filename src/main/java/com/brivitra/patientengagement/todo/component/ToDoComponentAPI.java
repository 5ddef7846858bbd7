package com.brivitra.patientengagement.todo.component;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.responses.SuccessResponse;
import com.brivitra.patientengagement.todo.util.TodoHelper;

/**
 * Implementation of {@link IToDoComponentAPI}.
 */
public class ToDoComponentAPI implements IToDoComponentAPI {

    /**
     * Creates a new instance of the To Do component with a filter for the content
     * @param patientContext We use this context to see the user we should be fetching the To Do data for, and what features they have permission to.
     * @param showToDoChanges If set to true, the To Do changes statement will be shown
     * @return The {@link Fragment} that the component initialized
     */
    @Override
    public Fragment getToDoFragmentWithFilter(PatientContext patientContext, boolean showToDoChanges) {
        return ToDoComponentHostFragment.newInstance(patientContext, showToDoChanges);
    }

    /**
     * Creates the To Do fragment with a filter for the id of a To Do item to hone in on
     * @param patientContext We use this context to see the user we should be fetching the To Do data for, and what features they have permission to.
     * @param taskId The id of the To Do that the user wants to see
     * @param taskInstant The instant of the To Do that the user wants to see
     * @return a {@link Fragment} instance of the component
     */
    @Override
    public Fragment getToDoFragmentFor(PatientContext patientContext, String taskId, String taskInstant) {
        return ToDoComponentHostFragment.newInstance(patientContext, taskId, taskInstant);
    }

    /**
     * Creates a new instance of the To Do component.
     * @param patientContext {@link PatientContext} that contains the current patient, and information about what the user has access to.
     *                       The To Do component uses the context to see the user we should be fetching the To Do data for, and what features they have permission to.
     * @return a new instance of a {@link Fragment}.
     */
    @Override
    public Fragment getToDoFragment(PatientContext patientContext) {
        return ToDoComponentHostFragment.newInstance(patientContext);
    }

    /**
     * If the current {@link PatientContext} is able to access this component
     * @param patientContext We use this context to see if the user has sufficient features enabled to show this component.
     * @return the status of whether the To Do component is accessible
     */
    @Override
    public ComponentAccessResult getToDoAccess(PatientContext patientContext) {
        // A null context, patient or organization means no signed-in patient, so this is checked
        // before any feature lookup that would dereference them.
        if (patientContext == null || patientContext.getPatient() == null || patientContext.getOrganization() == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }

        // The component is shown if at least one kind of To Do content is enabled; with none, the
        // screen would have nothing to show.
        boolean hasRequiredFeatures = TodoHelper.isAssignedTasksEnabled(patientContext) ||
                TodoHelper.isHealthRemindersEnabled(patientContext) ||
                TodoHelper.isAppointmentReviewEnabled(patientContext) ||
                TodoHelper.isUpcomingOrdersEnabled(patientContext);


        // Order matters: missing user features are reported before a server that lacks To Do
        // support, so a user without permission sees MISSING_SECURITY even on an older server.
        if (!hasRequiredFeatures) {
            return ComponentAccessResult.MISSING_SECURITY;
        }
        if (!patientContext.getOrganization().isFeatureAvailable(SupportedFeature.TO_DO)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    /**
     * A wrapper method used to update a task's desired reminder time
     * @param patientContext Patient Context
     * @param context App context
     * @param taskId Task id
     * @param taskInstant Task's instant
     * @param hourOfDay Task's reminder hour
     * @param minuteOfHour Task's reminder minute
     */
    @Override
    public void scheduleToDoReminder(PatientContext patientContext, final Context context, String taskId, String taskInstant, int hourOfDay, int minuteOfHour) {
        // Without a patient there is no one to schedule for, so the request is dropped silently
        // and no error toast is shown.
        if (patientContext == null || patientContext.getPatient() == null) { return; }
        ToDoServiceProvider.getInstance().updateTaskSchedule(patientContext, taskId, taskInstant, hourOfDay, minuteOfHour)
                .setOnCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                    // Success needs no feedback; the reminder time is saved on the server only.
                    @Override
                    public void onWebServiceComplete(SuccessResponse item) {
                    }
                }).setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException ex) {
                        // The context may be null when the caller has none to give; failure is
                        // then ignored instead of shown.
                        if (context != null) {
                            ToastUtil.makeText(context, R.string.wp_todo_service_puttask_failed, Toast.LENGTH_LONG).show();
                        }
                    }
                }).execute();
    }

}
