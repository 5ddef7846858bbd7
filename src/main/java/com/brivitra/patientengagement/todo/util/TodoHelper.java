/*
 * Static helpers for the to-do feature, called from screens and adapters to turn task,
 * appointment, health-advisory and medication models into display strings, colors and times.
 * Feature checks go through one private routine that asks either the switched-to patient or the
 * signed-in user, so each public flag differs only in its feature key. Notification times are
 * rebuilt by mixing time-zone offsets from TimeZoneInfo objects, and nullable dates travel through
 * Parcels as paired write/read calls that must run in the same order. Nested classes group related
 * formatting: drawable tinting, string joining, appointment time and location text, and medication
 * names. No state is shared between calls beyond the process-wide ContextProvider and default time
 * zone.
 */
package com.brivitra.patientengagement.todo.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.util.MutableInt;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.host.ToDoListAdapter;
import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.EVisit;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.Medication;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.PatientFriendlyName;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskGroup;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TodoHelper {
    /**
     * Looks up the component API through ComponentAPIProvider and asks it to set up secondary
     * login for the given context; the lookup is not null-checked, so the component must already
     * be registered.
     */
    public static void initMyChartComponent(Context context){
        ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class).setupSecondaryLogin(context);
    }

    /**
     * Chooses whose permissions to check: when the user has switched to another patient, the
     * feature must be allowed for that patient, and a missing patient yields false; otherwise the
     * signed-in user's authorization decides. patientContext must not be null.
     */
    private static boolean hasPatientFeature(PatientContext patientContext, String feature){
        if(patientContext.isPatientSwitched()) {
            IPEPatient patient = patientContext.getPatient();
            if(patient != null) {
                return patient.isAllowedFor(feature);
            }
            return false;
        }
        else{
            return patientContext.getUser().isAuthorizedFor(feature);
        }
    }

    public static boolean isAppointmentReviewEnabled(PatientContext patientContext) {
        return hasPatientFeature(patientContext, "APPTREVIEW");
    }

    public static boolean isHealthRemindersEnabled(PatientContext patientContext) {
        return hasPatientFeature(patientContext, "HEALTHREMINDERS");
    }

    public static boolean isHealthReminderScheduleEnabled(PatientContext patientContext) {
        return hasPatientFeature(patientContext, "HEALTHREMINDERSCHEDULE");
    }

    public static boolean isMakeAppointmentEnabled(PatientContext patientContext) {
        return hasPatientFeature(patientContext, "MAKEAPPT");
    }

    /**
     * Passes the key string exactly as written; the check only succeeds for a feature key that
     * matches it character for character.
     */
    public static boolean isAssignedTasksActionEnabled(PatientContext patientContext) {
        return hasPatientFeature(patientContext, "ASSIGNEDTASKSACTON");
    }

    public static boolean isAssignedTasksEnabled(PatientContext patientContext) {
        return hasPatientFeature(patientContext, "ASSIGNEDTASKS");
    }

    /**
     * Checks the same key as isAssignedTasksEnabled, so both always return the same value.
     */
    public static boolean isAssignedTasksAvailable(PatientContext patientContext) {
        return hasPatientFeature(patientContext, "ASSIGNEDTASKS");
    }

    public static boolean isAssignedTasksPersonalizeTimeEnabled(PatientContext patientContext) {
        return hasPatientFeature(patientContext, "ASSIGNEDTASKSPERSONALIZETIME");
    }

    /**
     * Unlike the helpers above, this ignores any patient switch and always checks the signed-in
     * user's own patient. It is null-tolerant: a null context, user or patient gives false.
     */
    public static boolean isAssignedTasksPersonalizeTimeAllowed(PatientContext patientContext) {
        if (patientContext == null || patientContext.getUser() == null)
            return false;
        IPEPatient patient = patientContext.getUser().getPatient();
        if (patient == null)
            return false;
        return patient.isAllowedFor("ASSIGNEDTASKSPERSONALIZETIME");
    }

    public static boolean canMarkHealthMaintenanceComplete(PatientContext patientContext) {
        return hasPatientFeature(patientContext, "HMMARKASCOMPLETE");
    }

    public static boolean isUpcomingOrdersEnabled(PatientContext patientContext) {
        return hasPatientFeature(patientContext, "UPCOMING_ORDERS");
    }

    /**
     * A null activity is skipped silently, so callers may pass an activity that has already been
     * released.
     */
    public static void showServerErrorToast(Activity activity){
        if (activity != null) {
            ToastUtil.makeText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches on the runtime type of the list item to pick its title. A MAR task instance is
     * named after its medication through MedicationNames, so friendly names apply; other task
     * instances use their title. Unrecognised types, including null, yield an empty string rather
     * than null.
     */
    public static String getTaskDisplayText(Object itemToDestructure, Context context, PatientContext patientContext){
        if(itemToDestructure instanceof Appointment){
            Appointment appt = (Appointment) itemToDestructure;
            return getAppointmentTitle(appt, context);
        }
        else if (itemToDestructure instanceof HealthAdvisory){
            HealthAdvisory task = (HealthAdvisory) itemToDestructure;
            return task.getName();
        }
        else if (itemToDestructure instanceof TaskInstance){
            TaskInstance instance = (TaskInstance) itemToDestructure;
            if(instance.getTaskType() == Task.TaskType.MAR){
                return TodoHelper.MedicationNames.getMedicationDisplayName(instance.getTaskInfo().getMedication(), context, patientContext);
            }else{
                return instance.getTaskInfo().getTitle();
            }
        }
        else if (itemToDestructure instanceof MedsBucketTask){
            return context.getString(R.string.wp_todo_medscoach_medsbucket_title);
        }
        else if (itemToDestructure instanceof MedsGroupTask){
            MedsGroupTask medsGroup = (MedsGroupTask) itemToDestructure;
            return medsGroup.getMedicationTitle(context);
        }
        else{
            return "";
        }
    }

    /**
     * E-visits get a status-dependent title; other appointments use the visit type name and, only
     * when that is empty, build one from the component appointments. Example: with an empty name
     * and three components whose first visit type is "Lab", the more-than-two string receives
     * "Lab" and "2" (componentCount - 1).
     */
    public static String getAppointmentTitle(Appointment appt, Context context) {
        if (appt.hasEVisit()) {
            return getEVisitTitle(appt, context);
        }
        String title = appt.getVisitTypeName();
        // fall-back title generation if we don't have a visit type name. Use the visit type
        // from the component appointment in this case.
        if (StringUtils.isNullOrEmpty(title)) {
            int componentCount = appt.getComponentCount();
            if (componentCount > 0) {
                ArrayList<Appointment> componentAppts = appt.getComponentAppointments();
                // Each component with an empty visit type name is replaced by the default visit
                // string so the formatted title never shows a blank slot.
                String firstVisitTypeName = StringUtils.isNullOrEmpty(componentAppts.get(0).getVisitTypeName()) ? context.getString(R.string.wp_todo_default_visit_string) : componentAppts.get(0).getVisitTypeName();

                if (componentCount == 1) {
                    title = firstVisitTypeName;
                } else if (componentCount == 2) {
                    String secondVisitTypeName = StringUtils.isNullOrEmpty(componentAppts.get(1).getVisitTypeName()) ? context.getString(R.string.wp_todo_default_visit_string) : componentAppts.get(1).getVisitTypeName();
                    title = context.getString(R.string.wp_todo_appointment_panel_visit_title_two_component_appointments, firstVisitTypeName, secondVisitTypeName);
                } else {
                    title = context.getString(R.string.wp_todo_appointment_panel_visit_title_more_than_two_component_appointments, firstVisitTypeName, Integer.toString(componentCount - 1));
                }
            } else {
                title = context.getString(R.string.wp_todo_default_visit_string);
            }
        }
        return title;
    }

    /**
     * Builds the e-visit title from the organization's custom e-visit name, falling back to the
     * bundled resource when no organization is loaded, plus the reason for visit. The status
     * lookup is told whether the appointment is completed.
     */
    private static String getEVisitTitle(Appointment appt, Context context) {
        EVisit evisit = appt.getEVisit();
        String reasonForVisit = evisit.getReasonForVisit();

        String evisitString;
        IPEOrganization org = ContextProvider.getInstance().getOrganizationContext().getOrganization();
        if (org != null) {
            evisitString = org.getCustomString(context, IPEOrganization.OrganizationCustomString.EVisitName);
        } else {
            evisitString = context.getString(R.string.wp_futureappointment_evisit_name);
        }

        // New responses, submitted states and read or deleted responses have their own strings;
        // every other status falls to the default, which separates provider-initiated e-visits
        // that are not yet in progress from ones still to be submitted.
        switch (evisit.getEVisitStatus(appt.getStatus() == Appointment.AppointmentStatus.COMPLETED)) {
            case NEW_MESSAGE:
                return context.getString(R.string.wp_todo_evisit_unread_response, evisitString, reasonForVisit);
            case SUBMITTED:
            case UNDER_REVIEW:
            case READ_MESSAGE:
            case DELETED_RESPONSE:
                return context.getString(R.string.wp_todo_evisit_submitted, evisitString, reasonForVisit);
            default:
                if (evisit.isProviderInitiated() && appt.getStatus() != Appointment.AppointmentStatus.IN_PROGRESS) {
                    return context.getString(R.string.wp_todo_evisit_pinit, evisitString, reasonForVisit);
                } else {
                    return context.getString(R.string.wp_todo_evisit_not_submitted, evisitString, reasonForVisit);
                }
        }
    }

    /**
     * Unwraps the list wrapper and reuses getTaskDisplayText so headers and rows produce identical
     * titles.
     */
    public static String getTaskTitleForItem(HeaderItem.TaskWrapperItem item, Context context, PatientContext patientContext){
        Object itemToDestructure = item.getItem();
        return getTaskDisplayText(itemToDestructure, context, patientContext);
    }

    /**
     * Fills three output holders for a health-advisory row: status text, the formatted date inside
     * that text, and a color resource id. Precedence is a pending patient update first, then a
     * due-date override for due or overdue items, then the per-status switch. The text and date
     * builders are cleared first, but the color is written only in some branches, so callers
     * should reset it before calling.
     */
    public static void fillHealthAdvisoryStatus(HealthAdvisory healthAdvisory, Context context, StringBuilder taskStatusTextOut, StringBuilder taskStatusDateOut, MutableInt taskStatusColorOut, StringBuilder buffer) {
        taskStatusTextOut.setLength(0);
        taskStatusDateOut.setLength(0);

        String dueDateOverride = healthAdvisory.getDueDateOverride();
        HealthAdvisory.TaskStatus status = healthAdvisory.getStatusType();

        // A pending update outranks every status; the row shows only the submission date, and no
        // color is written here.
        if (healthAdvisory.getUpdateInformation() != null && healthAdvisory.getUpdateInformation().isUpdatePending()) {
            buffer.setLength(0);
            taskStatusDateOut.append(DateUtil.formatDate(healthAdvisory.getUpdateInformation().getEnteredDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
            // If the entered date formats to an empty string, the text is left empty rather than
            // showing a template with no date.
            if (!StringUtils.isNullOrEmpty(taskStatusDateOut)) {
                taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_last_submitted, taskStatusDateOut));
            } else {
                taskStatusTextOut.setLength(0);
            }
        } else if (!StringUtils.isNullOrEmpty(dueDateOverride) && (status == HealthAdvisory.TaskStatus.OVERDUE || status == HealthAdvisory.TaskStatus.DUE)) {
            taskStatusTextOut.append(healthAdvisory.getDueDateOverride());
            // The literal "<blank>" override, compared without case, means show no text while
            // still applying the due or overdue color.
            if (taskStatusTextOut.toString().equalsIgnoreCase("<blank>")) {
                taskStatusTextOut.setLength(0);
            }
            if (status == HealthAdvisory.TaskStatus.OVERDUE) {
                taskStatusColorOut.value = R.color.wp_HealthAdvisory_Overdue;
            } else {
                taskStatusColorOut.value = R.color.wp_HealthAdvisory_Due;
            }
        } else {
            // Each status sets its color, formats the date that matters to it (due, postponed or
            // last-done), and uses a dated string when that date formats to something, or an
            // undated one when it does not.
            switch (status) {
                case OVERDUE:
                    taskStatusColorOut.value = R.color.wp_HealthAdvisory_Overdue;
                    taskStatusDateOut.append(DateUtil.formatDate(healthAdvisory.getDueDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
                    // An overdue item with no usable due date falls back to the not-due-yet
                    // string.
                    if (StringUtils.isNullOrEmpty(taskStatusDateOut)) {
                        taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_not_due_yet));
                    } else {
                        taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_overdue_since, taskStatusDateOut));
                    }
                    break;
                case DUE:
                    taskStatusColorOut.value = R.color.wp_HealthAdvisory_Due;
                    taskStatusDateOut.append(DateUtil.formatDate(healthAdvisory.getDueDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
                    // A due item with no usable due date leaves the text empty; there is no
                    // undated due string.
                    if (!StringUtils.isNullOrEmpty(taskStatusDateOut)) {
                        taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_due_since, taskStatusDateOut));
                    }
                    break;
                case DUE_SOON:
                    taskStatusColorOut.value = R.color.wp_HealthAdvisory_DueSoon;
                    taskStatusDateOut.append(DateUtil.formatDate(healthAdvisory.getDueDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
                    if (StringUtils.isNullOrEmpty(taskStatusDateOut)) {
                        taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_due_soon));
                    } else {
                        taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_due_on, taskStatusDateOut));
                    }
                    break;
                case POSTPONED:
                    taskStatusColorOut.value = R.color.wp_HealthAdvisory_Postponed;
                    taskStatusDateOut.append(DateUtil.formatDate(healthAdvisory.getPostponedDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
                    if (StringUtils.isNullOrEmpty(taskStatusDateOut)) {
                        taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_postponed));
                    } else {
                        taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_postponed_until, taskStatusDateOut));
                    }
                    break;
                case NOT_DUE:
                    taskStatusColorOut.value = R.color.wp_HealthAdvisory_NotDue;
                    taskStatusDateOut.append(DateUtil.formatDate(healthAdvisory.getDueDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
                    if (StringUtils.isNullOrEmpty(taskStatusDateOut)) {
                        taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_not_due));
                    } else {
                        taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_not_due_until, taskStatusDateOut));
                    }
                    break;
                case ADDRESSED:
                    taskStatusColorOut.value = R.color.wp_HealthAdvisory_Addressed;
                    taskStatusDateOut.append(DateUtil.formatDate(healthAdvisory.getLastDoneDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
                    if (StringUtils.isNullOrEmpty(taskStatusDateOut)) {
                        taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_addressed));
                    } else {
                        taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_addressed_on, taskStatusDateOut));
                    }
                    break;
                case COMPLETED:
                    taskStatusColorOut.value = R.color.wp_HealthAdvisory_Completed;
                    taskStatusDateOut.append(DateUtil.formatDate(healthAdvisory.getLastDoneDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
                    if (StringUtils.isNullOrEmpty(taskStatusDateOut)) {
                        taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_completed));
                    } else {
                        taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_completed_on, taskStatusDateOut));
                    }
                    break;
                // Aged-out and excluded items share the never-due color and have no date.
                case AGED_OUT:
                case EXCLUDED:
                    taskStatusColorOut.value = R.color.wp_HealthAdvisory_NeverDue;
                    taskStatusTextOut.append(context.getString(R.string.wp_todo_healthAdvisory_not_due));
                    break;
                // Any other status shows the server-supplied status text when present; neither
                // color nor date is set.
                default:
                    if (!StringUtils.isNullOrEmpty(healthAdvisory.getStatusText())) {
                        taskStatusTextOut.append(healthAdvisory.getStatusText());
                    }
                    break;
            }
        }
    }

    /**
     * Returns a last-done line only when a last-done date exists and the status is not addressed
     * or completed; those two statuses already show that date in the text built by
     * fillHealthAdvisoryStatus. Otherwise the result is empty, never null.
     */
    public static String getHealthAdvisoryLastDoneText(HealthAdvisory task, Context context) {
        String statusText = "";
        HealthAdvisory.TaskStatus status = task.getStatusType();

        if (task.getLastDoneDate() != null && status != HealthAdvisory.TaskStatus.ADDRESSED && status != HealthAdvisory.TaskStatus.COMPLETED) {
            statusText = context.getString(R.string.wp_todo_healthAdvisory_last_done_on, DateUtil.formatDate(task.getLastDoneDate(), DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR));
        }

        return statusText;
    }

    /**
     * Telemedicine appointments are labelled in the device's zone because the patient joins from
     * wherever they are; other appointments use their own zone, falling back to the device zone
     * when none is set. The short name uses the daylight variant only when the zone observes
     * daylight time and the date falls inside it, and is localized with the current app locale.
     */
    static String getTimeZoneLabel(Appointment appt, Date date) {
        TimeZone localTz;
        if (appt.isTelemedicine()) {
            localTz = TimeZone.getDefault();
        } else {
            localTz = appt.getTimeZone();
        }
        if (localTz == null) {
            localTz = TimeZone.getDefault();
        }
        boolean isDst = localTz.useDaylightTime() && localTz.inDaylightTime(date);
        return localTz.getDisplayName(isDst, TimeZone.SHORT, LocaleUtil.getCurrentLocale());
    }

    /**
     * Encodes a null date as -1 so readNullableDate can restore null; writes and reads must appear
     * in the same order in the Parcel.
     */
    public static void writeNullableDate(Parcel out, Date date) {
        if (date != null) {
            out.writeLong(date.getTime());
        } else {
            out.writeLong(-1);
        }
    }

    /**
     * Reads the long written by writeNullableDate and maps -1 back to null.
     */
    public static Date readNullableDate(Parcel in) {
        long time = in.readLong();
        if (time != -1) {
            return new Date(time);
        } else {
            return null;
        }
    }

    /**
     * Maps a group's number to a localized name by comparing it with each TimeOfDay id in turn;
     * the anytime group gets the by-end-of-day string. Numbers matching no id use the group's own
     * title, and a null group gives an empty string.
     */
    public static String getReminderGroupName(NotificationGroup notificationGroup, Context context){
        String groupName = "";
        if(notificationGroup == null){
            return groupName;
        }
        if(NotificationGroup.TimeOfDay.MORNING.getId() == notificationGroup.getNumber()){
            groupName = context.getString(R.string.wp_todo_reminder_group_morning);
        }
        else if(NotificationGroup.TimeOfDay.MIDDAY.getId() == notificationGroup.getNumber()){
            groupName = context.getString(R.string.wp_todo_reminder_group_midday);
        }
        else if(NotificationGroup.TimeOfDay.AFTERNOON.getId() == notificationGroup.getNumber()){
            groupName = context.getString(R.string.wp_todo_reminder_group_afternoon);
        }
        else if(NotificationGroup.TimeOfDay.EVENING.getId() == notificationGroup.getNumber()){
            groupName = context.getString(R.string.wp_todo_reminder_group_evening);
        }
        else if(NotificationGroup.TimeOfDay.BEDTIME.getId() == notificationGroup.getNumber()){
            groupName = context.getString(R.string.wp_todo_reminder_group_bedtime);
        }
        else if(NotificationGroup.TimeOfDay.AS_NEEDED.getId() == notificationGroup.getNumber()){
            groupName = context.getString(R.string.wp_todo_reminder_group_as_needed);
        }
        else if(NotificationGroup.TimeOfDay.ANYTIME.getId() == notificationGroup.getNumber()){
            groupName = context.getString(R.string.wp_todo_reminder_group_byendofday);
        }
        else if(NotificationGroup.TimeOfDay.OTHER.getId() == notificationGroup.getNumber()){
            groupName = context.getString(R.string.wp_todo_reminder_group_other);
        }
        else{
            groupName = notificationGroup.getTitle();
        }
        return groupName;
    }

    /**
     * Rebuilds when a task notification should fire. A null time gives null. Without a group, or
     * with group number 0, the time is only shifted by the difference between the two zones'
     * offsets; otherwise the date part of the actual time is combined with the group's
     * personalized, or else default, time of day.
     */
    public static Date computeNotificationTime(Date actualNotificationTime, NotificationGroup notificationGroup, TimeZoneInfo timeInfo, TimeZoneInfo expectedInfo) {
        if(actualNotificationTime == null){
            return null;
        }
        long t0Offset = timeInfo.getCurrentOffset();
        long t2Offset = expectedInfo.getCurrentOffset();
        // Example: if timeInfo reports 3,600,000 and expectedInfo reports 0, the returned date is
        // 3,600,000 ms (one hour) later than the input.
        long offsetShift = t0Offset - t2Offset; // correcting the shift
        if(notificationGroup == null || notificationGroup.getNumber() == 0) {
            return new Date(actualNotificationTime.getTime() + offsetShift);
        }

        // Calculate date without time in time zone we expect
        TimeZoneInfo localTimeZone = TodoHelper.getLocalTimeZoneInfo();
        long tx0Offset = timeInfo.getCurrentOffset();
        long tx1Offset = localTimeZone.getCurrentOffset();
        // Moves the instant from timeInfo's offset to the device's offset before taking the date,
        // so the calendar day matches the device zone.
        Date tDate1 = new Date(actualNotificationTime.getTime() + tx0Offset - tx1Offset);
        tDate1 = DateUtil.stripTime(tDate1);

        // Calculate time without date in time zone we expect
        Date groupTime = notificationGroup.getPersonalizedTime();
        if (groupTime == null) {
            groupTime = notificationGroup.getDefaultTime();
        }
        // The parse below yields a fixed reference instant whose offset is read from the device
        // zone; if parsing ever fails, the current time is used instead, which changes that
        // offset.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        Date utc;
        try {
            utc = format.parse("1840-12-31T00:00:00+0000");
        }catch(ParseException e){
            utc = new Date();
        }
        TimeZoneInfo utcTimeZone = TodoHelper.getTimeZoneInfoAt(utc);
        long tx2Offset = utcTimeZone.getCurrentOffset();
        long tx3Offset = TodoHelper.getLocalTimeZoneInfo().getCurrentOffset();
        // The group time is moved by the reference offset, then its date part is subtracted,
        // leaving only the time of day in milliseconds; that is then adjusted from the expected
        // zone's offset to the device's offset.
        Date groupDate = new Date(groupTime.getTime() - tx2Offset);
        Date tDateOnly = DateUtil.stripTime(groupDate);
        Long tTimeOnly = (groupDate.getTime() - tDateOnly.getTime()) - t2Offset + tx3Offset;

        // Add time without date to date without time
        return new Date(tDate1.getTime() + tTimeOnly);
    }

    public static List<TaskInstance> getVisibleTaskInstances(RecyclerView recyclerView){
        if(!(recyclerView.getAdapter() instanceof ToDoListAdapter)){
            return null;
        }
        List<TaskInstance> visibleTasks = new ArrayList<>();
        ToDoListAdapter adapter = (ToDoListAdapter) recyclerView.getAdapter();
        int itemCount = adapter.getItemCount();
        for(int i = 0; i < itemCount; i++){
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if(holder == null)
                continue;
            if(isViewFullyVisible(holder.itemView, recyclerView)){
                Object obj = adapter.getItem(i);
                if(obj instanceof TaskInstance){
                    visibleTasks.add((TaskInstance) obj);
                } else if (obj instanceof MedsGroupTask) {
                    visibleTasks.addAll(((TaskGroup) obj).getInstances());
                }
            }
        }
        return visibleTasks;
    }

    /**
     * Compares the view's Y position with the scroll view's drawing rect, so a row cut off at
     * either edge does not count. Example: in a list of height 1000 with no scroll offset, a row
     * at y 900 with height 200 ends at 1100 and is rejected. Hidden views and zero-height views or
     * lists also fail.
     */
    private static boolean isViewFullyVisible(View target, View scrollView) {
        Rect scrollBounds = new Rect();
        scrollView.getDrawingRect(scrollBounds);
        float top = target.getY();
        float bottom = top + target.getHeight();

        return target.getVisibility() == View.VISIBLE && target.getHeight() != 0 && scrollView.getHeight() != 0 && scrollBounds.top <= top && scrollBounds.bottom >= bottom;
    }

    /**
     * Wraps the device's current default zone id; a change to the default zone affects the next
     * call.
     */
    public static TimeZoneInfo getLocalTimeZoneInfo(){
        return new TimeZoneInfo(TimeZone.getDefault().getID());
    }

    /**
     * Same as getLocalTimeZoneInfo but evaluated at the given date, so the offset reflects
     * daylight time on that date.
     */
    protected static TimeZoneInfo getTimeZoneInfoAt(Date onDate) {
        return new TimeZoneInfo(TimeZone.getDefault().getID(), onDate);
    }

    /**
     * Takes an int number of seconds since midnight and converts it into a Java Date for today
     * in the device's time zone, with the hour and minute set from the given number of seconds.
     *
     * @param seconds Time to translate into a Date
     * @return The same time, as a Date object
     */
    public static Date secondsToTime(int seconds) {
        // Starts from the current moment so the date is today; only hour and minute are
        // overwritten. Example: 30630 seconds gives hour 30630 / 3600 = 8 and minute 1830 / 60 =
        // 30, so 8:30; leftover seconds below a minute are dropped.
        Calendar cal = Calendar.getInstance();
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        return cal.getTime();
    }

    /**
     * Single-occurrence tasks get the no-recurrence string; a missing frequency gives null. Cycle
     * lengths divisible by 7 are described in weeks, others in days: 14 gives the weeks plural
     * with 2, 10 gives the days plural with 10.
     */
    public static String getRecurrenceDescription(Context context, PatientCreatedTask patientCreatedTask) {
        if (patientCreatedTask.isSingleOccurrence()) {
            return context.getResources().getString(R.string.wp_todo_patientcreatedtask_create_no_recurrence);
        }
        if (patientCreatedTask.getFrequencyInfo() == null) {
            return null;
        }
        if (patientCreatedTask.getFrequencyInfo().getCycleLength() % 7 == 0) {
            return context.getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_selection_weeks, patientCreatedTask.getFrequencyInfo().getCycleLength() / 7, patientCreatedTask.getFrequencyInfo().getCycleLength() / 7);
        } else {
            return context.getResources().getQuantityString(R.plurals.wp_todo_patientcreatedtask_create_recurrence_selection_days, patientCreatedTask.getFrequencyInfo().getCycleLength(), patientCreatedTask.getFrequencyInfo().getCycleLength());
        }
    }

    /**
     * Organization-level check, unlike the patient checks above; a missing context or organization
     * counts as disabled.
     */
    public static boolean isTaskNotificationsEnabled(PatientContext patientContext) {
        if (patientContext == null || patientContext.getOrganization() == null) {
            return false;
        }
        return patientContext.getOrganization().supportsFeature(SupportedFeature.MYC3_TASK_TYPE_NOTIFICATIONS);
    }

    /**
     * Prefers the organization's custom to-do name and falls back to the bundled title when it is
     * empty. A null context returns the empty string.
     */
    public static String getToDoTitle(Context context) {
        String todoTitle = "";
        if (context != null && ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            todoTitle = ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(context, IPEOrganization.OrganizationCustomString.ToDo);
        }
        return context != null && StringUtils.isNullOrEmpty(todoTitle) ? context.getResources().getString(R.string.wp_todo_title) : todoTitle;
    }

    public static class DrawableTinter {
        /**
         * Tints a drawable and returns the result, which may be a different object than the one
         * passed in, so callers must use the return value. A LayerDrawable with more than one
         * layer and a layer with the tinted-layer id has only that layer tinted and put back;
         * otherwise the whole drawable is tinted.
         */
        public static Drawable tintDrawable(Drawable d, int color) {
            LayerDrawable layersDrawable = null;
            if (d instanceof LayerDrawable) {
                LayerDrawable candidate = (LayerDrawable) d;
                if(candidate.getNumberOfLayers() > 1) {
                    layersDrawable = (LayerDrawable)d;
                    d = layersDrawable.findDrawableByLayerId(R.id.wp_drawable_tintedlayer);
                    if(d == null){
                        d = layersDrawable;
                        layersDrawable = null;
                    }
                }
            }
            d = androidx.core.graphics.drawable.DrawableCompat.wrap(d);
            // mutate gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            d.mutate();
            androidx.core.graphics.drawable.DrawableCompat.setTint(d, color);
            if(layersDrawable != null) {
                layersDrawable.setDrawableByLayerId(R.id.wp_drawable_tintedlayer, d);
                d = layersDrawable;
            }
            return d;
        }
    }

    public static class ListJoiner {
        /**
         * Joins items in iteration order. A null or empty collection gives "", and a null or empty
         * separator becomes a single space. Example: "a", "b" with ", " gives "a, b"; a null item
         * is appended as "null".
         */
        public static String joinWithSeparator(Collection<String> collection, String separator) {
            if(collection == null || collection.isEmpty()) {
                return "";
            }
            if(StringUtils.isNullOrEmpty(separator)) {
                separator = " ";
            }
            boolean firstTime = true;
            StringBuilder sb = new StringBuilder();

            for (String item : collection) {
                if(firstTime) {
                    firstTime = false;
                } else {
                    sb.append(separator);
                }

                sb.append(item);
            }

            return sb.toString();
        }
    }

    public static class AppointmentText {
        /**
         * Uses only the time when there is no zone label; otherwise formats time and label
         * together with the time-with-zone string.
         */
        public static CharSequence getAppointmentTimeText(Context context, Appointment appt) {
            Pair<String, String> timeParts = getAppointmentTimeParts(context, appt);

            if(timeParts.second.length() == 0) {
                return timeParts.first;
            }

            return context.getString(R.string.wp_futureappointment_appointment_time_with_time_zone,
                    timeParts.first,
                    timeParts.second);
        }

        public static boolean isStandardAppointment(Appointment appt) {
            return !appt.hasEVisit() && !appt.isOnDemand();
        }

        /**
         * Returns time text and a zone label, either of which may be empty but never null.
         * On-demand visits get a fixed string. E-visits get the e-visit string, or nothing for
         * provider-initiated visits not yet in progress. Others format the arrival time when only
         * that is shown, else the scheduled time.
         */
        public static Pair<String, String> getAppointmentTimeParts(Context context, Appointment appt) {
            String time = "";
            String timeZone = ""; // only include international time zone label if needed
            if (appt.isOnDemand()) {
                time = context.getString(R.string.wp_futureappointment_time_ondemand);
            } else if (appt.hasEVisit()) {
                EVisit evisit = appt.getEVisit();
                String evisitString;
                IPEOrganization org = ContextProvider.getInstance().getOrganizationContext().getOrganization();
                if (org != null) {
                    evisitString = org.getCustomString(context, IPEOrganization.OrganizationCustomString.EVisitName);
                } else {
                    evisitString = context.getString(R.string.wp_futureappointment_evisit_name);
                }
                if (evisit.isProviderInitiated() && appt.getStatus() != Appointment.AppointmentStatus.IN_PROGRESS) {
                    time = "";
                } else {
                    time = context.getString(R.string.wp_futureappointment_time_evisit, evisitString);
                }
            } else {
                Date dateToUse;
                if (appt.showsOnlyArrivalTime()) {
                    dateToUse = appt.getArrivalDate();
                } else {
                    dateToUse = appt.getDateTime();
                }

                TimeZone apptTimeZone = appt.getTimeZone();
                if (apptTimeZone != null) {
                    TimeZone displayTimeZone = apptTimeZone;
                    // Telemedicine times are shown in the device zone, yet the label is still
                    // computed whenever the appointment zone differs from the device zone, and
                    // getTimeZoneLabel then also names the device zone.
                    if(appt.isTelemedicine()) {
                        displayTimeZone = TimeZone.getDefault();
                    }
                    time = DateUtil.formatDateInTimeZone(dateToUse, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES, displayTimeZone);
                    // Example: an appointment in America/Chicago viewed on a device set to
                    // America/New_York shows Chicago time plus its short label; when the zones are
                    // equal, no label is added.
                    if(!TimeZone.getDefault().equals(apptTimeZone)){
                        timeZone = TodoHelper.getTimeZoneLabel(appt, dateToUse);
                    }
                } else {
                    time = DateUtil.formatDate(dateToUse, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
                }
            }
            return new Pair<>(time, timeZone);
        }

        /**
         * Returns a provider or department name, or null when neither applies or appt is null.
         * Single appointments use the primary provider's name, then the plain provider only when
         * panel appointments are off; appointments with components use the primary department.
         */
        public static String getAppointmentLocation(PatientContext context, Appointment appt) {
            String locationString = null;

            if (appt == null) {
                return locationString;
            }

            if (appt.getComponentCount() == 0) {
                if (appt.getPrimaryProvider() != null && appt.getPrimaryProvider().getName() != null) {
                    locationString = appt.getPrimaryProvider().getName();
                } else if (!isPanelAppointmentsEnabled(context) && appt.getProvider() != null) {
                    locationString = appt.getProvider().getName();
                }
            } else {
                locationString = appt.getPrimaryDepartmentName();
            }

            return locationString;
        }

        /**
         * Null-tolerant: a missing context or organization means the feature is off.
         */
        public static boolean isPanelAppointmentsEnabled(PatientContext context){
            return context != null && context.getOrganization() != null && context.getOrganization().supportsFeature(SupportedFeature.PANEL_APPOINTMENTS);
        }
    }

    public static class MedicationNames {
        /**
         * Uses the first patient-friendly name when the organization supports it, then falls back
         * to the product name and finally the plain name. med must not be null.
         */
        public static String getMedicationDisplayName(Medication med, Context context, PatientContext patientContext) {
            String friendlyName = "";
            boolean isPatientFriendlyNameEnabled = patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().supportsFeature(SupportedFeature.PATIENT_FRIENDLY_NAME);

            if(isPatientFriendlyNameEnabled){
                friendlyName = getFriendlyName(med.getPatientFriendlyNames(), 0, context);
            }

            if(StringUtils.isNullOrEmpty(friendlyName)){
                friendlyName = med.getProductName();
                if(StringUtils.isNullOrEmpty(friendlyName)){
                    friendlyName = med.getName();
                }
            }

            return  friendlyName;
        }

        /**
         * Formats the friendly name at index, or returns null when the list is shorter. Caption
         * type "1" wraps the text in the common-name string and "2" in the generic-name string;
         * any other type shows the text alone. friendlyNames and the caption type must not be
         * null.
         */
        public static String getFriendlyName(ArrayList<PatientFriendlyName> friendlyNames, int index, Context context){
            if(index < friendlyNames.size()){
                PatientFriendlyName friendlyName = friendlyNames.get(index);
                if(friendlyName.getCaptionType().equals("1")){
                    return context.getString(R.string.wp_todo_meds_common_name, friendlyName.getText());
                }
                else if(friendlyName.getCaptionType().equals("2")){
                    return context.getString(R.string.wp_todo_meds_generic_name, friendlyName.getText());
                }
                else{
                    return friendlyName.getText();
                }
            }
            return null;
        }

        /**
         * Uses the second friendly name. Gives "" when the feature is off or any argument is
         * missing, and null when fewer than two names exist, so callers should check for both.
         */
        public static String getSecondaryFriendlyName(Medication med, Context context, PatientContext patientContext) {
            String friendlyName = "";
            boolean isPatientFriendlyNameEnabled = med != null && context != null && patientContext != null && patientContext.getOrganization() != null && patientContext.getOrganization().supportsFeature(SupportedFeature.PATIENT_FRIENDLY_NAME);
            if(isPatientFriendlyNameEnabled){
                friendlyName = getFriendlyName(med.getPatientFriendlyNames(), 1, context);
            }
            return friendlyName;
        }

        /**
         * Returns the instructions, wrapped in the anticoagulation template for anticoagulation
         * orders; a null medication or empty instructions give "".
         */
        public static String getMedicationOrderText(Medication med, Context context) {
            if( med != null && !StringUtils.isNullOrEmpty(med.getInstructions())) {
                if(med.isAnticoagOrder()) {
                    return context.getString(R.string.wp_todo_meds_anticoag_order_instructions, med.getInstructions());
                }
                return med.getInstructions();
            }
            return "";
        }
    }
}
