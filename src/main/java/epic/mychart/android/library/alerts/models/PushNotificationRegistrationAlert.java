/*
 * Models a prompt to register for push notifications that opens account settings. It is built from
 * just a patient index, with count 1, type PUSH_NOTIFICATION_REGISTRATION and the highest int
 * priority set directly on the inherited fields after super(null).
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPAlert;

/**
 * Alert class for PushNotificationRegistration alerts.
 */
public class PushNotificationRegistrationAlert extends BaseAlert implements IWPAlert {

    public PushNotificationRegistrationAlert(int patientIndex) {
        super(null);
        count = 1;
        alertType = AlertType.PUSH_NOTIFICATION_REGISTRATION;
        this.patientIndex = patientIndex;
        priority = Integer.MAX_VALUE;
    }

    @Override
    public String getDisplayString(Context context) {
        // The text is a fixed string, independent of patient and count.
        return context.getString(R.string.wp_alert_pushnotifications);
    }

    @Override
    public Intent getActivityIntent(Context context) {
        // Same destination as the password expiration alert: AccountSettingsActivity.createIntent
        // with only the context.
        return AccountSettingsActivity.createIntent(context);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_accountsettings;
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    protected boolean isSpringboardHidden() {
        return false;
    }
}
