package com.brivitra.patientengagement.todo.models.responses;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.todo.models.NotificationSettings;
import com.brivitra.patientengagement.todo.util.TodoHelper;
import com.google.gson.annotations.SerializedName;

/**
 * Notification settings as returned by the server. Holds both the detailed setting object and the
 * older flat reminder flags, which are used to build a setting when task notifications are disabled.
 */
public class SettingsResponse {

    /**
     * Flat flags are read only when task notifications are disabled; each defaults to off if the
     * server omits it.
     */
    @SerializedName("ReceiveTaskReminders") private boolean receiveTaskReminders = false;
    @SerializedName("UseDailyDigest") private boolean useDailyDigest = false;
    @SerializedName("DailyDigestTimeUTC") private String dailyDigestTimeUTC = "";
    /**
     * Starts as an empty setting so getSetting never returns null when the server omits the nested
     * object.
     */
    @SerializedName("Setting") private NotificationSettings setting = new NotificationSettings();

    public SettingsResponse() {
    }

    /**
     * Returns the notification settings. If task notifications are not enabled, a setting is built
     * from the flat reminder flags instead.
     */
    public NotificationSettings getSetting(PatientContext patientContext) {
        // The feature check decides which shape of the response is used; the other shape's fields
        // are ignored.
        if (!TodoHelper.isTaskNotificationsEnabled(patientContext)) {
            return buildDefaultSetting();
        } else {
            //the nested NotificationSetting should be unpacked already with its fields via gson
            return setting;
        }
    }

    /**
     * Builds a setting in which every reminder type follows the task reminder flag.
     */
    private NotificationSettings buildDefaultSetting() {
        // Each reminder type below copies the single task reminder flag, so they are always all on
        // or all off together.
        NotificationSettings defaultSetting = new NotificationSettings(true);
        defaultSetting.setReceiveDailyDigest(useDailyDigest);
        // Passed through as received; an omitted field leaves an empty string.
        defaultSetting.setDailyDigestTimeUtc(dailyDigestTimeUTC);
        defaultSetting.setReceiveGeneralReminders(receiveTaskReminders);
        defaultSetting.setReceiveEducationReminders(receiveTaskReminders);
        defaultSetting.setReceiveMedicationReminders(receiveTaskReminders);
        defaultSetting.setReceiveQuestionnaireReminders(receiveTaskReminders);
        defaultSetting.setReceiveFlowsheetReminders(receiveTaskReminders);
        return defaultSetting;
    }


}
