/*
 * Exposes MyChart Now features through a component API looked up in ComponentAPIProvider, usually
 * paired with a patient context built from the session's server, user and current patient access.
 * Each method looks these up afresh on every call, so no state is kept between calls. The access
 * check maps the component's result onto WPAccessResult. The fragment getter wraps the component's
 * fragment in a host fragment. The deep-link builder passes the session profile to the component.
 * The feature-list loader reports through a listener, either at once or from the component's
 * callback.
 */
package epic.mychart.android.library.api.mychartnow;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.api.general.WPError;
import epic.mychart.android.library.components.ComponentHostFragment;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A set of methods used for interacting with MyChartNow.
 */

public class WPAPIMyChartNow{
    /**
     * The private constructor means the class is only used through its static methods.
     */
    private WPAPIMyChartNow() {
    }

    /**
     * Returns a value describing whether MyChartNow is allowed by the API and system.
     *
     * @return A {@link WPAccessResult} describing the access for MyChartNow.
     */
    public static WPAccessResult accessResultForMyChartNow(){
        IMyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        PatientContext context = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
        // Login and context are checked before the component, so a logged-out user with no
        // registered component gets NOT_AUTHENTICATED, not MISSING_CLIENT_COMPONENT.
        if ((!CurrencyFormatter.isLoggedIn()) || context == null) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (api == null) {
            return WPAccessResult.MISSING_CLIENT_COMPONENT;
        } else {
            ComponentAccessResult result = api.getMyChartNowAccess(context);
            if (result == ComponentAccessResult.MISSING_SERVER_UPDATE) {
                return WPAccessResult.MISSING_SERVER_UPDATE;
            } else if (result == ComponentAccessResult.MISSING_SECURITY) {
                return WPAccessResult.MISSING_SECURITY;
            } else if (result != ComponentAccessResult.ACCESS_ALLOWED) {
                return WPAccessResult.UNKNOWN_ERROR;
            } else {
                return WPAccessResult.ACCESS_ALLOWED;
            }
        }

    }

    /**
     * Get fragment to show MyChartNow notifications.
     *
     * @return An android {@link Fragment} to show MyChartNow notifications.
     */
    public static Fragment getMyChartNowFragment(){
        IMyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        PatientContext context = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
        // Login state is not checked here, and a missing context or component both give null with
        // no reason given.
        if (context == null || api == null) {
            return null;
        }

        Fragment fragment = api.getNotificationsFragment(context);
        // A null fragment from the component gives null instead of an empty host.
        return (fragment == null ? null : ComponentHostFragment.newInstance(fragment));
    }

    /**
     * Return an {@link Intent} that launches the MyChartNow app.
     *
     * @param context Context used to create the intent.
     * @param queryParameterMapping mapping of all queryParameters parsed from deeplink
     *
     * @return An {@link Intent} that launches the MyChartNow app.
     */
    @Nullable
    public static Intent makeMyChartNowDeepLinkIntent(Context context, Map<String, String> queryParameterMapping) {
        IMyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        // The selected patient access is preferred, and the user is the fallback when none is
        // selected. No patient context is needed for this call.
        IPEPerson profile = Session.getCurrentPatientAccess() == null ? Session.getUser() : Session.getCurrentPatientAccess();
        if (api != null) {
            return api.getLaunchIntent(context, profile, queryParameterMapping);
        } else {
            return null;
        }
    }

    /**
     * Loads featureList {@link List<String>} if present
     * @param listener Listener which will get callback for events  from this method.
     *
     */
    public static void getMyChartNowFeatureList(final IWPAPIMyChartNowFeatureListListener listener) {
        IMyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        PatientContext context = ContextProvider.getInstance().getPatientContext(Session.getServer(), Session.getUser(), Session.getCurrentPatientAccess());
        // In both early-exit branches the error callback runs synchronously, before this method
        // returns.
        if (api == null) {
            listener.onNotGetMyChartNowFeaturesWithError(new WPError("MyChart Now component is not registered.", WPError.WPErrorType.GENERIC_FAILURE));
        } else if (context == null) {
            listener.onNotGetMyChartNowFeaturesWithError(new WPError("Patient context was not available.", WPError.WPErrorType.GENERIC_FAILURE));
        } else {
            api.loadActivities(context, new IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded() {
                @Override
                public void myChartNowActivitiesLoaded(List<String> featureList) {
                    // A null or empty list counts as failure, so onGetMyChartNowFeatures only ever
                    // gets a non-empty list, copied into a new ArrayList.
                    if (featureList != null && featureList.size() > 0) {
                        listener.onGetMyChartNowFeatures(new ArrayList<String>(featureList));
                    } else {
                        listener.onNotGetMyChartNowFeaturesWithError(new WPError("MyChart Now activities are not available.", WPError.WPErrorType.GENERIC_FAILURE));
                    }
                }
                @Override
                public void myChartNowActivitiesError(int status) {
                    // The status code is dropped, so the listener cannot tell a load error from an
                    // empty result; both carry the same message.
                    listener.onNotGetMyChartNowFeaturesWithError(new WPError("MyChart Now activities are not available.", WPError.WPErrorType.GENERIC_FAILURE));
                }
            });
        }
    }

    /**
     * Callback pair for getMyChartNowFeatureList: the success method gets the feature names, and
     * the error method gets a GENERIC_FAILURE WPError.
     */
    public interface IWPAPIMyChartNowFeatureListListener{
        void onGetMyChartNowFeatures(List<String> featureList);
        void onNotGetMyChartNowFeaturesWithError(WPError error);
    }
}
