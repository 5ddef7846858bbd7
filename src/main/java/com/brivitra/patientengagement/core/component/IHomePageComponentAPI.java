package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * API for the home page component; the home page can be embedded either under a fragment or
 * directly in an activity.
 */
public interface IHomePageComponentAPI extends IComponentAPI {

    /**
     * Gets the view for the home page fragment, to be used when embedding the home page in another fragment or activity
     * @param context Required; Context used to inflate the homepage view
     * @param fragment Fragment to be passed to the view for consumption as the parent fragment by other components
     * @param userContext UserContext for the user for which to display the homepage
     * @return The home page view
     */
    View getHomePageView(Context context, Fragment fragment, UserContext userContext);


    /**
     * Gets the view for the home page, to be used when embedding the home page in another activity
     * @param context Required; Context used to inflate the homepage view
     * @param activity Activity that the view will be inflated in
     * @param userContext UserContext for the user for which to display the homepage
     * @return The home page view
     */
    View getHomePageViewForActivity(Context context, FragmentActivity activity, UserContext userContext);

    /**
     * A class for determining which overlay type we should show, if any
     */
    enum HomepageOverlayType {
        /**
         * Show no overlay
         */
        NONE(0),

        /**
         * Use the default logic we would use if we didn't pass an overlay
         */
        USE_DEFAULT_LOGIC(1),

        /**
         * Show the proxy splash screen
         */
        PROXY_SPLASH_SCREEN(2),
        /**
         * Show the onboarding screen
         */
        ONBOARDING_SCREEN(3);

        /**
         * The stable id is used by fromId instead of ordinal(), so the constants can be reordered
         * without changing what each id means.
         */
        private int _id;

        HomepageOverlayType(int id){
            _id = id;
        }

        public int getId(){
            return _id;
        }

        /**
         * An unknown id gives NONE, so no overlay is shown, rather than USE_DEFAULT_LOGIC.
         */
        public static HomepageOverlayType fromId(int id) {
            for (HomepageOverlayType type : values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /**
     * Gets an overlay fragment for the provided HomepageOverlayType and person
     * @param userContext UserContext of the user for which to get the overlay
     * @param overlayType HomepageOverlayType describing the type of overlay to show
     * @param subjectPerson The Subject Person; can be null
     * @return The homepage overlay
     */
    Fragment getOverlayFragment(UserContext userContext, HomepageOverlayType overlayType, IPEPerson subjectPerson);

    /**
     * Checks whether the home page is available for the user
     * @param userContext The UserContext for which to determine Homepage availability
     * @return ComponentAccessResult describing the home page access
     */
    ComponentAccessResult getHomePageAccess(UserContext userContext);

    /**
     * Prepares the home page before it is shown.
     */
    void preloadHomePage(Context context);
    /**
     * Binds the home page view for the given user and person.
     * @param view The home page view to bind
     * @param userContext The UserContext of the user
     * @param person The person to display
     */
    void bindHomePage(View view, UserContext userContext, IPEPerson person);
}
