/*
 * Builds the JSON request that saves personalized-patient preferences, without sending it.
 * getInstance creates one DefaultPersonalizeWebService on first use and returns it after that.
 * createRequest takes the user's Interconnect base URL, or the UrlProvider default when that is
 * empty, adds a suffix and the save path, then sets the user agent, authorization, headers, JSON
 * processors and the patient list as the request parameter.
 */
package epic.mychart.android.library.personalize;

import android.net.Uri;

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

import java.util.List;

public class PersonalizeServiceProvider {
    private static PersonalizeWebService instance;

    /**
     * The first call creates the instance; later calls return that same object.
     */
    public static PersonalizeWebService getInstance() {
        if (instance == null) {
            instance = new DefaultPersonalizeWebService();
        }
        return instance;
    }

    private static class DefaultPersonalizeWebService implements PersonalizeWebService {

        @Override
        public IWebService<SaveResponse> createRequest(UserContext context, List<PersonalizedPatient> personalizedPatients) {
            IWebService<SaveResponse> webService = new WebService<>(false);
            Uri.Builder urlBuilder = new Uri.Builder();
            String interconnectUrl = null;
            // The user's own Interconnect URL is preferred; when it is empty, the shared default
            // is used below.
            if(context != null && StringUtils.isNullOrEmpty(null) && context.getUser() != null) {
                interconnectUrl = context.getUser().getUrl(UrlType.Interconnect);
            }

            // The base and its suffix are joined with an underscore; encodedPath sets the string
            // as it is, with no escaping.
            urlBuilder.encodedPath(
                    (StringUtils.isNullOrEmpty(interconnectUrl) ?
                            UrlProvider.getInstance().getUrl(UrlType.Interconnect) : interconnectUrl) + "_" + "2019"
            );
            // appendEncodedPath adds the save path after a "/" separator.
            urlBuilder.appendEncodedPath("Preferences/SavePersonalPreferences");

            webService.setUrl(urlBuilder.build().toString());
            webService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // The MyChart token is sent with the "MyChart " scheme prefix.
            webService.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", context.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());

            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The JSON reply is parsed into a SaveResponse for the user context.
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, SaveResponse.class, context));
            // The patient list goes out under this parameter name.
            webService.addParameter("UpdatedPersonalPreferencesList", personalizedPatients);
            return webService;
        }
    }
}
