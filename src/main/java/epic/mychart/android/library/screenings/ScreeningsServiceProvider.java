/*
 * Builds the web request that fetches a patient's screenings as JSON. getInstance creates one
 * private implementation on first use and returns that same object on later calls. Its
 * buildRequest resolves a base URL from the patient, then the user, then the shared UrlProvider,
 * and appends a screenings path. It then attaches the user agent, the authorization token, locale,
 * device and website-name headers, and JSON request and response processors.
 */
package epic.mychart.android.library.screenings;

import android.net.Uri;

import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.PatientContext;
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

import epic.mychart.android.library.healthsummary.ScreeningsResponse;

public class ScreeningsServiceProvider
{
    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static ScreeningsService mRequestObject;

    public static ScreeningsService getInstance()
    {
        if (mRequestObject == null)
        {
            mRequestObject = new ScreeningsWebService();
        }

        return mRequestObject;
    }

    private static class ScreeningsWebService implements ScreeningsService
    {
        @Override
        public IWebService<ScreeningsResponse> buildRequest(PatientContext context)
        {
            IWebService service = new WebService(false);
            Uri.Builder uriBuilder = new Uri.Builder();
            // Stays null until a source supplies a non-empty URL; each later source is consulted
            // only while base is still null or empty.
            String base = null;

            if (context != null)
            {
                if (context.getPatient() != null)
                {
                    base = context.getPatient().getUrl(UrlType.Interconnect);
                }

                if (StringUtils.isNullOrEmpty(base) && context.getUser() != null)
                {
                    base = context.getUser().getUrl(UrlType.Interconnect);
                }
            }

            if (StringUtils.isNullOrEmpty(base))
            {
                base = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }

            // The suffix is joined with no separator, so a base of "/api" becomes the path
            // "/api_2019".
            uriBuilder.encodedPath(base + "_2019");



            // If the patient does not expose an index, the placeholder text stays in the path as
            // it is.
            String path = "{PatientIndex}/Screenings";

            if (context != null && context.getPatient() instanceof IPEPatientIndex)
            {
                IPEPatientIndex pi = (IPEPatientIndex) context.getPatient();
                // For example, an index of 3 turns the path into "3/Screenings", which is appended
                // under the base path without further encoding.
                path = path.replace("{PatientIndex}", pi.getIndex() + "");
            }

            uriBuilder.appendEncodedPath(path);

            service.setUrl(uriBuilder.build().toString());

            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            String tokenValue = context.getUser().getToken(TokenType.MyChart);
            // The authorization value is a fixed scheme word, a space, and then the user's token.
            service.setAuthorization("MyChart " + tokenValue);

            String locale = context.getUser().getLocale();
            service.addHeader("X-Epic-Locale", locale);
            String deviceId = context.getUser().getDeviceId();
            service.addHeader("X-Epic-DeviceID", deviceId);
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());

            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The response processor is built for the ScreeningsResponse class and also receives
            // the context.
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON,
                    ScreeningsResponse.class, context));

            return service;
        }
    }
}
