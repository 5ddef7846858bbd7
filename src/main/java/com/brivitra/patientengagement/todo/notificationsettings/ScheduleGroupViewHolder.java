/*
 * Shows one notification group row: its name, icon, reminder time and a task summary that toggles
 * between a count and a list of titles. Time values are converted between the notification time
 * zone and the device zone in both directions. Tapping the row asks the requester for a time
 * picker. The picked time is converted, wrapped into one day and saved through the host, and a
 * spinner replaces the time until the next bind.
 */
package com.brivitra.patientengagement.todo.notificationsettings;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class ScheduleGroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, TimePickerFragment.TimeSelectionListener {
    private final TextView bucketNameView;
    private final TextView timeView;
    private final TextView descriptionView;
    private ProgressBar loadingIcon;
    private ImageView iconView;
    private NotificationGroupsDataFragment.NotificationGroupsHost scheduleData;
    private NotificationGroupsListFragment.TimePickerRequester timePickerHost;
    private NotificationGroup group;
    /**
     * 86,400 seconds, used to wrap converted times into a single day.
     */
    private final int DAY_SECONDS = 24 * 60 * 60;

    /**
     * Number of distinct task titles in the group, not the number of tasks.
     */
    private int eventCount;
    private String summaryText;
    private boolean showingSummary;
    private PatientContext patientContext;

    /**
     * Both the whole row and the description go to onClick, which tells them apart by view id.
     */
    public ScheduleGroupViewHolder(View itemView, NotificationGroupsDataFragment.NotificationGroupsHost scheduleData, NotificationGroupsListFragment.TimePickerRequester timePickerHost, PatientContext patientContext) {
        super(itemView);
        bucketNameView = (TextView) itemView.findViewById(R.id.wp_reminder_schedule_bucket_name);
        timeView = (TextView) itemView.findViewById(R.id.wp_reminder_schedule_bucket_time);
        descriptionView = (TextView) itemView.findViewById(R.id.wp_reminder_schedule_bucket_description);
        loadingIcon = (ProgressBar)itemView.findViewById(R.id.wp_reminder_schedule_bucket_loading_icon);
        iconView = (ImageView) itemView.findViewById(R.id.wp_reminder_schedule_bucket_icon);
        itemView.setOnClickListener(this);
        descriptionView.setOnClickListener(this);
        this.scheduleData = scheduleData;
        this.timePickerHost = timePickerHost;

        this.eventCount = 0;
        this.summaryText = "";
        this.showingSummary = false;
        this.patientContext = patientContext;

    }


    public void bind(NotificationGroup group) {
        IPETheme theme = null;
        // Without an organization theme, both the time and the description fall back to fixed
        // colors.
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null){
            theme = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme();
        }
        bucketNameView.setText(TodoHelper.getReminderGroupName(group, getContext()));

        Date groupTime = getGroupTime(group);
        String timeText = DateUtil.formatDate(groupTime, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
        timeView.setText(timeText);

        // The accent color is used only when personalization is on, which is also the only case
        // where a tap opens the picker.
        if (TodoHelper.isAssignedTasksPersonalizeTimeEnabled(patientContext) && theme != null) {
            timeView.setTextColor(theme.getAccentColor());
        } else {
            timeView.setTextColor(getContext().getResources().getColor(R.color.wp_Black));
        }

        this.group = group;
        // The summary is cleared and rebuilt on each bind, so a recycled holder shows only the
        // group it is bound to now.
        eventCount = 0;
        summaryText = "";
        if (scheduleData != null && summaryText.equals("")) {
            // Tasks are looked up by the group number as a decimal string, matching the host's
            // index keys.
            List<HeaderItem.TaskWrapperItem> tasks = scheduleData.getTasksForGroup(Long.toString(this.group.getNumber()));
            // A set merges repeated titles, so two tasks with the same title count once, and the
            // joined order follows set iteration, not task order.
            HashSet<String> titleArray = new HashSet<>();

            for (HeaderItem.TaskWrapperItem item : tasks) {
                titleArray.add(TodoHelper.getTaskTitleForItem(item, getContext(), patientContext));
            }
            eventCount = titleArray.size();
            summaryText = TodoHelper.ListJoiner.joinWithSeparator(titleArray, ", ");
        }
        // Each bind starts collapsed, showing the count.
        showingSummary = false;
        descriptionView.setText(getSummaryText());
        if (eventCount > 0 && theme != null) {
            descriptionView.setTextColor(theme.getAccentColor());
        } else {
            descriptionView.setTextColor(getContext().getResources().getColor(R.color.wp_Grey));
        }
        //if we were in the middle of showing a loading icon, stop
        loadingIcon.setVisibility(View.INVISIBLE);
        timeView.setVisibility(View.VISIBLE);
        updateIcon();

    }

    private Context getContext() {
        return itemView.getContext();
    }

    @Override
    public void onClick(View v) {
        // A tap on the description toggles the summary only when there are tasks. Otherwise it is
        // handled like a tap on the row.
        if (v.getId() == descriptionView.getId() && eventCount > 0) {
            toggleSummary();
            return;
        } else if(TodoHelper.isAssignedTasksPersonalizeTimeEnabled(patientContext)) {
            // Taps are ignored while any save is in progress, so only one save is started at a
            // time.
            if (scheduleData.isSaving()) {
                return;
            }

            // The fields are read in GMT, so hour and minute come from the shifted Date's UTC
            // fields.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
            calendar.setTime(getGroupTime(group));

            int initialHour24 = calendar.get(Calendar.HOUR_OF_DAY);
            int initialMinute = calendar.get(Calendar.MINUTE);

            if (timePickerHost != null) {
                timePickerHost.showTimePicker(initialHour24, initialMinute, this);
            }
        }
    }

    @Override
    public boolean onTimeSet(TimePickerFragment timePickerDialog, int hour24, int minute) {
        // A negative hour or minute returns false without saving.
        if (hour24 >= 0 && minute >= 0) {
            TimeZoneInfo timeZia = new TimeZoneInfo(scheduleData.getTimeZoneSettings().getNotificationTimeZoneTitle());
            // Converts the picked time from device time into notification-zone seconds; offsets
            // are in milliseconds, hence the division by 1000. For example, with a local offset of
            // +2 h and a notification zone of +0, picking 01:30 gives 5400 - 7200 = -1800, which
            // the wrap below turns into 84600, that is 23:30.
            int newGroupTimeInSeconds = (hour24 * 60 * 60) + (minute * 60) - ((TodoHelper.getLocalTimeZoneInfo().getCurrentOffset() - timeZia.getCurrentOffset()) / 1000);
            if (newGroupTimeInSeconds < 0){
                newGroupTimeInSeconds += DAY_SECONDS;
            }

            // Together with the check above, this keeps the result within 0 to 86399.
            if (newGroupTimeInSeconds >= DAY_SECONDS) {
                newGroupTimeInSeconds -= DAY_SECONDS;
            }
            // The spinner stays until the next bind hides it again.
            loadingIcon.setVisibility(View.VISIBLE);
            timeView.setVisibility(View.INVISIBLE);
            if(scheduleData != null) {
                scheduleData.saveNotificationTime(Long.toString(group.getNumber()), newGroupTimeInSeconds);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onFinished(boolean accepted) {
        //this class doesn't need to respond if the picker was canceled
    }

    /**
     * Announces the new text so screen reader users hear the change.
     */
    private void toggleSummary() {
        showingSummary = !showingSummary;
        descriptionView.setText(getSummaryText());
        descriptionView.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        descriptionView.announceForAccessibility(descriptionView.getText());
    }

    /**
     * The plural form is chosen by eventCount, and the count is then inserted as a string.
     */
    private String getSummaryText() {
        if (showingSummary) {
            return summaryText;
        } else {
            return String.format(getContext().getResources()
                    .getQuantityString(R.plurals.wp_todo_personalize_schedule_bucket_description, eventCount),
                    String.valueOf(eventCount));
        }
    }

    /**
     * Adds the device offset and subtracts the notification zone offset. For example, a device at
     * +1 h (3,600,000 ms) and a notification zone at +0 move the Date one hour later.
     */
    private Date getGroupTime(NotificationGroup group) {
        Date groupDate = getGroupDate(group);
        TimeZoneInfo notificationTimeZone = new TimeZoneInfo(scheduleData.getTimeZoneSettings().getNotificationTimeZoneTitle());
        TimeZoneInfo deviceTimeZone = new TimeZoneInfo(TimeZone.getDefault().getID());
        return new Date(groupDate.getTime() + deviceTimeZone.getCurrentOffset() - notificationTimeZone.getCurrentOffset());
    }

    /**
     * A personalized time takes precedence over the group's default time.
     */
    private Date getGroupDate(NotificationGroup group) {
        Date personalizedTime = group.getPersonalizedTime();
        if (null == personalizedTime){
            return group.getDefaultTime();
        } else {
            return personalizedTime;
        }
    }

    /**
     * Group numbers that match no TimeOfDay leave the image unchanged.
     */
    private void updateIcon(){
        if (group.getNumber() == NotificationGroup.TimeOfDay.MORNING.getId()){
            iconView.setImageResource(R.drawable.wp_icon_time_morning);
        } else if (group.getNumber() == NotificationGroup.TimeOfDay.MIDDAY.getId()){
            iconView.setImageResource(R.drawable.wp_icon_time_midday);
        } else if (group.getNumber() == NotificationGroup.TimeOfDay.EVENING.getId()){
            iconView.setImageResource(R.drawable.wp_icon_time_evening);
        } else if (group.getNumber() == NotificationGroup.TimeOfDay.BEDTIME.getId()){
            iconView.setImageResource(R.drawable.wp_icon_time_bedtime);
        } else if (group.getNumber() == NotificationGroup.TimeOfDay.ANYTIME.getId()){
            iconView.setImageResource(R.drawable.wp_icon_time_byendofday);
        }

    }
}
