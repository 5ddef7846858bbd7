package com.brivitra.patientengagement.todo;

import android.content.Context;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.WebServiceClient;
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

/**
 * Signs a patient in against the portal stand-in the way the sign-in flow does (AuthenticationService's
 * startLogin, its login task and onLoginSuccess), and gives the patient's context. The patient is
 * enrolled in care companion, so the To Do screen shows its tab bar.
 */
public final class SignedInPatientAccess {

    /** The organization's web address on the stand-in; the services are named by suffixes to it. */
    public static final String BASE = "mc";

    private SignedInPatientAccess() {
    }

    /**
     * @param features         the patient's enabled security points
     * @param features2017     the server's 2017 feature bits
     * @param features2018     the server's 2018 feature bits
     */
    public static PatientContext signIn(Context context, PortalServer portal, String[] features, long features2017, long features2018) {
        return signIn(context, portal, features, features2017, features2018, 0L);
    }

    /**
     * @param features2019     the server's 2019 feature bits
     */
    public static PatientContext signIn(Context context, PortalServer portal, String[] features, long features2017, long features2018, long features2019) {
        StringBuilder enabled = new StringBuilder();
        for (String feature : features) {
            enabled.append("<string>").append(feature).append("</string>");
        }
        portal.publish(BASE + "/authenticate", "text/xml", "<AuthenticateResponse>"
                + "<Status>Success</Status><Ticket>TICKET1</Ticket><IsPatient>true</IsPatient>"
                + "<AccountID>WPR1</AccountID><Name>Pat Example</Name><ShowTerms>DoNotShow</ShowTerms>"
                + "<IsCareCompanionEnrolled>true</IsCareCompanionEnrolled>"
                + "<EnabledFeatures>" + enabled + "</EnabledFeatures>"
                + "<Available2017Features>" + features2017 + "</Available2017Features>"
                + "<Available2018Features>" + features2018 + "</Available2018Features>"
                + "<Available2019Features>" + features2019 + "</Available2019Features>"
                + "</AuthenticateResponse>");

        WebServer server = XmlUtils.parseObject("<WebServer><OrgID>ORG1</OrgID><name>North Clinic</name><url>"
                + portal.getUrl() + BASE + "</url></WebServer>", "WebServer", WebServer.class);
        // startLogin
        MyChartManager.setServerUrl(server.getUrl());
        MyChartManager.setOrganization(server);
        // the login task
        new WebServiceClient("login").login("patient", "secret", server.getWebsiteName(), true, null, false);
        // onLoginSuccess: saveServerSettings, then the patient accesses
        Session.setServer(context, server);
        ContextProvider.getInstance().setOrganization(server);
        new WebServiceClient("patientAccesses").loadPatientAccesses();
        return Session.getPatientContext();
    }
}
