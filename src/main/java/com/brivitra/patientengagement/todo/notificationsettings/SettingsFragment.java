package com.brivitra.patientengagement.todo.notificationsettings;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.brivitra.patientengagement.todo.models.responses.SettingsResponse;
import com.brivitra.patientengagement.todo.models.responses.SuccessResponse;
import com.brivitra.patientengagement.todo.status.TaskStatus;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A headless fragment that manages the state of notification settings
 */
public class SettingsFragment extends Fragment {
    /**
     * Starts as an empty model in onCreate and is replaced by the server result, so getters called
     * before the load completes report that empty model's values.
     */
    private NotificationSettings settings;
    /**
     * Tracks the load only; saving never changes it.
     */
    private TaskStatus state;
    private SettingsListener listener;

    /**
     * The patient context goes into the arguments Bundle so the framework keeps it if the fragment
     * is re-created; getPatientContext reads it back from there.
     */
    public static SettingsFragment newInstance(PatientContext patientContext) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null when there are no arguments or the key is absent; loadSettings and saveModel
     * then return without making a request.
     */
    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment is not re-created on configuration changes, so onCreate, and with it
        // the load, runs once per instance and the cached settings survive rotation.
        setRetainInstance(true);

        settings = new NotificationSettings();
        state = TaskStatus.NOT_STARTED;

        // onAttach runs before onCreate, so the listener is already set when the request starts.
        loadSettings();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is the parent fragment, so this fragment has to be added as a child of a
        // fragment that implements SettingsListener.
        Fragment parent = getParentFragment();
        if (!(parent instanceof SettingsListener)) {
            throw new IllegalArgumentException(parent.toString() +
                    " must implement " + SettingsListener.class.getName());
        }
        listener = (SettingsListener) parent;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks that arrive while detached skip the listener because of the null checks, but
        // they still update settings and state, so a parent that reattaches can read getState to
        // catch up.
        listener = null;
    }

    private void loadSettings() {
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }

        state = TaskStatus.IN_PROGRESS;

        ToDoServiceProvider.getInstance().getNotificationSettings(getPatientContext())
                .setOnCompleteListener(new OnWebServiceCompleteListener() {
                    @Override
                    public void onWebServiceComplete(Object result) {
                        handleSettingsLoaded((SettingsResponse) result);
                    }

                    public void handleSettingsLoaded(SettingsResponse result) {
                        // The response is asked for the settings that belong to this fragment's
                        // patient context.
                        settings = result.getSetting(getPatientContext());
                        state = TaskStatus.COMPLETED;
                        if (listener != null) {
                            listener.onSettingsLoaded();
                        }
                    }
                })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException webServiceException) {
                        // The toast needs a Context, so it is shown only while attached to an
                        // activity.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.wp_todo_personalize_service_load_notification_settings_failed, Toast.LENGTH_LONG)
                                    .show();
                        }
                        state = TaskStatus.ERROR;
                        if (listener != null) {
                            listener.onLoadFailed();
                        }
                    }
                })
                .execute();
    }

    private void saveModel(NotificationSettings model) {
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }

        // The overall reminders flag is true when any of the six receive flags is on, including
        // the daily digest.
        boolean receiveTaskReminders = hasAnyEnabled(model);
        boolean useDailyDigest = model.isReceiveDailyDigest();
        String dailyDigestTimeUtc = model.getDailyDigestTimeUtc();

        ToDoServiceProvider.getInstance()
                .putNotificationSettings(getPatientContext(), receiveTaskReminders, useDailyDigest, dailyDigestTimeUtc, model)
                .setOnCompleteListener(new OnWebServiceCompleteListener() {
                    @Override
                    public void onWebServiceComplete(Object result) {
                        handleSaveSuccess((SuccessResponse) result);
                    }

                    public void handleSaveSuccess(SuccessResponse result) {
                        // The canChange checks read the cached server settings, not the new model,
                        // because the model was built from a fresh NotificationSettings. For
                        // example, if general reminders are not changeable, a true value in the
                        // model is ignored and the cache keeps its loaded value.
                        if (canChangeDailyDigest()) settings.setReceiveDailyDigest(model.isReceiveDailyDigest());
                        if (canChangeDailyDigest()) settings.setDailyDigestTimeUtc(model.getDailyDigestTimeUtc());
                        if (canChangeGeneralReminder()) settings.setReceiveGeneralReminders(model.isReceiveGeneralReminders());
                        if (canChangeMedicationReminder()) settings.setReceiveMedicationReminders(model.isReceiveMedicationReminders());
                        if (canChangeQuestionnaireReminder()) settings.setReceiveQuestionnaireReminders(model.isReceiveQuestionnaireReminders());
                        if (canChangeFlowsheetReminder()) settings.setReceiveFlowsheetReminders(model.isReceiveFlowsheetReminders());
                        if (canChangeEducationReminder()) settings.setReceiveEducationReminders(model.isReceiveEducationReminders());
                        if (listener != null)
                            listener.onSettingsSaved();
                    }
                })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException wex) {
                        // On failure the cache stays unchanged, so the getters still report the
                        // last loaded values.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.wp_todo_personalize_service_save_notification_settings_failed, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (listener != null)
                            listener.onSaveFailed();
                    }
                })
                .execute();
    }

    /**
     * Reflects only the load, so a failed save still leaves COMPLETED here.
     */
    public TaskStatus getState() {
        return state;
    }

    /**
     * True when the daily digest or any reminder category is supported.
     */
    public boolean hasAnySupported() {
        return isDailyDigestSupported() || hasAnyReminderSupported();
    }

    /**
     * Same as hasAnySupported, but without the daily digest.
     */
    public boolean hasAnyReminderSupported() {
        return isGeneralReminderSupported() || isEducationReminderSupported() || isMedicationReminderSupported() || isQuestionnaireReminderSupported() || isFlowsheetReminderSupported();
    }

    /**
     * Checks the cached receive flags, and the daily digest counts as a reminder here.
     */
    public boolean hasAnyReminder() {
        return hasAnyEnabled(this.settings);
    }

    public boolean hasAnyChangeable() {
        return canChangeDailyDigest() || canChangeGeneralReminder() || canChangeEducationReminder() || canChangeMedicationReminder() || canChangeQuestionnaireReminder() || canChangeFlowsheetReminder();
    }

    /**
     * Returns false as soon as one supported category is not changeable. Unsupported categories
     * are skipped, so when nothing is supported the result is true. Example: digest supported but
     * not changeable gives false even if every reminder can be changed.
     */
    public boolean isValidSelection() {
        if (isDailyDigestSupported()) {
            if (!canChangeDailyDigest()) {
                return false;
            }
        }

        if (isGeneralReminderSupported()) {
            if (!canChangeGeneralReminder()) {
                return false;
            }
        }

        if (isEducationReminderSupported()) {
            if (!canChangeEducationReminder()) {
                return false;
            }
        }

        if (isMedicationReminderSupported()) {
            if (!canChangeMedicationReminder()) {
                return false;
            }
        }

        if (isQuestionnaireReminderSupported()) {
            if (!canChangeQuestionnaireReminder()) {
                return false;
            }
        }

        if (isFlowsheetReminderSupported()) {
            if (!canChangeFlowsheetReminder()) {
                return false;
            }
        }

        return true;
    }

    /**
     * This getter and the ones below delegate straight to the cached settings and carry no logic
     * of their own.
     */
    public boolean isDailyDigestSupported() {
        return settings.isDailyDigestSupported();
    }

    public boolean canChangeDailyDigest() {
        return settings.isCanChangeDailyDigest();
    }

    public boolean isReceiveDailyDigest() {
        return settings.isReceiveDailyDigest();
    }

    public Date getReminderTime() {
        if (settings.getDailyDigestTimeUtc() == null || settings.getDailyDigestTimeUtc().isEmpty()) {
            // This Date lies 43,200,000 ms after the epoch, which is noon UTC, so formatTime turns
            // it into "43200".
            return new Date(12 * 60 * 60 * 1000); // 12 hours after midnight -> noon
        }

        return parseTime(settings.getDailyDigestTimeUtc());
    }

    public boolean isGeneralReminderSupported() {
        return settings.isGeneralReminderSupported();
    }

    public boolean canChangeGeneralReminder() {
        return settings.isCanChangeGeneralReminder();
    }

    public boolean isReceiveGeneralReminders() {
        return settings.isReceiveGeneralReminders();
    }

    public boolean isMedicationReminderSupported() {
        return settings.isMedicationReminderSupported();
    }

    public boolean canChangeMedicationReminder() {
        return settings.isCanChangeMedicationReminder();
    }

    public boolean isReceiveMedicationReminders() {
        return settings.isReceiveMedicationReminders();
    }

    public boolean isQuestionnaireReminderSupported() {
        return settings.isQuestionnaireReminderSupported();
    }

    public boolean canChangeQuestionnaireReminder() {
        return settings.isCanChangeQuestionnaireReminder();
    }

    public boolean isReceiveQuestionnaireReminders() {
        return settings.isReceiveQuestionnaireReminders();
    }

    public boolean isFlowsheetReminderSupported() {
        return settings.isFlowsheetReminderSupported();
    }

    public boolean canChangeFlowsheetReminder() {
        return settings.isCanChangeFlowsheetReminder();
    }

    public boolean isReceiveFlowsheetReminders() {
        return settings.isReceiveFlowsheetReminders();
    }

    public boolean isEducationReminderSupported() {
        return settings.isEducationReminderSupported();
    }

    public boolean canChangeEducationReminder() {
        return settings.isCanChangeEducationReminder();
    }

    public boolean isReceiveEducationReminders() {
        return settings.isReceiveEducationReminders();
    }

    public void saveSettings(boolean receiveDailyDigest, Date reminderTime, boolean receiveGeneral, boolean receiveMedication, boolean receiveQuestionnaire, boolean receiveFlowsheet, boolean receiveEducation) {
        // When the helper does not allow this for the patient, no request is made and failure is
        // reported at once through listener, so this call expects the fragment to be attached.
        if (TodoHelper.isAssignedTasksPersonalizeTimeAllowed(getPatientContext())) {
            NotificationSettings newModel = new NotificationSettings();

            newModel.setReceiveDailyDigest(receiveDailyDigest);
            // A null reminderTime becomes an empty string.
            newModel.setDailyDigestTimeUtc(formatTime(reminderTime));
            newModel.setReceiveGeneralReminders(receiveGeneral);
            newModel.setReceiveMedicationReminders(receiveMedication);
            newModel.setReceiveQuestionnaireReminders(receiveQuestionnaire);
            newModel.setReceiveFlowsheetReminders(receiveFlowsheet);
            newModel.setReceiveEducationReminders(receiveEducation);

            // If there is no patient context, saveModel returns silently and no listener callback
            // fires.
            saveModel(newModel);
        } else {
            listener.onSaveFailed();
        }

    }

    /**
     * Every callback runs from the web service listeners above, and only while a listener is
     * attached.
     */
    interface SettingsListener {
        void onSettingsLoaded();
        void onLoadFailed();
        void onSettingsSaved();
        void onSaveFailed();
    }

    /**
     * Checks all six receive flags, so the daily digest alone makes this true.
     */
    private boolean hasAnyEnabled(NotificationSettings model) {
        return model.isReceiveDailyDigest() || model.isReceiveGeneralReminders() || model.isReceiveMedicationReminders()
                || model.isReceiveQuestionnaireReminders() || model.isReceiveFlowsheetReminders() || model.isReceiveEducationReminders();
    }

    /**
     * Switching the calendar to GMT after setTime keeps the same instant but recomputes the fields
     * in UTC. Seconds are dropped, so 14:30:45 UTC gives 14*3600 + 30*60 = 52200, and the result
     * is "52200".
     */
    protected String formatTime(Date date) {
        if (date == null) {
            return "";
        }

        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.setTimeZone(TimeZone.getTimeZone("GMT"));

        // convert to seconds offset from midnight
        int time = (c.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (c.get(Calendar.MINUTE) * 60);

        return Long.toString(time);
    }

    protected Date parseTime(String iso8601Time) {
        // A null or empty string gives null, though getReminderTime checks for empty strings
        // before calling this.
        if (iso8601Time == null || iso8601Time.isEmpty()) {
            return null;
        }

        // Starts from the current instant in the default time zone, so the date part comes from
        // today.
        Calendar c = Calendar.getInstance();

        // zero out the time components
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);

        // The string must be a plain decimal count of seconds; anything else makes
        // Integer.parseInt throw NumberFormatException.
        int seconds = Integer.parseInt(iso8601Time);
        // Calendar is lenient by default, so values above 59 roll over into minutes and hours. For
        // example, 52200 becomes 14:30:00 of that day.
        c.set(Calendar.SECOND, seconds);
        // The zone is set to GMT before getTime computes the instant from the fields set above.
        c.setTimeZone(TimeZone.getTimeZone("GMT"));
        return c.getTime();
    }
}
