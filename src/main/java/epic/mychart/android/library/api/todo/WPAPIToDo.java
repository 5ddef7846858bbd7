package epic.mychart.android.library.api.todo;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.general.WPAccessResult;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * The WPAPIToDo class is used for allowing developers to find information regarding the To Do lists in MyChart.
 */
public final class WPAPIToDo {
    private WPAPIToDo() {
        // prevent instantiation
    }

    /**
     * Returns the WPAccessResult object containing information about whether or not the current user has access to MyChart ToDo or not.
     *
     * @return The WPAccessResult object
     */
    @SuppressWarnings("unused")
    public static WPAccessResult accessResultForToDo() {
        // The patient context is looked up before the login check, so it may be null when no one
        // is logged in; the next check covers both cases.
        PatientContext context = ContextProvider.getInstance()
                .getPatientContext(Session.getServer(), Session.getUser(),
                        Session.getCurrentPatientAccess());
        if (!CurrencyFormatter.isLoggedIn() || context == null) {
            return WPAccessResult.NOT_AUTHENTICATED;
        }
        final IToDoComponentAPI api = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if (api == null) {
            return WPAccessResult.MISSING_CLIENT_COMPONENT;
        }
        // Maps the component's access result onto the public WPAccessResult. Any value not listed
        // below, including one added later, falls through to ACCESS_ALLOWED.
        ComponentAccessResult componentAccessResult = api.getToDoAccess(context);
        if (componentAccessResult == ComponentAccessResult.NOT_AUTHENTICATED) {
            return WPAccessResult.NOT_AUTHENTICATED;
        } else if (componentAccessResult == ComponentAccessResult.MISSING_SECURITY) {
            return WPAccessResult.MISSING_SECURITY;
        } else if (componentAccessResult == ComponentAccessResult.MISSING_SERVER_UPDATE) {
            return WPAccessResult.MISSING_SERVER_UPDATE;
        } else {
            return WPAccessResult.ACCESS_ALLOWED;
        }
    }

    /**
     * Returns the Intent to the MyChart ToDo activity.
     *
     * @param context The context to launch the activity from.
     * @return The Intent to the MyChart ToDo activity.
     */
    @SuppressWarnings("unused")
    public static Intent makeToDoIntent(Context context) {
        // Reuses the full access check, so any denial, including a missing component, gives a null
        // Intent rather than an error.
        if (accessResultForToDo() != WPAccessResult.ACCESS_ALLOWED) {
            return null;
        }
        final IToDoComponentAPI api = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        // The API is fetched a second time here; if it is gone by now the method still returns
        // null.
        if (api != null) {
            // The patient context is resolved again from the current Session rather than reused
            // from the access check, and the false is passed as the filter flag.
            Fragment fragment = api.getToDoFragmentWithFilter(ContextProvider.getInstance()
                    .getPatientContext(Session.getServer(), Session.getUser(),
                            Session.getCurrentPatientAccess()), false);
            return ComponentActivity.makeIntent(context, fragment);
        }
        return null;
    }
}
