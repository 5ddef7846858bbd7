package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo.AlertDataField;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPNewBillingStatementsAlert;
import epic.mychart.android.library.billing.BillingUtil;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Alert model for new billing statements. The formatted statement date, account ID and guarantor
 * count are read when the alert is constructed.
 */
public class NewBillingStatementsAlert extends BaseAlert implements IWPNewBillingStatementsAlert {
    private AlertFormattedDate statementDate;
    private String accountId;
    /**
     * This is a primitive int, so getGuarantorCount() boxes it and never returns null.
     */
    private int guarantorCount;

    /**
     * @return A {@link IWPFormattedDate} that represents the statement date for the alert.
     */
    @Override
    public IWPFormattedDate getStatementDate() {
        return getStatementFormattedDate();
    }

    /**
     * @param alert {@link DummyAlert} used to populate fields for the {@link NewBillingStatementsAlert} object.
     */
    public NewBillingStatementsAlert(Context context, DummyAlert alert) {
        super(alert);

        accountId = alert.getAlertInfo().getValue(AlertDataField.ACCOUNT);
        statementDate = AlertFormattedDate.forAlert(context, alert);
        //Defaulting to 1 if null.
        if (alert.getAlertInfo().getValue(AlertDataField.GUARANTOR_COUNT) != null) {
            // A non-numeric guarantor count throws NumberFormatException here. Only a null value
            // falls back to 1.
            guarantorCount = Integer.valueOf(alert.getAlertInfo().getValue(AlertDataField.GUARANTOR_COUNT));
        } else {
            guarantorCount = 1;
        }
    }

    /**
     * @return An <code>AlertFormattedDate</code> that represents the statement date for the alert.
     */
    public AlertFormattedDate getStatementFormattedDate() {
        return statementDate;
    }

    /**
     * @return An <code>Integer</code> that indicates how many guarantors are associated with the billing account.  Defaults to 1.
     */
    @Override
    public Integer getGuarantorCount() {
        return guarantorCount;
    }

    /**
     * Returns the account ID for this alert.
     *
     * @return An <code>String</code> that represents the account ID for this alert.
     */
    @Override
    public String getAccountId() {
        return accountId;
    }

    /**
     * Returns a <code>String</code> that represents a formatted message for the alert.
     *
     * @param context The calling <code>Context</code>, from which string resources can be obtained.
     * @return A <code>String</code> that formats the alert's message.
     */
    @Override
    public String getDisplayString(Context context) {
        int count = getCount();

        // Fall back to the generic string if the account or date is missing and there is a single guarantor
        if (!TextHelper.isNullOrEmpty(getAccountId()) && getStatementFormattedDate() != null
                || getGuarantorCount() > 1) {
            if (getGuarantorCount() > 1) {
                return context.getResources().getString(R.string.wp_alerts_newstatement_multiguarantor, Integer.toString(getGuarantorCount()),  Integer.toString(count));
            }
            else {
                // Reached only with a single guarantor, where the first condition guarantees a
                // non-empty account ID and a non-null date.
                return context.getResources().getQuantityString(R.plurals.wp_alerts_newstatement, count, getStatementFormattedDate(), getAccountId(), count);
            }
        } else {
            return context.getResources().getString(R.string.wp_alerts_newstatement_2010);
        }
    }

    /**
     * Returns a <code>Bitmap</code> that represents the springboard image for the alert.
     *
     * @return A <code>Bitmap</code> that represents the springboard image for the alert.
     */
    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    /**
     * Returns an <code>Intent</code> that corresponds to the alert's view.
     *
     * @param context The calling <code>Context</code>.
     * @return An <code>Intent</code> that corresponds to the alert's view.
     */
    @Override
    public Intent getActivityIntent(Context context) {
        return BillingUtil.getBillingIntent(context, this);
    }

    /**
     * Returns the resource ID of the default icon for the alert.
     *
     * @return The drawable resource ID of the alert's icon.
     */
    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_billing;
    }

    /**
     * Returns a value that indicates whether the alert is hidden on the springboard.
     *
     * @return True if the alert is hidden on the springboard; otherwise, false.
     */
    @Override
    protected boolean isSpringboardHidden() {
        // Hidden for every proxy user. It is also hidden for proxy patient indexes when web
        // billing is disabled.
        if (Session.isUserProxy() || (!BillingUtil.isWebBillingEnabled() && Session.isProxyIndex(getPatientIndex()))) {
            return true;
        }
        return false;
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
        return false;
    }
}
