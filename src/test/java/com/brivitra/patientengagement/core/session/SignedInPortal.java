package com.brivitra.patientengagement.core.session;

import android.content.Context;

import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import portal.PortalServer;

/**
 * Test support: puts the app in the signed-in state the sign-in flow leaves, with the organization and
 * the authenticate answer parsed by the app's own parsers and stored by the same calls the sign-in flow makes.
 */
public final class SignedInPortal {

    private SignedInPortal() {
    }

    /** Signs "annlee" in at the stand-in's "north/" organization and returns the user's context. */
    public static UserContext signIn(PortalServer portal) {
        return signIn(portal, "");
    }

    /**
     * Signs in as {@link #signIn(PortalServer)} does, with extra elements in the authenticate answer,
     * e.g. "&lt;Available2020Features&gt;8&lt;/Available2020Features&gt;" for the features the server offers.
     */
    public static UserContext signIn(PortalServer portal, String extraAnswer) {
        Context context = RuntimeEnvironment.getApplication();
        WebServer server = XmlUtils.parseObject("<WebServer><OrgID>ORG1</OrgID><name>North Clinic</name><url>"
                + portal.getUrl() + "north/</url></WebServer>", "WebServer", WebServer.class);
        AuthenticateResponse user = XmlUtils.parseObject("<AuthenticateResponse><AccountId>ACC1</AccountId>"
                + "<Name>Ann Lee</Name><Ticket>TICKET1</Ticket><IsPatient>true</IsPatient><EnabledFeatures><string>LABDETAILS</string></EnabledFeatures>" + extraAnswer + "</AuthenticateResponse>",
                "AuthenticateResponse", AuthenticateResponse.class);

        MyChartManager.setServerUrl(server.getUrl());
        Session.put2("keep_user", user);
        Session.put2("keep_sPatientUsername", "annlee");
        Session.put2("keep_sTicket", user.getToken());
        Session.put2("keep_features2017", user.getAvailable2017Features());
        Session.put2("keep_features2018", user.getAvailable2018Features());
        Session.put2("keep_features2020", user.getAvailable2020Features());
        Session.setServer(context, server);
        ContextProvider.getInstance().setOrganization(server);
        ContextProvider.getInstance().setUsers(server, Collections.singletonList(user));
        PatientAccess self = new PatientAccess(user);
        ContextProvider.getInstance().setPatients(server, user, Collections.singletonList(self));
        UrlProvider.getInstance().setUrl(UrlType.Interconnect, MyChartManager.getUrlForWebServices());
        return ContextProvider.getInstance().getUserContext(server, user);
    }

    /** Signs in as {@link #signIn} does and returns the context of the user's own patient record. */
    public static PatientContext signInPatient(PortalServer portal) {
        return signInPatient(portal, "");
    }

    /** Signs in as {@link #signIn(PortalServer, String)} does and returns the context of the user's own patient record. */
    public static PatientContext signInPatient(PortalServer portal, String extraAnswer) {
        UserContext userContext = signIn(portal, extraAnswer);
        return ContextProvider.getInstance().getPatientContext(userContext.getOrganization(), userContext.getUser(),
                userContext.getPatients().get(0));
    }
}
