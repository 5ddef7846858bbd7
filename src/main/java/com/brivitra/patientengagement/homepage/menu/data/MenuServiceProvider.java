package com.brivitra.patientengagement.homepage.menu.data;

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

/**
 * Provides a service to receive the menus to be shown on the home page.
 */
public class MenuServiceProvider {
    /**
     * Created lazily on first call; the check is unsynchronized, so concurrent first calls may
     * each build a DefaultMenuService, and only the last assignment is kept.
     */
    private static MenuService instance;
    public static MenuService getInstance() {
        if (instance == null) {
            instance = new DefaultMenuService();
        }
        return instance;
    }

    private static class DefaultMenuService implements MenuService {

        /**
         * Fetch a list of menus for a given user
         * @param context The user for which to fetch the menu items
         * @param shortcutButtonCount The number of shortcut row icons
         * @param supportedApplications A list of application ids that are supported by the given mobile application.
         * @return The configured web service request for the menus
         */
        @Override
        public IWebService<MenuResponse> fetchMenus(UserContext context, int shortcutButtonCount, List<String> supportedApplications) {
            // Create WebService
            IWebService<MenuResponse> service = new WebService<>(true);
            // The path is set encoded, so the base URL and suffix are used exactly as given and
            // not escaped again.
            Uri.Builder uri = new Uri.Builder();
            String interconnectUrl = null;
            // The middle check always passes, so the user's own Interconnect URL is used whenever
            // a context with a user is given.
            if (context != null && StringUtils.isNullOrEmpty(null) && context.getUser() != null) {
                interconnectUrl = context.getUser().getUrl(UrlType.Interconnect);
            }
            // Falls back to the app-wide Interconnect URL when the user has none; the "_2019"
            // suffix is appended to whichever base is chosen.
            uri.encodedPath((StringUtils.isNullOrEmpty(interconnectUrl) ? UrlProvider.getInstance().getUrl(UrlType.Interconnect) : interconnectUrl) + "_2019"
            );
            uri.appendEncodedPath("homepage/getmenus");
            service.setUrl(uri.build().toString());
            service.setUserAgent(UserAgentProvider.getInstance().buildUserAgentString());
            // The context is dereferenced here without a null check, so a null context or user
            // throws even though the block above tolerates it.
            service.setAuthorization("MyChart " + context.getUser().getToken(TokenType.MyChart));
            service.addHeader("X-Epic-Locale", context.getUser().getLocale());
            service.addHeader("X-Epic-DeviceID", context.getUser().getDeviceId());
            service.addHeader("X-Epic-WebsiteName", context.getOrganization().getWebsiteName());
            service.setRequestProcessor(WebProcessorProvider.getRequestProcessor(RequestFormat.JSON));
            service.setResponseProcessor(WebProcessorProvider.getResponseProcessor(ResponseFormat.JSON, MenuResponse.class, context));
            // Sent as request parameters by the JSON request processor set above, so the count and
            // the application list travel in the body.
            service.addParameter("TotalShortcutButtons", shortcutButtonCount);
            service.addParameter("SupportedApplications", supportedApplications);
            return service;
        }
    }
}
