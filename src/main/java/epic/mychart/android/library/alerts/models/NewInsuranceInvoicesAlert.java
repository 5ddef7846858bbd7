package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo.AlertDataField;
import epic.mychart.android.library.api.alerts.IWPNewInsuranceInvoicesAlert;
import epic.mychart.android.library.premiumbilling.WebPremiumBillingActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * Premium billing invoice alert.
 */
public class NewInsuranceInvoicesAlert extends BaseAlert implements IWPNewInsuranceInvoicesAlert {
    private String accountId;

    /**
     * Premium billing invoice alert. The account ID comes from the alert's ACCOUNT field and may
     * be null.
     */
    public NewInsuranceInvoicesAlert(DummyAlert alert){
        super(alert);
        accountId = alert.getAlertInfo().getValue(AlertDataField.ACCOUNT);
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    @Override
    public String getDisplayString(Context context) {
        // A single invoice needs an account ID to be displayed
        if (getCount() == 1 && StringUtils.isNullOrEmpty(getAccountId())) {
            return "";
        }
        return context.getResources().getQuantityString(R.plurals.wp_alert_newinsuranceinvoice, getCount(), getAccountId(), getCount());
    }

    @Override
    public Intent getActivityIntent(Context context) {
        return WebPremiumBillingActivity.createIntent(context, this);
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_premium_billing;
    }

    /**
     * Returns a <code>Bitmap</code> that represents the springboard image for the alert.
     *
     * @return A <code>Bitmap</code> that represents the springboard image for the alert.
     */
    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.PREMIUM_BILLING.getBitmap();
    }

    /**
     * Returns a value that indicates whether the alert is hidden on the springboard.
     *
     * @return True if the alert is hidden on the springboard; otherwise, false.
     */
    @Override
    protected boolean isSpringboardHidden(){
        // Hidden whenever the server does not support premium billing.
        return !SpringboardFeature.PREMIUM_BILLING.isServerSupported();
    }

    /**
     * Returns a value that indicates whether the alert can be removed or dismissed.
     *
     * @return True if the alert can be removed or dismissed; otherwise, false.
     */
    @Override
    public boolean isRemovable() {
        return true;
    }

    /**
     * Determines whether or not this alert's view row should be clickable or not.
     *
     * @return True if the view row should be clickable.
     */
    @Override
    public boolean isClickable() {
        return true;
    }
}
