package com.brivitra.patientengagement.todo.component;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.brivitra.patientengagement.todo.models.TaskUpdateResponseHolder;
import com.brivitra.patientengagement.todo.models.TaskViewRecord;
import com.brivitra.patientengagement.todo.models.responses.NotificationSettingsResponse;
import com.brivitra.patientengagement.todo.models.responses.SettingsResponse;
import com.brivitra.patientengagement.todo.models.responses.SuccessResponse;
import com.brivitra.patientengagement.todo.models.responses.TaskListResponse;
import com.brivitra.patientengagement.todo.models.responses.TaskProgressResponse;
import com.brivitra.patientengagement.todo.models.responses.TimeZoneListResponse;
import com.brivitra.patientengagement.todo.models.responses.ToDoChangesResponse;
import com.brivitra.patientengagement.todo.models.responses.ToDoDataResponse;
import com.brivitra.patientengagement.todo.models.responses.UpdateTasksResponse;

import java.util.List;

/**
 * This interface defines the server requests for the To Do features.
 * @see IWebService
 * @see WebRequest
 */
public interface ToDoWebService {

    @WebRequest
    IWebService<SuccessResponse> updateChangeFlag(@Context PatientContext patientContext, @Parameter boolean showToDoStatement);

    @WebRequest
    IWebService<TaskListResponse> getTaskSettings(@Context PatientContext patientContext);

    /**
     * The two counts bound how many tasks before and after the current one are returned.
     */
    @WebRequest
    IWebService<TaskProgressResponse> getTaskDetails(@Context PatientContext patientContext, @Parameter int numberOfTasksPastCurrent, @Parameter int numberOfTasksFutureCurrent);

    @WebRequest
    IWebService<NotificationSettingsResponse> getTaskSummary(@Context PatientContext patientContext);

    /**
     * A task is named by both its id and its instant, since one task can recur at several
     * instants.
     */
    @WebRequest
    IWebService<SuccessResponse> updateTask(@Context PatientContext patientContext, @Parameter String taskId, @Parameter String taskInstant);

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
    IWebService<TimeZoneListResponse> getTaskTypes(@Context PatientContext patientContext);

    @WebRequest
    IWebService<SettingsResponse> getToDoList(@Context PatientContext patientContext);

    /**
     * The list order is the order sent to the server, so callers must pass it already reordered.
     */
    @WebRequest
    IWebService<SuccessResponse> submitTaskGroups(@Context PatientContext patientContext, @Parameter List<TaskViewRecord> reorderedList);

    @WebRequest
    IWebService<ToDoChangesResponse> getTaskCounts(@Context PatientContext patientContext, @Parameter int numImportantToDos, @Parameter String assignedToDos);

    /**
     * Fetches only the listed ids; an empty list asks for nothing.
     */
    @WebRequest
    IWebService<ToDoDataResponse> getTasksByIds(@Context PatientContext patientContext, @Parameter List<String> idList);

    @WebRequest
    IWebService<SuccessResponse> createTask(@Context PatientContext patientContext, @Parameter PatientCreatedTask toDoPiece);

    @WebRequest
    IWebService<SuccessResponse> updatePatientCreatedTask(@Context PatientContext patientContext, @Parameter PatientCreatedTask toDoPiece);

    @WebRequest
    IWebService<SuccessResponse> queryTasks(@Context PatientContext patientContext, @Parameter boolean getOrders, @Parameter boolean getOrdersAndAppts, @Parameter String query, @Parameter NotificationSettings orderList);

    @WebRequest
    IWebService<SuccessResponse> deleteTask(@Context PatientContext patientContext, @Parameter String toDoDataId);

    @WebRequest
    IWebService<SuccessResponse> completeTask(@Context PatientContext patientContext, @Parameter String taskId, @Parameter String taskInstant);

    /**
     * Sends many task changes in one request and returns a combined response.
     */
    @WebRequest
    IWebService<UpdateTasksResponse> updateTasks(@Context PatientContext patientContext, @Parameter List<TaskUpdateResponseHolder> updatedTasks);

}
