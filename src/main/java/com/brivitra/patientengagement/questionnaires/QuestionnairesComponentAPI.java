/*
 * Decides whether the current patient may open questionnaires, and builds the web view fragment
 * that shows them. getQuestionnairesAccess runs getAccessResult, which checks the session, then
 * patient security, then server support, and reports the first failure. Both fragment builders
 * wrap a MyChartWebArgs in a MyChartWebViewFragment with a QuestionnairesWebViewFragmentManager, a
 * title from getQuestionnairesTitle and the finish-later button style. They differ in the web
 * target: one opens the Questionnaires page, the other a handleepichttp target that carries the
 * given epichttp value.
 */
package com.brivitra.patientengagement.questionnaires;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.ArrayList;

public class QuestionnairesComponentAPI implements IQuestionnairesComponentAPI {

    @Override
    public ComponentAccessResult getQuestionnairesAccess(PatientContext patientContext) {
        // Passes false for isBedside, so only the general and history questionnaire security
        // points decide the security check.
        return getAccessResult(patientContext, false);
    }

    @Override
    public Fragment getQuestionnairesFragment(PatientContext patientContext, Context context) {
        // The patient context fills both of the first two arguments, Questionnaires names the web
        // target, and no extra parameters are sent.
        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, "Questionnaires", null);
        MyChartWebViewFragment webViewFragment = MyChartWebViewFragment
                .newInstanceWithOptions(webArgs,
                                        new QuestionnairesWebViewFragmentManager(),
                                        getQuestionnairesTitle(context),
                                        MyChartWebViewFragment.ButtonStyle.FINISH_LATER);

        // Secondary login is set up only when a fragment was built and a MyChartRef component is
        // registered with ComponentAPIProvider; if either is null, the setup is skipped.
        if (webViewFragment != null) {
            IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider
                    .getInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (myChartRefComponentAPI != null) {
                myChartRefComponentAPI.setupSecondaryLogin(context);
            }
        }
        return webViewFragment;
    }

    @Override
    public Fragment getQuestionnairesFragmentFor(PatientContext patientContext, Context context, String epichttp) {
        // The epichttp value is sent as the only parameter of the handleepichttp target, under the
        // name epichttp; a null value is still added to the list.
        ArrayList<Parameter> parameters = new ArrayList<>();
        parameters.add(new Parameter("epichttp", epichttp));
        MyChartWebArgs webArgs = new MyChartWebArgs(patientContext, patientContext, "handleepichttp", parameters);
        return MyChartWebViewFragment.newInstanceWithOptions(webArgs,
                                                             new QuestionnairesWebViewFragmentManager(),
                                                             getQuestionnairesTitle(context),
                                                             MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }

    /**
     * The checks run in a fixed order and the first failing one wins: a missing organization or
     * patient gives NOT_AUTHENTICATED, then failed security gives MISSING_SECURITY, then a missing
     * MOBILE_OPTIMIZED_WEB feature gives MISSING_SERVER_UPDATE, and otherwise the result is
     * ACCESS_ALLOWED. In the non-bedside case, a patient allowed for either GENERALQUESTIONNAIRE
     * or HISTORYQUESTIONNAIRE passes, and security fails only when both are denied. In the bedside
     * case, being allowed for DENYBEDSIDEGENERALQUESTIONNAIRES is what fails.
     */
    private ComponentAccessResult getAccessResult(PatientContext patientContext, boolean isBedside) {
        ComponentAccessResult accessResult = ComponentAccessResult.ACCESS_ALLOWED;
        IPEOrganization organization = patientContext.getOrganization();
        IPEPatient patient = patientContext.getPatient();
        if (organization == null || patient == null) {
            //Session not yet established.
            accessResult = ComponentAccessResult.NOT_AUTHENTICATED;
        } else if (isBedside ? patient.isAllowedFor("DENYBEDSIDEGENERALQUESTIONNAIRES") : !patient.isAllowedFor("GENERALQUESTIONNAIRE") && !patient.isAllowedFor("HISTORYQUESTIONNAIRE")) {
            //Not allowed for patient
            accessResult = ComponentAccessResult.MISSING_SECURITY;
        } else if (!organization.supportsFeature(SupportedFeature.MOBILE_OPTIMIZED_WEB)) {
            //Organization does not support the feature
            accessResult = ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return accessResult;
    }

    /**
     * Uses the organization's Questionnaires custom string when an organization context and an
     * organization exist and that string is non-empty. Otherwise, for example when no organization
     * is set, it falls back to the wp_questionnaires_activity_title resource.
     */
    private String getQuestionnairesTitle(Context context) {
        String orgName = "";
        if (ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null) {
            orgName =
                    ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(context,
                                                                                               IPEOrganization.OrganizationCustomString.Questionnaires);
        }
        return StringUtils.isNullOrEmpty(orgName) ? context.getResources().getString(R.string.wp_questionnaires_activity_title) : orgName;
    }
}
