/*
 * Builds ready-to-run, unexecuted web-service objects for each two-factor server call, behind one
 * lazily created implementation returned by a static accessor. Every builder method follows the
 * same steps: pick the base Interconnect URL, add a version suffix ("_2015" for the legacy calls,
 * "_2019" for the others), append the endpoint path, then set the user agent, authorization,
 * headers, JSON processors and body parameters. The returned service is not started here. Callers
 * such as AuthenticationComponentAPI attach their own listeners and call execute.
 */
package com.brivitra.patientengagement.authentication;

import android.net.Uri;

import com.brivitra.patientengagement.authentication.models.DeviceInfo;
import com.brivitra.patientengagement.authentication.models.OptInStatusResponse;
import com.brivitra.patientengagement.authentication.models.SendCodeResponse;
import com.brivitra.patientengagement.authentication.models.TwoFactorInfo;
import com.brivitra.patientengagement.authentication.models.TwoFactorStatus;
import com.brivitra.patientengagement.authentication.models.ValidateCodeResponse;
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

/**
 * Service locator for the Two-Factor web requests.
 */
public class AuthServiceLocator {
    /**
     * Access to all of the Two-Factor web requests
     * @return - An implementation of {@link TwoFactorWebRequests}
     */
    public static TwoFactorWebRequests getWebRequests() {
        // The implementation is created on the first call, and every later call returns that same
        // object. Sharing it is harmless because it holds no per-request state: each builder
        // method creates a fresh WebService.
        if(requests == null) {
            requests = new DefaultTwoFactorWebRequests();
        }

        return requests;
    }

    /**
     * Holds the single shared TwoFactorWebRequests implementation. It stays null until
     * getWebRequests is first called.
     */
    private static TwoFactorWebRequests requests;

    /**
     * Default Two Factor web requests implementation.
     */
    private static class DefaultTwoFactorWebRequests implements TwoFactorWebRequests {
        /**
         * This is the legacy send-code call on the "_2015" endpoint family. Unlike
         * createSendCodeRequest, it also sends the device ID as a body parameter, in addition to
         * the X-Epic-DeviceID header.
         */
        @Override
        @SuppressWarnings("unchecked")
        public IWebService<SendCodeResponse> createLegacySendCodeRequest(UserContext userContext,
                                                                String destination,
                                                                String appId,
                                                                String deviceId,
                                                                boolean resendCode) {
            // A new WebService is made for each call, so headers, parameters and listeners never
            // carry over between requests.
            WebService<SendCodeResponse> service = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            // The signed-in user's own Interconnect URL is preferred. baseUrl stays null when the
            // context or its user is null, or when the user has no such URL, which triggers the
            // fallback below.
            if (userContext != null && StringUtils.isNullOrEmpty(baseUrl) && userContext.getUser() != null) {
                baseUrl = userContext.getUser().getUrl(UrlType.Interconnect);
            }

            // Example: if the user's Interconnect URL is B, the path becomes "B_2015". If baseUrl
            // is null or empty, the app-wide URL from UrlProvider gets the same suffix instead.
            // The suffix is glued straight onto the URL with no separator.
            builder.encodedPath(StringUtils.isNullOrEmpty(baseUrl) ?
                    UrlProvider.getInstance().getUrl(UrlType.Interconnect) + "_2015" : baseUrl + "_2015");

            // appendEncodedPath inserts a "/" before the segment and takes it as already encoded.
            // For base B the final URL is "B_2015/auth/twofactor/sendcode".
            builder.appendEncodedPath("auth/twofactor/sendcode");
            service.setUrl(builder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // The Authorization value is "MyChart " followed by the user's MyChart token. These
            // header steps call userContext.getUser() and getOrganization() directly, so callers
            // must pass a context that has both a user and an organization, even though the URL
            // step above tolerates a null context.
            service.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
            // The parameters added below are handed to the JSON request processor. The response
            // processor parses the reply into SendCodeResponse and also receives userContext.
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SendCodeResponse.class, userContext));

            // Parameter names are the exact keys the server reads. ResendCode is false for the
            // first code request and true when asking for the code again.
            service.addParameter("Destination", destination);
            service.addParameter("AppID", appId);
            service.addParameter("DeviceID", deviceId);
            service.addParameter("ResendCode", resendCode);
            return service;
        }

        /**
         * This is the current send-code call: for base B it posts to
         * "B_2019/TwoFactorAuthentication/SendCode". The device ID travels only in the
         * X-Epic-DeviceID header, not as a parameter.
         */
        @Override
        @SuppressWarnings("unchecked")
        public IWebService<SendCodeResponse> createSendCodeRequest(UserContext userContext,
                                                                   String destination,
                                                                   String appId,
                                                                   boolean resendCode) {
            WebService<SendCodeResponse> service = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            if (userContext != null && StringUtils.isNullOrEmpty(baseUrl) && userContext.getUser() != null) {
                baseUrl = userContext.getUser().getUrl(UrlType.Interconnect);
            }

            // The same fallback as the legacy builder applies, but with the "_2019" suffix.
            // Changing one builder's suffix does not affect the others, because each method
            // repeats this logic.
            builder.encodedPath(StringUtils.isNullOrEmpty(baseUrl) ?
                    UrlProvider.getInstance().getUrl(UrlType.Interconnect) + "_2019" : baseUrl + "_2019");

            builder.appendEncodedPath("TwoFactorAuthentication/SendCode");
            service.setUrl(builder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SendCodeResponse.class, userContext));

            // The body carries only Destination, AppID and ResendCode.
            service.addParameter("Destination", destination);
            service.addParameter("AppID", appId);
            service.addParameter("ResendCode", resendCode);
            return service;
        }

        /**
         * This is the legacy validate call: for base B it posts to
         * "B_2015/auth/twofactor/validatecode". It sends the entered code, the trust-this-device
         * choice and the device description.
         */
        @Override
        @SuppressWarnings("unchecked")
        public IWebService<ValidateCodeResponse> createLegacyValidateCodeRequest(UserContext userContext,
                                                                        String code,
                                                                        boolean trustThisDevice,
                                                                        DeviceInfo device) {
            WebService<ValidateCodeResponse> service = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            if (userContext != null && StringUtils.isNullOrEmpty(baseUrl) && userContext.getUser() != null) {
                baseUrl = userContext.getUser().getUrl(UrlType.Interconnect);
            }

            builder.encodedPath(StringUtils.isNullOrEmpty(baseUrl) ?
                    UrlProvider.getInstance().getUrl(UrlType.Interconnect) + "_2015" : baseUrl + "_2015");

            builder.appendEncodedPath("auth/twofactor/validatecode");
            service.setUrl(builder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ValidateCodeResponse.class, userContext));

            service.addParameter("Code", code);
            service.addParameter("TrustThisDevice", trustThisDevice);
            // Device is a DeviceInfo object, not a scalar. It is passed to the JSON request
            // processor alongside the code and the trust flag.
            service.addParameter("Device", device);
            return service;
        }

        /**
         * This is the current validate call on "B_2019/TwoFactorAuthentication/ValidateCode". It
         * matches the legacy body plus an IsForReauthentication flag.
         */
        @Override
        @SuppressWarnings("unchecked")
        public IWebService<ValidateCodeResponse> createValidateCodeRequest(UserContext userContext,
                                                                           String code,
                                                                           boolean trustThisDevice,
                                                                           DeviceInfo device,
                                                                           boolean isForReauthentication) {
            WebService<ValidateCodeResponse> service = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            if (userContext != null && StringUtils.isNullOrEmpty(baseUrl) && userContext.getUser() != null) {
                baseUrl = userContext.getUser().getUrl(UrlType.Interconnect);
            }

            builder.encodedPath(StringUtils.isNullOrEmpty(baseUrl) ?
                    UrlProvider.getInstance().getUrl(UrlType.Interconnect) + "_2019" : baseUrl + "_2019");

            builder.appendEncodedPath("TwoFactorAuthentication/ValidateCode");
            service.setUrl(builder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // A successful reply is parsed into ValidateCodeResponse, the same model the legacy
            // validate call uses.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ValidateCodeResponse.class, userContext));

            service.addParameter("Code", code);
            service.addParameter("TrustThisDevice", trustThisDevice);
            service.addParameter("Device", device);
            // IsForReauthentication is only sent by this builder, not by the legacy one.
            service.addParameter("IsForReauthentication", isForReauthentication);
            return service;
        }

        /**
         * This fetches the user's two-factor settings from
         * "B_2019/TwoFactorAuthentication/GetInfo" and parses them into TwoFactorInfo.
         * AuthenticationComponentAPI.loadTwoFactorInformation calls it with reloadDuringWorkflow
         * set to false.
         */
        @Override
        @SuppressWarnings("unchecked")
        public IWebService<TwoFactorInfo> createGetInfoRequest(UserContext userContext,
                                                               boolean reloadDuringWorkflow) {
            WebService<TwoFactorInfo> service = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            if (userContext != null && StringUtils.isNullOrEmpty(baseUrl) && userContext.getUser() != null) {
                baseUrl = userContext.getUser().getUrl(UrlType.Interconnect);
            }

            builder.encodedPath(StringUtils.isNullOrEmpty(baseUrl) ?
                    UrlProvider.getInstance().getUrl(UrlType.Interconnect) + "_2019" : baseUrl + "_2019");

            builder.appendEncodedPath("TwoFactorAuthentication/GetInfo");
            service.setUrl(builder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TwoFactorInfo.class, userContext));
            // ReloadDuringWorkflow is the only body parameter.
            service.addParameter("ReloadDuringWorkflow", reloadDuringWorkflow);
            return service;
        }

        /**
         * This posts the user-entered email, phone and password to
         * "B_2019/TwoFactorAuthentication/VerifyContactInfo". The reply is parsed into
         * TwoFactorStatus.
         */
        @Override
        @SuppressWarnings("unchecked")
        public IWebService<TwoFactorStatus> createVerifyContactInfoRequest(UserContext userContext,
                                                                           String email,
                                                                           String phone,
                                                                           String password,
                                                                           boolean isForEnrollment) {
            WebService<TwoFactorStatus> service = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            if (userContext != null && StringUtils.isNullOrEmpty(baseUrl) && userContext.getUser() != null) {
                baseUrl = userContext.getUser().getUrl(UrlType.Interconnect);
            }

            builder.encodedPath(StringUtils.isNullOrEmpty(baseUrl) ?
                    UrlProvider.getInstance().getUrl(UrlType.Interconnect) + "_2019" : baseUrl + "_2019");

            builder.appendEncodedPath("TwoFactorAuthentication/VerifyContactInfo");
            service.setUrl(builder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, TwoFactorStatus.class, userContext));
            // All four values go into the JSON body, including the password, so the request
            // depends on the same authorization and headers as the other calls.
            service.addParameter("Email", email);
            service.addParameter("Phone", phone);
            service.addParameter("Password", password);
            service.addParameter("IsForEnrollment", isForEnrollment);
            return service;
        }

        /**
         * This posts to "B_2019/TwoFactorAuthentication/UpdateOptInStatus" and adds no body
         * parameters. The server gets only the token, the locale, device and website headers, and
         * the user agent. The reply is parsed into OptInStatusResponse.
         */
        @Override
        @SuppressWarnings("unchecked")
        public IWebService<OptInStatusResponse> createUpdateOptInStatusRequest(UserContext userContext) {
            WebService<OptInStatusResponse> service = new WebService<>(false);

            Uri.Builder builder = new Uri.Builder();
            String baseUrl = null;
            if (userContext != null && StringUtils.isNullOrEmpty(baseUrl) && userContext.getUser() != null) {
                baseUrl = userContext.getUser().getUrl(UrlType.Interconnect);
            }

            builder.encodedPath(StringUtils.isNullOrEmpty(baseUrl) ?
                    UrlProvider.getInstance().getUrl(UrlType.Interconnect) + "_2019" : baseUrl + "_2019");

            builder.appendEncodedPath("TwoFactorAuthentication/UpdateOptInStatus");
            service.setUrl(builder.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            service.setAuthorization("MyChart " + userContext.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", userContext.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", userContext.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", userContext.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, OptInStatusResponse.class, userContext));
            return service;
        }
    }
}
