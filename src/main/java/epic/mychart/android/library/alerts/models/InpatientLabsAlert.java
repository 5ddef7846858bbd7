package epic.mychart.android.library.alerts.models;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertFormattedDate;
import epic.mychart.android.library.alerts.AlertInfo.AlertDataField;
import epic.mychart.android.library.api.alerts.IWPFormattedDate;
import epic.mychart.android.library.api.alerts.IWPInpatientLabsAlert;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Alert model for new inpatient lab results. With one result it opens that result directly; with
 * several it opens an encounter or patient test results list through the test results component.
 */
public class InpatientLabsAlert extends BaseAlert implements IWPInpatientLabsAlert {
    private String labName;
    private AlertFormattedDate labDate;
    private final int encounterAlertCount;
    private final String encounterCsn;
    private String labId;

    public InpatientLabsAlert(Context context, DummyAlert alert) {
        super(alert);
        labName = alert.getAlertInfo().getValue(AlertDataField.NAME);
        labDate = AlertFormattedDate.forAlertWithOptions(context, alert, true);
        encounterCsn = alert.getAlertInfo().getValue(AlertDataField.NOW_ENCOUNTER_CSN);
        // A missing or unparseable count becomes 0 rather than failing construction.
        encounterAlertCount = TextHelper.parseIntOrDefault(alert.getAlertInfo().getValue(AlertDataField.NUMBER_OF_ENCOUNTER_ALERTS),
                                                           0);
        String key = alert.getAlertInfo().getValue(AlertDataField.KEY);
        if (!TextHelper.isNullOrEmpty(key)) {
            // The key is caret-delimited and only its first field is kept as the lab ID. For
            // example "123^abc" gives "123". A null or empty key leaves labId null.
            String[] comps = key.split("\\^");
            if (comps.length > 0) {
                labId = comps[0];
            }
        }
    }

    /**
     * Returns the name of the patient's lab.
     * @return A <code>String</code> that represents the name of the patient's lab.
     */
    @Override
    public String getLabName() {
        return labName;
    }

    /**
     * Returns the date associated with the lab.
     * @return An <code>AlertFormattedDate</code> that represents the date associated with the lab.
     */
    @Override
    public IWPFormattedDate getLabDate() { return labDate; }

    @Override
    public String getLabId() {
        return labId;
    }

    /**
     * Returns a <code>String</code> that represents a formatted message for the alert.
     * @param context The calling <code>Context</code>, from which string resources can be
     *                obtained.
     * @return A <code>String</code> that formats the alert's message.
     */
    @Override
    public String getDisplayString(Context context) {
        // The count is read before the field checks because both the plural choice and the message
        // text use it.
        int count = getCount();

        // Return "" if any of the needed fields are empty
        if (TextHelper.isNullOrEmpty(getLabName()) || getLabDate() == null) {
            return "";
        }

        // Proxy patients get a variant that names the patient by nickname. The count is passed
        // once to pick the plural and again as the format argument.
        return CurrencyFormatter.isProxy(getPatientAccess()) ?
                context.getResources().getQuantityString(R.plurals.wp_alert_inpatientlabs_pt,
                                                         count,
                                                         getPatientAccess().getNickname(),
                                                         getLabName(),
                                                         getLabDate(),
                                                         count)
                : context.getResources().getQuantityString(R.plurals.wp_alert_inpatientlabs, count, getLabName(), getLabDate(), count);
    }

    /**
     * Returns a <code>Bitmap</code> that represents the springboard image for the alert.
     * @return A <code>Bitmap</code> that represents the springboard image for the alert.
     */
    @Override
    public Bitmap getBitmap() {
        return SpringboardFeature.TEST_RESULTS_LIST.getBitmap();
    }

    @Override
    public int getEncounterCount() {
        return encounterAlertCount;
    }

    /**
     * Returns the resource ID of the default icon for the alert.
     *
     * @return The drawable resource ID of the alert's icon.
     */
    @Override
    public int getIconResId() {
        return R.drawable.branding_springboard_testresults;
    }

    /**
     * Returns a value that indicates whether the alert is hidden on the springboard.
     * @return True if the alert is hidden on the springboard; otherwise, false.
     */
    @Override
    protected boolean isSpringboardHidden() {
        return false;
    }

    /**
     * Returns a value that indicates whether the alert can be removed or dismissed.
     * @return True if the alert can be removed or dismissed; otherwise, false.
     */
    @Override
    public boolean isRemovable() {
        return false;
    }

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

    @Override
    public Intent getActivityIntent(Context context) {
        Intent intent = null;

        // A single result can be opened directly by its lab ID. Any other count, including 0, goes
        // to a results list.
        if (getCount() == 1) {
            return TestResultDetailActivity.createIntent(context,
                                                         getPatientIndex(),
                                                         getLabId());
        } else {
            // The component may be unavailable. In that case intent stays null and the dialog
            // below is shown.
            ITestResultsComponentAPI componentAPI = ComponentAPIProvider.getInstance()
                                                                               .getComponentAPI(
                                                        ComponentAPIKey.TestResults,
                                                        ITestResultsComponentAPI.class);
            if (componentAPI != null) {
                BedsideContext bedsideContext = ContextProvider.getInstance()
                                                               .getBedsideContext(Session.getServer(),
                                                                                  Session.getUser(),
                                                                                  getPatientAccess(),
                                                                                  encounterCsn);
                PatientContext patientContext = ContextProvider.getInstance()
                                                               .getPatientContext(Session.getServer(),
                                                                                  Session.getUser(),
                                                                                  getPatientAccess());
                // Encounter-scoped access, using the CSN, is checked first. Access to the
                // patient-wide results list is only tried if it is denied.
                if (componentAPI.getTestResultsAccess(bedsideContext) ==
                    ComponentAccessResult.ACCESS_ALLOWED) {
                    intent = ComponentActivity.makeIntent(context, componentAPI.getEncounterTestResultsFragment(
                            bedsideContext,
                            SpringboardFeature.TEST_RESULTS_LIST.getName(context)));
                } else if (componentAPI.getTestResultsReviewAccess(patientContext) ==
                           ComponentAccessResult.ACCESS_ALLOWED) {
                    intent = ComponentActivity.makeIntent(context, componentAPI.getTestResultsFragment(patientContext,
                                                                                      SpringboardFeature.TEST_RESULTS_LIST.getName(context)));
                }
            }
        }

        // Every path that produces no intent shows a "not supported" dialog before returning null.
        // Callers still receive null and must handle it.
        if (intent == null) {
            DialogHelper.showAlert(context,
                                   context.getString(R.string.wp_messagebody_unavailable_alert_title), context.getString(R.string.wp_deeplink_notsupported));
        }

        return intent;
    }
}
