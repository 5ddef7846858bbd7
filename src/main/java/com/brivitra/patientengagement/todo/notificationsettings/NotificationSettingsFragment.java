/*
 * Shows and edits a patient's task reminder settings. These are a master on/off switch, a choice
 * between reminders when tasks are due or one daily digest at a set time, per-task-type switches,
 * and links to the schedule and to patient-created tasks. The fragment stores no settings itself:
 * every setting it shows is read from the parent fragment, and every change is handed back to it
 * through saveReminderSettings. Views are looked up and given static text and theme colors once in
 * onViewCreated, and refreshViews then rebuilds visibility and enabled state from the host each
 * time it runs. A click on an editing row shows a spinner, blocks further input through the
 * interactive flag, and sends all seven settings at once; input stays blocked until a later
 * refreshViews re-enables the rows.
 */
package com.brivitra.patientengagement.todo.notificationsettings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.status.TaskStatus;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Fragment that is both the click listener for every row and the time picker's listener, so all
 * user input arrives in onClick or onTimeSet.
 */
@SuppressWarnings("FieldCanBeLocal")
public class NotificationSettingsFragment extends Fragment implements View.OnClickListener, TimePickerFragment.TimeSelectionListener {
    /**
     * Parent fragment that supplies every displayed setting and receives every save. It is set in
     * onAttach, and onClick ignores clicks while it is still null.
     */
    private NotificationSettingsHost host;
    /**
     * The same parent fragment seen through its second interface, used only to show the time
     * picker with this fragment as the listener.
     */
    private TimePickerRequester timePickerRequester;
    private ViewGroup rootView;
    /**
     * Gate checked by every editing row click. It is cleared when a save starts or rows are
     * disabled, and only enableRows sets it again from host.isInteractive(), so at most one save
     * is started per refresh.
     */
    private boolean interactive;
    private View onOffSection;
    private TextView onOffFooter;
    private View onOffRow;
    private ImageView onOffIcon;
    private ProgressBar onOffLoading;
    private TextView onOffLabel;
    private CompoundButton onOffToggle;
    private View frequencySection;
    private TextView frequencyHeader;
    private TextView frequencyFooter;
    private View whenDueRow;
    private View dailyDigestRow;
    private View timeRow;
    private ImageView whenDueCheckmark;
    private ImageView dailyDigestCheckmark;
    private ProgressBar whenDueLoading;
    private ProgressBar dailyDigestLoading;
    private ProgressBar timeLoading;
    private TextView whenDueLabel;
    private TextView dailyDigestLabel;
    private TextView dailyTimeLabel;
    private TextView dailyTimeDetailLabel;
    private View taskTypeSection;
    private TextView taskTypeHeader;
    private TextView taskTypeFooter;
    private View generalTaskRow;
    private View educationTaskRow;
    private View medicationTaskRow;
    private View questionnaireTaskRow;
    private View flowsheetTaskRow;
    private ProgressBar generalTaskLoading;
    private ProgressBar educationTaskLoading;
    private ProgressBar medicationTaskLoading;
    private ProgressBar questionnaireTaskLoading;
    private ProgressBar flowsheetTaskLoading;
    private TextView generalTaskLabel;
    private TextView educationTaskLabel;
    private TextView medicationTaskLabel;
    private TextView questionnaireTaskLabel;
    private TextView flowsheetTaskLabel;
    private CompoundButton generalTaskToggle;
    private CompoundButton educationTaskToggle;
    private CompoundButton medicationTaskToggle;
    private CompoundButton questionnaireTaskToggle;
    private CompoundButton flowsheetTaskToggle;
    private TextView scheduleFooter;
    private View scheduleLinkRow;
    private TextView scheduleLinkLabel;
    private View pctSection;
    private View pctLinkRow;
    private TextView pctLinkLabel;
    private TextView pctFooter;

    public static NotificationSettingsFragment newInstance(PatientContext patientContext) {
        NotificationSettingsFragment retVal = new NotificationSettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        retVal.setArguments(args);
        return retVal;
    }

    /**
     * Returns null when there are no arguments or the key is absent; otherwise returns the
     * parcelable stored by newInstance.
     */
    private PatientContext getPatientContext() {
        PatientContext patientContext = null;
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            patientContext = getArguments().getParcelable("ToDo_PatientContext");
        }
        return patientContext;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is the parent fragment, not the activity. It must implement both
        // NotificationSettingsHost and TimePickerRequester, or attaching throws
        // IllegalArgumentException naming the interface that is missing.
        Fragment parent = getParentFragment();
        if (!(parent instanceof NotificationSettingsHost)) {
            throw new IllegalArgumentException(parent.toString() + " must implement " + NotificationSettingsHost.class.getName());
        }
        host = (NotificationSettingsHost) parent;
        if (!(parent instanceof TimePickerRequester)) {
            throw new IllegalArgumentException(parent.toString() + " must implement " + TimePickerRequester.class.getName());
        }
        timePickerRequester = (TimePickerRequester) parent;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        rootView = (ViewGroup) inflater.inflate(R.layout.wp_cpn_reminders_notification_settings_fragment, container, false);
        rootView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        return rootView;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // All of the lookups below must run before the bind and refresh calls further down,
        // because those write to these fields. refreshViews and showLoadError treat a null
        // onOffSection as meaning the views are not ready yet.
        super.onViewCreated(view, savedInstanceState);

        // on/off section
        onOffSection = view.findViewById(R.id.wp_notification_settings_onoff_section);
        onOffFooter = (TextView) view.findViewById(R.id.wp_notification_settings_onoff_footer);
        onOffRow = view.findViewById(R.id.wp_notification_settings_onoff_row);
        onOffIcon = (ImageView) view.findViewById(R.id.wp_notification_settings_onoff_icon);
        onOffLoading = (ProgressBar) view.findViewById(R.id.wp_notification_settings_onoff_loading_icon);
        onOffLabel = (TextView) view.findViewById(R.id.wp_notification_settings_onoff_label);
        onOffToggle = (CompoundButton) view.findViewById(R.id.wp_notification_settings_onoff_toggle);

        // delivery frequency section
        frequencySection = view.findViewById(R.id.wp_notification_settings_frequency_section);
        frequencyHeader = (TextView) view.findViewById(R.id.wp_notification_settings_frequency_header);
        frequencyFooter = (TextView) view.findViewById(R.id.wp_notification_settings_frequency_footer);
        whenDueRow = view.findViewById(R.id.wp_notification_settings_when_due_row);
        whenDueCheckmark = (ImageView) view.findViewById(R.id.wp_notification_settings_when_due_checkmark);
        whenDueLoading = (ProgressBar) view.findViewById(R.id.wp_notification_settings_when_due_loading_icon);
        whenDueLabel = (TextView) view.findViewById(R.id.wp_notification_settings_when_due_label);
        dailyDigestRow = view.findViewById(R.id.wp_notification_settings_daily_digest_row);
        dailyDigestCheckmark = (ImageView) view.findViewById(R.id.wp_notification_settings_daily_digest_checkmark);
        dailyDigestLoading = (ProgressBar) view.findViewById(R.id.wp_notification_settings_daily_digest_loading_icon);
        dailyDigestLabel = (TextView) view.findViewById(R.id.wp_notification_settings_daily_digest_label);
        timeRow = view.findViewById(R.id.wp_notification_settings_time_row);
        dailyTimeLabel = (TextView) view.findViewById(R.id.wp_notification_settings_daily_time_label);
        dailyTimeDetailLabel = (TextView) view.findViewById(R.id.wp_notification_settings_daily_time_detail_label);
        timeLoading = (ProgressBar) view.findViewById(R.id.wp_notification_settings_time_loading_icon);

        // task type section
        taskTypeSection = view.findViewById(R.id.wp_notification_settings_task_type_section);
        taskTypeHeader = (TextView) view.findViewById(R.id.wp_notification_settings_task_type_header);
        taskTypeFooter = (TextView) view.findViewById(R.id.wp_notification_settings_task_type_footer);
        generalTaskRow = view.findViewById(R.id.wp_notification_settings_general_task_row);
        generalTaskLoading = (ProgressBar) view.findViewById(R.id.wp_notification_settings_general_task_loading_icon);
        generalTaskLabel = (TextView) view.findViewById(R.id.wp_notification_settings_general_task_label);
        generalTaskToggle = (CompoundButton) view.findViewById(R.id.wp_notification_settings_general_task_toggle);
        educationTaskRow = view.findViewById(R.id.wp_notification_settings_education_task_row);
        educationTaskLoading = (ProgressBar) view.findViewById(R.id.wp_notification_settings_education_task_loading_icon);
        educationTaskLabel = (TextView) view.findViewById(R.id.wp_notification_settings_education_task_label);
        educationTaskToggle = (CompoundButton) view.findViewById(R.id.wp_notification_settings_education_task_toggle);
        medicationTaskRow = view.findViewById(R.id.wp_notification_settings_medication_task_row);
        medicationTaskLoading = (ProgressBar) view.findViewById(R.id.wp_notification_settings_medication_task_loading_icon);
        medicationTaskLabel = (TextView) view.findViewById(R.id.wp_notification_settings_medication_task_label);
        medicationTaskToggle = (CompoundButton) view.findViewById(R.id.wp_notification_settings_medication_task_toggle);
        questionnaireTaskRow = view.findViewById(R.id.wp_notification_settings_questionnaire_task_row);
        questionnaireTaskLoading = (ProgressBar) view.findViewById(R.id.wp_notification_settings_questionnaire_task_loading_icon);
        questionnaireTaskLabel = (TextView) view.findViewById(R.id.wp_notification_settings_questionnaire_task_label);
        questionnaireTaskToggle = (CompoundButton) view.findViewById(R.id.wp_notification_settings_questionnaire_task_toggle);
        flowsheetTaskRow = view.findViewById(R.id.wp_notification_settings_flowsheet_task_row);
        flowsheetTaskLoading = (ProgressBar) view.findViewById(R.id.wp_notification_settings_flowsheet_task_loading_icon);
        flowsheetTaskLabel = (TextView) view.findViewById(R.id.wp_notification_settings_flowsheet_task_label);
        flowsheetTaskToggle = (CompoundButton) view.findViewById(R.id.wp_notification_settings_flowsheet_task_toggle);

        // schedule link row
        scheduleFooter = (TextView) view.findViewById(R.id.wp_notification_settings_schedule_footer);
        scheduleLinkRow = view.findViewById(R.id.wp_notification_settings_schedule_link_row);
        scheduleLinkLabel = (TextView) view.findViewById(R.id.wp_notification_settings_schedule_link_label);

        // patient created task link row
        pctSection = view.findViewById(R.id.wp_notification_settings_pct_section);
        pctLinkRow = view.findViewById(R.id.wp_notification_settings_pct_link_row);
        pctLinkLabel = (TextView) view.findViewById(R.id.wp_notification_settings_pct_link_label);
        pctFooter = (TextView) view.findViewById(R.id.wp_notification_settings_pct_footer);

        // click listeners
        onOffRow.setOnClickListener(this);
        // Every row, including the two link rows, uses this fragment as its listener, and onClick
        // tells the rows apart by view id.
        whenDueRow.setOnClickListener(this);
        dailyDigestRow.setOnClickListener(this);
        timeRow.setOnClickListener(this);
        generalTaskRow.setOnClickListener(this);
        educationTaskRow.setOnClickListener(this);
        medicationTaskRow.setOnClickListener(this);
        questionnaireTaskRow.setOnClickListener(this);
        flowsheetTaskRow.setOnClickListener(this);
        scheduleLinkRow.setOnClickListener(this);
        pctLinkRow.setOnClickListener(this);

        // set theme color
        if(ContextProvider.getInstance().getOrganizationContext() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null){
            // The theme background is applied only when the organization context, the organization
            // and its theme are all present; otherwise the layout's own background stays.
            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            rootView.setBackgroundColor(organization.getTheme().getBackgroundColor());
        }

        // bind all sections
        bindOnOffSection();
        // Binding sets only static text and theme colors and reads no loaded settings, so it can
        // run before the load status is known.
        bindFrequencySection();
        bindTaskTypeSection();
        bindScheduleSection();
        bindPctSection();

        // refresh, or indicate loading, depending on load status
        if (host.getLoadStatus() == TaskStatus.COMPLETED) {
            refreshViews();
        } else {
            // Loading state: rows are disabled (which also clears interactive), the on/off icon is
            // replaced by a spinner, the switch shows off, and the footer and the frequency and
            // task type sections are hidden.
            disableRows();
            onOffIcon.setVisibility(View.INVISIBLE);
            onOffLoading.setVisibility(View.VISIBLE);
            onOffToggle.setChecked(false);
            onOffFooter.setVisibility(View.GONE);
            frequencySection.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // A click that arrives before onAttach has set the host is dropped.
        if (host == null) {
            return;
        }

        // Each editing branch requires the row to be enabled and the fragment to be interactive.
        // It clears interactive immediately, so a second tap cannot start another save before the
        // next refresh.
        if (v.getId() == R.id.wp_notification_settings_onoff_row && v.isEnabled() && interactive) {
            interactive = false;

            // toggle "send me reminders"
            boolean isChecked = !(onOffToggle.isChecked());
            // The switch is flipped locally so the new state shows while the spinner runs;
            // refreshViews later sets it again from host.isOnOffChecked().
            onOffToggle.setChecked(isChecked);

            // update UI
            onOffIcon.setVisibility(View.INVISIBLE);
            onOffLoading.setVisibility(View.VISIBLE);

            // save
            host.saveReminderSettings(false, host.getReminderTime(), isChecked, isChecked, isChecked, isChecked, isChecked);
        }  else if (v.getId() == R.id.wp_notification_settings_when_due_row && v.isEnabled() && interactive) {
            // When due: only this row's checkmark is swapped for a spinner. It saves non-digest
            // delivery with every task type switched on, whatever the type switches showed before.
            interactive = false;

            // update UI
            whenDueCheckmark.setVisibility(View.INVISIBLE);
            whenDueLoading.setVisibility(View.VISIBLE);

            // save
            host.saveReminderSettings(false, host.getReminderTime(), true, true, true, true, true);
        } else if (v.getId() == R.id.wp_notification_settings_daily_digest_row && v.isEnabled() && interactive) {
            // Daily digest: saves the digest flag as true with every task type flag false, keeping
            // the current reminder time.
            interactive = false;

            // update UI
            dailyDigestCheckmark.setVisibility(View.INVISIBLE);
            dailyDigestLoading.setVisibility(View.VISIBLE);

            // save
            host.saveReminderSettings(true, host.getReminderTime(), false, false, false, false, false);
        } else if (v.getId() == R.id.wp_notification_settings_time_row && v.isEnabled() && interactive) {
            // show time picker dialog fragment
            Calendar cal = Calendar.getInstance();
            // This branch does not clear interactive; onTimeSet does that once a valid time comes
            // back. The stored reminder time is split into a 24-hour hour and a minute to
            // preselect the picker, so 18:30 gives hour 18 and minute 30.
            cal.setTime(host.getReminderTime());
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            timePickerRequester.showTimePicker(hour, minute, this);
        } else if (v.getId() == R.id.wp_notification_settings_general_task_row && v.isEnabled() && interactive) {
            // Each task type row flips its own switch and resends all seven values, reading the
            // other four flags from the host rather than from the other switches. Only the spinner
            // is shown, because these rows have no icon to hide.
            interactive = false;

            // toggle
            boolean isChecked = !(generalTaskToggle.isChecked());
            generalTaskToggle.setChecked(isChecked);

            // update UI
            generalTaskLoading.setVisibility(View.VISIBLE);

            // save
            host.saveReminderSettings(
                    host.isDailyDigest(),
                    host.getReminderTime(),
                    isChecked,
                    host.isMedicationTaskChecked(),
                    host.isQuestionnaireTaskChecked(),
                    host.isFlowsheetTaskChecked(),
                    host.isEducationTaskChecked()
            );
        } else if (v.getId() == R.id.wp_notification_settings_education_task_row && v.isEnabled() && interactive) {
            // Education is the last argument of saveReminderSettings even though it is second on
            // screen.
            interactive = false;

            // toggle
            boolean isChecked = !(educationTaskToggle.isChecked());
            educationTaskToggle.setChecked(isChecked);

            // update UI
            educationTaskLoading.setVisibility(View.VISIBLE);

            // save
            host.saveReminderSettings(
                    host.isDailyDigest(),
                    host.getReminderTime(),
                    host.isGeneralTaskChecked(),
                    host.isMedicationTaskChecked(),
                    host.isQuestionnaireTaskChecked(),
                    host.isFlowsheetTaskChecked(),
                    isChecked
            );
        } else if (v.getId() == R.id.wp_notification_settings_medication_task_row && v.isEnabled() && interactive) {
            // Medication goes in the fourth argument, right after general.
            interactive = false;

            // toggle
            boolean isChecked = !(medicationTaskToggle.isChecked());
            medicationTaskToggle.setChecked(isChecked);

            // update UI
            medicationTaskLoading.setVisibility(View.VISIBLE);

            // save
            host.saveReminderSettings(
                    host.isDailyDigest(),
                    host.getReminderTime(),
                    host.isGeneralTaskChecked(),
                    isChecked,
                    host.isQuestionnaireTaskChecked(),
                    host.isFlowsheetTaskChecked(),
                    host.isEducationTaskChecked()
            );
        } else if (v.getId() == R.id.wp_notification_settings_questionnaire_task_row && v.isEnabled() && interactive) {
            // Questionnaire goes in the fifth argument.
            interactive = false;

            // toggle
            boolean isChecked = !(questionnaireTaskToggle.isChecked());
            questionnaireTaskToggle.setChecked(isChecked);

            // update UI
            questionnaireTaskLoading.setVisibility(View.VISIBLE);

            // save
            host.saveReminderSettings(
                    host.isDailyDigest(),
                    host.getReminderTime(),
                    host.isGeneralTaskChecked(),
                    host.isMedicationTaskChecked(),
                    isChecked,
                    host.isFlowsheetTaskChecked(),
                    host.isEducationTaskChecked()
            );
        } else if (v.getId() == R.id.wp_notification_settings_flowsheet_task_row && v.isEnabled() && interactive) {
            // Flowsheet goes in the sixth argument, just before education.
            interactive = false;

            // toggle
            boolean isChecked = !(flowsheetTaskToggle.isChecked());
            flowsheetTaskToggle.setChecked(isChecked);

            // update UI
            flowsheetTaskLoading.setVisibility(View.VISIBLE);

            // save
            host.saveReminderSettings(
                    host.isDailyDigest(),
                    host.getReminderTime(),
                    host.isGeneralTaskChecked(),
                    host.isMedicationTaskChecked(),
                    host.isQuestionnaireTaskChecked(),
                    isChecked,
                    host.isEducationTaskChecked()
            );
        } else if (v.getId() == R.id.wp_notification_settings_schedule_link_row) {
            // The link rows are not part of disableRows or enableRows, and these branches skip the
            // enabled and interactive checks; they only ask the host to navigate.
            host.openScheduleLink();
        } else if (v.getId() == R.id.wp_notification_settings_pct_link_row) {
            host.openPctLink();
        }
    }

    /**
     * Callback method from {@link TimePickerFragment.TimeSelectionListener}.
     */
    @Override
    public boolean onTimeSet(TimePickerFragment picker, int hr, int min){
        // A negative hour or minute returns false to TimePickerFragment, and nothing is saved or
        // changed.
        if(hr < 0 || min < 0)
            return false;

        // After a valid time, input is blocked and the time detail label is swapped for a spinner
        // until the next refresh.
        interactive = false;

        // update UI
        dailyTimeDetailLabel.setVisibility(View.INVISIBLE);
        timeLoading.setVisibility(View.VISIBLE);

        // save
        Calendar cal = Calendar.getInstance();
        // The new time is today's date with the chosen hour and minute and seconds set to zero;
        // picking 7 and 5 saves today at 07:05:00. The delivery mode and all task flags are taken
        // unchanged from the host.
        cal.set(Calendar.HOUR_OF_DAY, hr);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, 0);

        host.saveReminderSettings(
                host.isDailyDigest(),
                cal.getTime(),
                host.isGeneralTaskChecked(),
                host.isMedicationTaskChecked(),
                host.isQuestionnaireTaskChecked(),
                host.isFlowsheetTaskChecked(),
                host.isEducationTaskChecked()
        );

        return true;
    }

    /**
     * Rebuilds the screen from host state. resetSections first makes every view in the three
     * sections visible with spinners hidden, and then each branch hides what does not apply. Does
     * nothing until onViewCreated has found the views.
     */
    public void refreshViews() {

        // exit if views have not been set up yet
        if (onOffSection == null) {
            return;
        }

        // clear all states
        resetSections();

        // on/off section
        onOffToggle.setChecked(host.isOnOffChecked());
        // When reminders are on, the footer is hidden and exactly one of the two checkmarks stays
        // visible to mark the delivery mode.
        if (host.isOnOffChecked()) {
            onOffFooter.setVisibility(View.GONE);

            // Daily digest mode: the reminder time is shown in the short hours and minutes style,
            // and the task type section is hidden.
            if (host.isDailyDigest()) {
                // daily digest
                whenDueCheckmark.setVisibility(View.INVISIBLE);
                dailyTimeDetailLabel.setText(DateUtil.formatDate(host.getReminderTime(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES));
                // The header's hint, not its text, carries the selected mode's label; its text is
                // the upper-cased section title set in bindFrequencySection.
                frequencyHeader.setHint(dailyDigestLabel.getText());

                taskTypeSection.setVisibility(View.GONE);
            } else {
                // when due
                dailyDigestCheckmark.setVisibility(View.INVISIBLE);
                // When-due mode hides the time row and loads all five type switches from the host.
                timeRow.setVisibility(View.GONE);
                frequencyHeader.setHint(whenDueLabel.getText());

                // task type section
                generalTaskToggle.setChecked(host.isGeneralTaskChecked());
                educationTaskToggle.setChecked(host.isEducationTaskChecked());
                medicationTaskToggle.setChecked(host.isMedicationTaskChecked());
                questionnaireTaskToggle.setChecked(host.isQuestionnaireTaskChecked());
                flowsheetTaskToggle.setChecked(host.isFlowsheetTaskChecked());
                // In when-due mode the frequency footer stays visible only when task notifications
                // are not enabled for this patient context.
                if(TodoHelper.isTaskNotificationsEnabled(getPatientContext())) {
                    frequencyFooter.setVisibility(View.GONE);
                }
            }
        } else {
            // receiving reminders is off
            frequencySection.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);

            // on/off footer text for self, or for the patient
            if (getPatientContext() != null && getPatientContext().isPatientSwitched()) {
                // When acting for a switched patient, the off-state footer inserts that patient's
                // nickname through a format string; otherwise it uses the text for the user
                // themself.
                onOffFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_onoff_reminder_off_helptext_patient), getPatientContext().getPatient().getNickname()));
            } else {
                onOffFooter.setText(R.string.wp_todo_personalize_onoff_reminder_off_helptext);
            }
        }

        // enable (with host permission) or disable rows
        if (TodoHelper.isAssignedTasksPersonalizeTimeAllowed(getPatientContext())
                && host.isInteractive()) {
            // Rows are enabled only when the patient context allows personalizing assigned task
            // times and the host is interactive. Otherwise the editing rows are disabled and the
            // on/off footer text is replaced with the no_security string, even in the off state
            // where it was just set.
            enableRows();
        } else {
            disableRows();
            onOffFooter.setText(R.string.wp_todo_personalize_onoff_no_security);
        }

        // Runs last so that its hiding overrides anything made visible above.
        updateSectionVisibility();
    }

    /**
     * Shows what the host currently holds, then clears both checkmarks, sets the unable-to-load
     * footer and disables the rows. The order matters: refreshViews may enable rows and set its
     * own footer text, and the steps after it undo that.
     */
    public void showLoadError() {
        // exit if views have not been set up yet
        if (onOffSection == null) {
            return;
        }

        refreshViews();

        // remove the checkmarks
        whenDueCheckmark.setVisibility(View.INVISIBLE);
        dailyDigestCheckmark.setVisibility(View.INVISIBLE);

        // on/off footer text
        onOffFooter.setText(R.string.wp_todo_personalize_onoff_unable_to_load_settings);

        disableRows();
    }

    /**
     * Rebuilds the screen from the host; when rows are allowed, enableRows also restores
     * interactive after a save.
     */
    public void onSettingsRefreshed() {
        refreshViews();
    }

    /**
     * Same rebuild as onSettingsRefreshed, under a second name for the host to call.
     */
    public void onSettingsReloaded() {
        refreshViews();
    }

    /**
     * Disables the nine editing rows and their children and blocks clicks; the schedule and
     * patient-created task link rows keep their state.
     */
    private void disableRows() {
        // no interaction
        interactive = false;

        setEnabledRecursive(onOffRow, false);
        setEnabledRecursive(whenDueRow, false);
        setEnabledRecursive(dailyDigestRow, false);
        setEnabledRecursive(timeRow, false);
        setEnabledRecursive(generalTaskRow, false);
        setEnabledRecursive(educationTaskRow, false);
        setEnabledRecursive(medicationTaskRow, false);
        setEnabledRecursive(questionnaireTaskRow, false);
        setEnabledRecursive(flowsheetTaskRow, false);
    }

    /**
     * interactive is read from the host again, and when called from refreshViews it is true
     * because that call runs only after host.isInteractive() passed. Each row's enabled state
     * comes from its own host flag, and the time row is always enabled here.
     */
    private void enableRows() {
        // allow interaction
        interactive = host.isInteractive();

        setEnabledRecursive(onOffRow, host.isOnOffEnabled());
        setEnabledRecursive(whenDueRow, host.isDeliveryEnabled());
        setEnabledRecursive(dailyDigestRow, host.isDeliveryEnabled());
        setEnabledRecursive(timeRow, true);
        setEnabledRecursive(generalTaskRow, host.isGeneralTaskEnabled());
        setEnabledRecursive(educationTaskRow, host.isEducationTaskEnabled());
        setEnabledRecursive(medicationTaskRow, host.isMedicationTaskEnabled());
        setEnabledRecursive(questionnaireTaskRow, host.isQuestionnaireTaskEnabled());
        setEnabledRecursive(flowsheetTaskRow, host.isFlowsheetTaskEnabled());
    }

    @SuppressWarnings("ConstantConditions")
    private void setEnabledRecursive(View v, boolean enabled) {
        // Progress bars are not enabled or disabled. Every other view under the row, including
        // nested groups, follows the row, so labels and switches change together.
        if (!(v instanceof ProgressBar)) {
            v.setEnabled(enabled);
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Depth-first walk. A row holding a label, a switch and a spinner ends with the label and
     * switch VISIBLE and the spinner INVISIBLE, so the spinner still keeps its space in the
     * layout.
     */
    private void resetVisibilityRecursive(View v) {
        // show everything except loading indicators, which are hidden
        if (!(v instanceof ProgressBar)) {
            v.setVisibility(View.VISIBLE);
        } else {
            v.setVisibility(View.INVISIBLE);
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                resetVisibilityRecursive(vg.getChildAt(i));
            }
        }
    }

    /**
     * Only the on/off, frequency and task type sections are reset. The schedule and
     * patient-created task views keep their visibility, so a GONE set in bindPctSection stays in
     * place.
     */
    private void resetSections() {
        resetVisibilityRecursive(onOffSection);
        resetVisibilityRecursive(frequencySection);
        resetVisibilityRecursive(taskTypeSection);
    }

    /**
     * The host checks form an if-else chain, so only the first failing check applies. For example,
     * with reminders on and both modes visible but medication not visible, only the medication row
     * is hidden; if the daily digest is not visible, the when-due and per-type checks are not
     * evaluated.
     */
    private void updateSectionVisibility(){
        if(!host.isRemindersOn()){
            frequencySection.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);
        }
        else if(!host.isDailyDigestVisible()){
            dailyDigestRow.setVisibility(View.GONE);
            timeRow.setVisibility(View.GONE);
        }
        else if(!host.isWhenDueVisible()){
            whenDueRow.setVisibility(View.GONE);
            taskTypeSection.setVisibility(View.GONE);
        }
        else{
            if(!host.isGeneralTaskVisible()){
                generalTaskRow.setVisibility(View.GONE);
            }

            if(!host.isEducationTaskVisible()){
                educationTaskRow.setVisibility(View.GONE);
            }

            if(!host.isMedicationTaskVisible()){
                medicationTaskRow.setVisibility(View.GONE);
            }

            if(!host.isQuestionnaireTaskVisible()){
                questionnaireTaskRow.setVisibility(View.GONE);
            }

            if(!host.isFlowsheetTaskVisible()){
                flowsheetTaskRow.setVisibility(View.GONE);
            }
        }

        // This check is outside the chain and always runs, so task types are hidden whenever task
        // notifications are disabled for the patient context, whatever the host reports.
        if(!TodoHelper.isTaskNotificationsEnabled(getPatientContext())){
            taskTypeSection.setVisibility(View.GONE);
        }
    }

    private void bindOnOffSection(){
        // set theme color
        if(ContextProvider.getInstance().getOrganizationContext() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null){
            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            onOffFooter.setBackgroundColor(organization.getTheme().getBackgroundColor());
        }

        // "Send {Patient's} / my reminders" depending on if it's for patient reminders or self reminders
        if (getPatientContext() != null && getPatientContext().isPatientSwitched()) {
            // The send-reminders label inserts the switched patient's nickname into a format
            // string; otherwise it uses the text for the user themself.
            onOffLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_onoff_send_patient_reminders), getPatientContext().getPatient().getNickname()));
        } else {
            onOffLabel.setText(R.string.wp_todo_personalize_onoff_send_me_reminders);
        }
    }

    /**
     * Sets the upper-cased header (String.toUpperCase uses the default locale), theme colors for
     * the header, footer, checkmarks and time text, and the label and footer strings. Self mode
     * uses fixed strings, while switched-patient mode inserts the nickname.
     */
    private void bindFrequencySection(){
        // frequency header title
        frequencyHeader.setText(getContext().getString(R.string.wp_todo_personalize_frequency_section_title).toUpperCase());

        // set theme color
        if(ContextProvider.getInstance().getOrganizationContext() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null){

            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            frequencyHeader.setBackgroundColor(organization.getTheme().getBackgroundColor());
            frequencyHeader.setTextColor(organization.getTheme().getHeaderTextColor());
            frequencyFooter.setBackgroundColor(organization.getTheme().getBackgroundColor());
            whenDueCheckmark.setColorFilter(organization.getTheme().getTintColor());
            dailyDigestCheckmark.setColorFilter(organization.getTheme().getTintColor());
            dailyTimeDetailLabel.setTextColor(organization.getTheme().getTintColor());
        }

        // once daily
        dailyDigestLabel.setText(R.string.wp_todo_personalize_frequency_once_daily);

        // "Remind me at"
        dailyTimeLabel.setText(R.string.wp_todo_personalize_frequency_remind_me_at);

        if(!getPatientContext().isPatientSwitched()) {

            // "When my tasks are due"
            whenDueLabel.setText(R.string.wp_todo_personalize_frequency_when_my_tasks_due);

            // Footer text
            frequencyFooter.setText(R.string.wp_todo_personalize_notification_settings_helptext);
        }
        else {

            // "When {patient's} tasks are due"
            whenDueLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_frequency_when_patient_tasks_due), getPatientContext().getPatient().getNickname()));

            // Footer text
            frequencyFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_notification_settings_helptext_patient), getPatientContext().getPatient().getNickname()));
        }
    }

    /**
     * Sets the upper-cased header, theme colors, the five type labels, and a footer that reuses
     * the frequency section's help text strings, with the nickname inserted for a switched
     * patient.
     */
    private void bindTaskTypeSection(){
        // on/off for certain types of tasks section header title
        taskTypeHeader.setText(getContext().getString(R.string.wp_todo_personalize_task_type_section_title).toUpperCase());

        // set theme color
        if(ContextProvider.getInstance().getOrganizationContext() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null){

            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            taskTypeHeader.setBackgroundColor(organization.getTheme().getBackgroundColor());
            taskTypeHeader.setTextColor(organization.getTheme().getHeaderTextColor());
            taskTypeFooter.setBackgroundColor(organization.getTheme().getBackgroundColor());
        }

        // labels of different types of task
        generalTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_general));
        educationTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_education));
        medicationTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_medications));
        questionnaireTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_questionnaires));
        flowsheetTaskLabel.setText(getContext().getString(R.string.wp_todo_personalize_task_type_flowsheet));

        // Footer text
        if(!getPatientContext().isPatientSwitched()) {
            taskTypeFooter.setText(getContext().getString(R.string.wp_todo_personalize_notification_settings_helptext));
        }
        else {
            taskTypeFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_notification_settings_helptext_patient), getPatientContext().getPatient().getNickname()));
        }
    }

    /**
     * The link label and the footer both switch between text for the user themself and text with
     * the patient's nickname inserted; the footer gets the theme background when a theme exists.
     */
    private void bindScheduleSection(){
        // set theme color
        if(ContextProvider.getInstance().getOrganizationContext() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null
                && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null){

            IPEOrganization organization = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            scheduleFooter.setBackgroundColor(organization.getTheme().getBackgroundColor());
        }

        if (getPatientContext() != null && getPatientContext().isPatientSwitched()) {
            // link is "Manage {patient's} schedule"
            scheduleLinkLabel.setText(String.format(getContext().getString(R.string.wp_todo_personalize_schedule_manage_patient_schedule), getPatientContext().getPatient().getNickname()));
            // footer text for the patient
            scheduleFooter.setText(String.format(getContext().getString(R.string.wp_todo_personalize_schedule_helptext_patient), getPatientContext().getPatient().getNickname()));
        } else {
            // link is "Manage my schedule"
            scheduleLinkLabel.setText(R.string.wp_todo_personalize_schedule_manage_my_schedule);
            // footer text for self
            scheduleFooter.setText(R.string.wp_todo_personalize_schedule_helptext);
        }
    }

    /**
     * Hides the whole section and returns early when it should not show; otherwise sets its label
     * and footer. resetSections never touches this section, so this decision lasts for the life of
     * the view.
     */
    private void bindPctSection(){
        // hide PCT section unless patient-created tasks are supported
        if (!shouldShowPctSection()) {
            pctSection.setVisibility(View.GONE);
            return;
        }

        // link label and footer text
        pctLinkLabel.setText(getContext().getString(R.string.wp_manage_todo_reminders_label_patientcreatedtasks));
        pctFooter.setText(getContext().getString(R.string.wp_manage_todo_reminders_section_footer_patientcreatedtasks));
    }

    private boolean shouldShowPctSection() {
        // All five conditions must hold, and they short-circuit in order, so later calls never see
        // a null context or organization. A context must exist, assigned task actions must be
        // enabled for it, it must not be a switched patient, it must have an organization, and
        // that organization must support patient-created tasks.
        return getPatientContext() != null &&
                TodoHelper.isAssignedTasksActionEnabled(getPatientContext()) &&
                !getPatientContext().isPatientSwitched() &&
                getPatientContext().getOrganization() != null &&
                getPatientContext().getOrganization().supportsFeature(SupportedFeature.PATIENT_CREATED_TASK);
    }

    /**
     * Required by TimePickerFragment.TimeSelectionListener; the success value is not used here.
     */
    @Override
    public void onFinished(boolean success) {

    }

    /**
     * Contract the parent fragment fulfils: per-row visibility, enabled and checked flags, load
     * status, the current reminder time, a single save call carrying every setting, and the two
     * navigation links.
     */
    interface NotificationSettingsHost {
        boolean isInteractive();
        boolean isRemindersOn();
        boolean isOnOffChecked();
        boolean isOnOffEnabled();
        boolean isDailyDigestVisible();

        boolean isDeliveryEnabled();
        boolean isWhenDueVisible();

        boolean isDailyDigest();
        Date getReminderTime();
        boolean isGeneralTaskVisible();
        boolean isGeneralTaskEnabled();
        boolean isGeneralTaskChecked();

        boolean isEducationTaskVisible();
        boolean isEducationTaskEnabled();
        boolean isEducationTaskChecked();

        boolean isMedicationTaskVisible();
        boolean isMedicationTaskEnabled();
        boolean isMedicationTaskChecked();

        boolean isQuestionnaireTaskVisible();
        boolean isQuestionnaireTaskEnabled();
        boolean isQuestionnaireTaskChecked();

        boolean isFlowsheetTaskVisible();
        boolean isFlowsheetTaskEnabled();
        boolean isFlowsheetTaskChecked();

        TaskStatus getLoadStatus();
        /**
         * Always receives the full set of settings. The argument order is digest flag, time, then
         * general, medication, questionnaire, flowsheet and education, which differs from the
         * on-screen order.
         */
        void saveReminderSettings(final boolean isDailyDigest, final Date scheduledTime, final boolean isGeneralTaskChecked,
                                  final boolean isMedTaskChecked, final boolean isQTaskChecked, final boolean isFlowSheetTaskChecked,
                                  final boolean isEducationTaskChecked);
        void openScheduleLink();
        void openPctLink();
    }

    /**
     * Lets the parent show the time picker; the chosen time comes back through the listener's
     * onTimeSet.
     */
    interface TimePickerRequester {
        void showTimePicker(int hour, int minute, TimePickerFragment.TimeSelectionListener listener);
    }
}
