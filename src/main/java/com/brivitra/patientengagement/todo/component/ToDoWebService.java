package com.brivitra.patientengagement.todo.component;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.brivitra.patientengagement.todo.models.TaskUpdateResponse;
import com.brivitra.patientengagement.todo.models.TaskViewRecord;
import com.brivitra.patientengagement.todo.models.responses.NotificationSettingsResponse;
import com.brivitra.patientengagement.todo.models.responses.SettingsResponse;
import com.brivitra.patientengagement.todo.models.responses.SuccessResponse;
import com.brivitra.patientengagement.todo.models.responses.TaskListResponse;
import com.brivitra.patientengagement.todo.models.responses.TaskProgressResponse;
import com.brivitra.patientengagement.todo.models.responses.TimeZoneListResponse;
import com.brivitra.patientengagement.todo.models.responses.ToDoChangesResponse;
import com.brivitra.patientengagement.todo.models.responses.ToDoDataResponse;
import com.brivitra.patientengagement.todo.models.responses.TaskInstancesResponse;

import java.util.List;

/**
 * This interface defines the server requests for the To Do features.
 * @see IWebService
 * @see WebRequest
 */
public interface ToDoWebService {

    @WebRequest
    IWebService<ToDoDataResponse> getToDos(@Context PatientContext patientContext, @Parameter List<String> toDoEventTypes);

    @WebRequest
    IWebService<ToDoChangesResponse> getToDoChanges(@Context PatientContext patientContext, @Parameter int changeCount, @Parameter int timeRange);

    /**
     * A task is named by both its id and its instant, since one task can recur at several
     * instants.
     */
    @WebRequest
    IWebService<SuccessResponse> putTaskStatus(@Context PatientContext patientContext, @Parameter String taskID, @Parameter String taskInstant, @Parameter int status, @Parameter int educationPointStatus);

    /**
     * Sends many task changes in one request and returns a combined response.
     */
    @WebRequest
    IWebService<TaskInstancesResponse> putTaskInstances(@Context PatientContext patientContext, @Parameter List<TaskUpdateResponse> taskInstances);

    @WebRequest
    IWebService<SuccessResponse> putViewedToDoChange(@Context PatientContext patientContext, @Parameter String changeID, @Parameter String changeDAT);

    /**
     * The list order is the order sent to the server.
     */
    @WebRequest
    IWebService<SuccessResponse> logTaskInstances(@Context PatientContext patientContext, @Parameter List<TaskViewRecord> taskInstances);

    @WebRequest
    IWebService<SettingsResponse> getNotificationSettings(@Context PatientContext patientContext);

    @WebRequest
    IWebService<SuccessResponse> putNotificationSettings(@Context PatientContext patientContext, @Parameter boolean recieveTaskReminders, @Parameter boolean useDailyDigest, @Parameter String dailyDigestTimeUTC, @Parameter NotificationSettings setting);

    @WebRequest
    IWebService<NotificationSettingsResponse> getPersonalizedGroups(@Context PatientContext patientContext);

    @WebRequest
    IWebService<SuccessResponse> putPersonalizedTime(@Context PatientContext patientContext, @Parameter String groupID, @Parameter String personalizedTimeInSeconds);

    /**
     * Saves the time that the user wants to schedule a reminder for a particular task
     * @param patientContext the patient who's scheduling the reminder
     * @param taskId the id of the To Do item to be reminded of
     * @param taskInstant the instant of the To Do item to be reminded of
     * @param hourOfDay the hour of day when the reminder is to be sent
     * @param minuteOfHour The minute of hour the reminder is to be sent
     */
    @WebRequest
    IWebService<SuccessResponse> updateTaskSchedule(@Context PatientContext patientContext, @Parameter String taskId, @Parameter String taskInstant, @Parameter int hourOfDay, @Parameter int minuteOfHour);

    @WebRequest
    IWebService<SuccessResponse> putTimeZoneAlertSetting(@Context PatientContext patientContext, @Parameter boolean alertWhenTimeZoneDiffers);

    @WebRequest
    IWebService<SuccessResponse> putNotificationTimeZoneSetting(@Context PatientContext patientContext, @Parameter String timeZoneTitle);

    @WebRequest
    IWebService<TimeZoneListResponse> getTimeZoneList(@Context PatientContext patientContext);

    @WebRequest
    IWebService<TaskListResponse> getPatientCreatedTasks(@Context PatientContext patientContext);

    @WebRequest
    IWebService<SuccessResponse> discontinuePatientCreatedTask(@Context PatientContext patientContext, @Parameter PatientCreatedTask task);

    @WebRequest
    IWebService<SuccessResponse> submitPatientCreatedTask(@Context PatientContext patientContext, @Parameter PatientCreatedTask task);

    @WebRequest
    IWebService<TaskProgressResponse> getProgressData(@Context PatientContext patientContext, @Parameter int days, @Parameter String clientDate);
}
