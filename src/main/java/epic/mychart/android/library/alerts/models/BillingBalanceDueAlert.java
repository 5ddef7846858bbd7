/*
 * Wraps a billing balance-due alert, copying the amount due, account id and an overdue flag out of
 * the alert data when constructed. The row text chooses between an overdue and a regular plural
 * string. Springboard visibility combines the session's proxy state, the web billing setting and
 * whether this alert's patient index is a proxy index.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPBillingBalanceDueAlert;
import epic.mychart.android.library.billing.BillingUtil;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

public class BillingBalanceDueAlert extends BaseAlert implements IWPBillingBalanceDueAlert {
    private String balanceDue;
    private Boolean isOverdue;
    private String accountId;

    public BillingBalanceDueAlert(DummyAlert dummyAlert) {
        super(dummyAlert);
        balanceDue = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.AMOUNT_DUE);
        accountId = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.ACCOUNT);
        // Any non-empty value in the overdue field sets the flag, whatever its text; a missing or
        // empty field leaves it false.
        isOverdue = !TextHelper.isNullOrEmpty(dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.IS_OVERDUE));
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_billing;
    }

    @Override
    public String getBalanceDue() {
        return balanceDue;
    }

    @Override
    public boolean getIsOverdue() {
        return isOverdue;
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();
        // Only a single alert is blanked when the account id or the balance is missing; with count
        // 2 the plural text is built even if those values are empty.
        if (count == 1 && (TextHelper.isNullOrEmpty(getAccountId()) || (TextHelper.isNullOrEmpty(getBalanceDue())))) {
            return "";
        } else if (getIsOverdue()) {
            return TextHelper.getRtlAwareQuantityString(context, R.plurals.wp_alert_billingbalancedue_overdue, count, getBalanceDue(), getAccountId(), count);
        } else {
            return TextHelper.getRtlAwareQuantityString(context, R.plurals.wp_alert_billingbalancedue, count, getBalanceDue(), getAccountId(), count);
        }
    }

    @Override
    public Intent getActivityIntent(Context context) {
        return BillingUtil.getBillingIntent(context, this);
    }

    @Override
    protected boolean isSpringboardHidden() {
        boolean isProxyPatient = Session.isUserProxy();
        if (isProxyPatient) {
            return true;
        }

        // After the proxy-user check, the alert is hidden only when web billing is disabled and
        // the patient index is a proxy index. For example, with billing off for the user's own,
        // non-proxy index the alert is still shown.
        return !(BillingUtil.isWebBillingEnabled() || !Session.isProxyIndex(getPatientIndex()));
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
