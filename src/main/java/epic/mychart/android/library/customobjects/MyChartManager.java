package epic.mychart.android.library.customobjects;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.careteam.CareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.CommunityDataSourceRefreshView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;
import com.brivitra.patientengagement.education.EducationComponentAPI;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonComponent;
import com.brivitra.patientengagement.homepage.HomePageComponentAPI;
import com.brivitra.patientengagement.infectioncontrol.InfectionControlComponentAPI;
import com.brivitra.patientengagement.medications.MedicationsComponentAPI;
import com.brivitra.patientengagement.mychartnow.MyChartNowComponentAPI;
import com.brivitra.patientengagement.preventivecare.PreventiveCareComponentAPI;
import com.brivitra.patientengagement.problemlist.ProblemListComponentAPI;
import com.brivitra.patientengagement.questionnaires.QuestionnairesComponentAPI;
import com.brivitra.patientengagement.shareeverywhere.ShareEverywhereComponentAPI;
import com.brivitra.patientengagement.testresults.TestResultsComponentAPI;
import com.brivitra.patientengagement.todo.component.ToDoComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.WPAPIMyChartLibrary;
import epic.mychart.android.library.api.geolocation.WPAPIAppointmentLocationManager;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.idletimer.ChartCache;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.community.CommunityAccountManager;
import epic.mychart.android.library.community.CommunityUpdateStatusResponse;
import epic.mychart.android.library.community.OrganizationRecord;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.geofence.AppointmentGeofence;
import epic.mychart.android.library.geofence.Geofence;
import epic.mychart.android.library.geofence.GeofenceManager;
import epic.mychart.android.library.geofence.GeofenceRegistrar;
import epic.mychart.android.library.geofence.GeofenceStore;
import epic.mychart.android.library.prelogin.LoginActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.DeepLinkMainActivity;
import epic.mychart.android.library.springboard.MainActivity;
import epic.mychart.android.library.springboard.SpringboardBroadcastReceiver;
import epic.mychart.android.library.telemedicine.vidyo.VidyoEvent;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.BuildInfo;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.ExpirationInfo;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.MyChartRefComponentAPI;
import epic.mychart.android.library.utilities.NotificationHelper;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyChartManager
{
    public static final String EPIC_MYCHART_APPID = "EpicMyChart-Android";

    /* global to hold the application context */
    public static Context applicationContext;
    private boolean lifecycleCallbacksRegistered = false;

    protected WPAPIAppointmentLocationManager.IWPAppointmentArrivalCallback getAppointmentArrivalCallback()
    {
        return null;
    }

    private static WebServer organization;

    protected static MyChartManager sMyChartManager;

    public static String sPrefKeyCustomServer;
    public static String sPrefKeyPhoneBook;

    private static Handler messageHandler;
    private static boolean selfSubmittedApp;
    private static boolean rightToLeft;
    private static final List<String> homeUrls = new ArrayList<String>();
    private static String appId = "";
    private static String serverUrl = "";
    private static String redirectToHomeUrl = "";
    private static String loginIdLabel = "";
    private static String loginPasswordLabel = "";
    private static Double appVersion = Double.NaN;
    private static String applicationKey = "";

    private static boolean videoLibraryLoaded = false;

    private static final IntentFilter geofenceArrivedFilter = new IntentFilter( "epic.mychart.android.library.geofence.ARRIVED" );
    private static final BroadcastReceiver geofenceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Arrival events are ignored while no session is active.
            if ( !CurrencyFormatter.isLoggedIn() )
            {
                return;
            }

            // Show the arrival dialog, if we should
            String action = intent.getAction();
            if ( !StringUtils.isNullOrEmpty( action ) )
            {
                try
                {
                    // Intents without the type extra are handled as appointment fences.
                    Geofence.FenceType type = Geofence.FenceType.getValue( intent.getIntExtra(
                            "epic.mychart.android.library.geofence.MyChartGeofence#EXTRA_GEOFENCE_TYPE", Geofence.FenceType.APPOINTMENT.getType() ) );
                    switch ( type )
                    {
                        case APPOINTMENT:
                            if ( GeofenceManager.isGeofenceEnabled() )
                            {
                                boolean shownDialog = false;
                                // The fence is looked up by the current branding key prefix, not
                                // by the intent action, which is only checked for being non-empty.
                                Geofence fence =
                                        GeofenceStore.getInstance().findFenceByPrefix( context, BrandingStrings.getCurrentKey() );
                                if ( fence != null && fence instanceof AppointmentGeofence )
                                {
                                    AppointmentGeofence appointment = ( AppointmentGeofence ) fence;
                                    androidx.appcompat.app.AlertDialog dialog =
                                            GeofenceManager.createArrivalDialog( context, appointment.getCsn(),
                                                    appointment.getFenceDisplayTime(), appointment.getPatientAccess() );
                                    if ( dialog != null )
                                    {
                                        dialog.show();
                                        shownDialog = true;
                                    }
                                }

                                // If no arrival dialog was shown, start the arrival check again.
                                if ( !shownDialog )
                                {
                                    GeofenceManager.startArrivalCheck( context );
                                }
                            }
                            break;
                    }
                }
                catch ( NumberFormatException e )
                {
                    // do nothing if it's not a valid type
                }
            }
        }
    };

    static
    {
        // Load the native video libraries; video is unsupported if they can't be loaded
        try
        {
            System.loadLibrary( "VidyoClientApp" );
            System.loadLibrary( "ndkVidyoClient" );
            videoLibraryLoaded = true;
        }
        catch ( UnsatisfiedLinkError | Exception e )
        {
        }
    }

    private final BroadcastReceiver springboardReceiver = new SpringboardBroadcastReceiver();

    private final BroadcastReceiver communityDataReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( final Context context, Intent intent )
        {
            Bundle responseBundle = intent.getBundleExtra("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_RESPONSE");
            // getBundleExtra returns null when the extra is absent, and this line would then
            // throw; senders must always include the response bundle.
            if (!responseBundle.getBoolean("epic.mychart.android.library.utilities.COMMUNITY_UPDATING_STATUS")) {
                // A false status ends updating: every pending key is cleared and the load state
                // and feature id go back to -1.
                List<String> prefsKeys = CommunityUtil.getUpdatingKeys(context);
                for (String key : prefsKeys) {
                    CommunityUtil.storeUpdatingValue(context, false, key, "");
                }
                CommunityAccountManager.getInstance().setLoadState(context, -1);
                CommunityAccountManager.getInstance().setFeatureId("-1");
                return;
            }
            CommunityUpdateStatusResponse updateStatusResponse = (CommunityUpdateStatusResponse) responseBundle.getSerializable("epic.mychart.android.library.utilities.ARG_KEY_COMMUNITY_ASYNC_UPDATING_RESPONSE");
            SharedPreferences communityBannerPrefs = context.getSharedPreferences(
                    CommunityUtil.getUpdatingPrefsName(), context.MODE_PRIVATE);
            //create support strings
            final StringBuilder successListBuilder = new StringBuilder();
            final StringBuilder errorListBuilder = new StringBuilder();
            boolean useGenericNotification = false;
            String correlator = "";
            String focusWpr = "";
            List<String> prefsKeys = CommunityUtil.getUpdatingKeys(context);
            int errorCount = 0;
            int loadingCount = 0;

            if (updateStatusResponse != null) {
                //go through each updated status and set the value corresponding to the organization id to false
                //if it is successfully updated build the success string, if it failed build the error string
                for (OrganizationRecord item : updateStatusResponse.getCommunityUpdateStatuses()) {
                    if (item.getSuccess() == 1) {
                        // correlator and focusWpr keep only the values from the last successful
                        // organization in the list.
                        correlator = communityBannerPrefs.getString(item.getDxoId(), "");
                        focusWpr = item.getFocusWpr();
                        CommunityUtil.storeUpdatingValue(context, false, item.getDxoId(), "");
                        successListBuilder.append(item.getOrganizationName()).append(",");
                    } else if (item.getSuccess() == -1) {
                        errorCount = errorCount + 1;
                        if (!prefsKeys.contains(item.getDxoId())) {
                            // A failed organization with no saved updating entry switches to the
                            // generic path, which skips the toast and notification below.
                            useGenericNotification = true;
                        }
                        CommunityUtil.storeUpdatingValue(context, false, item.getDxoId(), "");
                        errorListBuilder.append(item.getOrganizationName()).append(",");
                    } else if (item.getSuccess() == 0) {
                        loadingCount = loadingCount + 1;
                        // A loading organization is stored as updating only the first time, so its
                        // existing entry is kept.
                        if (!prefsKeys.contains(item.getDxoId())) {
                            CommunityUtil.storeUpdatingValue(context, true, item.getDxoId(), "");
                        }
                    }
                }
            }
            //broadcast refresh banner
            if (errorCount > 0) {
                CommunityUtil.broadcastRefreshBanner(context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.ERROR);
            } else if (loadingCount > 0) {
                CommunityUtil.broadcastRefreshBanner(context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.LOADING);
            } else {
                CommunityUtil.broadcastRefreshBanner(context, CommunityDataSourceRefreshView.CommunityDataRefreshStatus.NORMAL);
            }
            //create Strings to display
            if (successListBuilder.length() > 0)
                successListBuilder.deleteCharAt(successListBuilder.length() - 1);//remove the last comma

            if (errorListBuilder.length() > 0)
                errorListBuilder.deleteCharAt(errorListBuilder.length() - 1);

            //show Toast or notification unless a failed organization had no saved updating entry
            if (!useGenericNotification) {
                if (MyChartManager.isAppInForeground()) {
                    CommunityUtil.showUpdateCompleteToast(context, successListBuilder.toString(), errorListBuilder.toString());
                } else {
                    // Session.getUser() is dereferenced here, so this path needs a logged-in user.
                    NotificationHelper.showCommunityUpdateNotification(context, Session.getBrandName(), successListBuilder.toString(),
                            errorListBuilder.toString(), Session.getUser().getNickname(), focusWpr, correlator);
                }
            }
            // Keys are read again because the loop above may have cleared or added entries; any
            // left means another refresh is scheduled.
            if (CommunityUtil.getUpdatingKeys(context).size() > 0) {
                //try refresh again and see if the list has cleared out.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        CommunityAccountManager.getInstance().setLoadState(context, 0);
                        CommunityAccountManager.refreshIfIdle(context);
                    }
                }, 5000);
            } else {
                //stop refreshing the list
                CommunityAccountManager.getInstance().setLoadState(context, -1);
                CommunityAccountManager.getInstance().setFeatureId("-1");
            }
        }
    };

    private long nativeHandle = 0;
    public native long construct(String appId, Activity activity);
    public native void dispose();
    public native void login(String accessToken, String performingUserSettings, String customizations);
    public native void render();
    public native void resize(int width, int height);
    public native void touchEvent(int action, int startX, int startY, int type);
    public native void signoff();
    public native void toggleCamera();
    public native void sendToggleCameraEvent();

    public native void enableAllVideoStreams();
    public native void disableAllVideoStreams();

    public native void setOrientation(int degrees);
    public native void setPreviewModeOn(boolean bPreviewOn);
    public native void muteCamera(boolean bMuteCam);
    public native void muteMicrophone(boolean bMuteMic);
    public native void muteSpeakers(boolean bMuteSpeakers);

    public native void setCameraDevice(int cameras);
    public native void renderRelease();

    private boolean isScreenshotEnabled;
    private boolean screenshotSet;

    /**
     * {@link MyChartManager} is a singleton class. This method returns the singleton instance. If it doesn't exist,
     * an {@link Exception} is thrown.
     *
     * @return The singleton {@link MyChartManager} instance.
     * @throws Exception if the instance doesn't exist.
     */
    public static MyChartManager getMyChartManager() throws Exception {
        if (sMyChartManager == null) {
            // Every accessor that needs the instance goes through here, and the static wrappers
            // fall back to defaults when this throws.
            throw new Exception("You must initialize the MyChart Library.");
        }

        return sMyChartManager;
    }

    /**
     * Loads the MyChart library. Call this method early in your application's lifecycle to initialize the library for use.
     *
     * @throws Exception if the library has already been initialized.
     */
    public static void initialize(Application app) throws Exception {
        // Only one instance is allowed per process; a second call throws instead of replacing the
        // existing instance.
        if (sMyChartManager != null) {
            throw new Exception("The MyChart Library is already initialized");
        }

        sMyChartManager = new MyChartManager();
        sMyChartManager.init(app);
    }


    public void init(Application application) {
        // Stored statically so code without a Context can reach the application.
        applicationContext = application.getApplicationContext();

        // Register components with the ComponentAPIProvider
        try {
            MyChartRefComponentAPI myChartRefAPI = new MyChartRefComponentAPI();
            // Each key maps to one implementation; many keys share the single
            // MyChartRefComponentAPI instance, so they also share its state.
            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.MyChartRef,
                    myChartRefAPI
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.ShareEverywhere,
                    new ShareEverywhereComponentAPI()
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.TestResults,
                    new TestResultsComponentAPI()
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.ToDo,
                    new ToDoComponentAPI()
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.MyChartNow,
                    new MyChartNowComponentAPI()
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.HomePage,
                    new HomePageComponentAPI()
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.CareTeam,
                    new CareTeamComponentAPI()
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.Medications,
                    new MedicationsComponentAPI()
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.MedicationsBridging,
                    myChartRefAPI
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.QuestionnairesBridging,
                    myChartRefAPI
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.EducationWebView,
                    myChartRefAPI
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.Appointment,
                    myChartRefAPI
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.TrackMyHealth,
                    myChartRefAPI
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.Message,
                    myChartRefAPI
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.TestResultDetail,
                    myChartRefAPI
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.ProblemList,
                    new ProblemListComponentAPI()
            );
            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.Education,
                    new EducationComponentAPI()
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.Authentication,
                    new AuthenticationComponentAPI()
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.HappeningSoon,
                    new HappeningSoonComponent()
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.HappyTogether,
                    myChartRefAPI
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.HealthSummaryBridging,
                    myChartRefAPI
            );
            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.PreventiveCare,
                    new PreventiveCareComponentAPI()
            );
            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.Questionnaires,
                    new QuestionnairesComponentAPI()
            );
            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.Application,
                    myChartRefAPI
            );
            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.DeepLinkManager,
                    myChartRefAPI
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.HappyTogetherOrgPopup,
                    myChartRefAPI
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.DocumentHubWebView,
                    myChartRefAPI
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.SharingHubWebView,
                    myChartRefAPI
            );

            ComponentAPIProvider.getInstance().registerComponentAPI(
                    ComponentAPIKey.InfectionControl,
                    new InfectionControlComponentAPI()
            );

        } catch (Exception e) {
            // A failed registration is only logged and stops the rest of the list from
            // registering; init then continues with the remaining setup.
            e.printStackTrace();
        }

        // Disable connection pooling
        System.setProperty("http.keepAlive", "false");

        // Determine if self-submitted
        MyChartManager.selfSubmittedApp = this instanceof WPAPIMyChartLibrary;

        // Set application variables
        MyChartManager.setApplicationVariables(application);

        // Load settings
        AppPreferences.initialize(application);

        // Setup idle timer
        IdleTimerManager.initialize(application);

        //Load locale and load preferences
        LocaleUtil.loadPreferences(application.getResources(), true);

        MyChartManager.rightToLeft = application.getResources().getBoolean(R.bool.wp_is_right_to_left);

        MyChartManager.sPrefKeyCustomServer = application.getString(R.string.wp_key_preferences_custom_server);
        MyChartManager.sPrefKeyPhoneBook = application.getString(R.string.wp_key_preferences_custom_phone_book);

        // Register the appointment arrival listener for geofences
        GeofenceManager.setCustomHandler( createAppointmentArrivalListener());

        // Register with receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("WPCampaigns.PatientCampaignsRefresh");
        filter.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
        LocalBroadcastManager.getInstance(application).registerReceiver(springboardReceiver, filter);

        //register the receiver for Community Account data
        IntentFilter communityUpdateIntentFilter = new IntentFilter();
        communityUpdateIntentFilter.addAction("epic.mychart.android.library.utilities.COMMUNITY_DATA_UPDATING");
        LocalBroadcastManager.getInstance(application).registerReceiver(communityDataReceiver, communityUpdateIntentFilter);

        // Set user agent's product name to the app ID
        UserAgentProvider.getInstance().setProductName(MyChartManager.getAppId());

        // Guards against registering a second set of lifecycle callbacks if init runs again on the
        // same instance.
        if (!lifecycleCallbacksRegistered) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated( Activity activity, Bundle savedInstanceState ) {
                    // The stored screenshot preference is applied once, on the first created
                    // activity; later activities pick it up through onActivityResumed instead.
                    if(!screenshotSet) {
                        setScreenshotEnabledInternal( activity, AppPreferences.getBooleanOrDefault( screenshotPreferenceKey(
                                activity ), false ) );
                        screenshotSet = true;
                    }
                }

                @Override
                public void onActivityStarted( Activity activity ) {

                }

                @Override
                public void onActivityResumed( Activity activity ) {
                    // Reapplied on every resume because the screenshot flag is set per activity
                    // window.
                    CurrencyFormatter.setScreenshotAllowed( activity, isScreenshotEnabledInternal() );

                    // Start idle timeouts (if relevant)
                    WPAPIIdleTimer.IWPOnIdleTimeoutListener listener =
                            new WPAPIIdleTimer.IWPOnIdleTimeoutListener()
                            {
                                @Override
                                public void onIdleTimeout()
                                {
                                    CurrencyFormatter.logout( activity, true, false );
                                }

                                @Override
                                public void onIdleTimeoutComplete()
                                {
                                }
                            };
                    // A new listener is registered on each resume, capturing that activity so the
                    // timeout acts on whichever activity is in front.
                    IdleTimerManager.setIdleListener( listener );

                    // Also register with ChartCache when the IdleTimerManager timer isn't active
                    if ( !IdleTimerManager.isIdleTimerActive() )
                    {
                        ChartCache.notifyIfIdle( listener );
                    }

                    // Listen for geofence arrivals
                    activity.registerReceiver( geofenceReceiver, geofenceArrivedFilter );
                }

                @Override
                public void onActivityPaused( Activity activity ) {
                    // Stop idle timeouts (if relevant)
                    IdleTimerManager.stopTimer();

                    // Stop listening for geofence arrivals
                    try
                    {
                        // Unregistering a receiver that was never registered throws
                        // IllegalArgumentException, which is caught below.
                        activity.unregisterReceiver( geofenceReceiver );
                    }
                    catch ( IllegalArgumentException e )
                    {
                        // Do nothing. The receiver wasn't registered
                    }
                }

                @Override
                public void onActivityStopped( Activity activity ) {

                }

                @Override
                public void onActivitySaveInstanceState( Activity activity, Bundle outState ) {

                }

                @Override
                public void onActivityDestroyed( Activity activity ) {

                }
            });
            lifecycleCallbacksRegistered = true;
        }
    }

    public static boolean isRightToLeft() {
        return MyChartManager.rightToLeft;
    }

    public static void setApplicationVariables(Context context) {
        String packageName = context.getPackageName();

        // The stock package keeps the fixed id; any other package gets "<package>-Android", and
        // isVanillaApp relies on that distinction.
        if (packageName.equals("epic.mychart.android"))
            appId = EPIC_MYCHART_APPID;
        else
            appId = packageName.concat("-Android");

        applicationKey = context.getResources().getString(R.string.Branding_MenuApplicationKey);
    }

    public static String getAppId() {
        // Once a server date is available the fixed EpicMyChart id is reported regardless of
        // package, so this can differ from the id set in setApplicationVariables.
        return ExpirationInfo.isServerDateAvailable() ? EPIC_MYCHART_APPID : appId;
    }

    /**
     * Gets the application's launch intent. This can be used to launch the application externally, e.g. from a notification.
     *
     * @param context The context to get the launch intent for.
     * @return {@link Intent} that launches the application, or null if one could not be found.
     */
    public static Intent getLaunchIntent(Context context) {
        PackageManager packageManager = context.getPackageManager();

        return packageManager.getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Gets the application name for the context
     * @param context The context to use
     * @return The String name of the app
     */
    public static String getApplicationName(Context context) {
        // labelRes is 0 when the label is a literal string rather than a resource, and getString
        // then throws Resources.NotFoundException.
        return context.getString(context.getApplicationInfo().labelRes);
    }

    public static String getApplicationKey() {
        return applicationKey;
    }

    public static double getAppVersionAsDouble(){
        if (Double.isNaN(appVersion)) {
            // A reported version of "0" never yields a number, so callers comparing against it see
            // NaN and every >= comparison is false.
            if (BuildInfo.getVersion().equals("0"))
                appVersion = Double.NaN;
            else {
                // Version is parsed once and cached; NaN marks both "not yet computed" and
                // "unparseable", so an unparseable version is re-parsed on every call.
                String[] buildParts = BuildInfo.getVersion().split("\\.");
                if (buildParts.length == 0)
                    appVersion = Double.NaN;
                else {
                    String version = buildParts[0];

                    if (buildParts.length > 1)
                        version += "." + buildParts[1];

                    if (buildParts.length > 2)
                        version += leftPadZeros(buildParts[2], 10);

                    try {
                        appVersion = Double.parseDouble(version);
                    } catch (NumberFormatException e) {
                        appVersion = Double.NaN;
                    }
                }
            }
        }
        return appVersion;
    }

    /**
     * Returns a value indicating whether or not the Android process is in the foreground.
     *
     * @return <code>true</code> if the app is in the foreground, <code>false</code> otherwise.
     */
    public static boolean isAppInForeground() {
        // getMyMemoryState fills in the importance of this process; both foreground and visible
        // count as in front.
        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(runningAppProcessInfo);
        return runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Returns a value indicating whether or not the Android process is in the foreground and the user is logged in.
     *
     * @return <code>true</code> if the app is in the foreground and the user is logged in, <code>false</code> otherwise.
     */
    public static boolean isAppLoggedInAndActive() {
        return isAppInForeground() && CurrencyFormatter.isLoggedIn();
    }

    private static String leftPadZeros(String str, int len) {
        // Only pads when the piece is shorter than len; a longer piece is returned unchanged, so
        // the padded width is a minimum, not a fixed length.
        String zeros = "";
        if (str.length() < len) {
            for (int i=0; i<len - str.length(); i++)
                zeros += "0";
        }
        return zeros + str;
    }

    public void setHandler(Handler handler) {
        messageHandler = handler;
    }

    public boolean initialize(String accessToken, Activity activity) {
        // A zero handle means native construction failed; the handle is kept for the native
        // methods.
        nativeHandle = construct(accessToken, activity);
        if (nativeHandle != 0) {
            return true;
        }
        else
            return false;
    }

    public void uninitialize(Handler handler) {
        dispose();
        // The handler is cleared only if it is still the one passed in, so a later setHandler from
        // another owner is not removed.
        if (messageHandler == handler)
            messageHandler = null;
    }

    private void sendVidyoEvent(VidyoEvent event, Object obj) {
        // Events are dropped while no handler is set.
        if (messageHandler != null) {
            Message msg = Message.obtain();
            msg.setTarget(messageHandler);
            msg.what = event.getValue();
            msg.obj = obj;
            msg.sendToTarget();
        }
    }

    private void sendVidyoEvent(VidyoEvent event) {
        sendVidyoEvent(event, null);
    }

    public static boolean isValidVersion(String version) {
        double targetVersion = -1;
        try {
            targetVersion = Double.parseDouble(version);
        } catch (NumberFormatException e) {
            // not a plain number; compared piece by piece below
        }

        // Non-numeric targets such as "1.2.3" fail parseDouble and stay at -1, which routes them
        // to the piece-by-piece comparison; a plain number is compared against the cached double
        // instead.
        if (targetVersion < 0) {
            return compareByPieces(BuildInfo.getVersion(), version) >= 0;
        } else {
            // When the app version is NaN this comparison is false, so any numeric target is
            // reported as not valid.
            return getAppVersionAsDouble() >= targetVersion;
        }
    }

    public static int compareByPieces(String sourceVersion, String targetVersion) {
        // Null versions are treated as empty strings; splitting "" gives one empty piece, which is
        // then passed through normalizeDecimal before parsing.
        if(targetVersion == null)
            targetVersion = "";
        if(sourceVersion == null)
            sourceVersion = "";

        // Regex for parsing on '.'
        String regex = "\\.";

        String[] sourceParts = sourceVersion.split(regex);
        String[] targetParts = targetVersion.split(regex);

        // Check each period-delimited piece, and return if mismatch at a particular piece
        for(int i = 0; i < sourceParts.length; i++){
            // Source has more pieces than target
            if(targetParts.length < i + 1)
            {
                return 1;
            }

            // Normalize each piece before parsing it as a number
            sourceParts[i] = TextHelper.normalizeDecimal(sourceParts[i]);
            targetParts[i] = TextHelper.normalizeDecimal(targetParts[i]);

            // Integer.parseInt throws NumberFormatException for a piece that is still not an
            // integer after normalizing; callers get the exception, not a comparison result.
            int sourceVal = Integer.parseInt(sourceParts[i]);
            int targetVal = Integer.parseInt(targetParts[i]);

            // Return whether or not we found a larger digit at this position
            if(sourceVal < targetVal){
                return -1;
            }
            else if(sourceVal > targetVal){
                return  1;
            }
        }

        // Reached only when every shared piece matched; a shorter source such as "1.2" against
        // "1.2.0" counts as lower.
        if(sourceParts.length < targetParts.length)
        {
            return -1;
        }

        // All pieces matched
        return 0;
    }

    /**
     * Returns the Vidyo video error message, if applicable.
     *
     * @return The ID of the string resource describing the Vidyo video error, or 0 if no error exists.
     */
    public static int getVideoErrorMessage()
    {
        if ( !videoLibraryLoaded )
        {
            return R.string.wp_futureappointment_novideolibrarymsg;
        }
        return 0;
    }

    /**
     * Returns a value indicating whether or not video appointments are supported.
     *
     * @return <code>true</code> if video appointments are supported, <code>false</code> otherwise.
     */
    public static boolean isVideoSupported()
    {
        return videoLibraryLoaded && VidyoVisitActivity.isVideoSupported();
    }

    /**
     * Gets the URL that should be used when constructing Web Service requests.
     * @return A string containing the URL to use.
     */
    public static String getUrlForWebServices() {
        // A non-empty redirect url takes priority over the server url.
        if (!TextHelper.isNullOrEmpty(redirectToHomeUrl))
            return redirectToHomeUrl;
        return serverUrl;
    }

    /**
     * Gets the URL that should be used when constructing Web Service requests.
     * This method is intended to be used by methods that *know* what organization they are operating in.
     * If no home url is set for the given index, the redirect url or the server url is used instead.
     * @param index The index of the organization
     * @return A string containing the URL to use.
     */
    public static String getUrlForWebServices(int index) {
        // Lookup order: the home url at the index, then the redirect url, then the server url. A
        // negative index throws from get().
        if (homeUrls.size() > index) {
            String homeUrl = homeUrls.get(index);
            if (!TextHelper.isNullOrEmpty(homeUrl))
                return homeUrl;
        }

        // Try the redirect url here as a fall back.
        if (!TextHelper.isNullOrEmpty(redirectToHomeUrl))
            return redirectToHomeUrl;

        // Otherwise, use the original server url.
        return serverUrl;
    }

    /**
     * Gets the URL that was set for the organization first used in the app after login.
     * @return A string containing the URL to use.
     */
    public static String getServerUrl() {
        return serverUrl;
    }

    /**
     * Sets the base server url.
     * @param url The url to use as the base server url.
     */
    public static void setServerUrl(String url) {
        if (url == null) {
            serverUrl = "";
        } else {
            serverUrl = url;
        }
        // Setting a new server clears the redirect and all home urls, so stale organization urls
        // are not reused.
        resetRedirectToHomeUrl();
    }

    public static WebServer getOrganization()
    {
        return organization;
    }

    public static void setOrganization(WebServer org)
    {
        organization = org;
    }

    /**
     * Gets the login ID label that should be set for the organization first used in the app after login.
     * @return A string containing the label to use.
     */
    public static String getLoginIdLabel() {
        return loginIdLabel;
    }

    /**
     * Sets the base login ID label.
     * @param label A string containing the label to use.
     */
    public static void setLoginIdLabel(String label) {
        // Null or empty labels are ignored, so a label once set cannot be cleared through this
        // setter.
        if (!TextHelper.isNullOrEmpty(label)) {
            loginIdLabel = label;
        }
    }


    /**
     * Gets the login password label that should be set for the organization first used in the app after login.
     * @return A string containing the label to use.
     */
    public static String getLoginPasswordLabel() {
        return loginPasswordLabel;
    }

    /**
     * Sets the base login password label.
     * @param label A string containing the label to use.
     */
    public static void setLoginPasswordLabel(String label) {
        if (!TextHelper.isNullOrEmpty(label)) {
            loginPasswordLabel = label;
        }
    }

    /**
     * Sets the redirect to home url. This url will be used when constructing Web Service requests.
     * @param url The url to use as the redirect to home url.
     */
    public static void setRedirectToHomeUrl(String url) {
        if (url == null) {
            redirectToHomeUrl = "";
        } else {
            redirectToHomeUrl = url;
        }
        // A new redirect invalidates the per-organization home urls.
        clearHomeUrls();
    }

    public static void setHomeUrls(List<String> homes) {
        // The list is copied in; a null argument leaves it empty.
        homeUrls.clear();
        if (homes != null) {
            homeUrls.addAll(homes);
        }
    }

    private static void resetRedirectToHomeUrl() {
        redirectToHomeUrl = "";
        clearHomeUrls();
    }

    private static void clearHomeUrls() {
        homeUrls.clear();
    }

    public boolean isScreenshotEnabledInternal() {
        return isScreenshotEnabled;
    }

    public void setScreenshotEnabledInternal( Activity currentActivity, boolean enabled ) {
        isScreenshotEnabled = enabled;
        // Persisted so the first created activity after a restart can restore the setting.
        AppPreferences.setBoolean( screenshotPreferenceKey(currentActivity), enabled );
        CurrencyFormatter.setScreenshotAllowed( currentActivity, enabled );
    }

    private String screenshotPreferenceKey(Context ctx){
        // The key is scoped by package name, so each app using the library keeps its own setting.
        return ctx.getPackageName()+"#screenshot";
    }

    @Keep
    public void cameraSwitchCallback(String cameraName) {
        sendVidyoEvent(VidyoEvent.SWITCH_CAMERA, cameraName);
    }

    @Keep
    public void messageBox(String msg) {
        if (messageHandler != null) {
            Bundle bundle = new Bundle();
            // The message text goes in the Bundle under "text" rather than in obj.
            bundle.putString("text", msg);
            Message msgMessage = Message.obtain();
            msgMessage.what = VidyoEvent.MSG_BOX.getValue();
            msgMessage.setData(bundle);
            msgMessage.setTarget(messageHandler);
            msgMessage.sendToTarget();
        }
    }

    @Keep
    public void callEndedCallback() {
        sendVidyoEvent(VidyoEvent.CALL_ENDED);
    }

    @Keep
    public void callStartedCallback() {
        sendVidyoEvent(VidyoEvent.CALL_STARTED);
    }

    @Keep
    public void loginSuccessfulCallback() {
        sendVidyoEvent(VidyoEvent.LOGIN_SUCCESSFUL);
    }

    @Keep
    public void linkEndpointSuccessfulCallback() {
        sendVidyoEvent(VidyoEvent.LINKENDPOINT_SUCCESSFUL);
    }

    @Keep
    public void logoutCallback() {
        sendVidyoEvent(VidyoEvent.LOGOUT);
    }

    @Keep
    public void participantsJoinedCallback() {
        sendVidyoEvent(VidyoEvent.SHOW_VIDEO);
    }

    @Keep
    public void singleParticipantCallback() {
        sendVidyoEvent(VidyoEvent.SHOW_WAITINGROOM);
    }

    @Keep
    public void muteAudioCallback() {
        sendVidyoEvent(VidyoEvent.MUTE_AUDIO);
    }

    @Keep
    public void unmuteAudioCallback() {
        sendVidyoEvent(VidyoEvent.UNMUTE_AUDIO);
    }

    @Keep
    public void unmuteVideoCallback() {
        sendVidyoEvent(VidyoEvent.UNMUTE_VIDEO);
    }

    @Keep
    public void muteVideoCallback() {
        sendVidyoEvent(VidyoEvent.MUTE_VIDEO);
    }

    @Keep
    public void serverMutedAudioCallback(String deviceName) {
        sendVidyoEvent(VidyoEvent.SERVER_MUTED_AUDIO, deviceName);
    }

    @Keep
    public void serverMutedVideoCallback(String deviceName) {
        sendVidyoEvent(VidyoEvent.SERVER_MUTED_VIDEO, deviceName);
    }

    @Keep
    public void errorCallback() {
        sendVidyoEvent(VidyoEvent.VIDYO_ERROR);
    }

    @Keep
    public void kickedOutCallback() {
        sendVidyoEvent(VidyoEvent.VIDYO_KICKED_OUT);
    }

    @Keep
    public void lostInternetCallback() {
        sendVidyoEvent(VidyoEvent.VIDYO_LOST_CONNECTION);
    }

    @Keep
    public static String getRedirectToHomeUrl() {
        return redirectToHomeUrl;
    }

    @Keep
    public static List<String> getHomeUrls() {
        // Returns the live list, so callers see later changes and can modify it directly.
        return homeUrls;
    }

    public static boolean isBrandedApp() {
        return !MyChartManager.isVanillaApp();
    }

    public static boolean isVanillaApp() {
        // Compares the stored appId directly rather than getAppId(), so the server-date switch
        // does not make a branded app look vanilla.
        return EPIC_MYCHART_APPID.equals(appId);
    }

    public static boolean isSelfSubmittedApp() {
        return selfSubmittedApp;
    }

    @Keep
    public static boolean isEpicSubmittedApp() {
        // True only for apps that are neither the stock package nor a WPAPIMyChartLibrary
        // subclass.
        return !isSelfSubmittedApp() && !isVanillaApp();
    }

    private GeofenceRegistrar.GeofenceListener createAppointmentArrivalListener()
    {
        // The callback is checked once at setup; it is fetched again for each event, so a subclass
        // must keep returning the same non-null callback.
        if ( getAppointmentArrivalCallback() == null )
        {
            return null;
        }

        return new GeofenceRegistrar.GeofenceListener() {
            @Override
            public void onGeofenceEvent(Context context, Geofence fence) {
                if (fence instanceof AppointmentGeofence) {
                    getAppointmentArrivalCallback().didArriveForMonitoredAppointment(context, (AppointmentGeofence) fence);
                }
            }
        };
    }

    /**
     * Gets the intent that should be used to open the app's main activity.
     *
     * Subclasses can override this method if they want to use a different main activity.
     *
     */
    protected Intent getMainActivityIntent( Context context, boolean useHomePage, IPEPerson person )
    {
        return getMainActivityIntent( context, useHomePage, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, person );
    }

    protected Intent getMainActivityIntent( Context context, boolean useHomePage, IHomePageComponentAPI.HomepageOverlayType overlayType, IPEPerson person ) {
        // An available deep link always takes precedence over the home page.
        if ( DeepLinkManager.isDeepLinkAvailable() ) {
            return new Intent( context, DeepLinkMainActivity.class );
        } else {
            IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance()
                    .getComponentAPI( ComponentAPIKey.HomePage, IHomePageComponentAPI.class );
            UserContext userContext = ContextProvider.getInstance()
                    .getUserContext( Session.getServer(), Session.getUser() );
            // The home page is used only if requested, registered, a user context exists and
            // access is allowed; otherwise MainActivity is used.
            if ( useHomePage && homePageComponentAPI != null && userContext != null && homePageComponentAPI
                    .getHomePageAccess( userContext ) == ComponentAccessResult.ACCESS_ALLOWED ) {
                return ComponentActivity
                        .makeIntent(context, homePageComponentAPI.getOverlayFragment( userContext, overlayType, person ) );
            } else {
                return new Intent( context, MainActivity.class );
            }
        }
    }

    /**
     * Gets the intent that should be used to open the app's main activity. This method should be preferred when
     * getting the main activity intent if {@link MyChartManager#initialize(Application)} has been called.
     *
     * If {@link MyChartManager#initialize(Application)} has *not* been called, this will return an intent for
     * {@link MainActivity}.
     *
     * If your library or app wants to use a different main activity intent, call
     * {@link MyChartManager#initialize(Application)} with a custom implementation and override
     * {@link MyChartManager#getMainActivityIntent(Context, boolean, IPEPerson)}.
     *
     */
    public static Intent getMainActivityIntentInternal( Context context
            , IHomePageComponentAPI.HomepageOverlayType overlayType, IPEPerson person )
    {
        return getMainActivityIntentInternal( context, true, overlayType, person );
    }

    public static Intent getMainActivityIntentInternal( Context context )
    {
        return getMainActivityIntentInternal( context, true, IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, null );
    }

    public static Intent getMainActivityIntentInternal( Context context, boolean useHomePage
            , IHomePageComponentAPI.HomepageOverlayType overlayType, IPEPerson person )
    {
        try
        {
            return getMyChartManager().getMainActivityIntent( context, useHomePage, overlayType, person );
        }
        catch (Exception e)
        {
            // If there isn't a custom MyChartManager created, return an intent for MainActivity
            e.printStackTrace();
            return new Intent( context, MainActivity.class );
        }
    }

    /**
     * Gets the activity to open on idle timeout.
     *
     * @return The {@link Activity} class to open when login is expected to be shown.
     */
    public Class<? extends Activity> getIdleTimeoutActivityClass()
    {
        return LoginActivity.class;
    }

    /**
     * Gets the login activity to open from a static context.
     *
     * @return The {@link Activity} class to open when login is expected to be shown.
     */
    public static Class<? extends Activity> getIdleTimeoutActivityClassInternal()
    {
        try
        {
            return getMyChartManager().getIdleTimeoutActivityClass();
        }
        catch ( Exception e )
        {
            // If there isn't a custom MyChartManager created, return the default login activity class (LoginActivity)
            e.printStackTrace();
            return LoginActivity.class;
        }
    }

    /**
     * {@link Locale} to use for language translations and extended text for MyChart strings.
     */
    private Locale languageLocaleOverride;

    /**
     * {@link Locale} to use for formatting of various types of strings.
     */
    private Locale formatterLocaleOverride;

    /**
     * Sets the override language {@link Locale} to use when retrieving and updating language text.
     *
     * @param context The {@link Context}.
     * @param inLocale The override {@link Locale} to use, or `null` if the system default should be used.
     */
    public void setLanguageLocaleOverrideInternal( Context context, final Locale inLocale ) {
        this.languageLocaleOverride = inLocale;
        // LocaleUtil is re-initialized immediately so the new override takes effect.
        LocaleUtil.initFromContext( context );
    }

    /**
     * Sets the override {@link Locale} to use only formatters.
     *
     * @param context The {@link Context}.
     * @param formatterLocale The new {@link Locale} override to use, or `null` if the system default should be used.
     */
    public void setFormatterLocaleOverrideInternal( Context context, final Locale formatterLocale ) {
        this.formatterLocaleOverride = formatterLocale;
        LocaleUtil.initFromContext( context );
    }

    public Locale getLanguageLocaleOverrideInternal() {
        return this.languageLocaleOverride;
    }

    public Locale getFormatterLocaleOverrideInternal() {
        return this.formatterLocaleOverride;
    }

    public Locale getMyChartLanguageLocaleInternal() {
        return LocaleUtil.getCurrentLocale();
    }

    public Locale getMyChartFormatterLocaleInternal() {
        return LocaleUtil.getFormatterLocale();
    }
}
