/*
 * Models a paperless billing signup alert with fixed text, the billing springboard icon and
 * bitmap, and an intent into PaperlessSignupActivity. It is clickable, removable and shown on the
 * springboard.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPPaperlessSignupAlert;
import epic.mychart.android.library.billing.PaperlessSignupActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * Alert class for PaperlessSignupAlerts.
 */
public class PaperlessSignupAlert extends BaseAlert implements IWPPaperlessSignupAlert {

    public PaperlessSignupAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    public String getDisplayString(Context context) {
        // The text does not depend on the count or on proxy access.
        return context.getString(R.string.wp_alert_paperlesssignup);
    }

    @Override
    public Intent getActivityIntent(Context context) {
        // The alert itself is handed to the intent factory along with the context.
        return PaperlessSignupActivity.createIntent(context, this);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_billing;
    }

    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public boolean isRemovable() {
        return true;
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
