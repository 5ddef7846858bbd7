/*
 * Models a no-email-on-file alert whose text is the fixed wp_alert_noemail string and whose icon
 * is the messages springboard drawable; it has no intent or bitmap, is clickable but not
 * removable, and is kept off the springboard.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNoEmailOnFileAlert;

/**
 * A class for No Email On File alerts.
 */
public class NoEmailOnFileAlert extends BaseAlert implements IWPNoEmailOnFileAlert {

    public NoEmailOnFileAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    public String getDisplayString(Context context) {
        // The text ignores the alert count and patient, so every instance shows the same message.
        return context.getString(R.string.wp_alert_noemail);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_messages;
    }

    @Override
    public Intent getActivityIntent(Context context) {
        return null;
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
        return true;
    }
}
