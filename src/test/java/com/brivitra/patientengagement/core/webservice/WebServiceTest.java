/*
 * Runs WebService calls against a PortalServer and checks what is sent and what comes back. The
 * cases cover a JSON POST body built from parameters, a GET query, the error names for failing
 * statuses and unparseable bodies, and the reading of community-link headers. run registers
 * completion and error listeners, starts the call and pumps the main looper until either listener
 * fires. jsonService builds the JSON setup most cases share, with ValidateCodeResponse as the
 * parsed type.
 */
package com.brivitra.patientengagement.core.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivitra.patientengagement.authentication.enums.TwoFactorLoginResult;
import com.brivitra.patientengagement.authentication.models.ValidateCodeResponse;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {

    /** What a call ended in: its parsed answer or its failure. */
    private static final class Outcome {
        ValidateCodeResponse result;
        WebServiceFailedException error;
        /**
         * Set by whichever listener fires, so run can stop polling on either outcome.
         */
        boolean done;
    }

    /**
     * Polls up to 200 rounds, each a 20 ms sleep and 100 ms of main-looper time, about four
     * seconds of sleeping at most. It fails if neither listener has fired by then.
     */
    private static Outcome run(WebService<ValidateCodeResponse> service) throws InterruptedException {
        final Outcome outcome = new Outcome();
        // Both listeners are set before execute, so the outcome is recorded however soon the call
        // ends.
        service.setOnCompleteListener(result -> { outcome.result = result; outcome.done = true; });
        service.setOnErrorListener(error -> { outcome.error = error; outcome.done = true; });
        service.execute();
        for (int i = 0; i < 200 && !outcome.done; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("the call did not end", outcome.done);
        return outcome;
    }

    private static WebService<ValidateCodeResponse> jsonService(String url, boolean sharedExecutor) {
        // The flag chooses the shared executor. The JSON cases pass false, and the GET case builds
        // its own service with true.
        WebService<ValidateCodeResponse> service = new WebService<>(sharedExecutor);
        service.setUrl(url);
        service.setRequestProcessor(new JsonRequestProcessor());
        service.setResponseProcessor(new MyChartJsonResponseProcessor<>(ValidateCodeResponse.class));
        return service;
    }

    @Test
    public void jsonCallSendsItsParametersAndDeliversTheParsedAnswer() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            portal.publish("api/ValidateCode", "application/json", "{\"ValidateCodeStatus\":\"1\"}");
            WebService<ValidateCodeResponse> service = jsonService(portal.getUrl() + "api/ValidateCode", false);
            // Four kinds of value are added: text, a boolean, a null and non-ASCII text, and each
            // is checked in the body below.
            service.addParameter("Code", "123456");
            service.addParameter("TrustThisDevice", true);
            service.addParameter("Device", null);
            service.addParameter("Name", "Zo\u00eb \u00c5berg");

            Outcome outcome = run(service);

            assertNull(outcome.error);
            // Status "1" in the answer parses to Success.
            assertEquals(TwoFactorLoginResult.Success, outcome.result.getValidateCodeStatus());
            PortalServer.Request request = portal.getRequests().get(0);
            assertEquals("POST", request.method);
            assertEquals("/api/ValidateCode", request.path);
            // These checks do not fix the key order. Each pair is only looked for inside one JSON
            // object, with the boolean unquoted and the accented name written as is.
            assertTrue(request.body, request.body.startsWith("{") && request.body.endsWith("}"));
            assertTrue(request.body, request.body.contains("\"Code\":\"123456\""));
            assertTrue(request.body, request.body.contains("\"TrustThisDevice\":true"));
            assertTrue(request.body, request.body.contains("\"Name\":\"Zo\u00eb \u00c5berg\""));
            assertTrue("null parameters are left out: " + request.body, !request.body.contains("Device\":null"));
        }
    }

    @Test
    public void getCallOnTheSharedExecutorPutsItsParametersInTheQuery() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            portal.publish("api/GetInfo", "application/json", "{\"ValidateCodeStatus\":\"5\"}");
            // Built by hand instead of through jsonService so that it can use the shared executor
            // and GetRequestProcessor.
            WebService<ValidateCodeResponse> service = new WebService<>(true);
            service.setUrl(portal.getUrl() + "api/GetInfo");
            service.setRequestProcessor(new GetRequestProcessor());
            service.setResponseProcessor(new MyChartJsonResponseProcessor<>(ValidateCodeResponse.class));
            service.addParameter("name", "Ann Lee");

            Outcome outcome = run(service);

            // Status "5" parses to CodeExpired.
            assertEquals(TwoFactorLoginResult.CodeExpired, outcome.result.getValidateCodeStatus());
            PortalServer.Request request = portal.getRequests().get(0);
            assertEquals("GET", request.method);
            // The parameter goes into the query string, compared here as the portal records it.
            assertEquals("name=Ann Lee", request.query);
        }
    }

    @Test
    public void failedCallsReportWhatWentWrong() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            // Each path fails in a different way: four HTTP error statuses, a body that is not
            // JSON, and an empty body.
            portal.publish("bad", 400, "text/plain", "no");
            portal.publish("unauthorized", 401, "text/plain", "no");
            portal.publish("forbidden", 403, "text/plain", "no");
            portal.publish("broken", 500, "text/plain", "no");
            portal.publish("garbled", "application/json", "not json at all");
            portal.publish("empty", "application/json", "");

            assertEquals("WebClientBadRequestError", run(jsonService(portal.getUrl() + "bad", false)).error.getMessage());
            assertEquals("WebClientUnauthorizedError", run(jsonService(portal.getUrl() + "unauthorized", false)).error.getMessage());
            // A 403 has no error name of its own and is reported as a connection error.
            assertEquals("WebClientConnectionError", run(jsonService(portal.getUrl() + "forbidden", false)).error.getMessage());
            assertEquals("WebServerError", run(jsonService(portal.getUrl() + "broken", false)).error.getMessage());
            // A successful status with a body that cannot be parsed, empty bodies included,
            // reaches the error listener with ResponseParsingError.
            assertEquals("ResponseParsingError", run(jsonService(portal.getUrl() + "garbled", false)).error.getMessage());
            assertEquals("ResponseParsingError", run(jsonService(portal.getUrl() + "empty", false)).error.getMessage());
        }
    }

    @Test
    public void communityLinksAreReadFromTheAnswerWhenTheOrganizationLinksCommunities() throws Throwable {
        Map<String, List<String>> headers = new HashMap<>();
        // COMMUNITY_LINK_STATUS holds entries separated by "~", and each entry's fields are
        // separated by "^".
        headers.put("COMMUNITY_LINK_STATUS", Collections.singletonList(
                "X-Epic-H2G-CommunityLinkHeader~ORG7^Lakeside Health^0^https://lakeside.example.org/logo.png~ORG8^Hillview^1^"));
        headers.put("COMMUNITY_HAS_DXR_LINK", Collections.singletonList("TRUE"));
        try (PortalServer portal = PortalServer.start()) {
            // Signs in with a 2017 feature value, unlike the plain sign-in further down, whose
            // organization ignores these headers.
            CorePortal.signIn(portal, null, "<Available2017Features>32</Available2017Features>");
            WebService<ValidateCodeResponse> service = jsonService(portal.getUrl() + "api", false);
            // parseResponse is called directly on a stream, so no request is sent and only the
            // body and header handling run.
            service.parseResponse(new ByteArrayInputStream("{\"ValidateCodeStatus\":\"2\"}".getBytes(StandardCharsets.UTF_8)), headers);

            List<PEOrganizationInfo> links = service.getCommunityLinks();
            // Of the two header entries, only ORG7 is read back, with its name, logo address and
            // an external flag.
            assertEquals(1, links.size());
            assertEquals("ORG7", links.get(0).getOrganizationID());
            assertEquals("Lakeside Health", links.get(0).getOrganizationName());
            assertEquals("https://lakeside.example.org/logo.png", links.get(0).getLogoUrl());
            assertTrue(links.get(0).isExternal());
            assertTrue(service.isHasDxrLink());

            // An organization without linked communities ignores the headers.
            CorePortal.signIn(portal, null);
            // The same headers map is reused, so only the signed-in organization differs from the
            // case above.
            WebService<ValidateCodeResponse> plain = jsonService(portal.getUrl() + "api", false);
            plain.parseResponse(new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8)), headers);
            assertTrue(plain.getCommunityLinks().isEmpty());
            assertFalse(plain.isHasDxrLink());
        }
    }
}
