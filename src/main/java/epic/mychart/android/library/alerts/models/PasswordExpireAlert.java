/*
 * Models a password expiration alert that shows the expiration date and leads to account settings.
 * The date is built once from the DummyAlert in the constructor, and the display text is empty
 * when it is null. Its springboard visibility follows whether password change is enabled.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPPasswordExpireAlert;

/**
 * Alert class for PasswordExpire alerts.
 */
public class PasswordExpireAlert extends BaseAlert implements IWPPasswordExpireAlert {
    private AlertFormattedDate expirationDate;

    public PasswordExpireAlert(Context context, DummyAlert dummyAlert) {
        super(dummyAlert);
        expirationDate = AlertFormattedDate.forAlert(context, dummyAlert);
    }

    @Override
    public IWPFormattedDate getExpirationDate() {
        return expirationDate;
    }

    @Override
    public String getDisplayString(Context context) {
        if (getExpirationDate() == null) {
            return "";
        }

        // The formatted date text, not the date object, fills the wp_alert_passwordexpire
        // placeholder.
        return context.getString(R.string.wp_alert_passwordexpire, getExpirationDate().getFormattedDate());
    }

    @Override
    public Intent getActivityIntent(Context context) {
        // The intent ignores count and patient and always opens account settings.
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
        // Inverted: hidden exactly when AccountSettingsHelper.isPasswordChangeEnabled returns
        // false.
        return !AccountSettingsHelper.isPasswordChangeEnabled();
    }
}
