package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This is a subclass which allows displaying the AVS, visit details and notes as a web page.
 * </p>
 */

public class AppointmentAvsWebViewActivity extends JavaScriptWebViewActivity {

    /**
     * Reads the extras and loads the page that matches the Intent type set by the factory methods
     * below.
     */
    @Override
    protected void readIntentExtras(Intent intent) {
        // menuType is set before any loading so it applies whatever page type follows.
        this.menuType = MENU_CLOSE;
        title = getResources().getString(R.string.wp_after_visit_summary);

        loadingContainer = findViewById(R.id.Loading_Container);
        Bundle arguments = getIntent().getExtras();
        // All factory methods put extras in the Intent, so a missing bundle stops the activity
        // with an exception.
        if (arguments == null) {
            throw new RuntimeException("AppointmentAvsWebViewActivity onIntentReceive did not receive"
                    + " any extras. This activity needs information to be passed in via intent extras"
                    + " - such as csn and org info.");
        }
        String csn = arguments.getString("epic.mychart.android.library.appointmentAVS$AppointmentCSN");
        orgInfo = arguments.getParcelable("epic.mychart.android.library.appointmentAVS$AppointmentORG");

        List<Parameter> parameters = new ArrayList<>();
        boolean hideTabs = arguments.getBoolean("epic.mychart.android.library.appointmentAVS$AppointmentHIDETABS", false);
        String type = intent.getType();
        // Without a type nothing is loaded and only the title is set.
        if (StringUtils.isNullOrEmpty(type)) {
            return;
        }
        String submode = arguments.getString("AppointmentAvsWebViewActivity.submode", null);
        if (!StringUtils.isNullOrEmpty(submode)) {
            parameters.add(new Parameter("submode", submode));
        }

        // The summary, details and admissions pages need the csn and use the org's external flag
        // and id, so orgInfo must not be null for these types.
        if (TextUtils.equals(type, "avsvisitsummary")
                || TextUtils.equals(type, "avsvisitdetails")
                || TextUtils.equals(type, "admissionsavs")) {
            parameters.add(new Parameter("csn", csn));
            loadWebPageWithSession(type, parameters, true, orgInfo.isExternal(), orgInfo.getOrganizationId());

        } else if (TextUtils.equals(type, "dxrvisits")) {
            title = getResources().getString(R.string.wp_visit_details);
            String refId = arguments.getString("epic.mychart.android.library.appointmentAVS$AppointmentREF");
            parameters.add(new Parameter("dxoID", orgInfo.getOrganizationId()));
            parameters.add(new Parameter("refID", refId));
            loadWebPage("dxrvisits", parameters, true);

        } else if (type.equals("notes") || type.equals("admissionsnotes")) {
            parameters.add(new Parameter("csn", csn));
            if (hideTabs) {
                // Tabs are hidden only for the notes pages, and only when the hide tabs extra is
                // true.
                parameters.add(new Parameter("hidetabs", "1"));
            }
            loadWebPageWithSession(type, parameters, true, orgInfo.isExternal(), orgInfo.getOrganizationId());
        }
    }

    @Override
    protected void initWebView() {
        // The title is chosen in readIntentExtras, so this depends on that method running first.
        this.setTitle(title);
    }

    //*************************/
    // Intent Definition Section
    //*************************/

    /**
     * Sets up the long AVS for a specified appointment as a web page.
     *
     * @param context       Context from which the AVS should be made
     * @param csn           csn code for the avs of the appointment
     * @param orgInfo       appointement organization info for the avs
     * @param isAdmission   boolean to indicate if the visit is a past admission or appointment
     * @param isClinicalInfoAvailable boolean indicating whether clinical information (Summary or Details) is available
     *                                and if that information should be on the AVS page
     * @param submode       String contining the submode of initial page to load
     *
     * @return Intent to launch the AVS web page
     */
    public static Intent makeAvsVisitIntent(Context context, String csn, OrganizationInfo orgInfo, boolean isAdmission, boolean isClinicalInfoAvailable, String submode) {
        Intent intent = new Intent(context, AppointmentAvsWebViewActivity.class);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentCSN", csn);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentORG", orgInfo);

        // Admissions always use the admissions page; otherwise the clinical info flag chooses
        // between the summary and details pages.
        if (isAdmission) {
            intent.setType("admissionsavs");
        } else {
            if (isClinicalInfoAvailable) {
                intent.setType("avsvisitsummary");
            } else {
                intent.setType("avsvisitdetails");
            }
        }
        // An empty submode is left out so no empty parameter is sent.
        if (!StringUtils.isNullOrEmpty(submode)) {
            intent.putExtra("AppointmentAvsWebViewActivity.submode", submode);
        }
        return intent;
    }

    /**
     * Constructs the intent necessary to start a web page that displays the details for a visit
     *
     * @param context    Context from which the Intent should be made
     * @param refId      refId code for the particular visit
     * @param orgInfo   appointment organization info for the visit
     *
     * @return Intent to launch visit details web page
     */
    public static Intent makeVisitDetailsIntent(Context context, String refId, OrganizationInfo orgInfo) {
        Intent intent = new Intent(context, AppointmentAvsWebViewActivity.class);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentREF", refId);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentORG", orgInfo);
        intent.setType("dxrvisits");
        return intent;
    }

    /**
     * Constructs the intent necessary to start a web page that displays the notes for a visit
     *
     * @param context        Context from which the Intent should be made
     * @param csn            csn code for the particular visit
     * @param orgInfo        appointment organization info for the visit
     * @param isAdmission   boolean to indicate if the visit is a past admission or appointment
     *
     * @return Intent to launch visit notes web page
     */
    public static Intent makeNotesIntent(Context context, String csn, OrganizationInfo orgInfo, boolean isAdmission) {
        Intent intent = new Intent(context, AppointmentAvsWebViewActivity.class);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentCSN", csn);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentORG", orgInfo);

        if (isAdmission) {
            intent.setType("admissionsnotes");
        } else {
            intent.setType("notes");
        }
        return intent;
    }

    /**
     * Constructs the intent necessary to start a web page that displays the notes for a visit
     *
     * @param context       Context from which the Intent should be made
     * @param csn           csn code for the particular visit
     * @param orgInfo       appointment organization info for the visit
     * @param hideTabs      boolean that indicates whether the web page should hide the tabs
     * @param isAdmission   boolean to indicate if the visit is a past admission or appointment
     *
     * @return Intent to launch visit notes web page
     */
    public static Intent makeHideTabsIntent(Context context, String csn, OrganizationInfo orgInfo, boolean hideTabs, boolean isAdmission) {

        // Builds on the notes Intent, so the type is still notes or admissionsnotes, which are the
        // only types that read the hide tabs extra.
        Intent intent = makeNotesIntent(context, csn, orgInfo, isAdmission);
        intent.putExtra("epic.mychart.android.library.appointmentAVS$AppointmentHIDETABS", hideTabs);
        return intent;
    }

}
