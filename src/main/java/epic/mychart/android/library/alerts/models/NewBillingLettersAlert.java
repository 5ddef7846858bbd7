package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertInfo.AlertDataField;
import epic.mychart.android.library.api.alerts.IWPNewBillingLettersAlert;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Alert model for new billing letters. It carries the account ID and the guarantor count.
 */
public class NewBillingLettersAlert extends BaseAlert implements IWPNewBillingLettersAlert {
    private String accountId;
    private Integer guarantorCount;

    /**
     * @param alert {@link DummyAlert} used to populate fields for the {@link NewBillingLettersAlert} object.
     */
    public NewBillingLettersAlert(DummyAlert alert) {
        super(alert);

        accountId = alert.getAlertInfo().getValue(AlertDataField.ACCOUNT);
        //Defaulting to 1 if null.
        if (alert.getAlertInfo().getValue(AlertDataField.GUARANTOR_COUNT) != null) {
            // Integer.valueOf throws NumberFormatException on a non-numeric value, so a malformed
            // count fails construction. Only a null value defaults to 1.
            guarantorCount = Integer.valueOf(alert.getAlertInfo().getValue(AlertDataField.GUARANTOR_COUNT));
        } else {
            guarantorCount = 1;
        }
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

        // Return "" if any of the needed fields are empty
        if (TextHelper.isNullOrEmpty(getAccountId()) || getGuarantorCount() == null) {
            return "";
        }

        // With several guarantors a non-plural string is used that shows the guarantor count and
        // the alert count instead of the account ID. For example, 3 guarantors and 2 letters pass
        // "3" and "2".
        if(getGuarantorCount() > 1) {
            return context.getResources().getString(R.string.wp_alert_newbillingletter_multiguarantor, Integer.toString(getGuarantorCount()), Integer.toString(count));
        }
        else {
            return context.getResources().getQuantityString(R.plurals.wp_alert_newbillingletter, count, getAccountId(), count);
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
        // No destination intent is produced, even though the row is clickable.
        return null;
    }

    @Override
    public int getIconResId() {
        return 0;
    }

    /**
     * Returns a value that indicates whether the alert is hidden on the springboard.
     *
     * @return True if the alert is hidden on the springboard; otherwise, false.
     */
    @Override
    protected boolean isSpringboardHidden() {
        return true;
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
