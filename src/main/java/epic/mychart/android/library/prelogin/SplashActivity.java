package epic.mychart.android.library.prelogin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.pushnotifications.PushNotificationData;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Splash screen. It continues to login only after both the splash delay and the server load have
 * finished.
 */
public class SplashActivity extends PreLoginMyChartActivity {
    private static final int REQUEST_CODE_EULA = 1;
    private String organizationId;
    private boolean loginActivityStarted;
    private final ArrayList<WebServer> webServers = new ArrayList<>(1);
    /**
     * Shared by the two callers of tryProceedToLogin. The first call only marks itself; the second
     * one proceeds.
     */
    private AtomicBoolean loginAttempted = new AtomicBoolean(false);
    private int selectedServerIndex = 0;
    private boolean deepLinkLaunched = false;

    @Override
    protected boolean isLoadingData() {
        return true;
    }

    @Override
    protected boolean isDataLoaded() {
        return true;
    }

    @Override
    protected boolean restoreRetainedData(Object systemMaintenanceResult) {
        return false;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected void displayData() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_splash);
        // If this activity was only brought to the front of an existing task, it finishes here.
        finishIfReordered();

        // Until the agreement is accepted (once per install), it is shown before the organization list.
        if (!isFinishing() && !AppPreferences.getBooleanPref("Preference_EULAAccepted_01")) {
            startActivityForResult(new Intent(this, EulaActivity.class), REQUEST_CODE_EULA);
            return;
        }
        start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_EULA) {
            return;
        }
        if (resultCode == RESULT_OK) {
            start();
        } else {
            finish();
        }
    }

    private void start() {
        // finish() doesn't happen immediately, so the rest of the onCreate method will be executed
        // this prevents any unnecessary api calls if the activity is finished
        if (!isFinishing()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryProceedToLogin();
                }
            }, getResources().getInteger(R.integer.wp_splash_delay_millis));

            resolveOrganizationId();
            loadWebServers();
        }

        PreferenceManager.setDefaultValues(this, R.xml.wp_preferences, false);
        handleDeepLink();
    }

    /**
     * Handles/launches the deep link
     */
    private void handleDeepLink() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (!Intent.ACTION_VIEW.equals(action)) {
            return;
        }

        Uri deepLink = intent.getData();
        if (deepLink != null) {
            PushNotificationData.getInstance().setUrl(deepLink.toString());
        }

        if (CurrencyFormatter.shouldLaunchDeepLinkFromSplash()) {
            DeepLinkManager.LaunchResult launchResult = DeepLinkManager.launchPendingDeepLink(this, false);
            if (launchResult == DeepLinkManager.LaunchResult.LaunchSuccess) {
                deepLinkLaunched = true;

                // Don't allow the login activity to be launched once the pending deep link was launched.
                finish();
            }
        }
    }

    private void finishIfReordered() {
        // Finish if this activity was brought to the front of an existing task
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
            finish();
        }
    }

    /**
     * Loads the web servers and passes them on to onWebServersLoaded
     */
    private void loadWebServers() {
        OrganizationIdHistory.fetchWebServer(this, new OrganizationIdHistory.WebServerCallback() {
            @Override
            public void onSuccess(DataContainer<WebServer> container) {
                // check whether this app version is still supported
                HashMap<String, String> extras = container.getExtras();
                // If the server sets a minimum app version that this build does not meet, the
                // saved phonebook data is cleared and no login is started.
                if (extras.containsKey("MinAndroidVersion") && !MyChartManager.isValidVersion(extras.get("MinAndroidVersion"))) {
                    AppPreferences.clearPhonebookPreferences();
                    showFatalError(R.string.wp_login_phonebookminversionerror);
                }
                else {
                    // On success, grab the list of recent organization ids, and call to onWebServersLoaded
                    List<String> recentOrganizationIds = WebServerPreferences.getWebServerList(SplashActivity.this);

                    // Include the current organization id
                    if (!TextHelper.isNullOrEmpty(organizationId) && recentOrganizationIds.indexOf(organizationId) == -1) {
                        recentOrganizationIds.add(organizationId);
                    }

                    onWebServersLoaded(container.getObjects(), recentOrganizationIds);
                }
            }

            @Override
            public void onError(ServiceResult error) {
                handleServiceError(error, true);
            }
        });
    }

    /**
     * Called when web servers are loaded. Puts the returned servers into webServers in the order of
     * recentOrganizationIds and selects the server that matches organizationId, if any.
     *
     * @param webServerList - the list of available web servers
     * @param recentOrganizationIds - list of both saved, recent ids as well as 1 (maybe) hardcoded
     * id
     */
    private void onWebServersLoaded(List<WebServer> webServerList, List<String> recentOrganizationIds) {
        // Servers are placed by the index of their id in recentOrganizationIds, so the history
        // order decides the list order. Servers whose id is missing are dropped. When ids are
        // duplicated, the first match wins.
        WebServer[] servers = new WebServer[recentOrganizationIds.size()];
        int index;
        for (WebServer server : webServerList) {
            index = recentOrganizationIds.indexOf(server.getOrgId());
            if (index >= 0) {
                servers[index] = server;
            }
        }

        for (WebServer server : servers) {
            if (server != null) {
                webServers.add(server);
            }
        }

        // If no loaded server matches, selectedServerIndex stays at 0.
        if (hasOrganizationId()) {
            int serverIndex = 0;
            for (WebServer webServer : webServers) {
                if (organizationId.equals(webServer.getOrgId())) {
                    selectedServerIndex = serverIndex;
                    break;
                }
                serverIndex++;
            }
        }

        tryProceedToLogin();
    }

    protected boolean hasOrganizationId() {
        return !StringUtils.isNullOrEmpty(organizationId);
    }

    /**
     * Checks if the hardcoded org ID is available.  If not, check if the intent has an ID.  If not,
     * use the ID that was saved in preferences, if that fails it will be empty string
     */
    private void resolveOrganizationId() {
        // A branded id from resources takes priority over the intent path and over the saved
        // preference.
        organizationId = getString(R.string.Branding_OrganizationID);
        if (StringUtils.isNullOrEmpty(organizationId)) {
            organizationId = "";

            //Get the Intent used to start this Activity
            Intent intent = getIntent();

            if (intent != null) {
                //Get the data associated with the Intent
                Uri data = intent.getData();

                if (data != null) {
                    //Get the path section of the Intent's data
                    String dataPath = data.getPath();

                    if (!StringUtils.isNullOrEmpty(dataPath)) {
                        // The path is read as "/key=value" segments, for example "/orgid=ABC". A
                        // later orgid segment overrides an earlier one, and each match is saved.
                        String[] params = dataPath.split("/");

                        for (String param: params) {
                            String[] paramBreakout = param.split("=");

                            //If this variable is an orgid variable, populate the relevant field
                            if (paramBreakout.length > 1) {
                                if (paramBreakout[0].equalsIgnoreCase("orgid")) {
                                    organizationId = paramBreakout[1];
                                    WebServerPreferences.saveWebServerOrgId(organizationId);
                                }
                            }
                        }
                    }
                }
            }

            //All prioritized methods of obtaining an organization ID have failed
            if (StringUtils.isNullOrEmpty(organizationId)) {
                //Simply use the last used organization, if present
                organizationId = AppPreferences.getStringOrDefault("PrefOrgId", "");
            }
        }
    }

    private void tryProceedToLogin() {
        // Login has already been launched, so any later trigger only closes the splash screen.
        if (loginActivityStarted) {
            finish();
            return;
        }

        // Proceed on the second call (splash delay and server load both done), unless a deep link was launched
        boolean readyToProceed = !deepLinkLaunched && loginAttempted.getAndSet(true);
        if (readyToProceed) {
            finish();
            startActivity(LoginActivity.createIntent(SplashActivity.this, selectedServerIndex, webServers));
        }
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Every launch through this activity counts, including a deep-link launch.
        loginActivityStarted = true;
    }
}
