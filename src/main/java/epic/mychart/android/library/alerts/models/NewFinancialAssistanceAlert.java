package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.alerts.IWPNewFinancialAssistanceLettersAlert;
import epic.mychart.android.library.billing.BillingUtil;
import epic.mychart.android.library.billing.WebFinancialAssistanceActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;

/**
 * Alert model for new financial assistance letters.
 */
public class NewFinancialAssistanceAlert extends BaseAlert implements IWPNewFinancialAssistanceLettersAlert {

    /**
     * @param alert {@link DummyAlert} used to populate fields for the {@link NewFinancialAssistanceAlert} object.
     */
    public NewFinancialAssistanceAlert(DummyAlert alert) {
        super(alert);
    }

    /**
     * Method for getting the display string.
     * @param context Android context
     * @return String to display
     */
    @Override
    public String getDisplayString(Context context) {
        // The display logic is split into getDisplayText so the patient index and the self flag
        // can be supplied as parameters.
        return getDisplayText(context, getPatientIndex(), Session.getUser().isPatient());
    }

    /**
     * Returns the display text for the given patient.
     * @param context Android context
     * @param patientIndex index of the patient that the alert is related to
     * @param userIsSelf true if the user is self, false otherwise
     * @return String to display
     */
    protected String getDisplayText(Context context, int patientIndex, boolean userIsSelf){
        // A count of 0 produces an empty message instead of a zero-count plural.
        if(getCount() == 0){
            return "";
        } else if (patientIndex == 0 && userIsSelf) {
            return context.getResources().getQuantityString(R.plurals.wp_alert_newfaletter, getCount(), getCount());
        } else {
            return context.getResources().getQuantityString(R.plurals.wp_alert_newfaletter_pt, getCount() , getPatientAccess().getNickname(), getCount());
        }
    }

    /**
     * Returns a <code>Bitmap</code> that represents the springboard image for the alert.
     * @return A <code>Bitmap</code> that represents the springboard image for the alert.
     */
    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.BILLING_ACCOUNTS_LIST.getBitmap();
    }

    /**
     * Method for getting the icon res id
     * @return icon res id
     */
    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_billing;
    }

    /**
     * Returns a value that indicates whether the alert is hidden on the springboard.
     * @return True if the alert is hidden on the springboard; otherwise, false.
     */
    @Override
    protected boolean isSpringboardHidden() {
        // Always hidden for proxy users. Otherwise it is hidden whenever web billing is disabled.
        if(Session.isUserProxy()){
            return true;
        }
        return !BillingUtil.isWebBillingEnabled();
    }

    /**
     * Returns an <code>Intent</code> that corresponds to the alert's view.
     * @param context The calling <code>Context</code>.
     * @return An <code>Intent</code> that corresponds to the alert's view.
     */
    @Override
    public Intent getActivityIntent(Context context) {
        return WebFinancialAssistanceActivity.createIntent(context, getPatientIndex());
    }

    @Override
    public int getLettersCount() {
        return getCount();
    }

    /**
     * Returns a value that indicates whether the alert can be removed or dismissed.
     * @return True if the alert can be removed or dismissed; otherwise, false.
     */
    @Override
    public boolean isRemovable(){ return true; }

    /**
     * Determines whether or not this alert's view row should be clickable or not.
     *
     * @return
     *      True if the view row should be clickable.
     */
    @Override
    public boolean isClickable() {
        return true;
    }
}
