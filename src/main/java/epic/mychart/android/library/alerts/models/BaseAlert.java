package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.alerts.IPEAlert;

import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPAlert;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

/**
 * Base class for alerts.
 */
public abstract class BaseAlert implements IPEAlert, IWPAlert
    {
    ///
    /// Members
    ///
    AlertType alertType;
    /**
     * Copied from the DummyAlert at construction; stays 0 when the constructor is given null,
     * which makes shouldHide true.
     */
    int count;
    int patientIndex;
    int priority;

    @Override
    public IWPPatient getPatient()
    {
        return getPatientAccess();
    }

    ///
    /// Constructor
    ///
    public BaseAlert(DummyAlert dummyAlert)
    {
        // A null DummyAlert leaves every field at its default: a null type, count 0, patient index
        // 0, priority 0.
        if(dummyAlert != null)
        {
            this.patientIndex = dummyAlert.getPatientIndex();
            this.alertType = dummyAlert.getType();
            this.count = dummyAlert.getCount();
            this.priority = dummyAlert.getPriority();
        }
    }

    ///
    /// Methods
    ///
    /**
     * Gets the patient index with whom the alert belongs to.
     * @return the user index
     */
    public int getPatientIndex()
    { return patientIndex; }

    /**
     * Gets the indicator of what type of alert this is (e.g. new lab results, secure messages, unscheduled orders, etc
     * @return alert type
     */
    public AlertType getType()
    { return alertType; }

    /**
     * Whether this alert should be left out; true if the count of the alert is 0 or if the alert is hidden by a
     * springboard setting.
     * @return whether this is a non-valid alert item
     */
    public boolean shouldHide()
    {
        // A count of 0 hides the alert even when the springboard setting would show it.
        return (isSpringboardHidden() || getCount() == 0);
    }

    ///
    /// Abstract Methods
    /// 

    /**
     * The intent that should be created in order to start the activity that the tapping the springboard icon will take us to
     */
    public abstract Intent getActivityIntent(Context context);

    /**
     * The Bitmap for the icon that represents the alert
     */
    public abstract Bitmap getBitmap();

    /**
     * The drawable resource for the icon that represents the alert
     */
    public abstract int getIconResId();

    /**
     * Whether the springboard setting that controls this alert hides it.
     */
    protected abstract boolean isSpringboardHidden();

    /**
     * Whether this alert is able to be removed.
     */
    public abstract boolean isRemovable();

    /**
     * Returns whether this Alert will be a clickable item on the screen.
     */
    public abstract boolean isClickable();

    ///
    /// Data Access
    /// 

    /**
     * Gets the patient access for this alert's patient.
     */
    public PatientAccess getPatientAccess()
    { return Session.getPatientAccess(patientIndex); }

    @Override
    public int getCount()
    { return count; }

    @Override
    public PEAlertType getAlertType()
    {
        // A null alertType, as left by a null DummyAlert, makes this switch throw
        // NullPointerException.
        switch (getType())
        {
            case TODO_TASKS:
                return PEAlertType.ALERT_TYPE_TASK;
            case TODO_CHANGE_TASKS:
                return PEAlertType.ALERT_TYPE_TASK_CHANGES;
            case HEALTH_REMINDERS:
                return PEAlertType.ALERT_TYPE_HEALTH_REMINDER;
            // Both lab types go to the outpatient value; only NEW_INPATIENT_LAB maps separately.
            case NEW_LABS:
            case NEW_OUTPATIENT_LAB:
                return PEAlertType.ALERT_TYPE_NEW_OUTPATIENT_LAB;
            case NEW_INPATIENT_LAB:
                return PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB;
            // Every alert type not listed, including all prescription, scheduling and telemedicine
            // types, is reported as unknown.
            default:
                return PEAlertType.ALERT_TYPE_UNKNOWN;
        }
    }
}
