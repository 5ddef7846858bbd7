/*
 * Hosts the reminder settings screen by adding two child fragments to one container: a
 * SettingsFragment that loads and saves the settings, and a NotificationSettingsFragment that
 * draws them. The display fragment asks this host for each flag and value it shows, and each of
 * those getters forwards to the data fragment. When the data fragment reports a load or save
 * outcome, the host tells the display fragment to refresh or show the error. Saves, and OK results
 * from drill-down screens, set a changed flag in a ViewModel, and onStop reports that flag to the
 * target fragment as OK or CANCEL. Time picker requests pass through this host, which keeps the
 * caller's listener until the picker finishes.
 */
package com.brivitra.patientengagement.todo.notificationsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.host.TaskHostListener;
import com.brivitra.patientengagement.todo.models.TodoEnums.ResultCode;
import com.brivitra.patientengagement.todo.models.TodoEnums.TaskHostType;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment.TimeSelectionListener;
import com.brivitra.patientengagement.todo.status.TaskStatus;
import com.brivitra.patientengagement.todo.taskdetails.PatientCreatedTaskFragment;

import java.lang.ref.WeakReference;
import java.util.Date;

public class ManageReminderHostFragment extends Fragment
        implements SettingsFragment.SettingsListener, NotificationSettingsFragment.NotificationSettingsHost,
        NotificationSettingsFragment.TimePickerRequester, TaskHostListener, TimeSelectionListener {
    /**
     * Fragment tag under which showTimePicker shows the picker in this fragment's own fragment
     * manager.
     */
    private static String TIME_PICKER_TAG = "ToDo.reminders.ManageReminderHostFragment.TimePicker";

    public static Fragment newInstance(PatientContext patientContext) {
        Fragment retVal = new ManageReminderHostFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        retVal.setArguments(args);
        return retVal;
    }

    /**
     * Set in setupChildFragments from onCreate, so the getters and callbacks below only work once
     * onCreate has run.
     */
    private SettingsFragment dataFragment;
    private NotificationSettingsFragment displayFragment;
    /**
     * The caller of showTimePicker, kept until onFinished clears it; onTimeSet and onFinished
     * relay to it.
     */
    private TimeSelectionListener timePickerListener;
    /**
     * Activity used for navigation, set in onAttach; the navigation methods check it and skip
     * navigating if it has been cleared.
     */
    private WeakReference<IComponentHost> hostRef;
    /**
     * Scoped to this fragment through ViewModelProviders.of(this), so the changed flag survives
     * configuration changes of this fragment.
     */
    private ManageReminderViewModel viewModel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach, because openScheduleLink and openPctLink navigate through the host
        // activity.
        if (!(context instanceof IComponentHost)) {
            throw new RuntimeException(context.toString() +
                    " must implement IComponentHost");
        }
        hostRef = new WeakReference<>((IComponentHost) context);
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists; on recreation the tags let the child fragment manager's
        // restored fragments be reused instead of being added twice.
        setupChildFragments();
        setHasOptionsMenu(true);
        viewModel = ViewModelProviders.of(this).get(ManageReminderViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wp_cpn_manage_reminders_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_act_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on each resume, so the title comes back whenever this fragment returns to the
        // foreground.
        getActivity().setTitle(R.string.wp_todo_personalize_reminder_act_title);
    }

    @Override
    public void onTaskHostResult(TaskHostType hostType, ResultCode result, Intent data) {
        getActivity().setTitle(getString(R.string.wp_todo_personalize_reminder_act_title));
        // Undoes the setDisplayAccessible(false) that openScheduleLink and openPctLink apply
        // before navigating away.
        setDisplayAccessible(true);
        switch (hostType) {
            case PATIENT_CREATED_TASK:
            case MANAGE_REMINDER_SCHEDULE_HOST:
                // Only OK from these two host types marks a change; CANCEL or any other host type
                // leaves the flag untouched, so an earlier change still counts at onStop.
                if (result == ResultCode.OK) {
                    viewModel.setChanged(true);
                }
                break;
            default:
                break;
        }
    }

//
// Private
//

    /**
     * Finds or creates the data and display child fragments and adds any that are not yet added.
     */
    private void setupChildFragments() {
        FragmentManager fm = getChildFragmentManager();
        // One transaction adds both children to the same container, and an empty transaction means
        // both were already added, as on a restored instance.
        FragmentTransaction transaction = fm.beginTransaction();
        dataFragment = (SettingsFragment) fm.findFragmentByTag("ToDo.reminders.ManageReminderDataFragment");
        if (dataFragment == null) {
            dataFragment = SettingsFragment.newInstance(getPatientContext());
        }
        if (!dataFragment.isAdded()) {
            transaction.add(R.id.wp_cpn_manage_reminders_fragment, dataFragment,
                    "ToDo.reminders.ManageReminderDataFragment");
        }
        displayFragment = (NotificationSettingsFragment)
                fm.findFragmentByTag("ToDo.reminders.ManageReminderDisplayFragment");
        if (displayFragment == null) {
            displayFragment = NotificationSettingsFragment.newInstance(getPatientContext());
        }
        if (!displayFragment.isAdded()) {
            transaction.add(R.id.wp_cpn_manage_reminders_fragment, displayFragment,
                    "ToDo.reminders.ManageReminderDisplayFragment");
        }
        if (!transaction.isEmpty()) {
            // executePendingTransactions runs the adds at once, so both children are attached
            // before onCreate continues to the ViewModel.
            transaction.commit();
            fm.executePendingTransactions();
        }
    }

    private void setDisplayAccessible(boolean accessible) {
        // AUTO lets accessibility services reach the display again; NO_HIDE_DESCENDANTS hides it
        // and all its children. Nothing happens while the display fragment has no view.
        if (accessible) {
            if (displayFragment != null && displayFragment.getView() != null) {
                displayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
            }
        } else {
            if (displayFragment != null && displayFragment.getView() != null) {
                displayFragment.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item from the options menu each time it is prepared, so this screen shows
        // none.
        menu.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reports to the fragment that opened this one every time this fragment stops: OK if a
        // save was requested or a child returned OK, otherwise CANCEL, with null data in both
        // cases.
        Fragment fragment = getTargetFragment();
        if (fragment != null && fragment instanceof TaskHostListener) {
            if (viewModel.isChanged()) {
                ((TaskHostListener) fragment).onTaskHostResult(
                        TaskHostType.MANAGE_REMINDER_HOST, ResultCode.OK, null);
            } else {
                ((TaskHostListener) fragment).onTaskHostResult(
                        TaskHostType.MANAGE_REMINDER_HOST, ResultCode.CANCEL, null);
            }
        }
    }

// Interface implementations

    /**
     * Methods for notification settings host
     */
    @Override
    public TaskStatus getLoadStatus() {
        // Each NotificationSettingsHost getter in this block is a direct read from dataFragment;
        // none of them cache or compute anything here.
        return dataFragment.getState();
    }

    @Override
    public boolean isRemindersOn() {
        return dataFragment.hasAnySupported();
    }

    @Override
    public boolean isWhenDueVisible() {
        return dataFragment.hasAnyReminderSupported();
    }

    @Override
    public boolean isOnOffChecked() {
        return dataFragment.hasAnyReminder();
    }

    @Override
    public boolean isInteractive() {
        return dataFragment.hasAnyChangeable();
    }

    @Override
    public boolean isOnOffEnabled() {
        return dataFragment.isValidSelection();
    }

    @Override
    public boolean isDailyDigestVisible() {
        return dataFragment.isDailyDigestSupported();
    }

    @Override
    public boolean isDeliveryEnabled() {
        return dataFragment.canChangeDailyDigest();
    }

    @Override
    public boolean isDailyDigest() {
        return dataFragment.isReceiveDailyDigest();
    }

    @Override
    public Date getReminderTime() {
        return dataFragment.getReminderTime();
    }

    @Override
    public boolean isGeneralTaskVisible() {
        return dataFragment.isGeneralReminderSupported();
    }

    @Override
    public boolean isGeneralTaskEnabled() {
        return dataFragment.canChangeGeneralReminder();
    }

    @Override
    public boolean isGeneralTaskChecked() {
        return dataFragment.isReceiveGeneralReminders();
    }

    @Override
    public boolean isMedicationTaskVisible() {
        return dataFragment.isMedicationReminderSupported();
    }

    @Override
    public boolean isMedicationTaskEnabled() {
        return dataFragment.canChangeMedicationReminder();
    }

    @Override
    public boolean isMedicationTaskChecked() {
        return dataFragment.isReceiveMedicationReminders();
    }

    @Override
    public boolean isQuestionnaireTaskVisible() {
        return dataFragment.isQuestionnaireReminderSupported();
    }

    @Override
    public boolean isQuestionnaireTaskEnabled() {
        return dataFragment.canChangeQuestionnaireReminder();
    }

    @Override
    public boolean isQuestionnaireTaskChecked() {
        return dataFragment.isReceiveQuestionnaireReminders();
    }

    @Override
    public boolean isFlowsheetTaskVisible() {
        return dataFragment.isFlowsheetReminderSupported();
    }

    @Override
    public boolean isFlowsheetTaskEnabled() {
        return dataFragment.canChangeFlowsheetReminder();
    }

    @Override
    public boolean isFlowsheetTaskChecked() {
        return dataFragment.isReceiveFlowsheetReminders();
    }

    @Override
    public boolean isEducationTaskVisible() {
        return dataFragment.isEducationReminderSupported();
    }

    @Override
    public boolean isEducationTaskEnabled() {
        return dataFragment.canChangeEducationReminder();
    }

    @Override
    public boolean isEducationTaskChecked() {
        return dataFragment.isReceiveEducationReminders();
    }


    @Override
    public void saveReminderSettings(boolean receiveDailyDigest, Date time,
                                     boolean receiveGeneral, boolean receiveMedication, boolean receiveQuestionnaire,
                                     boolean receiveFlowsheet, boolean receiveEducation) {
        // The flag is set before the request completes, so onStop reports OK even when the save
        // later ends in onSaveFailed.
        viewModel.setChanged(true);
        dataFragment.saveSettings(receiveDailyDigest, time, receiveGeneral, receiveMedication, receiveQuestionnaire, receiveFlowsheet, receiveEducation);
    }

    @Override
    public void openScheduleLink() {
        // Hides the display from accessibility before the drill-down screen opens. Setting this
        // fragment as target with request code 0 lets the opened screen report back through
        // onTaskHostResult.
        setDisplayAccessible(false);
        Fragment fragment = ManageScheduleHostFragment.newInstance(getPatientContext());
        if (hostRef != null && hostRef.get() != null) {
            fragment.setTargetFragment(this, 0);
            hostRef.get().navigateTo(fragment, NavigationType.DRILLDOWN);
        }
    }

    @Override
    public void openPctLink() {
        setDisplayAccessible(false);
        Fragment fragment = PatientCreatedTaskFragment.newInstance(getPatientContext());
        if (hostRef != null && hostRef.get() != null) {
            fragment.setTargetFragment(this, 0);
            hostRef.get().navigateTo(fragment, NavigationType.DRILLDOWN);
        }
    }

    @Override
    public void onSettingsLoaded() {
        // SettingsListener callbacks from dataFragment; each forwards one outcome to the display
        // fragment, so the display updates after load and after each save result.
        displayFragment.refreshViews();
    }

    @Override
    public void onLoadFailed() {
        displayFragment.showLoadError();
    }

    @Override
    public void onSettingsSaved() {
        displayFragment.onSettingsRefreshed();
    }

    @Override
    public void onSaveFailed() {
        // A failed save reaches the display as onSettingsReloaded, while a successful one reaches
        // it as onSettingsRefreshed.
        displayFragment.onSettingsReloaded();
    }

    @Override
    public void showTimePicker(int hour, int minute, TimeSelectionListener listener) {
        // Only one caller listener is kept, so a second request before the first picker finishes
        // replaces it. The picker reports to this host (setListener(this)), which relays to the
        // saved listener.
        timePickerListener = listener;
        TimePickerFragment.newInstance(hour, minute, TimePickerFragment.AllowedTimeType.All, null)
                .setAcceptButtonText(getString(R.string.wp_generic_ok))
                .setRejectButtonText(getString(R.string.wp_todo_personalize_timepicker_cancel))
                .setListener(this)
                .show(getFragmentManager(), TIME_PICKER_TAG);
    }

    /**
     * Implementation of the time picker listener. This dispatches to the listener passed to showTimePicker.
     * @return The listener's result, or true if there is no listener.
     */
    @Override
    public boolean onTimeSet(TimePickerFragment picker, int hourOfDay, int minute) {
        if (timePickerListener != null) {
            return timePickerListener.onTimeSet(picker, hourOfDay, minute);
        }
        return true;
    }

    /**
     * Forwards the finish of the picker to the listener and then clears it.
     */
    @Override
    public void onFinished(boolean success) {
        if (timePickerListener != null) {
            timePickerListener.onFinished(success);
            // Cleared after use, so a picker callback that arrives without a new request gets true
            // from onTimeSet and is not forwarded.
            timePickerListener = null;
        }
    }
}
