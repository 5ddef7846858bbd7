/*
 * Models an outpatient lab result alert: the constructor reads a lab name, a formatted date and a
 * lab id from the DummyAlert, and both the text and the navigation depend on those values and the
 * alert count. getDisplayString chooses between detailed and count-only plural wording, adding the
 * patient nickname for proxy access. getActivityIntent tries three routes in order: the single
 * result detail screen, the test results component screen, then an error dialog with a null
 * return.
 */
package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPOutpatientLabsAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

public class OutpatientLabsAlert extends BaseAlert implements IWPOutpatientLabsAlert {

    private String labName;
    private AlertFormattedDate labDate;
    private String labId;

    public OutpatientLabsAlert(Context context, DummyAlert dummyAlert) {
        super(dummyAlert);
        labName = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.NAME);
        // A null labDate is treated in getDisplayString the same as an empty lab name.
        labDate = AlertFormattedDate.forAlertWithOptions(context, dummyAlert, true);
        String key = dummyAlert.getAlertInfo().getValue(AlertInfo.AlertDataField.KEY);
        if (!TextHelper.isNullOrEmpty(key)) {
            // The lab ID is the first '^'-separated part of the key
            String[] keySplit = key.split("\\^");
            // split drops trailing empty strings, so a key of "^" yields an empty array and labId
            // stays null; "123^9" yields "123", and "^9" yields an empty string.
            if (keySplit.length > 0) {
                labId = keySplit[0];
            }
        }
    }

    @Override
    public String getLabName() {
        return labName;
    }

    @Override
    public IWPFormattedDate getLabDate() {
        return labDate;
    }

    @Override
    public String getLabId() {
        return labId;
    }

    @Override
    public String getDisplayString(Context context) {
        int count = getCount();

        // Detailed wording needs both a lab name and a date. Example: count 1, name present, date
        // null, not proxy gives wp_alert_labs_2010 with quantity 1 and argument 1.
        if (StringUtils.isNullOrEmpty(getLabName()) || getLabDate() == null) {
            if (CurrencyFormatter.isProxy(getPatientAccess())) {
                return context.getResources().getQuantityString(R.plurals.wp_alert_labs_pt_2010, count, getPatientAccess().getNickname(), count);
            }

            return context.getResources().getQuantityString(R.plurals.wp_alert_labs_2010, count, count);
        }

        // With proxy access the nickname is prepended, so the argument order is nickname, lab
        // name, date, count.
        if (CurrencyFormatter.isProxy(getPatientAccess())) {
            return context.getResources().getQuantityString(R.plurals.wp_alert_labs_pt, count, getPatientAccess().getNickname(), getLabName(), getLabDate(), count);
        }

        return context.getResources().getQuantityString(R.plurals.wp_alert_labs, count, getLabName(), getLabDate(), count);
    }

    @Override
    public Intent getActivityIntent(Context context) {
        Intent intent = null;

        // Only a single result can be opened directly by lab id; a null intent from that factory
        // also falls through to the component route.
        if (getCount() == 1) {
            intent = TestResultDetailActivity.createIntent(context, getPatientIndex(), getLabId());
        }

        if (intent == null) {
            ITestResultsComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (componentAPI != null) {
                // The component screen is used only when the test results component API exists, a
                // patient context is found for the current session server, user and patient
                // access, and review access is ACCESS_ALLOWED.
                PatientContext patientContext = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), getPatientAccess());
                if (patientContext != null && componentAPI.getTestResultsReviewAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                    intent = ComponentActivity.makeIntent(context, componentAPI.getTestResultsFragment(patientContext, SpringboardFeature.TEST_RESULTS_LIST.getName(context)));
                }
            }
        }

        // When every route fails, the user is shown a not-supported dialog here, and the caller
        // still receives null.
        if (intent == null) {
            DialogHelper.showAlert(context, context.getString(R.string.wp_messagebody_unavailable_alert_title), context.getString(R.string.wp_deeplink_notsupported));
        }

        return intent;
    }

    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_testresults;
    }

    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.TEST_RESULTS_LIST.getBitmap();
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    @Override
    protected boolean isSpringboardHidden() {
        return false;
    }
}
