/*
 * Customises the preventive care web view in three ways: it re-runs the page's list controller
 * script when the fragment is shown again, it preloads the home page on refresh, and it turns
 * scheduling links into a native referral activity. The patient context is stored in the manager's
 * extras at construction and is read back only when a scheduling link is handled. firstLoadDone is
 * the only other state, and it changes only on the first onFragmentShown call.
 */
package com.brivitra.patientengagement.preventivecare;

import android.content.Context;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.PatientContext;

public class PreventiveCareWebViewFragmentManager extends MyChartWebViewFragmentManager {
    private static final String ARGS_KEY_PATIENT_CONTEXT = "PreventiveCareWebViewFragmentManager.ARGS_KEY_PATIENT_CONTEXT";

    private boolean firstLoadDone;

    /**
     * No-argument constructor; it stores no patient context in the extras, so handleUri reads
     * nothing for that key.
     */
    public PreventiveCareWebViewFragmentManager() {}

    public PreventiveCareWebViewFragmentManager(PatientContext patientContext) {
        getExtras().putParcelable(ARGS_KEY_PATIENT_CONTEXT, patientContext);
        firstLoadDone = false;
    }

    @Override
    public void onFragmentShown(MyChartWebViewFragment fragment) {
        // Reload the preventive care list each time the fragment is shown again after the first load.
        if (firstLoadDone) {
            StringBuilder jsBuilder = new StringBuilder();
            jsBuilder.append("_ = new Epic.PatientAccess.HealthAdvisories.HealthAdvisoriesController($afe.select(\"#hm-list-activity\"), \"\", true);");
            fragment.evaluateScript(jsBuilder.toString(), null);
        }
        else {
            // The first show follows the page's own initial load, so this call only records it and
            // runs no script.
            firstLoadDone = true;
        }
    }

    @Override
    public void refreshFragment(MyChartWebViewFragment fragment) {
        // The base refresh runs first. The home page is then preloaded only when the fragment
        // still has a context and the HomePage component is registered; if either is missing, the
        // preload is skipped silently.
        super.refreshFragment(fragment);

        IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        Context context = fragment.getContext();
        if(context != null && homePageAPI != null) {
            homePageAPI.preloadHomePage(context);
        }
    }

    @Override
    public boolean handleUri(MyChartWebViewFragment fragment, Uri uri, boolean isExternal) {
        // Links that the base manager handles take priority; only links it leaves unhandled reach
        // the scheduling check.
        if (super.handleUri(fragment, uri, isExternal)) {
            return true;
        }

        // The mode value is lower-cased before the comparison, so mode=Scheduling and
        // mode=SCHEDULING both match. Any other link falls through to return false so the caller
        // handles it.
        if (uri.getQueryParameterNames().contains("mode") && ("scheduling".equals(uri.getQueryParameter("mode").toLowerCase()))) {
            // Scheduling links open the MyChart referral intent and close this fragment.
            String rfvStr = uri.getQueryParameter("rfvId");
            // Only the topic is URI-encoded; rfvId is passed on exactly as read from the query.
            String topicStr = Uri.encode(uri.getQueryParameter("topic"));
            IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (myChartRefAPI != null) {
                PatientContext patientContext = getExtras().getParcelable(ARGS_KEY_PATIENT_CONTEXT);
                fragment.startActivity(myChartRefAPI.getRefIntent(patientContext, fragment.getContext(), rfvStr, topicStr, true));
                super.closeFragment(fragment);
            }
            // The link counts as handled even when the MyChartRef component is not registered; in
            // that case nothing opens and the fragment stays.
            return true;
        }

        return false;
    }
}
