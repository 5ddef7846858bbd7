package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.webservice.IWebService;

import java.util.ArrayList;
import java.util.List;

public class WebSessionWebServiceAPIHelper
{

    /**
     * Creates an IWebService<GetLoginTokenResponse> object for calling the GetLoginToken function on the IWebSessionWebServiceAPI.
     *
     * @param args A MyChartWebArgs object holding the arguments needed for the WebService.
     * @return The created GetLoginToken IWebService, or null if the user is missing.
     */
    static IWebService<GetLoginTokenResponse> createLoginToken(MyChartWebArgs args)
    {
        return createLoginToken(args, null, false, false);
    }

    /**
     * Creates an IWebService<GetLoginTokenResponse> object for calling the GetLoginToken function on the IWebSessionWebServiceAPI.
     *
     * @param args A MyChartWebArgs object holding the arguments needed for the WebService.
     * @param peOrgForRedirect The peOrganization to redirect to.
     * @param useDirectUrl True if the direct url is used.
     * @param isMinimalWeb True for the minimal web feature.
     * @return The created GetLoginToken IWebService, or null if the user is missing.
     */
    static IWebService<GetLoginTokenResponse> createLoginToken(MyChartWebArgs args, PEOrganizationInfo peOrgForRedirect, boolean useDirectUrl, boolean isMinimalWeb)
    {
        // Returns null before any request is built when the patient context has no user; callers
        // must handle a null service.
        IWebSessionWebServiceAPI api = GeneratedWebSessionWebServiceAPI.getInstance();
        // The list from args is mutated in place, so calling this twice on the same args adds a
        // second "lang" parameter.
        List<Parameter> parameters = args.getParameters();
        if (parameters == null)
        {
            parameters = new ArrayList<>();
        }
        String languageCode;
        IPEUser peUser = args.getPatientContext().getUser();
        if (peUser == null)
        {
            return null;
        }
        else
        {
            languageCode = peUser.getUsername();
        }
        // Any username containing "mn", in any case, replaces the lang value with the fixed
        // "zz-Epic"; otherwise the username itself is sent as lang.
        if (languageCode.toLowerCase().contains("mn"))
        {
            languageCode = "zz-Epic";
        }
        parameters.add(new Parameter("lang", languageCode));
        String appVersion;
        // Precedence is direct URL first, then minimal web, then the default, so passing both
        // flags as true yields "4".
        if (useDirectUrl)
        {
            appVersion = "4";
        }
        else if (isMinimalWeb)
        {
            appVersion = "7";
        }
        else
        {
            appVersion = "2";
        }
        IPEOrganization peOrg = args.getPatientContext().getOrganization();
        // Stays empty when the patient context has no organization rather than sending null.
        String serviceName = "";
        if (peOrg != null)
        {
            serviceName = peOrg.getShortName();
        }
        String orgID;
        boolean isExternal;
        // Without a redirect organization the request is built for no external org: empty ID and
        // isExternal false.
        if (peOrgForRedirect == null)
        {
            orgID = "";
            isExternal = false;
        }
        else
        {
            isExternal = peOrgForRedirect.isExternal();
            orgID = peOrgForRedirect.getOrganizationID();
        }

        // A user context, when present, takes priority over the patient context for the call.
        return args.getUserContext() == null ?
                api.getLoginToken(args.getPatientContext(), args.getUrl(), parameters, appVersion, serviceName, isExternal, orgID) : api.getLoginToken(args.getUserContext(), args.getUrl(), parameters, appVersion, serviceName, isExternal, orgID);
    }


    /**
     * Creates an IWebService<GetMyChartUrlResponse> object for calling the GetMyChartUrl function on the IWebSessionWebServiceAPI.
     *
     * @param args A MyChartWebArgs object holding the arguments needed for the WebService.
     * @return The created GetMyChartUrl IWebService, or null if the user is missing.
     */
    public static IWebService<GetMyChartUrlResponse> createMyChartUrl(MyChartWebArgs args)
    {
        IWebSessionWebServiceAPI api = GeneratedWebSessionWebServiceAPI.getInstance();

        String serviceName = "";
        IPEOrganization peOrg = args.getPatientContext().getOrganization();
        if (peOrg != null)
        {
            serviceName = peOrg.getShortName();
        }

        // Same in-place parameter handling as createLoginToken: the caller's list gains a "lang"
        // entry on each call.
        List<Parameter> parameters = args.getParameters();
        if (parameters == null)
        {
            parameters = new ArrayList<>();
        }
        String languageCode;
        IPEUser peUser = args.getPatientContext().getUser();
        if (peUser == null)
        {
            return null;
        }
        else
        {
            languageCode = peUser.getUsername();
        }
        if (languageCode.toLowerCase().contains("mn"))
        {
            languageCode = "zz-Epic";
        }
        parameters.add(new Parameter("lang", languageCode));
        // The app version is always "2" here, unlike createLoginToken, which picks "2", "4" or
        // "7".
        return args.getUserContext() == null ?
                api.getMyChartUrl(args.getPatientContext(), args.getUrl(), serviceName,
                        "2", parameters) : api.getMyChartUrl(args.getUserContext(), args.getUrl(), serviceName,
                "2", parameters);
    }
}
