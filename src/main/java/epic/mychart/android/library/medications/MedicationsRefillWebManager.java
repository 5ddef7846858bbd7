/*
 * Routes URIs navigated to in the medication refill web view. A mode=provider query opens a
 * provider-details web view in a new ComponentActivity. An orgID query opens that organization's
 * medications list, which another MedicationsRefillWebManager manages, so the same routing repeats
 * there. A URL containing /Community/UpdateData opens account management, and anything else goes
 * to the superclass. closeFragment broadcasts completion before delegating to the superclass.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.mychartweb.Parameter;

import epic.mychart.android.library.R;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.CommunityUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Controls how the medication refill web view responds to navigation within the web view.
 */
public class MedicationsRefillWebManager extends MyChartWebViewFragmentManager {

    /**
     * Order matters: mode=provider is tested before orgID, which is tested before the UpdateData
     * path, and each of these branches returns true even when it opens nothing.
     */
    @Override
    public boolean handleUri(MyChartWebViewFragment fragment, Uri uri, boolean isExternal) {
        Set<String> keys = uri.getQueryParameterNames();
        if(keys == null){
            keys = new HashSet<>();
        }
        // The value is lowercased only for this test, so "Provider" also matches, while the
        // original casing is what gets passed on as the new mode.
        if(keys.contains("mode") && "provider".equals(uri.getQueryParameter("mode").toLowerCase())){

            ArrayList<Parameter> siteParams = new ArrayList<Parameter>();
            try {
                if (uri.getQueryParameter("widgetmode") != null) {
                    // getQueryParameter returns decoded values, so they are re-encoded here; e.g.
                    // id "a b" is stored as "a+b".
                    siteParams.add(new Parameter("widgetmode",URLEncoder.encode(uri.getQueryParameter("widgetmode"), "UTF-8")));
                }
                if (uri.getQueryParameter("id") != null) {
                    siteParams.add(new Parameter("id",URLEncoder.encode(uri.getQueryParameter("id"), "UTF-8")));
                }
            }catch (UnsupportedEncodingException ignore){}

            // Without args there is no user or patient context to copy, so nothing opens. The same
            // holds when organization info is null below, and true is returned either way.
            MyChartWebArgs oldArgs = fragment.getArgs();
            if(oldArgs == null)
            {
                return true;
            }
            PEOrganizationInfo info = fragment.getOrganizationInfo();
            String mode = uri.getQueryParameter("mode");

            if(info != null && mode != null) {
                MyChartWebArgs newArgs = new MyChartWebArgs(oldArgs.getUserContext(), oldArgs.getPatientContext(), mode,siteParams, info);
                MyChartWebViewFragment newFragment = MyChartWebViewFragment.newInstanceWithOptions(newArgs,null,fragment.getString(R.string.wp_medications_provider_details), MyChartWebViewFragment.ButtonStyle.CLOSE);
                Context context = fragment.getContext();
                fragment.startActivity(ComponentActivity.makeIntent(context, newFragment));
            }
            return true;
        }
        else if(keys.contains("orgID")) {

            // getQueryParameter decodes '+' as a space, so spaces are turned back into '+' to
            // restore the ID; e.g. "ab cd" becomes "ab+cd".
            String id = uri.getQueryParameter("orgID");
            if (id != null && id.contains(" ")) {
                id = id.replace(' ', '+');
            }
            // Name and logo stay empty when absent; the name is also used as the new screen's
            // title.
            String name = "";
            String logoUrl = "";
            if(keys.contains("orgName")) {
                name = uri.getQueryParameter("orgName");
            }

            if(keys.contains("orgLogo")) {
                logoUrl = uri.getQueryParameter("orgLogo");
            }

            ArrayList<Parameter> siteParams = new ArrayList<Parameter>();
            try {
                siteParams.add(new Parameter("rx","1"));
                siteParams.add(new Parameter("mode","medslist"));
                siteParams.add(new Parameter("context","5"));
                // Unlike the provider branch, this value is added as decoded, without
                // URL-encoding.
                siteParams.add(new Parameter("selectedPrescriptionIDs",uri.getQueryParameter("selectedPrescriptionIDs")));
            }catch (Exception ignored){}

            MyChartWebArgs oldArgs = fragment.getArgs();
            if(oldArgs == null)
            {
                return true;
            }
            PEOrganizationInfo info = new PEOrganizationInfo(id,name,logoUrl,0,true);
            MyChartWebArgs newArgs = new MyChartWebArgs(oldArgs.getUserContext(), oldArgs.getPatientContext(), "custommode",siteParams, info);
            MyChartWebViewFragment newFragment = MyChartWebViewFragment.newInstanceWithOptions(newArgs,new MedicationsRefillWebManager(),name, MyChartWebViewFragment.ButtonStyle.CLOSE);
            Context context = fragment.getContext();
            fragment.startActivity(ComponentActivity.makeIntent(context, newFragment));
            return true;
        }
        else if (uri.toString().contains("/Community/UpdateData")) {
            Context context = fragment.getContext();
            fragment.startActivity(CommunityUtil.getManageAccountsIntent(context, IH2GManageMyAccountComponentAPI.CommunityUpdateContext.MEDICATION));
            return true;
        }
        else {
            // Only URIs matching none of the cases above reach the superclass, which decides the
            // result.
            return super.handleUri(fragment, uri, isExternal);
        }
    }

    @Override
    public void closeFragment(MyChartWebViewFragment fragment) {
        // The broadcast needs a context, so a detached fragment skips it; super.closeFragment runs
        // either way.
        if (fragment.getContext() != null) {
            // Send broadcast that the Community medication refill workflow is complete.
            Intent completeIntent = new Intent("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE");
            LocalBroadcastManager.getInstance(fragment.getContext()).sendBroadcast(completeIntent);
        }

        super.closeFragment(fragment);
    }
}
