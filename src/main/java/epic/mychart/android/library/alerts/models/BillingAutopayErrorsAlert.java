/*
 * Wraps a billing autopay-error alert, reading the account id and guarantor count from the alert's
 * data fields at construction and exposing them through the alert interface. The row text depends
 * on the shared alert count and the account id. The launch intent and springboard visibility
 * depend on the session's proxy state and whether web billing is enabled, and the alert is always
 * clickable and removable.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPBillingAutopayErrorsAlert;
import epic.mychart.android.library.billing.BillingUtil;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;

public class BillingAutopayErrorsAlert extends BaseAlert implements IWPBillingAutopayErrorsAlert {
    private String accountId;
    private Integer guarantorCount;

    public BillingAutopayErrorsAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
        accountId = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.ACCOUNT);
        // The raw field is parsed once here; "3" gives 3, while a missing value or text such as
        // "abc" or " 3" gives 1.
        guarantorCount = parseGuarantorCount(dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.GUARANTOR_COUNT));
    }

    // Falls back to 1 when the value is missing or not a number
    private static Integer parseGuarantorCount(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_billing;
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    @Override
    public Integer getGuarantorCount() {
        return guarantorCount;
    }

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();
        // A single alert needs an account id to be shown; with count 1 and no account id the row
        // text is empty, while any count above 1 is formatted even without one.
        if (count > 1 || !StringUtils.isNullOrEmpty(getAccountId())) {
            return context.getResources().getQuantityString(R.plurals.wp_alert_billingautopayerror, count, getAccountId(), count);
        }

        return "";
    }

    @Override
    public Intent getActivityIntent(Context context) {
        // Returns null when web billing is disabled, so there is no screen to open in that case.
        return (BillingUtil.isWebBillingEnabled()) ? BillingUtil.getBillingIntent(context, this) : null;
    }

    @Override
    protected boolean isSpringboardHidden() {
        if (Session.isUserProxy()) {
            return true;
        }

        return !BillingUtil.isWebBillingEnabled();
    }

    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    @Override
    public boolean isRemovable() {
        return true;
    }
}
