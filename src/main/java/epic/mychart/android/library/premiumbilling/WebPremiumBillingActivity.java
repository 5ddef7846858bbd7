package epic.mychart.android.library.premiumbilling;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;

/**
 * A WebView activity that displays the Premium Billing page.
 */
public class WebPremiumBillingActivity extends JavaScriptWebViewActivity
{
    //region ContextReadable
    @Override
    protected void readIntentExtras(Intent intent)
    {
        // Read only as a flag by the base activity; its meaning is defined there, not in this
        // file.
        menuType = MENU_CLOSE;
        title = SpringboardFeature.PREMIUM_BILLING.getName(this);

        loadingContainer = findViewById(R.id.Loading_Container);
        // The page is only requested once the loading container is bound above, so it can be shown
        // while the page loads.
        loadWebPage("PremiumBilling", null, true);
    }
    //endregion

    /**
     * Creates an intent to launch the web premium billing activity.
     * @param context The context used to build the intent.
     * @param alert The alert associated with the payment notification.
     * @return The intent if premium billing is allowed for the alert's patient and supported by the server, null otherwise.
     */
    public static Intent createIntent(Context context, BaseAlert alert) {
        // Stays null unless both the patient-level security check and the server-support check
        // pass; callers must handle a null result.
        Intent intent = null;
        // Security points are checked against the alert's patient, not the patient currently
        // shown.
        int index = alert.getPatientIndex();
        if (Session.hasAnyFlagForIndex(SpringboardFeature.PREMIUM_BILLING.getSecurityPointStrings(), index) &&
            SpringboardFeature.PREMIUM_BILLING.isServerSupported()) {
            intent = new Intent(context, WebPremiumBillingActivity.class);
        }
        return intent;
    }

    @Override
    protected void onPageLoaded(WebView view, String url)
    {
        //Refresh the alerts of the current account whenever a page loads.
        AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess());

        // The alert refresh runs before the base class handles the page load, on every page load
        // and not only the first.
        super.onPageLoaded(view, url);
    }

    @Override
    protected void initWebView() {
        this.setTitle(title);
    }
}
