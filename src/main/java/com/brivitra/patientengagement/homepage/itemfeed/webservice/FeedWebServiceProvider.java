/*
 * Hands out one lazily created implementation of the feed web service, whose methods each assemble
 * an IWebService for one endpoint. Every method picks a base server URL, either a session-specific
 * interconnect URL or the app-wide one from UrlProvider, and appends a fixed suffix and an
 * endpoint path. It then sets the user agent, token authorization, locale, device and website
 * headers, and JSON request and response processors. Methods that address a patient put the
 * patient's numeric index into a path template. The configured service is returned for the caller
 * to run.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.UrlProvider;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.core.webservice.WebProcessorProvider;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

public class FeedWebServiceProvider {
    /**
     * Created on the first getInstance call and then shared by every later caller.
     */
    private static FeedWebService instance;
    public static FeedWebService getInstance() {
        if (instance == null) {
            instance = new FeedWebServiceImpl();
        }
        return instance;
    }

    private static class FeedWebServiceImpl implements FeedWebService {
        @Override
        public IWebService<MixedFeedResponse> getMixedItemFeed(UserContext context, MixedFeedRequest request) {
            // The constructor flag is true here and for both action calls, and false only for the
            // audit post.
            IWebService<MixedFeedResponse> webService = new WebService<>(true);

            Uri.Builder uri = new Uri.Builder();
            // Uses the session user's interconnect URL when the context and its user are present;
            // otherwise null leads to the app-wide URL on the next line.
            String interconnectUrl = context != null && StringUtils.isNullOrEmpty(null) && context.getUser() != null ? context.getUser().getUrl(UrlType.Interconnect) : null;
            // The suffix is joined to the base with no separator, so a base ending in
            // /Interconnect becomes /Interconnect_2019, and appendEncodedPath then adds the
            // endpoint after a slash.
            uri.encodedPath((StringUtils.isNullOrEmpty(interconnectUrl) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : interconnectUrl) + "_2019");
            uri.appendEncodedPath("homepage/getmixeditemfeed");

            webService.setUrl(uri.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // The authorization value is the scheme word, a space and the user's token; the
            // context, its user and its organization are dereferenced directly from here on, so
            // all three must be present.
            webService.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", context.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());

            // JSON processors on both sides; the response is decoded into MixedFeedResponse with
            // the context passed along, and the request object is attached under the name Request.
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, MixedFeedResponse.class, context));
            webService.addParameter("Request", request);

            return webService;
        }


        @Override
        public IWebService<ActionResponse> getHomepageAction(UserContext context, String actionAndQuerystring) {
            IWebService<ActionResponse> webService = new WebService<>(true);

            Uri.Builder uri = new Uri.Builder();
            String interconnectUrl = context != null && StringUtils.isNullOrEmpty(null) && context.getUser() != null ? context.getUser().getUrl(UrlType.Interconnect) : null;
            uri.encodedPath((StringUtils.isNullOrEmpty(interconnectUrl) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : interconnectUrl) + "_2019");
            // The template is filled in two steps. actionAndQuerystring goes in verbatim and must
            // already be URL-encoded, because appendEncodedPath does no escaping; e.g. "Act?x=1"
            // with index 3 gives homepage/3/Act?x=1.
            String patientId = "homepage/{PatientIndex}/{actionAndQuerystring}";
            patientId = patientId.replace("{actionAndQuerystring}", actionAndQuerystring);
            // An index exists only when the context is a PatientContext whose patient implements
            // IPEPatientIndex; in every other case the placeholder survives to the fallback below.
            if (context != null && context instanceof PatientContext) {
                PatientContext patientContext = (PatientContext) context;
                if (patientContext.getPatient() instanceof IPEPatientIndex)
                    patientId = patientId.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getIndex());
            }
            // No patient index available
            patientId = patientId.replace("{PatientIndex}", "-1");

            // For a non-patient context the path comes out as e.g. homepage/-1/Act.
            uri.appendEncodedPath(patientId);

            webService.setUrl(uri.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            webService.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", context.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // Decoded into ActionResponse; no body parameter is added for this call.
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ActionResponse.class, context));

            return webService;
        }

        @Override
        public IWebService<FastPassActionResponse> getFastPassAction(PatientContext patientContext, String actionAndQuerystring) {
            IWebService<FastPassActionResponse> webService = new WebService<>(true);

            Uri.Builder uri = new Uri.Builder();
            // The base URL lookup prefers the patient's own interconnect URL, then the user's,
            // then the app-wide default, and an empty string counts as missing at each step.
            String interconnectUrl = null;
            if (patientContext != null) {
                if (patientContext.getPatient() != null) {
                    interconnectUrl = patientContext.getPatient().getUrl(UrlType.Interconnect);
                }
                if (StringUtils.isNullOrEmpty(interconnectUrl) && patientContext.getUser() != null) {
                    interconnectUrl = patientContext.getUser().getUrl(UrlType.Interconnect);
                }
            }

            uri.encodedPath((StringUtils.isNullOrEmpty(interconnectUrl) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : interconnectUrl) + "_2019");
            String patientId = "homepage/{PatientIndex}/{actionAndQuerystring}";
            // The action and query string are inserted verbatim, so they must already be
            // URL-encoded, as in getHomepageAction.
            patientId = patientId.replace("{actionAndQuerystring}", actionAndQuerystring);

            if (patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex)
                patientId = patientId.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getIndex());

            uri.appendEncodedPath(patientId);

            webService.setUrl(uri.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // The headers are read from the patient context's user and organization, so both must
            // be present even though the URL lookup above tolerated nulls.
            webService.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // Decoded into FastPassActionResponse, whose status and request type are then read
            // through its enum-mapping getters.
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, FastPassActionResponse.class, patientContext));

            return webService;
        }

        @Override
        public IWebService<PlaceholderModel> postAuditFeedItemAction(UserContext context, TopicAuditInfo info) {
            // This is the only method that passes false to WebService.
            IWebService<PlaceholderModel> webService = new WebService<>(false);

            Uri.Builder uri = new Uri.Builder();
            String interconnectUrl = context != null && StringUtils.isNullOrEmpty(null) && context.getUser() != null ? context.getUser().getUrl(UrlType.Interconnect) : null;
            uri.encodedPath((StringUtils.isNullOrEmpty(interconnectUrl) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : interconnectUrl) + "_2019");
            // Same index substitution as getHomepageAction but with a fixed final segment, e.g.
            // index 2 gives homepage/2/AuditFeedItemAction, and a non-patient context gives
            // homepage/-1/AuditFeedItemAction.
            String patientIndex = "homepage/{PatientIndex}/AuditFeedItemAction";
            if (context != null && context instanceof PatientContext) {
                PatientContext patientContext = (PatientContext) context;
                if (patientContext.getPatient() instanceof IPEPatientIndex)
                    patientIndex = patientIndex.replace("{PatientIndex}", "" + ((IPEPatientIndex) patientContext.getPatient()).getIndex());
            }
            // No patient index available
            patientIndex = patientIndex.replace("{PatientIndex}", "-1");

            uri.appendEncodedPath(patientIndex);

            webService.setUrl(uri.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            webService.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", context.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, PlaceholderModel.class, context));
            // The audit info is attached under the name Request, as in getMixedItemFeed, and the
            // reply is read into PlaceholderModel.
            webService.addParameter("Request", info);
            return webService;
        }
    }
}
