/*
 * Builds the fixed home page menu entries as anonymous ActionRequest objects, each with an id, a
 * display title, a deep link, an icon source and no search keywords. Titles are read from string
 * resources through the factory's context each time getTitle is called, so they follow the current
 * locale.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.homepage.menu.ActionRequest;

public class HomePageMenuItems {
    /**
     * The logout entry uses the id "logout" and its own deep link and sign-out icon.
     */
    public static ActionRequest createLogoutItem(Context context){
        return new ActionRequest() {
            @Override
            public String getId() {
                return "logout";
            }

            @Override
            public CharSequence getTitle() {
                return context.getResources().getString(R.string.wp_home_header_logout);
            }

            @Override
            public String getDeepLink() {
                return "epichttp://logout";
            }

            @Override
            public IImageDataSource getImageDataSource(Context context) {
                // This context parameter shadows the one captured by the factory, so the icon
                // loads through whatever context the caller passes in.
                return new LocalImageDataSource(context, R.drawable.action_signout);
            }

            @Override
            public String[] getKeywords() {
                // Empty array means no extra search keywords.
                return new String[0];
            }
        };
    }
    /**
     * Entry for switching organizations, built the same way as the logout entry, with its own id,
     * deep link and icon.
     */
    public static ActionRequest createSwitchOrgItem(Context context){
        return new ActionRequest() {
            @Override
            public String getId() {
                return "switchorg";
            }

            @Override
            public CharSequence getTitle() {
                return context.getResources().getString(R.string.wp_switch_organizations_feature);
            }

            @Override
            public String getDeepLink() {
                return "epichttp://switchorg";
            }

            @Override
            public IImageDataSource getImageDataSource(Context context) {
                return new LocalImageDataSource(context, R.drawable.menu_switchorganizations);
            }

            @Override
            public String[] getKeywords() {
                return new String[0];
            }
        };
    }

    /**
     * Entry that opens the full menu, with the id "more_menu_id".
     */
    public static ActionRequest createMoreMenuItem(Context context){
        return new ActionRequest() {
            @Override
            public String getId() {
                return "more_menu_id";
            }

            @Override
            public CharSequence getTitle() {
                return context.getResources().getString(R.string.wp_home_menu);
            }

            @Override
            public String getDeepLink() {
                return "epichttp://menu";
            }

            @Override
            public IImageDataSource getImageDataSource(Context context) {
                return new LocalImageDataSource(context, R.drawable.action_menu);
            }

            @Override
            public String[] getKeywords() {
                return new String[0];
            }
        };
    }
    
    /**
     * Unlike the other factories, this one takes no context: its title is a literal string rather
     * than a resource.
     */
    public static ActionRequest createRegionMonitoringItem() {
        return new ActionRequest() {
            @Override
            public String getId() {
                return "internal_region_monitoring";
            }

            @Override
            public CharSequence getTitle() {
                return "Test Region Monitoring";
            }

            @Override
            public String getDeepLink() {
                return "epichttp://internal_region_monitoring";
            }

            @Override
            public String[] getKeywords() {
                return new String[0];
            }

            @Override
            public IImageDataSource getImageDataSource(Context context) {
                // Returns null, so this entry has no image source.
                return null;
            }
        };
    }
}
