package epic.mychart.android.library.pushnotifications;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.user.WPAPIUserManager;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Handles a tapped push notification: stores its data, opens the app if needed and launches a pending deep link.
 */
public class NotificationActivity extends MyChartActivity
{
    /**
     * Set when the activity has no asynchronous work left; it then finishes in onResume.
     */
    private boolean pendingFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_web_view);

        Intent intent = getIntent();

        String fromState = intent.getStringExtra("epic.mychart.android.library.device.notificationactivity#from");
        String pnid = intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#pnidserver");
        String orgid = intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#orgid");
        // Saves the tapped notification's id and destination before checking the server and the
        // data-loaded state, which both read from that stored data.
        PushNotificationState.getInstance().storeNotification(fromState, pnid, orgid);

        // Checked before navigation, because the deep-link fetch is only tried when the
        // destination is this server.
        boolean matchesCurrentServer = DeepLinkHelper.matchesCurrentServer(PushNotificationData.getInstance().getDestination());

        // Without loaded data the notification is only marked as pending launch; navigation is
        // handled after login.
        if (CurrencyFormatter.isLoggedIn()) {
            //Mark the notification as received.
            PushNotificationState.getInstance().handleNotificationReceived(true);
        } else {
            //Mark as launching, navigation is handled later.
            PushNotificationState.getInstance().setPendingLaunch(true);
        }

        navigateAfterLaunch(matchesCurrentServer);

        // The extra H2GPP fields are saved after navigation has already started.
        if (intent.getBooleanExtra("H2GPPAsynNotifications",false))
        {
            String wprid = intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#wprid");
            String deeplinkurl = intent.getStringExtra("epic.mychart.android.library.utilities.NotificationUtil#deeplinkurl");
            String customerID = intent.getStringExtra("customerID");
            storeNotificationExtras(wprid, deeplinkurl, customerID);
        }
    }

    /**
     * As soon as user clicked the notification (Only for H2GPP users)
     * If they aren't logged in
     * - store the deep link url and destination, and load the push url
     * If they are fully logged in
     * - If the wprid matches the current account, launch the deep link
     * - If it doesn't match, nothing has to be done.
     * @param wprid
     * @param deeplinkurl
     * @param customerID
     */

    public void storeNotificationExtras(String wprid, String deeplinkurl, String customerID) {

        // When not logged in, the URL and destination are kept so they can be loaded after login.
        if(WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.NOT_AUTHENTICATED) {
            PushNotificationData.getInstance().setUrl(deeplinkurl);
            PushNotificationData.getInstance().setDestination(customerID);
            PushNotificationState.getInstance().loadPushDestination();
        }
        if(WPAPIUserManager.getAuthenticationStatus() == WPAPIUserManager.AuthenticationStatus.FULLY_AUTHENTICATED
                && Session.getCurrentPatientAccess() != null && wprid.equals(Session.getCurrentPatientAccess().getAccountId()) && deeplinkurl != null) {
            PushNotificationData.getInstance().setUrl(deeplinkurl);
            DeepLinkManager.launchPendingDeepLink(this, false);
        }
    }

    /**
     * Conditionally navigate to the start activity, and if necessary, launch the pending deep link.
     * @param launchPendingDeeplink whether to launch a pending deep link, auth data must be loaded to be able to do this
     */
    private void navigateAfterLaunch(boolean launchPendingDeeplink) {
        // Only when this activity is the sole one in its task is the app started behind it;
        // otherwise closing it would leave nothing on screen.
        if (isTaskRoot()) {
            startActivity(MyChartManager.getLaunchIntent(this));
        }

        if (CurrencyFormatter.isLoggedIn()) {
            if (launchPendingDeeplink) {
                DeepLinkHelper.fetchDeepLink(PushNotificationData.getInstance().getNotificationId(), new DeepLinkHelper.DeepLinkCallback() {
                    @Override
                    public void onComplete(PushNotificationDetails pushDetails) {

                        String url;
                        if(pushDetails == null){
                            url = "";
                        } else {
                            url = pushDetails.getDeepLinkUrl();
                        }
                        // The id is cleared once details return, even when no URL came back, so
                        // the same notification is not fetched again.
                        PushNotificationData.getInstance().clearNotificationId();
                        if (!TextHelper.isNullOrEmpty(url)) {
                            PushNotificationData.getInstance().setUrl(url);
                            if (!MyChartManager.isSelfSubmittedApp()) {
                                DeepLinkManager.launchPendingDeepLink(NotificationActivity.this, false);
                            } else {
                                //Self-submitted apps launch the deep link through a local broadcast
                                Intent intent = new Intent("LAUNCH_EPIC_MYCHART_DEEP_LINK_ACTIVITY");
                                LocalBroadcastManager.getInstance(NotificationActivity.this).sendBroadcast(intent);
                            }
                        }
                        // Finishes only after the asynchronous fetch, so the activity stays open
                        // until the deep-link result is known.
                        NotificationActivity.this.finish();
                    }
                });
            } else {
                pendingFinish = true; //Call finish in onResume
            }
        } else {
            pendingFinish = true; //Call finish in onResume
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped if the activity is already finishing, so finish is not called twice.
        if (!isFinishing() && pendingFinish) {
            finish();
        }
    }

    @Override
    protected boolean restoreRetainedData(Object data) {
        return false;
    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected void restoreState(Bundle inState) {

    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void displayData() {

    }

    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }
}
