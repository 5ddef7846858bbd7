package epic.mychart.android.library.api.springboard;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.Session;

/**
 * Gives access to the home page (health feed).
 */
public class WPAPIHomepage {

    /** Prevents instantiation */
    private WPAPIHomepage() {}

    /**
     * @return The access result for the home page.
     */
    public static WPAccessResult accessResultForHomepage() {
        // A null component API means the home page module is not available, which is reported as
        // MISSING_SERVER_UPDATE ahead of the login check, unlike the other features in this
        // package.
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);

        if (homePageComponentAPI == null) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        }

        // Only FULLY_AUTHENTICATED passes; any other status is treated as not logged in.
        if (WPAPIUserManager.getAuthenticationStatus() != WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }

        // Security is delegated to the component, evaluated for the current session's user
        // context; any result other than ACCESS_ALLOWED maps to MISSING_SECURITY.
        if (homePageComponentAPI.getHomePageAccess(Session.getUserContext()) != ComponentAccessResult.ACCESS_ALLOWED) {
            return WPAccessResult.MISSING_SECURITY;
        }

        return WPAccessResult.ACCESS_ALLOWED;
    }

    /**
     * @param context The {@link Context} to use when getting the Intent.
     * @return The home page (aka health feed) intent
     */
    public static Intent makeHomepageIntent(Context context) {
        // No access check is made here; callers are expected to consult accessResultForHomepage
        // first.
        return MyChartManager.getMainActivityIntentInternal(context);
    }

    /**
     * @param context The {@link Context} the health feed will be added to.
     * @param fragment The {@link Fragment} the health feed view will use.
     * @return A {@link View} containing the health feed.
     */
    public static View makeHealthFeed(Context context, Fragment fragment) {
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);

        UserContext userContext = Session.getUserContext();
        // Returns null when the component API or the session user context is missing, so callers
        // must handle a null view.
        if (homePageComponentAPI != null && userContext != null) {
            return homePageComponentAPI.getHomePageView(context, fragment, userContext);
        } else {
            return null;
        }
    }

    /**
     * @param context The {@link Context} the health feed will be added to.
     * @param activity The {@link FragmentActivity} the health feed view will use.
     * @return A {@link View} containing the health feed.
     */
    public static View makeHealthFeed(Context context, FragmentActivity activity) {
        // Same as the Fragment overload, but the view is bound to an activity instead of a
        // fragment.
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);

        UserContext userContext = Session.getUserContext();
        if (homePageComponentAPI != null && userContext != null) {
            return homePageComponentAPI.getHomePageViewForActivity(context, activity, userContext);
        } else {
            return null;
        }
    }

    /**
     * @param healthFeedRoot The root view in which the health feed has been created
     * @param person The person whose information will be used in the health feed
     */
    public static void setHealthFeedContext(View healthFeedRoot, IWPPerson person){
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);

        UserContext context = Session.getUserContext();
        // Does nothing unless the person also implements IPEPerson, since the component API only
        // accepts that type; a missing API or session is likewise a silent no-op.
        if(homePageComponentAPI != null && context != null && person instanceof IPEPerson){
            homePageComponentAPI.bindHomePage(healthFeedRoot, context, (IPEPerson) person);
        }
    }
}
