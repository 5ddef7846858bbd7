/*
 * Hosts the reminder schedule screen as two child fragments: one that loads and saves notification
 * groups and time zone settings, and one that displays them. This fragment sits between them. The
 * list asks it for groups, tasks and settings or asks it to save, and it forwards those requests
 * to the data fragment. The data fragment's load and save callbacks then come back here, and each
 * refreshes the matching part of the list. Tasks from the shared context cache are indexed by
 * group number in onCreate, any save request sets settingUpdated, and onStop reports OK or CANCEL
 * to the target fragment from that flag.
 */
package com.brivitra.patientengagement.todo.notificationsettings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.host.TaskHostListener;
import com.brivitra.patientengagement.todo.models.ContextCache;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskMatcher;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TimeZonePreferences;
import com.brivitra.patientengagement.todo.models.TodoEnums;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A fragment to host fragments displaying and editing the user's ToDo reminder schedule.
 * Time picking and time zone selection are handled by this host.
 */
public class ManageScheduleHostFragment extends Fragment
        implements NotificationGroupsDataFragment.NotificationGroupsDataListener,
        NotificationGroupsDataFragment.NotificationGroupsHost,
        NotificationGroupsListFragment.TimePickerRequester, TimePickerFragment.TimeSelectionListener {
    /**
     * Held weakly so this fragment does not keep the activity alive; openTimeZoneSelection does nothing
     * once it has been cleared.
     */
    private WeakReference<IComponentHost> hostRef;
    /**
     * Assigned in onCreate by setupScheduleFragments; the delegating methods below dereference it
     * without a null check, so they must not be called before onCreate.
     */
    private NotificationGroupsDataFragment scheduleDataFragment;
    /**
     * Assigned together with scheduleDataFragment; every data-fragment callback handled here
     * refreshes some part of this list fragment.
     */
    private NotificationGroupsListFragment scheduleDisplayFragment;
    /**
     * Requester of the time picker that is open now; showTimePicker sets it and onFinished clears
     * it, and a later request replaces an earlier one.
     */
    private TimePickerFragment.TimeSelectionListener timePickerListener;

    /**
     * Maps a group number in decimal string form, such as "2", to that group's task wrappers in
     * cache order; getTasksForGroup looks groups up with the same string form.
     */
    private Map<String, List<HeaderItem.TaskWrapperItem>> groupedTasks = new HashMap<>();
    /**
     * Set by every save request sent through this host, even if the save later fails; kept across
     * recreation so onStop can still report OK.
     */
    private boolean settingUpdated = false;

    private static final String ManageScheduleHostFragment_Key_Setting_Updated = "ManageScheduleHostFragment_Key_Setting_Updated";

    /**
     * The patient context is stored under the same key that getPatientContext reads back.
     */
    public static Fragment newInstance(PatientContext patientContext) {
        Fragment fragment = new ManageScheduleHostFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time, because openTimeZoneSelection navigates through the activity
        // as an IComponentHost.
        if (context instanceof IComponentHost) {
            hostRef = new WeakReference<>((IComponentHost) context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IComponentHost");
        }
    }

    /**
     * Returns null when there are no arguments or they lack the patient context key.
     */
    private PatientContext getPatientContext() {
        PatientContext patientContext = null;
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            patientContext = getArguments().getParcelable("ToDo_PatientContext");
        }
        return patientContext;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(ManageScheduleHostFragment_Key_Setting_Updated, settingUpdated);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the flag first, so a save made before recreation still yields OK in onStop.
        if (savedInstanceState != null && savedInstanceState.containsKey(ManageScheduleHostFragment_Key_Setting_Updated)) {
            settingUpdated = savedInstanceState.getBoolean(ManageScheduleHostFragment_Key_Setting_Updated);
        }

        // Without a patient, no tasks are indexed, and getTasksForGroup returns an empty list for
        // every group.
        if (getPatientContext() != null && getPatientContext().getPatient() != null) {
            // The cached task tree is keyed per person id; a missing entry leaves the index empty
            // rather than failing.
            HeaderItem tasks = (HeaderItem) ContextCache.getValue("ToDo.ToDoDataHolder#KEY_TO_DO_TASKS", getPatientContext().getPatient().getPersonId());
            if (tasks != null) {
                indexTasksByGroup(tasks.getItems());
            }
        }

        setupScheduleFragments();
        setHasOptionsMenu(true);
    }

    private void setupScheduleFragments() {
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // After recreation the FragmentManager restores child fragments itself, so they are looked
        // up by tag first to avoid adding a second copy.
        scheduleDataFragment = (NotificationGroupsDataFragment) fragmentManager.findFragmentByTag("ToDo.reminders.ManageScheduleDataFragment");
        if (scheduleDataFragment == null) {
            scheduleDataFragment = NotificationGroupsDataFragment.newInstance(getPatientContext());
        }
        // A fragment found by tag may already be added; only a new or detached one goes into the
        // transaction.
        if (!scheduleDataFragment.isAdded()) {
            transaction.add(R.id.wp_schedule_fragment_container, scheduleDataFragment, "ToDo.reminders.ManageScheduleDataFragment");
        }

        scheduleDisplayFragment = (NotificationGroupsListFragment) fragmentManager.findFragmentByTag("ToDo.reminders.ManageScheduleDisplayFragment");
        if (scheduleDisplayFragment == null) {
            scheduleDisplayFragment = NotificationGroupsListFragment.newInstance(getPatientContext());
        }
        if (!scheduleDisplayFragment.isAdded()) {
            transaction.add(R.id.wp_schedule_fragment_container, scheduleDisplayFragment, "ToDo.reminders.ManageScheduleDisplayFragment");
        }

        // Commits only when something was added, and runs the transaction at once so both children
        // are attached before any delegation or callback reaches them.
        if (!transaction.isEmpty()) {
            transaction.commit();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * The group key comes from the bucket number for a TaskInstance, or from the notification
     * group number for MedsBucketTask and MedsGroupTask. For example, a TaskInstance whose bucket
     * number is 3 is appended under "3". Other task types, and tasks without a group, are skipped.
     * Entries are appended, so indexing the same list twice would list each task twice.
     */
    private void indexTasksByGroup(List<HeaderItem.TaskWrapperItem> wrappers) {
        for (HeaderItem.TaskWrapperItem wrapper : wrappers) {
            TaskMatcher task = wrapper.getTask();
            String groupId = null;
            if (task instanceof TaskInstance) {
                TaskInstance instance = (TaskInstance) task;
                if (instance.getBucket() != null) {
                    groupId = String.valueOf(instance.getBucket().getNumber());
                }
            } else if (task instanceof MedsBucketTask) {
                MedsBucketTask instance = (MedsBucketTask) task;
                if (instance.getNotificationGroup() != null) {
                    groupId = String.valueOf(instance.getNotificationGroup().getNumber());
                }
            } else if (task instanceof MedsGroupTask) {
                MedsGroupTask instance = (MedsGroupTask) task;
                if (instance.getNotificationGroup() != null) {
                    groupId = String.valueOf(instance.getNotificationGroup().getNumber());
                }
            }

            // Skips tasks with no group key so they never appear under any row.
            if (!StringUtils.isNullOrEmpty(groupId)) {
                List<HeaderItem.TaskWrapperItem> group = groupedTasks.get(groupId);
                if (group == null) {
                    group = new LinkedList<>();
                    groupedTasks.put(groupId, group);
                }
                group.add(wrapper);
            }
        }

        // During onCreate the list fragment usually has no view yet, in which case this call
        // changes nothing.
        setDisplayAccessible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_todo_manage_reminder_schedule_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Also set in onResume, so returning to this screen from another one restores the title.
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_schedule_act_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_schedule_act_title);
    }

    /**
     * Puts the title and the list's accessibility back after another screen has covered this one.
     */
    public void refreshSchedule() {
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_schedule_act_title);
        setDisplayAccessible(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes menu items from other fragments while this screen is showing.
        menu.clear();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs on every stop, including when the time zone screen is pushed on top, and reports OK
        // if any save was requested and CANCEL otherwise, with no result data.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null && targetFragment instanceof TaskHostListener) {
            if (settingUpdated) {
                ((TaskHostListener) targetFragment).onTaskHostResult(TodoEnums.TaskHostType.MANAGE_REMINDER_SCHEDULE_HOST, TodoEnums.ResultCode.OK, null);
            } else {
                ((TaskHostListener) targetFragment).onTaskHostResult(TodoEnums.TaskHostType.MANAGE_REMINDER_SCHEDULE_HOST, TodoEnums.ResultCode.CANCEL, null);
            }
        }
    }

    @Override
    public void onNotificationGroupsLoaded() {
        scheduleDisplayFragment.refreshGroups();
    }

    @Override
    public void onNotificationGroupsLoadFailed() {
        scheduleDisplayFragment.refreshIfVisible();
    }

    @Override
    public void onGroupTimeSaved(String groupId) {
        scheduleDisplayFragment.refreshGroup(groupId);
    }

    @Override
    public void onGroupSaveFailed(String groupId) {
        scheduleDisplayFragment.refreshSavedGroup(groupId);
    }

    @Override
    public int getLoadState() {
        return scheduleDataFragment.getLoadState();
    }

    @Override
    public List<NotificationGroup> getNotificationGroups() {
        return scheduleDataFragment.getNotificationGroups();
    }

    @Override
    public void saveNotificationTime(String groupId, int newTimeSeconds) {
        // The flag is set before forwarding, so a failed save still counts as an update.
        settingUpdated = true;
        scheduleDataFragment.saveNotificationTime(groupId, newTimeSeconds);
    }

    @Override
    public TimeZonePreferences getTimeZoneSettings() {
        return scheduleDataFragment.getNotificationSettings();
    }

    @Override
    public void saveAlertWhenTimeZoneDiffers(boolean isEnabled) {
        settingUpdated = true;
        scheduleDataFragment.saveAlertWhenTimeZoneDiffers(isEnabled);
    }

    /**
     * Turns the group rows back on in the list.
     */
    public void reloadScheduleDisplay() {
        scheduleDisplayFragment.setGroupsEnabled(true);
    }

    /**
     * Called with the zone the user chose. The title is saved through the data fragment, and the
     * TimeZoneInfo is cached per person for other screens. Accessibility of the list, hidden by
     * openTimeZoneSelection, is then restored.
     */
    public void applyTimeZone(TimeZoneInfo timeZone) {
        settingUpdated = true;
        scheduleDataFragment.saveTimeZone(timeZone.getTitle());
        // getPatientContext must be non-null here; it is dereferenced directly.
        ContextCache.putValue("ToDo.ToDoDataHolder#KEY_TO_DO_TIMEZONE", timeZone, getPatientContext().getPatient().getPersonId());
        setDisplayAccessible(true);
    }

    @Override
    public void onAlertWhenTimeZoneDiffersSaved(boolean isEnabled) {
        scheduleDisplayFragment.refreshEnabledState(isEnabled);
    }

    @Override
    public void onAlertSaveFailed() {
        scheduleDisplayFragment.refreshTimeZone();
    }

    /**
     * Lets the list show a loading state while the new time zone is saved.
     */
    @Override
    public void onTimeZoneSaving() {
        scheduleDisplayFragment.refreshAllTimeZones();
    }

    @Override
    public void onTimeZoneSaved(String timeZoneName) {
        // Group times are shown relative to the notification time zone, so every group row is
        // refreshed, not only the time zone row.
        scheduleDisplayFragment.refreshAllGroups();
        scheduleDisplayFragment.refreshTimeZoneName(timeZoneName);
    }

    @Override
    public void onTimeZoneSaveFailed() {
        scheduleDisplayFragment.refreshTimeZone();
    }

    @Override
    public boolean isTimeZoneFeatureEnabled() {
        // False when there is no patient context or organization, so the time zone UI stays off.
        return getPatientContext() != null && getPatientContext().getOrganization() != null
                && getPatientContext().getOrganization().supportsFeature(SupportedFeature.MYC3_TIMEZONE_CUSTOMIZATION);
    }

    @Override
    public boolean isSaving() {
        return scheduleDataFragment.isSaving();
    }

    @Override
    public List<HeaderItem.TaskWrapperItem> getTasksForGroup(String groupId) {
        // Returns a new list with hidden wrappers removed, so callers cannot change the index. An
        // unknown group id gives the shared immutable empty list.
        List<HeaderItem.TaskWrapperItem> grouped = groupedTasks.get(groupId);
        if (grouped == null) {
            return Collections.emptyList();
        } else {
            List<HeaderItem.TaskWrapperItem> display = new LinkedList<>();
            for (HeaderItem.TaskWrapperItem wrapper : grouped) {
                if (!wrapper.isHidden()) {
                    display.add(wrapper);
                }
            }
            return display;
        }
    }

    @Override
    public void showTimePicker(final int initialHour24, final int initialMinute, final TimePickerFragment.TimeSelectionListener listener) {
        // Remembers the requester and registers this fragment as the picker listener, so the
        // result can be relayed. The picker is shown through the parent fragment manager under a
        // fixed tag.
        this.timePickerListener = listener;
        TimePickerFragment.newInstance(initialHour24, initialMinute,
                TimePickerFragment.AllowedTimeType.All,null)
                .setAcceptButtonText(getString(R.string.wp_generic_ok))
                .setRejectButtonText(getString(R.string.wp_todo_personalize_timepicker_cancel))
                .setListener(this)
                .show(getFragmentManager(), ".companion.ManageScheduleHostFragment#timePicker");
    }

    @Override
    public boolean onTimeSet(TimePickerFragment timePickerDialog, int hour24, int minute) {
        if (this.timePickerListener != null) {
            this.timePickerListener.onTimeSet(timePickerDialog, hour24, minute);
        }
        return true;
    }

    @Override
    public void onFinished(boolean accepted) {
        if (this.timePickerListener != null) {
            this.timePickerListener.onFinished(accepted);
            this.timePickerListener = null;
        }
    }

    @Override
    public void openTimeZoneSelection(String timeZoneName) {
        // The activity may already be gone; in that case nothing is opened and the list stays
        // accessible.
        IComponentHost host = hostRef != null ? hostRef.get() : null;

        if(host == null) return;

        TimeZoneInfo initialTimeZone = new TimeZoneInfo(timeZoneName);
        Fragment timeZoneSelectionFragment = TimeZoneSelectionFragment.newInstance(getPatientContext(), this, initialTimeZone);
        // Hides the list from accessibility while the selection screen is on top; applyTimeZone or
        // refreshSchedule turn it back on.
        setDisplayAccessible(false);
        // Makes this fragment the target, so the selection screen can call back into it.
        timeZoneSelectionFragment.setTargetFragment(this, 0);
        host.navigateTo(timeZoneSelectionFragment, NavigationType.DRILLDOWN);
    }

    private void setDisplayAccessible(boolean accessible) {
        // force accessibility focus back to the list so that we don't focus hidden objects annoyingly
        if (accessible) {
            if (scheduleDisplayFragment != null && scheduleDisplayFragment.getView() != null) {
                scheduleDisplayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                scheduleDisplayFragment.getView().requestFocus();
            }
        } else {
            if (scheduleDisplayFragment != null && scheduleDisplayFragment.getView() != null) {
                scheduleDisplayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }
}
