/*
 * Models an expired offer alert in the appointments area. It reads no extra alert data and varies
 * its row text only by whether the patient access is a proxy, in which case the nickname is
 * inserted. It opens no screen, since the intent is always null, yet it reports itself clickable,
 * stays on the springboard and cannot be removed.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPFastPassOfferExpiredAlert;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;

public class FastPassOfferExpiredAlert extends BaseAlert implements IWPFastPassOfferExpiredAlert {
    public FastPassOfferExpiredAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
    }

    @Override
    public String getDisplayString(Context context) {
        if (CurrencyFormatter.isProxy(getPatientAccess())) {
            return context.getString(R.string.wp_alert_expiredwaitlist_pt, getPatientAccess().getNickname());
        } else {
            return context.getString(R.string.wp_alert_expiredwaitlist);
        }
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_appointments;
    }

    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.APPOINTMENTS_LIST.getBitmap();
    }

    @Override
    public Intent getActivityIntent(Context context) {
        return null;
    }

    @Override
    protected boolean isSpringboardHidden() {
        return false;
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
