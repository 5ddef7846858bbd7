/*
 * Models an alert that a proxy's access to a patient expires on a given date. Unlike the alerts
 * built from a DummyAlert, it is created directly from a patient index and an already formatted
 * date string, and its constructor fills the inherited fields itself.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPProxyAccessExpirationAlert;

/**
 * The class for generating the proxy access expiration alerts.
 */
public class ProxyAccessExpirationAlert extends BaseAlert implements IWPProxyAccessExpirationAlert {

    private AlertFormattedDate expirationDate;

    public ProxyAccessExpirationAlert(int patientIndex, String expirationDate) {
        // No DummyAlert exists, so super gets null and patientIndex, count, alertType and priority
        // are assigned afterwards; count is fixed at 1 and priority at the lowest int value.
        super(null);
        this.patientIndex = patientIndex;
        count = 1;
        alertType = AlertType.PROXY_ACCESS_EXPIRATION;
        priority = Integer.MIN_VALUE;
        this.expirationDate = AlertFormattedDate.fromFormattedDate(expirationDate);
    }

    @Override
    public IWPFormattedDate getExpirationDate() {
        return expirationDate;
    }

    @Override
    public String getDisplayString(Context context) {
        // Format arguments are the patient nickname and the expiration date text, in that order.
        return context.getString(R.string.wp_alert_proxyaccessexpiration, getPatientAccess().getNickname(), getExpirationDate().getFormattedDate());
    }

    @Override
    public Intent getActivityIntent(Context context) {
        return null;
    }

    @Override
    public int getIconResId() {
        return R.drawable.wp_alert_access_expiry;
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
