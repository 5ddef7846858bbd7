package com.brivitra.patientengagement.homepage.menu.data;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import java.util.List;

/**
 * Provides a service to receive the menus to be shown on the home page.
 */
public interface MenuService {

    /**
     * Fetch a list of menus for a given user
     * @param context The user for which to fetch the menu items
     * @param shortcutButtonCount The number of shortcut row icons
     * @param supportedApplications A list of application ids that are supported by the given mobile application.
     * @return The configured web service request for the menus
     */
    @WebRequest
    IWebService<MenuResponse> fetchMenus(@Context UserContext context,
                                         @Parameter int shortcutButtonCount,
                                         @Parameter List<String> supportedApplications
                                         );
}
