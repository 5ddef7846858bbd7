/*
 * Builds, but does not run, the web request that fetches a provider's photo from the blob service.
 * A single lazily created implementation is returned from getInstance. It picks an interconnect
 * base URL, adds the patient index to the path, and sets the auth token, headers, JSON processors
 * and four query parameters. ImageLoader's loadFromBlob then attaches the completion and error
 * listeners and calls execute.
 */
package com.brivitra.patientengagement.core.images;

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

public class GeneratedBlobImageWebServiceAPI
{
    /**
     * Created on the first getInstance call and reused for every later one.
     */
    private static IBlobImageWebServiceAPI instance;

    public static IBlobImageWebServiceAPI getInstance()
    {
        if (instance == null)
        {
            instance = new BlobImageWebServiceAPIImpl();
        }
        return instance;
    }

    private static class BlobImageWebServiceAPIImpl implements IBlobImageWebServiceAPI
    {
        @Override
        public IWebService<ProviderBlobPhotoResponse> getProviderBlobPhoto(PatientContext patientContext, String serID, String organizationID, boolean isExternal, boolean isSerIdEncrypted)
        {
            IWebService<ProviderBlobPhotoResponse> webService = new WebService<>(false);
            Uri.Builder builder = new Uri.Builder();
            // Resolution order is the patient's URL, then the user's URL, then the app-wide
            // UrlProvider URL; each later source is tried only while the earlier result is null or
            // empty.
            String baseUrl = null;
            if(patientContext != null)
            {
                if(patientContext.getPatient() != null)
                {
                    baseUrl = patientContext.getPatient().getUrl(UrlType.Interconnect);
                }
                if(StringUtils.isNullOrEmpty(baseUrl) && patientContext.getUser() != null)
                {
                    baseUrl = patientContext.getUser().getUrl(UrlType.Interconnect);
                }
            }
            if(StringUtils.isNullOrEmpty(baseUrl))
            {
                baseUrl = UrlProvider.getInstance().getUrl(UrlType.Interconnect);
            }
            // encodedPath keeps the base URL unescaped and appends the suffix directly, so a base
            // ending in "/api" becomes "/api_2016".
            builder.encodedPath(baseUrl + "_2016");
            String path = "{PatientIndex}/Shared/GetProviderBlobPhoto";
            // The index is substituted only for patients implementing IPEPatientIndex; for an
            // index of 3 the path becomes "3/Shared/GetProviderBlobPhoto", otherwise the literal
            // placeholder stays in the URL.
            if(patientContext != null && patientContext.getPatient() instanceof IPEPatientIndex)
            {
                path = path.replace("{PatientIndex}", ((IPEPatientIndex)patientContext.getPatient()).getIndex() + "");
            }
            builder.appendEncodedPath(path);
            webService.setUrl(builder.build().toString());

            webService.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // The token and the headers are read from the context's user and organization without
            // checks, so by this point patientContext, its user and its organization must all be
            // non-null.
            webService.setAuthorization("MyChart " + patientContext.getUser().getToken(TokenType.MyChart));
            webService.addHeader("X-Epic-Locale", patientContext.getUser().getLocale());
            webService.addHeader("X-Epic-DeviceID", patientContext.getUser().getDeviceId());
            webService.addHeader("X-Epic-WebsiteName", patientContext.getOrganization().getWebsiteName());
            webService.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            // The JSON reply is parsed into ProviderBlobPhotoResponse, whose toDrawable does the
            // image decoding later.
            webService.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, ProviderBlobPhotoResponse.class, patientContext));
            webService.addParameter("SerID", serID);
            webService.addParameter("OrganizationID", organizationID);
            webService.addParameter("IsExternal", isExternal);
            webService.addParameter("IsSerIdEncrypted", isSerIdEncrypted);
            // The request is returned unexecuted so the caller can attach listeners before it
            // starts.
            return webService;
        }
    }
}
