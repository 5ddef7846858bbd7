package epic.mychart.android.library.telemedicine;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.springboard.ContextItem;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.springboard.CustomLinkService;
import epic.mychart.android.library.springboard.GetExtensibleLinkResponse;
import epic.mychart.android.library.telemedicine.vidyo.VidyoVisitActivity;
import epic.mychart.android.library.utilities.NotificationHelper;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that shows the wait room for Telehealth visits
 */
public class TelehealthWaitingRoomActivity extends TitledMyChartActivity
{
    /**
     * Kept so onDestroy can cancel the extensible link fetch if the activity ends before the link
     * arrives.
     */
    private AsyncTask linkTask;
    private ServiceTask<String> providerStatusTask;
    private ServiceTask<String> initVideoTask;
    private Timer connectTimer;
    private Timer statusTimer;

    private Appointment appointment;
    private InitVideoResponse initResponse;
    /**
     * Set once the provider is connected, or when the wait room link cannot be fetched; after
     * that, onStart launches the visit instead of polling again.
     */
    private boolean providerReady = false;
    /**
     * Set just before the visit is launched, so onDestroy skips the hangup for a visit that was
     * handed off.
     */
    private boolean launched = false;


    /**
     * Returns the layout ID for the activity
     * @return The layout ID to use for the activity
     */
    @Override
    protected int getLayoutId() {
        return R.layout.wp_apt_wait_room;
    }

    //region Required (abstract) methods for the base activity class
    @Override
    protected void loadData() {
        // Do nothing
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
        // Do nothing
    }

    @Override
    protected boolean restoreRetainedData(Object result) {
        return false;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Do nothing
    }

    @Override
    protected void setupViews() {
        // Do nothing
    }

    @Override
    protected void displayData() {
        // Do nothing
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }
    //endregion

    /**
     * Constructs an intent for launching a TelehealthWaitingRoomActivity.
     * @param context Any Context.
     * @param appointment An {@link Appointment} for which it will be a Telehealth provider and support the VideoVisit link.
     * @return Returns a properly configured Intent for TelehealthWaitingRoomActivity.
     */
    public static Intent createIntent(Context context, Appointment appointment) {
        Intent intent = new Intent(context, TelehealthWaitingRoomActivity.class);
        intent.putExtra("appointment", appointment);
        // CLEAR_TOP keeps only one wait room on the stack when the intent is reused, for example
        // from the waiting room notification.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws if the intent has no extras, so the activity must be started through
        // createIntent.
        appointment = getIntent().getExtras().getParcelable("appointment");

        // set the app's idle timer listeners
        IdleTimerManager.addListener(idleListener);

        // The link fetch and the video info request run in parallel; either one can be the first
        // to reach launchVideoVisit.
        loadExtensibleLink();
        requestInitVideo();
    }

    /**
     * Loads the wait room link in an in-app browser
     */
    private void loadExtensibleLink() {
        String featureId = Integer.toString(appointment.getWaitingRoomFdiId());
        List<ContextItem> contextItems = TelemedicineUtil.buildFeatureList(appointment);
        linkTask = CustomLinkService.fetchExtensibleLink(Session.getCurrentPatientAccess(),
                CustomFeature.createFdi(featureId, false),
                contextItems,
                new CustomLinkService.ExtensibleLinkCallback() {
                    @Override
                    public void onGetExtensibleLink(GetExtensibleLinkResponse response) {
                        // The URL is loaded as given, so a case-sensitive path or query keeps its
                        // case.
                        String url = response.getUrl() == null ? "" : response.getUrl();
                        loadWebPage(url);
                    }

                    @Override
                    public void onFailGetExtensibleLink(ServiceResult result) {
                        // Without a wait room page there is nothing to show, so the provider is
                        // treated as ready and the launch goes straight ahead.
                        providerReady = true;
                        launchVideoVisit();
                    }
                },
                appointment.getOrgInfo());
    }

    /**
     * Loads a web page in the layout WebView element
     *
     * @param url The web page URL to load
     */
    private void loadWebPage(String url) {
        // Set up embedded web page
        WebView webView = (WebView) findViewById(R.id.WP_WaitRoom_WebView);
        webView.setWebViewClient(new WebViewClient()); // set WebViewClient as the handler to keep the page in the web view
        webView.getSettings().setJavaScriptEnabled(true); // enable JavaScript in the view
        webView.loadUrl(url);
    }

    /**
     * Starts a task to get the status of the provider for the visit
     */
    private void pollProviderStatus() {
        // Runs on a Timer thread when called from schedulePoll, so the listener callbacks must not
        // assume that the UI thread started the request.
        providerStatusTask = TelemedicineUtil.getProviderStatus(appointment, new TelemedicineUtil.ProviderStatusListener() {
            @Override
            public void onSuccess(GetProviderStatusResponse response) {
                handleProviderStatus(response);
            }

            @Override
            public void onError(ServiceResult result) {
                handleServiceError(result, true);
            }
        });
    }

    /**
     * Evaluates the provider's status
     *
     * @param response The provider status
     */
    private void handleProviderStatus(GetProviderStatusResponse response) {
        if (response.getProviderConnected()) {
            onProviderReady();
        } else {
            // There is no cap on polling; it continues every 3 seconds until the provider
            // connects, an error occurs or onStop cancels the timers.
            schedulePoll();
        }
    }

    /**
     * Schedules a deferred provider status fetch
     */
    private void schedulePoll() {
        // create the timer if needed, it will already exist if doing a rebound poll
        if (statusTimer == null) {
            statusTimer = new Timer();
        }

        TimerTask statusTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not on the UI thread.
                pollProviderStatus();
            }
        };

        // we'll reuse the same statusTimer instance for rebound timing
        statusTimer.schedule(statusTask, 3000L);
    }

    /**
     * Performs the required steps when the provider is marked as ready to join the visit
     */
    private void onProviderReady() {
        // Hangs up the wait room signal first, so the patient is not left joined while the connect
        // wait runs.
        releaseVideoRoom();

        // without an FDI id the video info is requested again after the connect wait,
        // so drop the current response or cancel the pending request
        if (appointment.getFdiId() <= 0) {

            // If a response is already held, or no request was ever made, the response is dropped
            // so the timer's requestInitVideo fetches fresh details. Otherwise a request is in
            // flight and is cancelled instead.
            if (initResponse != null || initVideoTask == null) {
                initResponse = null;
            } else {
                initVideoTask.cancel(true);
            }
        }

        providerReady = true;
        showConnectingOverlay();
        scheduleConnectCheck();

        if (appointment.getFdiId() <= 0) {
            // Only a hint to the runtime; whether a collection happens is not controlled here.
            System.gc();
        }
    }

    /**
     * Displays the overlay view letting the patient know the doctor is connecting
     */
    private void showConnectingOverlay() {
        ((FrameLayout) findViewById(R.id.WP_WaitRoom_Overlay)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.WP_WaitRoom_Overlay_Text)).setText(getString(R.string.wp_appointment_wait_room_provider_connecting, appointment.getPrimaryProvider().getName()));
    }

    /**
     * Sets timer that will launch the video call page at the end of a wait interval.
     * This interval allows for connecting other request parties that are participating in the call.
     */
    private void scheduleConnectCheck() {
        // A new Timer is made on every call, so calling this twice leaves the first timer running
        // until cancelTimers is called.
        connectTimer = new Timer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs 3 seconds after the provider became ready, on the timer thread, so other
                // parties have time to join first.
                if (appointment.getFdiId() <= 0) {
                    requestInitVideo();
                } else {
                    launchVideoVisit();
                }
            }
        };

        connectTimer.schedule(task, 3000L);
    }

    /**
     * Performs a request for the information needed to launch the call
     */
    private void requestInitVideo() {
        initVideoTask = TelemedicineUtil.initVideo(appointment, new TelemedicineUtil.InitVideoListener() {
            @Override
            public void onSuccess(InitVideoResponse response) {
                initResponse = response;
                // Once the provider is ready this launches right away; before that, it only
                // signals the wait room so the patient shows as present.
                if (providerReady) {
                    launchVideoVisit();
                } else {
                    joinVideoRoom();
                }
            }

            @Override
            public void onError(ServiceResult result) {
                handleServiceError(result, true);
            }
        });
    }

    /**
     * Enables displaying the doctor and patient in the video room
     */
    private void joinVideoRoom() {
        // Nothing can be signalled without a video visit key.
        if (initResponse == null) {
            return;
        }

        TelemedicineUtil.notifyWaitRoom(appointment, initResponse.getVideoVisitKey(), new TelemedicineUtil.WaitRoomListener() {
            @Override
            public void onSuccess(String message) {
                // do nothing
            }

            @Override
            public void onError(ServiceResult result) {
                handleServiceError(result, true);
            }
        });
    }

    /**
     * Launches the video visit activity and finishes this activity
     */
    private void launchVideoVisit() {
        // Also reached from the link-failure path and from onStart, which can come before the init
        // video response arrives.
        if (initResponse == null) {
            // the video info isn't available yet, so request it unless a request is still pending;
            // this method runs again once it arrives
            if (initVideoTask == null || initVideoTask.getStatus() == AsyncTask.Status.FINISHED) {
                requestInitVideo();
            }
            return;
        }

        launched = true;

        // A positive FDI id means the visit opens as a feature instead of in the in-app video
        // activity, so the room join signal is released first.
        if (appointment.getFdiId() > 0) {
            // we already have the FDI id, so just open the feature
            releaseVideoRoom();
            TelemedicineUtil.openFeature(appointment, this);
        } else {
            startActivity(VidyoVisitActivity.createIntent(this, appointment, initResponse));
        }
        // finish() makes onDestroy run with isFinishing true, but because launched is already set,
        // the room is not released a second time.
        finish();
    }

    //region Activity Lifecycle Callbacks
    @Override
    protected void onStop() {
        // shut off our timers since they are no longer needed
        cancelTimers();
        // the provider status call can safely be cancelled
        if (providerStatusTask != null) {
            // Only the status task is cancelled here; the init video and link tasks keep running
            // while the activity is stopped, so a response can still arrive in the background.
            providerStatusTask.cancel(true);
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        // launch the visit if the provider is already ready, otherwise check the provider status
        if (providerReady) {
            // Runs on every start, including a return from the background after the provider
            // became ready.
            launchVideoVisit();
        } else {
            pollProviderStatus();
        }
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The notification brings the user back to a wait room that is still alive; it is skipped
        // when the activity is finishing.
        if (!this.isFinishing()) {
            NotificationHelper.showWaitingRoomNotification(this, appointment);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the notification posted in onPause now that the wait room is visible again.
        cancelCallNotification();
    }

    @Override
    protected void onDestroy() {
        // stop the timers and cancel the tasks
        cancelTimers();
        cancelTasks();

        // If the activity ended, remove the idle timeout listener
        if (this.isFinishing()) {
            IdleTimerManager.removeListener(idleListener);
            cancelCallNotification();

            // Tells the server the patient left when the activity closes without handing off to a
            // visit.
            if (!launched) {
                releaseVideoRoom();
            }
        }

        super.onDestroy();
    }
    //endregion

    /**
     * Stops the timers in the activity
     */
    private void cancelTimers() {
        if (statusTimer != null) {
            statusTimer.cancel();
            // purge() after cancel() clears tasks that were already queued; the field is nulled so
            // schedulePoll creates a fresh timer later.
            statusTimer.purge();
            statusTimer = null;
        }

        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer.purge();
            connectTimer = null;
        }
    }

    /**
     * Stops tasks running in the activity
     */
    private void cancelTasks() {
        if (initVideoTask != null) {
            initVideoTask.cancel(true);
            initVideoTask = null;
        }

        if (linkTask != null) {
            linkTask.cancel(true);
            linkTask = null;
        }

        if (providerStatusTask != null) {
            providerStatusTask.cancel(true);
            providerStatusTask = null;
        }
    }

    /**
     * Stops the signal to connect the provider to the video room
     */
    private void releaseVideoRoom() {
        if (initResponse != null) {
            // The null listener means a failed hangup is ignored.
            TelemedicineUtil.notifyHangup(appointment, initResponse.getVideoVisitKey(), null);
        }
    }

    /**
     * Cancels any notification related to the video call
     */
    private void cancelCallNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(R.id.wp_VideoCallNotification);
        }
    }

    //region OnIdleTimeout Methods/Listener
    // Listener to use for setting/unsetting the onIdleTimeout listener with the app-level idle timer
    private final WPAPIIdleTimer.IWPOnIdleTimeoutListener idleListener = new WPAPIIdleTimer.IWPOnIdleTimeoutListener() {
        @Override
        public void onIdleTimeout() {
            // On idle timeout the patient is taken out of the room and the notification is
            // removed, but the activity stays open.
            cancelCallNotification();
            releaseVideoRoom();
        }

        @Override
        public void onIdleTimeoutComplete() {
        }
    };
    //endregion
}
