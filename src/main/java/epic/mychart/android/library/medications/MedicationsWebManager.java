/*
 * Routes URIs loaded in the medications web view, using a start flag shared by handleUri and
 * onFragmentResumed. Until a URI carries moworkflow=start, ordinary pages return false. After
 * that, every non-start URI that no earlier case matches opens in a separate
 * CustomWebViewActivity. Completion or logout URIs request a workflow close, mode=provider opens
 * provider details, and /Community/Manage opens account management; each of these is checked
 * before the start flag.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.net.Uri;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customactivities.CustomWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Set;

/**
 * Controls how the medications web view responds to navigation within the web view.
 */
public class MedicationsWebManager extends MyChartWebViewFragmentManager {

    /**
     * A boolean value that indicates whether the WebView has sent the indication that it's
     * beginning the workflow. We do not want to handle user's navigation away from workflow
     * pages until the start of workflow is indicated.
     */
    private boolean startSeen = false;

    @Override
    public void onFragmentResumed(MyChartWebViewFragment fragment) {
        super.onFragmentResumed(fragment);
        // Clearing the flag on resume means a fresh moworkflow=start is needed before pages are
        // redirected again.
        startSeen = false;
    }

    @Override
    public boolean handleUri(MyChartWebViewFragment fragment, Uri uri, boolean isExternal) {
        // The value is empty rather than null when absent, so the case-insensitive comparisons
        // below simply fail to match.
        String workflow = "";
        Set<String> keys = uri.getQueryParameterNames();
        if (keys.contains("moworkflow")) {
            workflow = uri.getQueryParameter("moworkflow");
            if (workflow != null) {
                workflow = workflow.toLowerCase(); // lowercase for easier comparison
            }
        }

        String mode = null;
        // Lowercasing makes the provider test case-insensitive, and the lowercased value is what
        // is passed on as the new mode.
        if (keys.contains("mode")){
            mode = uri.getQueryParameter("mode");
            if(mode != null) {
                mode = mode.toLowerCase();
            }
        }
        // If the workflow is finishing or the user logged out, close the workflow
        if ("completeandclose".equalsIgnoreCase(workflow)
                || uri.toString().contains("/Home/Logout")
                || uri.toString().contains("bye.asp")) {
            onWorkflowCloseRequested(fragment);
            startSeen = false;
            return false;
        }
        else if ("provider".equals(mode)) {

            ArrayList<Parameter> siteParams = new ArrayList<>();
            try {
                if (uri.getQueryParameter("widgetmode") != null) {
                    siteParams.add(new Parameter("widgetmode", URLEncoder.encode(uri.getQueryParameter("widgetmode"), "UTF-8")));
                }
                if (uri.getQueryParameter("id") != null) {
                    siteParams.add(new Parameter("id", URLEncoder.encode(uri.getQueryParameter("id"), "UTF-8")));
                }
            } catch (UnsupportedEncodingException ignore) {
            }

            MyChartWebArgs oldArgs = fragment.getArgs();
            if (oldArgs != null) {
                PEOrganizationInfo info = fragment.getOrganizationInfo();
                // A missing organization falls back to a default PEOrganizationInfo, so the
                // provider screen still opens whenever args exist.
                if (info == null) {
                    info = new PEOrganizationInfo();
                }
                MyChartWebArgs newArgs = new MyChartWebArgs(oldArgs.getUserContext(), oldArgs.getPatientContext(), mode, siteParams, info);
                MyChartWebViewFragment newFragment = MyChartWebViewFragment.newInstanceWithOptions(newArgs, null, fragment.getString(R.string.wp_medications_provider_details), MyChartWebViewFragment.ButtonStyle.CLOSE);
                Context context = fragment.getContext();
                fragment.startActivity(ComponentActivity.makeIntent(context, newFragment));
            }
            return true;
        }
        else if (uri.toString().contains("/Community/Manage")) {
            Context context = fragment.getContext();
            fragment.startActivity(WebCommunityManageMyAccountsActivity.createIntent(context));
            return true;
        }
        else if (startSeen && !"start".equalsIgnoreCase(workflow)) {
            // Once the workflow has started, open further pages in a separate web view activity
            Context context = fragment.getContext();
            fragment.startActivity(CustomWebViewActivity.createIntent(context, uri.toString(),
                    fragment.getAllowedHosts(),
                    SpringboardFeature.MEDICATIONS_LIST.getName(context), isExternal));
            return true;
        }
        else if ("start".equalsIgnoreCase(workflow)) {
            startSeen = true;
        }
        return false;
    }
}
