/*
 * Holds a patient's reminder preferences as a Gson-mapped object covering the daily digest and
 * five reminder categories: general, medication, questionnaire, flowsheet and education. Each
 * category carries three flags: whether it is supported, whether the patient may change it, and
 * whether reminders are received. Only the receive flags and the digest time have setters, so the
 * supported and can-change flags come from deserialized JSON or from the enableAll constructor.
 */
package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

public class NotificationSettings {

    /**
     * All flags start false, so a key missing from the JSON, or an object built by the no-argument
     * constructor, reports the feature as unsupported and unchangeable.
     */
    @SerializedName("IsDailyDigestSupported")
    private boolean dailyDigestSupported = false;

    @SerializedName("CanChangeDailyDigest")
    private boolean canChangeDailyDigest = false;

    @SerializedName("ReceiveDailyDigest")
    private boolean receiveDailyDigest = false;

    /**
     * Defaults to an empty string rather than null, so getDailyDigestTimeUtc returns a non-null
     * value until JSON or the setter replaces it; the setter itself stores null if given null.
     */
    @SerializedName("DailyDigestTimeUTC")
    private String dailyDigestTimeUtc = "";

    @SerializedName("IsGeneralTaskReminderSupported")
    private boolean generalReminderSupported = false;

    @SerializedName("CanChangeGeneralTaskReminder")
    private boolean canChangeGeneralReminder = false;

    @SerializedName("ReceiveGeneralTaskReminders")
    private boolean receiveGeneralReminders = false;

    @SerializedName("IsMedicationTaskReminderSupported")
    private boolean medicationReminderSupported = false;

    @SerializedName("CanChangeMedicationTaskReminder")
    private boolean canChangeMedicationReminder = false;

    @SerializedName("ReceiveMedicationTaskReminders")
    private boolean receiveMedicationReminders = false;

    @SerializedName("IsQuestionnaireTaskReminderSupported")
    private boolean questionnaireReminderSupported = false;

    @SerializedName("CanChangeQuestionnaireTaskReminder")
    private boolean canChangeQuestionnaireReminder = false;

    @SerializedName("ReceiveQuestionnaireTaskReminders")
    private boolean receiveQuestionnaireReminders = false;

    @SerializedName("IsFlowsheetTaskReminderSupported")
    private boolean flowsheetReminderSupported = false;

    @SerializedName("CanChangeFlowsheetTaskReminder")
    private boolean canChangeFlowsheetReminder = false;

    @SerializedName("ReceiveFlowsheetTaskReminders")
    private boolean receiveFlowsheetReminders = false;

    @SerializedName("IsEducationTaskReminderSupported")
    private boolean educationReminderSupported = false;

    @SerializedName("CanChangeEducationTaskReminder")
    private boolean canChangeEducationReminder = false;

    @SerializedName("ReceiveEducationTaskReminders")
    private boolean receiveEducationReminders = false;

    /**
     * Delegates with false, giving an object whose every flag is false and whose digest time is
     * empty.
     */
    public NotificationSettings()
    {
        this(false);
    }

    public NotificationSettings(boolean enableAll)
    {
        // With false, the field initializers alone apply and nothing is turned on.
        if(!enableAll) return;

        // Turns on only the supported and can-change flags of the digest and all five categories;
        // the six receive flags stay false, so the patient still opts in through the setters.
        this.dailyDigestSupported = true;
        this.canChangeDailyDigest = true;
        this.generalReminderSupported = true;
        this.canChangeGeneralReminder = true;
        this.medicationReminderSupported = true;
        this.canChangeMedicationReminder = true;
        this.questionnaireReminderSupported = true;
        this.canChangeQuestionnaireReminder = true;
        this.flowsheetReminderSupported = true;
        this.canChangeFlowsheetReminder = true;
        this.educationReminderSupported = true;
        this.canChangeEducationReminder = true;
    }

    public boolean isDailyDigestSupported() {
        return dailyDigestSupported;
    }

    /**
     * Reports whether the patient may toggle the digest; the setter does not check this flag, so
     * callers that honor it must test it first.
     */
    public boolean isCanChangeDailyDigest() {
        return canChangeDailyDigest;
    }

    public boolean isReceiveDailyDigest() {
        return receiveDailyDigest;
    }

    /**
     * Stores the choice as given, even when isDailyDigestSupported or isCanChangeDailyDigest is
     * false.
     */
    public void setReceiveDailyDigest(boolean receiveDailyDigest) {
        this.receiveDailyDigest = receiveDailyDigest;
    }


    public String getDailyDigestTimeUtc() {
        return dailyDigestTimeUtc;
    }

    /**
     * Stores the string unchecked; no format is parsed or validated here.
     */
    public void setDailyDigestTimeUtc(String dailyDigestTimeUtc) {
        this.dailyDigestTimeUtc = dailyDigestTimeUtc;
    }

    public boolean isGeneralReminderSupported() {
        return generalReminderSupported;
    }

    public boolean isCanChangeGeneralReminder() {
        return canChangeGeneralReminder;
    }

    public boolean isReceiveGeneralReminders() {
        return receiveGeneralReminders;
    }

    /**
     * Like the other receive setters, writes the flag without consulting the matching supported or
     * can-change flag.
     */
    public void setReceiveGeneralReminders(boolean receiveGeneralReminders) {
        this.receiveGeneralReminders = receiveGeneralReminders;
    }

    public boolean isMedicationReminderSupported() {
        return medicationReminderSupported;
    }

    public boolean isCanChangeMedicationReminder() {
        return canChangeMedicationReminder;
    }

    public boolean isReceiveMedicationReminders() {
        return receiveMedicationReminders;
    }

    public void setReceiveMedicationReminders(boolean receiveMedicationReminders) {
        this.receiveMedicationReminders = receiveMedicationReminders;
    }

    public boolean isQuestionnaireReminderSupported() {
        return questionnaireReminderSupported;
    }

    public boolean isCanChangeQuestionnaireReminder() {
        return canChangeQuestionnaireReminder;
    }

    public boolean isReceiveQuestionnaireReminders() {
        return receiveQuestionnaireReminders;
    }

    public void setReceiveQuestionnaireReminders(boolean receiveQuestionnaireReminders) {
        this.receiveQuestionnaireReminders = receiveQuestionnaireReminders;
    }

    public boolean isFlowsheetReminderSupported() {
        return flowsheetReminderSupported;
    }

    public boolean isCanChangeFlowsheetReminder() {
        return canChangeFlowsheetReminder;
    }

    public boolean isReceiveFlowsheetReminders() {
        return receiveFlowsheetReminders;
    }

    public void setReceiveFlowsheetReminders(boolean receiveFlowsheetReminders) {
        this.receiveFlowsheetReminders = receiveFlowsheetReminders;
    }

    public boolean isEducationReminderSupported() {
        return educationReminderSupported;
    }

    public boolean isCanChangeEducationReminder() {
        return canChangeEducationReminder;
    }

    public boolean isReceiveEducationReminders() {
        return receiveEducationReminders;
    }

    /**
     * Updates education reminders independently of the other categories; no setter changes more
     * than one flag.
     */
    public void setReceiveEducationReminders(boolean receiveEducationReminders) {
        this.receiveEducationReminders = receiveEducationReminders;
    }
}
