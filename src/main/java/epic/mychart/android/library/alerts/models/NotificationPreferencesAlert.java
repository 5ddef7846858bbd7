/*
 * Models an alert asking the user to update notification preferences. It holds the email and phone
 * number from the alert data plus two flags parsed from a caret-separated list of causes. The
 * flags decide springboard visibility, which is also gated by whether preferences are enabled at
 * all. Tapping opens the notification preferences screen with this alert.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPUpdateNotificationPreferencesAlert;

import java.util.Arrays;
import java.util.List;

public class NotificationPreferencesAlert extends BaseAlert implements IWPUpdateNotificationPreferencesAlert {
    private String email;
    private String phoneNumber;
    /**
     * Both flags stay false when the causes field is missing or empty, because parsing returns
     * early.
     */
    private boolean showContactInfo;
    private boolean showCommPrefs;

    public NotificationPreferencesAlert(DummyAlert dummyAlert) {
        super(dummyAlert);

        email = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.EMAIL);
        phoneNumber = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.PHONE);
        parseNotificationCauses(dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.NotificationPreferencesCauses));
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_accountsettings;
    }

    @Override
    public String getDisplayString(Context context) {
        return context.getString(R.string.wp_alert_update_notification_preferences);
    }

    @Override
    public Intent getActivityIntent(Context context) {
        return NotificationPreferencesActivity.createIntent(context, this);
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    protected boolean isSpringboardHidden() {
        if (!AccountSettingsHelper.isPreferencesEnabled()) {
            return true;
        }

        // Contact info takes priority: "commPrefs^contactInfo" shows the alert, "commPrefs" alone
        // hides it, and a list with no recognised cause shows it.
        if(showContactInfo) {
            return false;
        } else if(showCommPrefs) {
            return true;
        } else {
            return false;
        }
    }

    // causes are separated by carets
    private void parseNotificationCauses(String objectString) {
        if(StringUtils.isNullOrEmpty(objectString)) {
            return;
        }

        // The caret is escaped because split takes a regular expression in which ^ is an anchor.
        // Tokens must match exactly, so "contactInfo " with a trailing space sets nothing.
        List<String> notificationCauses = Arrays.asList(objectString.split("\\^"));

        showContactInfo = notificationCauses.contains("contactInfo");
        showCommPrefs = notificationCauses.contains("commPrefs");
    }

    @Override
    public Bitmap getBitmap() {
        return null;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }
}
