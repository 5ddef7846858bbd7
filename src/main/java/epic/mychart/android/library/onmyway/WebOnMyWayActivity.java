package epic.mychart.android.library.onmyway;

import android.content.Intent;
import android.net.Uri;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.geofence.GeofenceManager;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

import java.util.Set;

/**
 * Shows the On My Way web page with a close menu and passes links that carry a destination to an
 * external viewer instead of loading them here.
 */
public class WebOnMyWayActivity extends JavaScriptWebViewActivity
{
    /**
     * Initializes any information needed to create the activity, including
     * getting hold of necessary fields and objects, should occur in this method.
     *
     * @param intent The intent with all the necessary data to generate the activity.
     */
    @Override
    protected void readIntentExtras(Intent intent)
    {
        menuType = MENU_CLOSE;
        title = SpringboardFeature.ONMYWAY.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        loadWebPage("OnMyWay", null, true);
    }

    @Override
    protected void logoutAndExit() {
        // The alert refresh and the arrival check both run before the base logout is called.
        AlertCache.getInstance().refreshAccount(WebOnMyWayActivity.this, Session.getCurrentPatientAccess());
        GeofenceManager.startArrivalCheck(WebOnMyWayActivity.this);
        super.logoutAndExit();
    }

    @Override
    protected boolean handleOutsideWebView(final Uri url)
    {
        Set<String> uriParameters = url.getQueryParameterNames();
        // This is null when the parameter is absent or has no value; both checks below must pass
        // before the link is handed off.
        String pdfLocation = url.getQueryParameter("destination");

        // Hand the destination off when the URL carries one
        if(uriParameters.contains("destination") && pdfLocation != null)
        {
            CurrencyFormatter.openExternal(this, pdfLocation, "for on my way", title);

            // True means this activity handled the link. A link without a destination returns
            // false.
            return true;
        }

        return false;
    }

    @Override
    protected void initWebView()
    {
        setTitle(title);
    }
}
