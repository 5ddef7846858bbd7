package epic.mychart.android.library.community;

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

import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the request that asks for the update status of the connected organizations whose data is
 * being refreshed. getInstance creates one shared provider on first call and reuses it after that.
 */
public final class CommunityUpdateStatusServiceProvider
{
    private static CommunityUpdateStatusServiceProvider instance;

    private CommunityUpdateStatusServiceProvider()
    {
    }

    public static CommunityUpdateStatusServiceProvider getInstance()
    {
        if (instance == null)
        {
            instance = new CommunityUpdateStatusServiceProvider();
        }
        return instance;
    }

    /**
     * Creates the update status request; the caller attaches its listeners and executes it.
     *
     * @param patientContext The context of the patient whose organizations are refreshed
     * @param dxoIds         The IDs of the organizations still being updated
     * @param featureId      The ID of the feature that started the refresh, or "-1" for none
     */
    public IWebService<CommunityUpdateStatusResponse> createUpdateStatusRequest(PatientContext patientContext, List<String> dxoIds, String featureId)
    {
        IWebService<CommunityUpdateStatusResponse> webService = new WebService<>(false);
        Uri.Builder builder = new Uri.Builder();
        // Base URL preference is the patient, then the user, then the global UrlProvider. An empty
        // string counts as missing at each step.
        String baseUrl = null;
        if (patientContext.getPatient() != null)
        {
            baseUrl = patientContext.getPatient().getUrl(UrlType.Interconnect);
        }
        if (StringUtils.isNullOrEmpty(baseUrl) && patientContext.getUser() != null)
        {
            baseUrl = patientContext.getUser().getUrl(UrlType.Interconnect);
        }
        if (StringUtils.isNullOrEmpty(baseUrl))
        {
            baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
        }
        // The suffix is appended with no separator, so a base path ending in "Api" becomes
        // "Api_2019".
        builder.encodedPath(baseUrl + "_2019");
        String path = "{PatientIndex}/Community/GetUpdateStatus";
        if (patientContext.getPatient() instanceof IPEPatientIndex)
        {
            // Appending "" turns the index into its string form for the path.
            path = path.replace("{PatientIndex}", ((IPEPatientIndex) patientContext.getPatient()).getIndex() + "");
        }
        // appendEncodedPath adds the slash between the suffixed base and this path.
        builder.appendEncodedPath(path);
        webService.setUrl(builder.build().toString());

        webService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
        webService.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
        webService.addHeader("X-Epic-Locale", LocaleUtil.getLocaleTag());
        webService.addHeader("X-Epic-DeviceID", DeviceManager.getOrCreateDeviceId());
        webService.addHeader("X-Epic-WebsiteName", Session.getWebsiteName());
        webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
        webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, CommunityUpdateStatusResponse.class, patientContext));
        // The IDs are copied into a new list, so later changes the caller makes to dxoIds do not
        // alter the request.
        webService.addParameter("DxoIds", new ArrayList<>(dxoIds));
        webService.addParameter("FeatureId", featureId);
        return webService;
    }
}
