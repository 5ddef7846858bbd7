package com.brivitra.patientengagement.todo.notificationsettings;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.TimeZonePreferences;
import com.brivitra.patientengagement.todo.models.responses.NotificationSettingsResponse;
import com.brivitra.patientengagement.todo.models.responses.SuccessResponse;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class NotificationGroupsDataFragment extends Fragment {

    /**
     * Stores the patient context under the key that getPatientContext reads; each request and
     * feature check below uses it.
     */
    public static NotificationGroupsDataFragment newInstance(PatientContext patientContext) {
        NotificationGroupsDataFragment retVal = new NotificationGroupsDataFragment();
        Bundle args = new Bundle();
        args.putParcelable("ToDo_PatientContext", patientContext);
        retVal.setArguments(args);
        return retVal;
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey("ToDo_PatientContext")) {
            return getArguments().getParcelable("ToDo_PatientContext");
        }
        return null;
    }

    /**
     * Starts as an empty list in onCreate and is replaced by the response list after a successful
     * load; applyNotificationTime changes entries in place.
     */
    private List<NotificationGroup> notificationGroups;

    /**
     * Null until a load succeeds; the alert and time zone save handlers write into this object.
     */
    private TimeZonePreferences notificationSettings;

    // 0 = not loaded, 1 = loaded, -1 = error
    private int loadState;

    /**
     * True from the start of a save until that save's success or error callback clears it.
     */
    private boolean saving;

    /**
     * The parent fragment, set in onAttach and cleared in onDetach; the async callbacks check it
     * for null because a reply can arrive while the fragment is detached.
     */
    private NotificationGroupsDataListener listener;


//
// Fragment Lifecycle
//

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("companion.notification_groups", (ArrayList) notificationGroups);
        outState.putBoolean("companion.restoreSuccess", true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so onCreate, and the load it starts, is not
        // repeated when the activity is recreated; the fields keep their values.
        setRetainInstance(true);
        notificationGroups = new ArrayList<>();
        loadState = 0;
        saving = false;
        // Starts the request immediately; without a patient context or patient nothing is
        // requested and loadState stays 0.
        loadNotificationGroups();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment parentFragment = getParentFragment();
        // Checks the parent fragment rather than the activity; a parent that doesn't implement the
        // listener stops attach with IllegalArgumentException.
        if (!(parentFragment instanceof NotificationGroupsDataListener)) {
            throw new IllegalArgumentException(parentFragment.toString() +
                    " must implement " + NotificationGroupsDataListener.class.getName());
        }
        listener = (NotificationGroupsDataListener)parentFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


//
// Public
//

    public List<NotificationGroup> getNotificationGroups() {
        return notificationGroups;
    }

    public TimeZonePreferences getNotificationSettings() {
        return notificationSettings;
    }

    public int getLoadState() {
        return loadState;
    }

    public void saveNotificationTime(String group, int timeInSeconds) {
        // When the feature check on the patient context is off, nothing is sent and the listener
        // gets onGroupSaveFailed at once, the same call a server error produces.
        if (TodoHelper.isAssignedTasksPersonalizeTimeEnabled(getPatientContext())) {
            saveGroupTime(group, timeInSeconds);
        } else {
            listener.onGroupSaveFailed(group);
        }
    }

    public void saveAlertWhenTimeZoneDiffers(boolean alertWhenTimeZoneDiffers) {
        // This save is gated by the Allowed helper, while group time and time zone saves use the
        // Enabled helper.
        if (TodoHelper.isAssignedTasksPersonalizeTimeAllowed(getPatientContext())) {
            saveTimeZoneAlertSetting(alertWhenTimeZoneDiffers);
        } else {
            listener.onAlertSaveFailed();
        }
    }

    public void saveTimeZone(String timeZone) {
        if (TodoHelper.isAssignedTasksPersonalizeTimeEnabled(getPatientContext())) {
            saveGroupTimeZone(timeZone);
        } else {
            listener.onTimeZoneSaveFailed();
        }
    }

    public boolean isSaving() {
        return saving;
    }


//
// Private
//

    private void loadNotificationGroups() {
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        ToDoServiceProvider.getInstance().getPersonalizedGroups(getPatientContext())
                .setOnCompleteListener(new OnWebServiceCompleteListener() {
                    @Override
                    public void onWebServiceComplete(Object result) {
                        NotificationSettingsResponse notificationSettingsResponse = (NotificationSettingsResponse)result;
                        handleSettingsResponse(notificationSettingsResponse);
                    }

                    public void handleSettingsResponse(NotificationSettingsResponse notificationSettingsResponse) {
                        // The list is replaced and the time zone preferences rebuilt from the same
                        // response before loadState becomes 1, so a listener reading through the
                        // getters sees the new data.
                        notificationGroups = notificationSettingsResponse.getPersonalizedGroups();
                        notificationSettings = notificationSettingsResponse.buildTimeZoneInfo();
                        loadState = 1;
                        if (listener != null) {
                            listener.onNotificationGroupsLoaded();
                        }
                    }
                })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        ToastUtil.makeText(getActivity(), R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();

                        // The error state is -1; the groups keep their previous value, which on a
                        // first load is the empty list from onCreate.
                        loadState = -1;
                        if (listener != null) {
                            listener.onNotificationGroupsLoadFailed();
                        }
                    }
                })
                .execute();
    }

    @SuppressWarnings("Range")
    private void applyNotificationTime(String group, int timeInSeconds) {
        // group is the group number as a decimal string; Long.valueOf throws NumberFormatException
        // for anything else. The loop picks the first group with that number.
        long groupNumber = Long.valueOf(group);
        NotificationGroup groupToUpdate = null;
        for (NotificationGroup nextGroup : notificationGroups) {
            if (nextGroup.getNumber() == groupNumber) {
                groupToUpdate = nextGroup;
                break;
            }
        }
        // Builds the current date in GMT at midnight, then puts the whole offset into SECOND;
        // Calendar is lenient by default, so overflow rolls into minutes and hours. For example,
        // 30600 gives 08:30:00 GMT. Milliseconds keep their value from the current time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, timeInSeconds);
        groupToUpdate.setPersonalizedTime(cal.getTime());
    }

    private void saveGroupTime(final String group, final int timeInSeconds) {
        saving = true;
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        // The time goes to the server as a decimal string of seconds after midnight; the cached
        // group changes only after the server confirms, so an error leaves the old time in place.
        ToDoServiceProvider.getInstance().putPersonalizedTime(getPatientContext(), group, Integer.toString(timeInSeconds))
                .setOnCompleteListener(new OnWebServiceCompleteListener() {
                    @Override
                    public void onWebServiceComplete(Object result) {
                        SuccessResponse savedSettingsResponse = (SuccessResponse)result;
                        handleSaveResponse(savedSettingsResponse);
                    }

                    public void handleSaveResponse(SuccessResponse savedSettingsResponse) {
                        // The local copy is updated before saving is cleared and the listener is
                        // told, so a redraw in onGroupTimeSaved shows the new time.
                        applyNotificationTime(group, timeInSeconds);
                        saving = false;
                        if (listener != null) {
                            listener.onGroupTimeSaved(group);
                        }
                    }
                })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        ToastUtil.makeText(getContext(), R.string.wp_todo_personalize_save_failed, Toast.LENGTH_LONG).show();
                        saving = false;
                        if (listener != null) {
                            listener.onGroupSaveFailed(group);
                        }
                    }
                })
                .execute();
    }

    private void saveTimeZoneAlertSetting(boolean alertWhenTimeZoneDiffers) {
        saving = true;
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        ToDoServiceProvider.getInstance().putTimeZoneAlertSetting(getPatientContext(), alertWhenTimeZoneDiffers)
                .setOnCompleteListener(new OnWebServiceCompleteListener() {
                    @Override
                    public void onWebServiceComplete(Object result) {
                        SuccessResponse savedSettingsResponse = (SuccessResponse)result;
                        handleSaveResponse(savedSettingsResponse);
                    }

                    public void handleSaveResponse(SuccessResponse savedSettingsResponse) {
                        // Writes into the preferences from the load and reports back the value
                        // read from them, not the argument.
                        notificationSettings.setAlertWhenTimeZoneDiffers(alertWhenTimeZoneDiffers);
                        saving = false;
                        if (listener != null) {
                            listener.onAlertWhenTimeZoneDiffersSaved(notificationSettings.isAlertWhenTimeZoneDiffers());
                        }
                    }
                })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        ToastUtil.makeText(getContext(), R.string.wp_todo_settings_footer_servicefailed, Toast.LENGTH_LONG).show();
                        saving = false;
                        if (listener != null) {
                            listener.onAlertSaveFailed();
                        }
                    }
                })
                .execute();
    }

    private void saveGroupTimeZone(final String timeZone) {
        saving = true;
        if (getPatientContext() == null || getPatientContext().getPatient() == null) {
            return;
        }
        // Only the time zone save tells the listener before the request starts; the other saves
        // report the outcome only.
        listener.onTimeZoneSaving();
        ToDoServiceProvider.getInstance().putNotificationTimeZoneSetting(getPatientContext(), timeZone)
                .setOnCompleteListener(new OnWebServiceCompleteListener() {
                    @Override
                    public void onWebServiceComplete(Object result) {
                        SuccessResponse savedSettingsResponse = (SuccessResponse)result;
                        handleSaveResponse(savedSettingsResponse);
                    }

                    public void handleSaveResponse(SuccessResponse savedSettingsResponse) {
                        // The time zone string is stored as the title, and that title is what
                        // onTimeZoneSaved receives.
                        notificationSettings.setNotificationTimeZoneTitle(timeZone);
                        saving = false;
                        if (listener != null) {
                            listener.onTimeZoneSaved(notificationSettings.getNotificationTimeZoneTitle());
                        }
                    }
                })
                .setOnErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException e) {
                        ToastUtil.makeText(getContext(), R.string.wp_todo_settings_footer_servicefailed, Toast.LENGTH_LONG).show();
                        saving = false;
                        if (listener != null) {
                            listener.onTimeZoneSaveFailed();
                        }
                    }
                })
                .execute();
    }


//
// Interfaces
//

    /**
     * Provides the notification group data to the group list.
     */
    interface NotificationGroupsHost {
        /**
         * The full list of groups
         * @return The list of groups
         */
        List<NotificationGroup> getNotificationGroups();

        boolean isTimeZoneFeatureEnabled();

        TimeZonePreferences getTimeZoneSettings();

        /**
         * Sets the notification time of a group.
         * @param groupNumber The group number, converted to a string
         */
        void saveNotificationTime(String groupNumber, int timeInSeconds);

        /**
         * Sets whether to alert when the time zone differs.
         */
        void saveAlertWhenTimeZoneDiffers(boolean alertWhenTimeZoneDiffers);

        /**
         * The group-specific list
         * @param groupNumber The group number, converted to a string
         * @return The list that was found.
         */
        List<HeaderItem.TaskWrapperItem> getTasksForGroup(String groupNumber);

        /**
         * Whether a change is being saved, during which the rows ignore taps.
         */
        boolean isSaving();

        /**
         * Opens the time zone selection.
         * @param timeZoneName The title of the time zone selected at first
         */
        void openTimeZoneSelection(String timeZoneName);

        /**
         * Returns the load state for all of the data.
         * @return The load state
         */
        int getLoadState();
    }

    /**
     * Callbacks to the parent fragment: one success and one failure per operation, plus
     * onTimeZoneSaving before a time zone request. The group callbacks carry the group string
     * exactly as it was passed in.
     */
    interface NotificationGroupsDataListener {
        public void onNotificationGroupsLoaded();
        public void onNotificationGroupsLoadFailed();
        public void onGroupTimeSaved(String groupNumber);
        public void onGroupSaveFailed(String groupNumber);
        public void onAlertWhenTimeZoneDiffersSaved(boolean enabled);
        public void onAlertSaveFailed();
        public void onTimeZoneSaved(String timeZoneTitle);
        public void onTimeZoneSaving();
        public void onTimeZoneSaveFailed();
    }

}
