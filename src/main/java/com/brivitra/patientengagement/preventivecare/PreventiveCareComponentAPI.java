/*
 * Supplies the preventive care screen as a web view fragment that loads the "preventivecare" page
 * for a patient, with a close button and a title chosen per organization.
 */
package com.brivitra.patientengagement.preventivecare;

import android.content.Context;

import com.brivitra.patientengagement.core.component.IPreventiveCareComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public class PreventiveCareComponentAPI implements IPreventiveCareComponentAPI {

    @Override
    public MyChartWebViewFragment getPreventiveCareFragment(PatientContext patientContext, Context context) {
        // The same patient context fills both context slots of MyChartWebArgs and is also handed
        // to the manager, which needs it later to build referral intents for scheduling links.
        return MyChartWebViewFragment.newInstanceWithOptions(new MyChartWebArgs(patientContext, patientContext, "preventivecare", null), new PreventiveCareWebViewFragmentManager(patientContext), getTitle(context), MyChartWebViewFragment.ButtonStyle.CLOSE);
    }

    /**
     * Prefers the organization's PreventiveCare custom string, and falls back to the
     * wp_preventivecare_activity_title resource when there is no organization context or
     * organization, or when that string is null or empty.
     */
    private String getTitle(Context context) {
        String title = "";
        if(ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            title = ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(context, IPEOrganization.OrganizationCustomString.PreventiveCare);
        }

        if(StringUtils.isNullOrEmpty(title)) {
            title = context.getResources().getString(R.string.wp_preventivecare_activity_title);
        }

        return title;
    }
}
