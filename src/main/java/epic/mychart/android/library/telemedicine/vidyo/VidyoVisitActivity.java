/*
 * Runs a telemedicine video visit on top of a Vidyo device manager view, from login through
 * hang-up. onCreate reads the appointment and the init-video response from the intent, installs CA
 * certificates on a background task, then initializes chartManager and logs in. chartManager posts
 * VidyoEvent messages to a main-looper handler, which joins the conference by SOAP, reports
 * connection and streaming status to the server, and switches between the waiting room and the
 * expanded video. Accelerometer and magnetometer readings drive the camera orientation, while
 * audio focus, speakerphone and a headset receiver route sound. Toolbar buttons and a confirm
 * dialog lead to hangUp, and the first error key is kept as the activity result.
 */
package epic.mychart.android.library.telemedicine.vidyo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;
import com.vidyo.LmiDeviceManager.LmiVideoCapturer;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.customviews.ToolbarImageButton;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.AuditEntry;
import epic.mychart.android.library.telemedicine.InitVideoResponse;
import epic.mychart.android.library.telemedicine.OkResponse;
import epic.mychart.android.library.telemedicine.StreamingStatus;
import epic.mychart.android.library.telemedicine.StreamingStatusService;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.telemedicine.VideoUser;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.IOUtils;
import epic.mychart.android.library.utilities.NotificationHelper;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles the actual video FragmentActivity and other basic UI components.
 */
public class VidyoVisitActivity extends TitledMyChartActivity implements SensorEventListener, LmiDeviceManagerView.Callback, DialogHelper.YesNoCancelListener
{
    /**
     * Turns chartManager event codes into activity calls; the activity is held weakly, so once it
     * has been collected, queued messages are dropped instead of keeping it alive.
     */
    private static class VidyoMessageHandler extends Handler
    {
        private final WeakReference<VidyoVisitActivity> activityRef;

        VidyoMessageHandler(VidyoVisitActivity activity)
        {
            // Bound to the main looper, so every event runs on the UI thread and may touch views
            // and fields whichever thread posted it.
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            VidyoVisitActivity activity = activityRef.get();
            if (activity != null)
            {
                // msg.what carries the event code; only the server-mute events also read msg.obj,
                // as a String.
                VidyoEvent vidyoEvent = VidyoEvent.valueOf(msg.what);
                switch (vidyoEvent)
                {
                    case CALL_STARTED:
                        activity.onCallStarted();
                        break;
                    case CALL_ENDED:
                        break;
                    case LOGIN_SUCCESSFUL:
                        // conferenceJoined is set at the start of joinConference, so a repeated
                        // login success sends no second join request.
                        if (!activity.conferenceJoined)
                        {
                            activity.joinConference();
                        }
                        break;
                    case LOGOUT:
                        // endCall releases audio and sends the hang-up notice. If the session was
                        // already marked invalid (a failed join or status call), the result and
                        // finish steps below are skipped.
                        activity.endCall();
                        if (activity.isSessionValid() && !activity.isFinishing())
                        {
                            if (!activity.isHungUp())
                            {
                                // A user hang-up sets hungUp first, so only an unexpected logout
                                // is recorded as a lost connection; setErrorResult keeps whichever
                                // key came first.
                                activity.setErrorResult("vidyo_error_lost_internet");
                            }
                            // With the confirm dialog open, finishing is deferred;
                            // onDialogNegative and onDialogCancel read finishOnCallEnd and finish
                            // then.
                            if (!activity.isDialogShowing())
                            {
                                activity.finish();
                            }
                            else
                            {
                                activity.setFinishOnCallEnd(true);
                            }
                        }
                        break;
                    case SHOW_VIDEO:
                        // Video is shown only after the server accepted the connection status. If
                        // that reply is still outstanding, showVideoPending is raised and the
                        // success branch of sendConnectionStatus shows the video, so whichever of
                        // the two arrives second triggers it.
                        if (activity.isConnectionOk())
                        {
                            activity.chartManager.setCameraDevice(activity.defaultMode);
                            activity.beginVideo();
                            activity.setVideoReady(true);
                            activity.setShowVideoPending(false);
                            activity.showVideoView();
                        }
                        else if (!activity.isVideoReady())
                        {
                            activity.setShowVideoPending(true);
                        }
                        break;
                    case SHOW_WAITINGROOM:
                        activity.showWaitingRoom();
                        break;
                    case MUTE_AUDIO:
                        // Audio and video pauses combine like two flags. Play then MUTE_AUDIO
                        // gives PauseAudioOriginator; MUTE_VIDEO then gives PauseBothOriginator;
                        // UNMUTE_AUDIO then gives PauseVideoOriginator. States matching no branch,
                        // such as Undefined, stay as they are.
                        if (activity.getStreamingState() == StreamingStatus.Play)
                        {
                            activity.setStreamingState(StreamingStatus.PauseAudioOriginator);
                        }
                        else if (activity.getStreamingState() == StreamingStatus.PauseVideoOriginator)
                        {
                            activity.setStreamingState(StreamingStatus.PauseBothOriginator);
                        }
                        break;
                    case UNMUTE_AUDIO:
                        if (activity.getStreamingState() == StreamingStatus.PauseAudioOriginator)
                        {
                            activity.setStreamingState(StreamingStatus.Play);
                        }
                        else if (activity.getStreamingState() == StreamingStatus.PauseBothOriginator)
                        {
                            activity.setStreamingState(StreamingStatus.PauseVideoOriginator);
                        }
                        break;
                    case MUTE_VIDEO:
                        if (activity.getStreamingState() == StreamingStatus.Play)
                        {
                            activity.setStreamingState(StreamingStatus.PauseVideoOriginator);
                        }
                        else if (activity.getStreamingState() == StreamingStatus.PauseAudioOriginator)
                        {
                            activity.setStreamingState(StreamingStatus.PauseBothOriginator);
                        }
                        break;
                    case UNMUTE_VIDEO:
                        if (activity.getStreamingState() == StreamingStatus.PauseVideoOriginator)
                        {
                            activity.setStreamingState(StreamingStatus.Play);
                        }
                        else if (activity.getStreamingState() == StreamingStatus.PauseBothOriginator)
                        {
                            activity.setStreamingState(StreamingStatus.PauseAudioOriginator);
                        }
                        break;
                    case SWITCH_CAMERA:
                        break;
                    case SERVER_MUTED_VIDEO:
                        // Boolean.valueOf(String) is true only for "true" in any letter case; any
                        // other text or null counts as unmuted.
                        activity.setCameraMuted(Boolean.valueOf((String) msg.obj));
                        break;
                    case SERVER_MUTED_AUDIO:
                        activity.setMicrophoneMuted(Boolean.valueOf((String) msg.obj));
                        break;
                    case LINKENDPOINT_SUCCESSFUL:
                        break;
                    case MSG_BOX:
                        break;
                    case VIDYO_ERROR:
                        activity.showErrorDialog(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, true);
                        break;
                    case VIDYO_KICKED_OUT:
                        // These two cases only record the result key; they neither end the call
                        // nor finish the activity.
                        activity.setErrorResult("vidyo_error_kicked_out");
                        break;
                    case VIDYO_LOST_CONNECTION:
                        activity.setErrorResult("vidyo_error_lost_internet");
                        break;
                    default:
                        // Just log other unhandled messages
                        CurrencyFormatter.recordAudit(new AuditEntry(AuditEntry.AuditType.Other, AuditEntry.AuditAction.Put, "Telemedicine error, received unknown message: " + vidyoEvent));
                }
            }
        }
    }

    /**
     * audioManager, chartManager and handler are assigned in onCreate; most other methods use them
     * without null checks.
     */
    private AudioManager audioManager;
    private MyChartManager chartManager;
    private Appointment appointment;
    private InitVideoResponse initVideoResponse;

    /**
     * loggedIn is raised as soon as login is requested, not when it succeeds, so
     * installCertificates never starts a second login.
     */
    private boolean loggedIn = false;
    /**
     * callActive gates rendering and the waiting-room camera reset; beginVideo sets it and
     * releaseAudio clears it.
     */
    private boolean callActive = false;

    /**
     * Latest x, y, z readings of each sensor; the 16-element matrices are the 4x4 form filled by
     * SensorManager.getRotationMatrix, and orientationAngles receives azimuth, pitch and roll in
     * radians.
     */
    private final float[] accelerometerValues  = new float[3];
    private final float[] magnetometerValues   = new float[3];
    private final float[] rotationMatrix       = new float[16];
    private final float[] inclinationMatrix    = new float[16];
    private final float[] orientationAngles    = new float[3];
    /**
     * -1 is no value sent yet. beginVideo resets it so the next computed value differs and is sent
     * to chartManager.
     */
    private int orientation = -1;

    public final int defaultMode = 1; // Front facing camera

    /**
     * videoReady, connectionOk and showVideoPending together let SHOW_VIDEO and the
     * connection-status reply arrive in either order.
     */
    private boolean videoReady = false;
    private boolean connectionOk = false;
    private boolean showVideoPending = false;
    private boolean conferenceJoined = false;

    /**
     * Holds the requested state including audio pauses; only adjustStreamingState reduces it to
     * the video part before sending.
     */
    private StreamingStatus streamingState = StreamingStatus.Undefined;

    // Whether streaming status updates are sent to the server
    private boolean streamingEnabled = true;

    /**
     * Shorter side of the display in pixels, set in setupViews and used to size the provider
     * image.
     */
    private int screenSize;
    private LinearLayout mainLayout;
    private LinearLayout toolbarLayout;
    private LmiDeviceManagerView videoView;
    private TextView statusLabel;
    private ToolbarImageButton cameraButton;
    private ToolbarImageButton microphoneButton;
    private ImageButton hangupButton;
    private Animation hideToolbarAnimation;
    private Animation showToolbarAnimation;

    /**
     * audioMuted is the user's own microphone choice; videoMuted only follows server camera muting
     * through setCameraMuted.
     */
    private boolean audioMuted;
    private boolean videoMuted;
    private boolean serverMutedVideo; // Server mutes video and audio seperately. Disable the video button if the server muted us.
    private boolean pendingCameraToggle; // Once serverMutedVideo is false, toggle the camera if the options exist

    /**
     * The one foreground streaming-status request in flight; it is cancelled before a new one is
     * made and cleared by its callbacks.
     */
    private ServiceTask<String> currentRequest;

    /**
     * Saved in onCreate before requestAudioFocus switches to the voice-call stream and restored in
     * onDestroy.
     */
    private int originalVolumeStream;
    private SensorManager sensorManager;
    private Handler handler;
    private View topView;
    /**
     * Marker child of the toolbar whose position shows which way the children are ordered;
     * onConfigurationChanged compares against it.
     */
    private View firstPortraitView;
    /**
     * Cleared when the join or connection-status call fails, which makes the LOGOUT handler skip
     * its result and finish steps.
     */
    private boolean sessionValid = true;

    /**
     * Raised by the delayed camera restart; the next updateStreamingState call uses it to turn
     * status updates back on.
     */
    private boolean resumePending = false;

    /**
     * True while the video is shown full size, so onConfigurationChanged reapplies the expanded
     * weights after laying out.
     */
    private boolean videoExpanded = false;

    /**
     * Lets releaseAudio unregister the headset receiver only once, since unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * The same listener instance is passed to requestAudioFocus and abandonAudioFocus, which is
     * how the platform matches the release to the request.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action))
            {
                // ACTION_HEADSET_PLUG reports 0 for unplugged and 1 for plugged in the "state"
                // extra; a missing extra is read as unplugged and routes sound to the speaker.
                final int state = intent.getIntExtra("state", 0);
                if (state == 0)  // Headset is not plugged
                {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                }
                else  // Headset is plugged
                {
                    // In-call mode with the speakerphone off sends the voice stream to the plugged
                    // headset.
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(false);
                }
            }
        }
    };

    /**
     * dialogShowing is set by showConfirmDialog and cleared by hangUp and the negative and cancel
     * handlers.
     */
    private boolean dialogShowing = false;
    private boolean finishOnCallEnd = false;
    private boolean hungUp = false;
    /**
     * resultSet makes setErrorResult keep only the first error key.
     */
    private boolean resultSet = false;

    private final Runnable timeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Records the timeout as the result, signs off from the video session and removes the
            // ongoing-visit notification that onPause may have posted.
            setErrorResult("vidyo_error_background_timeout");
            chartManager.signoff();

            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
            {
                notificationManager.cancel(R.id.wp_VideoCallNotification);
            }
        }
    };

    private final WPAPIIdleTimer.IWPOnIdleTimeoutListener idleTimeoutListener = new WPAPIIdleTimer.IWPOnIdleTimeoutListener()
    {
        @Override
        public void onIdleTimeout()
        {
            // Posting to the main-looper handler moves the cleanup onto the UI thread whatever
            // thread reports the timeout.
            handler.post(timeoutRunnable);
        }

        @Override
        public void onIdleTimeoutComplete()
        {
        }
    };

    public static boolean isVideoSupported()
    {
        return true;
    }

    /**
     * The extra keys here must match those read back in onCreate.
     */
    public static Intent createIntent(Context context, Appointment appointment, InitVideoResponse response)
    {
        Intent intent = new Intent(context, VidyoVisitActivity.class);
        intent.putExtra("appointment", appointment);
        intent.putExtra("initvideoresponse", response);
        return intent;
    }

    /**
     * Startup order: read the extras, create the handler and give it to chartManager so events
     * reach this activity, start the asynchronous certificate install and login, then register
     * sensors, keep the screen on, take audio focus and join the idle timer.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle extras = getIntent().getExtras();
        // Without extras, appointment and initVideoResponse stay null; leaveVideoSession and
        // sendConnectionStatus return early in that case.
        if (extras != null)
        {
            appointment = extras.getParcelable("appointment");
            initVideoResponse = extras.getParcelable("initvideoresponse");
        }

        handler = new VidyoMessageHandler(this);
        try
        {
            chartManager = MyChartManager.getMyChartManager(); // Gets the vidyo manager helper
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        chartManager.setHandler(handler);

        // Returns at once; initialization and login run when the background certificate read
        // completes on the main thread.
        loadCertificatesAndLogin();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer  = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Both sensors must report before onSensorChanged can build a rotation matrix from the
        // pair.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, magnetometer,  SensorManager.SENSOR_DELAY_NORMAL);

        // Cleared again in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Read before requestAudioFocus, which may change the volume control stream.
        originalVolumeStream = getVolumeControlStream();
        requestAudioFocus();

        AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess());

        // Register ourselves with the idle timer so we can do cleanups.
        IdleTimerManager.addListener(idleTimeoutListener);
    }

    /**
     * On granted focus, volume keys control the voice-call stream, a muted stream is raised so it
     * can be adjusted, sound goes to the speaker unless a wired headset is on, and the headset
     * receiver is registered. On denial none of this happens and receiverRegistered stays false.
     */
    @SuppressWarnings("deprecation")
    private void requestAudioFocus()
    {
        if (audioManager != null)
        {
            // Request audio focus
            int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

                // If the stream's volume is muted, then it cannot be managed or changed programmatically. So if the stream's volume is 0, set it to the maximum
                if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 0)
                {
                    // Example: a stream at 0 with a maximum of 7 is set to 7, and the volume panel
                    // is shown.
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, maxVolume, AudioManager.FLAG_SHOW_UI);
                }
                else // Otherwise keep the volume the same, but show the volume UI
                {
                    audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                }
                // Use the speaker as opposed to the reciever if no headphones and listen for changes
                audioManager.setMode(AudioManager.MODE_NORMAL);
                // isWiredHeadsetOn is deprecated, which is why the method suppresses deprecation
                // warnings.
                if (!audioManager.isWiredHeadsetOn())
                {
                    audioManager.setSpeakerphoneOn(true);
                }

                // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver is called right away
                // with the current state and corrects the routing chosen above.
                registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                receiverRegistered = true;
            }
        }
    }

    /**
     * Uses the room portal address and member credentials from the vendor data; success comes back
     * as LOGIN_SUCCESSFUL, which leads to joinConference.
     */
    public void loginVideoSession()
    {
        VideoUser videoUser = initVideoResponse.getVendor().getMember();
        chartManager.login(initVideoResponse.getVendor().getRoom().getPortalAddress(), videoUser.getUsername(), videoUser.getPassword());
        loggedIn = true;
    }

    /**
     * Leaves the conference: it sends the hangup notification,
     * clears loggedIn and shows the hangup view. It does nothing when the appointment or the video
     * response is missing.
     */
    protected void leaveVideoSession()
    {
        if (appointment == null || initVideoResponse == null)
        {
            return;
        }

        // The hang-up notice is sent asynchronously; only its failure is handled, and loggedIn is
        // cleared without waiting for the reply.
        TelemedicineUtil.notifyHangup(appointment, initVideoResponse.getVideoVisitKey(), new TelemedicineUtil.HangupListener()
        {
            @Override
            public void onError(ServiceResult result)
            {
                handleServiceError(result, false);
            }

            @Override
            public void onSuccess(String data)
            {
            }
        });
        loggedIn = false;

        // The hang-up view is looked up by id and shown only if the layout contains it.
        final LinearLayout hangupDialog = (LinearLayout) findViewById(R.id.WP_Video_HangupDialog);
        if (hangupDialog != null)
        {
            hangupDialog.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paused time does not count toward the idle timeout; onResume restarts the timer.
        IdleTimerManager.stopTimer();

        if (videoView != null)
        {
            videoView.onPause();
        }

        // Camera capture and incoming streams are stopped while in the background.
        LmiVideoCapturer.onActivityPause();
        chartManager.disableAllVideoStreams();
        // Background entry turns any live video into a video pause: Play becomes
        // PauseVideoOriginator and PauseAudioOriginator becomes PauseBothOriginator. The update
        // goes through StreamingStatusService because the activity may not stay in the foreground.
        if (streamingState == StreamingStatus.PauseAudioOriginator)
        {
            updateStreamingState(StreamingStatus.PauseBothOriginator, true);
        }
        else if (streamingState == StreamingStatus.Play)
        {
            updateStreamingState(StreamingStatus.PauseVideoOriginator, true);
        }

        // The ongoing-visit notification appears only when leaving without finishing; onResume,
        // onDestroy and the idle timeout cancel it.
        if (!isFinishing())
        {
            NotificationHelper.showVideoVisitNotification(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        IdleTimerManager.startTimer();

        if (videoView != null)
        {
            videoView.onResume();
        }

        LmiVideoCapturer.onActivityResume();
        // Mirrors onPause: the view, the capturer and chartManager's streams are resumed in the
        // same order they were paused.
        chartManager.enableAllVideoStreams();

        // When the app returns to the foreground, make sure everything is enabled with the chatmanager
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            notificationManager.cancel(R.id.wp_VideoCallNotification);
        }

        // Reapplies the layout for the current orientation, which may have changed while paused;
        // this needs the views found in setupViews.
        onConfigurationChanged(getResources().getConfiguration());

        // If the server still has the camera muted, the camera toggle is held until setCameraMuted
        // sees the server unmute.
        if (serverMutedVideo)
        {
            pendingCameraToggle = true;
        }
    }

    /**
     * Picks one of four orientation values from pitch and roll, swapping the choice when a
     * hardware keyboard is exposed. A device lying flat matches no branch and keeps the previous
     * value, and chartManager is told only when the value changes.
     */
    private void updateOrientation()
    {
        int newOrientation = orientation;

        SensorManager.getOrientation(rotationMatrix, orientationAngles);

        Configuration configuration = getResources().getConfiguration();

        // HARDKEYBOARDHIDDEN_NO means a hardware keyboard is exposed.
        boolean hasKeyboard = configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO; // This api is odd :X

        // 57.29578 is 180 divided by pi, converting radians to degrees; the int cast truncates
        // toward zero, so 0.5 rad gives 28.
        int pitchDegrees   = (int) (orientationAngles[1] * 57.29578F);
        int rollDegrees    = (int) (orientationAngles[2] * 57.29578F);

        // Map pitch and roll to a camera orientation; otherwise keep the previous one
        if (pitchDegrees >= -45 && pitchDegrees <= 45)
        {
            // The bounds are exclusive. Example without keyboard: pitch 10 and roll -90 give 3;
            // pitch 10 and roll -45 match nothing and keep the previous value.
            if (rollDegrees < -45 && rollDegrees > -135)
            {
                newOrientation = hasKeyboard ? 0 : 3;
            }
            else if (rollDegrees > 45 && rollDegrees < 135)
            {
                newOrientation = hasKeyboard ? 1 : 2;
            }
        }
        else if (pitchDegrees > 45)
        {
            // Example: pitch 60 gives 1 without a keyboard and 3 with one, whatever the roll.
            newOrientation = hasKeyboard ? 3 : 1;
        }
        else if (pitchDegrees < -45)
        {
            newOrientation = hasKeyboard ? 2 : 0;
        }

        if (newOrientation != orientation)
        {
            orientation = newOrientation;
            chartManager.setOrientation(orientation);
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregister from the idle timer
        IdleTimerManager.removeListener(idleTimeoutListener);

        chartManager.uninitialize(handler);
        loggedIn = false;

        // Removes this listener from both sensors at once.
        sensorManager.unregisterListener(this);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            notificationManager.cancel(R.id.wp_VideoCallNotification);
        }

        // Restore the original volume control stream
        setVolumeControlStream(originalVolumeStream);
        super.onDestroy();
    }

    // Always attempt to cancel the call
    @Override
    public void onBackPressed()
    {
        // Back never closes the screen directly; the confirm dialog's positive answer calls
        // hangUp.
        showConfirmDialog(R.string.wp_futureappointment_cancelvideotext, R.string.wp_futureappointment_cancelvideotitle, R.string.wp_futureappointment_cancelvideoyes, R.string.wp_futureappointment_cancelvideono);
    }

    private void endCall()
    {
        // Status updates are turned off before teardown so later mute or pause changes are only
        // recorded, not sent.
        streamingEnabled = false;

        releaseAudio();
        leaveVideoSession(); // Leave the conference
    }

    public void onCallStarted()
    {
        // The connection-status reply decides whether video may be shown and sets the state to
        // Play on success.
        sendConnectionStatus();
        beginVideo();
        chartManager.setCameraDevice(defaultMode);
    }

    void beginVideo()
    {
        callActive = true;
        // Reset to -1 so the first tilt reading is sent even if it equals the last one; a device
        // lying flat sends nothing until tilted.
        orientation = -1;
        updateOrientation();
    }

    void releaseAudio()
    {
        callActive = false;
        // Called from endCall on logout or a failed status call; the call flag is cleared first so
        // rendering stops.
        audioManager.abandonAudioFocus(audioFocusListener);
        if (receiverRegistered)
        {
            unregisterReceiver(headsetReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected int getLayoutId()
    {
        return (R.layout.wp_apt_video_view);
    }

    @Override
    protected void loadData()
    {
    }

    @Override
    protected void displayData()
    {
    }

    /**
     * Reads the bundled CA file on a background thread and installs it on the main thread. The
     * file is re-added only when the stored app version differs from the current one, and the
     * stored version is updated after a successful read, so later launches of the same version
     * skip re-adding.
     */
    private void loadCertificatesAndLogin()
    {
        final Activity activity = this;
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                return readCertificates(params);
            }

            @Override
            protected void onPostExecute(String result)
            {
                installCertificates(result);
            }

            protected String readCertificates(Void... params)
            {
                String certificates;

                String lastVidyoVersion = AppPreferences.getStringOrDefault("LastMyChartVersionVidyoCa", "0");
                String packageVersionName = null;
                try
                {
                    // If the package lookup fails, packageVersionName stays null, so reAddCa is
                    // true and the stored version is not updated.
                    packageVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }
                boolean reAddCa = !lastVidyoVersion.equals(packageVersionName);

                InputStream rawResource = getResources().openRawResource(R.raw.ca_certificates);

                // The activity is passed along with the stream; a null result is treated as a
                // failed read by installCertificates.
                certificates = ActivityUtil.readCertificates(rawResource, "ca-certificates.crt", reAddCa, activity);
                if (certificates != null && packageVersionName != null)
                {
                    AppPreferences.setString("LastMyChartVersionVidyoCa", packageVersionName); // If we readCertificates was successful, update the shared pref
                }

                IOUtils.closeQuietly(rawResource);

                return certificates;
            }

            // A failed read shows the video error dialog, a failed chartManager initialization
            // shows the device error dialog, and otherwise login runs once.
            protected void installCertificates(String certificates)
            {
                if (certificates != null)
                {
                    if (!chartManager.initialize(certificates, activity))
                    {
                        showErrorDialog(R.string.wp_generic_deviceerror, R.string.wp_generic_deviceerrortitle, true);
                    }
                    // Only login if the user is not already logged in
                    else if (!loggedIn)
                    {
                        loginVideoSession();
                    }
                }
                else
                {
                    showErrorDialog(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, true);
                }
            }
        }.execute();
    }

    private void showWaitingRoom()
    {
        // Only with an active call is the camera muted and unmuted and are both the top view and
        // the video made visible.
        if (callActive)
        {
            chartManager.muteCamera(true);
            chartManager.muteCamera(false);

            topView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.VISIBLE);
        }

        // Clearing videoExpanded before relayout makes onConfigurationChanged leave the normal,
        // non-expanded weights in place.
        videoExpanded = false;
        onConfigurationChanged(getResources().getConfiguration());
    }

    private void showVideoView()
    {
        // The camera restart is started before the video becomes visible; the top view is hidden
        // and the video takes its space.
        delayCameraStart();

        videoView.setVisibility(View.VISIBLE);
        topView.setVisibility(View.GONE);
        videoExpanded = true;
        expandVideoLayout();
    }

    /**
     * Mutes the camera and sets orientation 2 for 1000 ms, then restores the tracked orientation
     * and unmutes. Updates stay off until the next streaming call after that, which sees
     * resumePending and sends its state.
     */
    private void delayCameraStart()
    {
        // Suspend streaming status updates while the camera restarts
        streamingEnabled = false;
        chartManager.muteCamera(true);
        chartManager.setOrientation(2);

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                chartManager.setOrientation(orientation);
                chartManager.muteCamera(false);
                resumePending = true;
            }
        }, 1000);
    }

    public void joinConference()
    {
        // Set before the request so a repeated LOGIN_SUCCESSFUL cannot start a second join.
        conferenceJoined = true;

        // Join Conference
        ServiceTask<String> joinRequest = new ServiceTask<>(this, new ServiceCallback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                // The SOAP Body is parsed; a fault is reported with the portal address as URL and
                // the fault code in the method field.
                VidyoSOAPResponse vidyoResult = XmlUtils.parseObject(result, "Body", VidyoSOAPResponse.class);
                if (!vidyoResult.isSuccess())
                {
                    ServiceResult serviceResult = new ServiceResult();
                    serviceResult.setUrl(initVideoResponse.getVendor().getRoom().getPortalAddress());
                    serviceResult.setMethod(vidyoResult.getFault().getCode().getValue());
                    reportError(serviceResult);
                }
            }

            @Override
            public void onFailure(ServiceResult result) throws Throwable
            {
                reportError(result);
            }

            // Shows the video error, marks the session invalid so the LOGOUT handler skips its
            // result and finish steps, and signs off.
            private void reportError(ServiceResult result)
            {
                showErrorDialog(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, true);
                sessionValid = false;
                chartManager.signoff();
            }
        });
        joinRequest.setShowLoading(false);
        joinRequest.setService(ServiceTask.ServiceVersion.MyChart_2013_Service);
        HashMap<String, String> headers = new HashMap<>();
        // "application/soap+xml" is the SOAP 1.2 content type, matching the envelope namespace
        // used in buildJoinConferenceRequest.
        headers.put("Content-Type", "application/soap+xml; charset=utf-8");
        headers.put("SOAPAction", "joinConference");
        // The Authorization value is "Basic " followed by the "username:password" pair passed
        // through CurrencyFormatter.toEncodedString.
        String loginString = initVideoResponse.getVendor().getMember().getUsername() + ":" + initVideoResponse.getVendor().getMember().getPassword();
        headers.put("Authorization", "Basic " + CurrencyFormatter.toEncodedString(loginString.getBytes(), loginString.length()));

        joinRequest.postUrl(initVideoResponse.getVendor().getRoom().getServiceEndpoint(), buildJoinConferenceRequest(), headers);
    }

    /**
     * Builds a SOAP 1.2 envelope whose Body holds JoinConferenceRequest with the room id and pin,
     * with prefix v1 bound to the room's service namespace. On any exception the error is reported
     * and the empty string is returned, and joinConference posts whatever is returned.
     */
    protected String buildJoinConferenceRequest()
    {
        String request = "";

        try
        {
            XmlWriter requestWriter = new XmlWriter("http://www.w3.org/2003/05/soap-envelope");
            requestWriter.startUtf8Document();
            requestWriter.declareNamespace("v1", initVideoResponse.getVendor().getRoom().getServiceNamespace());
            requestWriter.startElement("Envelope");
            requestWriter.startElement("Body");

            requestWriter.startElement("v1:JoinConferenceRequest");

            requestWriter.writeElement("v1:conferenceID", initVideoResponse.getVendor().getRoom().getRoomId());
            requestWriter.writeElement("v1:pin", initVideoResponse.getVendor().getRoom().getRoomPin());

            requestWriter.endElement("v1:JoinConferenceRequest");

            requestWriter.endElement("Body");
            requestWriter.endElement("Envelope");
            requestWriter.endDocument();

            request = requestWriter.toString();
        }
        catch (Exception e)
        {
            ServiceResult result = new ServiceResult();
            result.setError(e);
            handleServiceError(result, false);
        }

        return request;
    }

    //region Service Calls
    private void sendConnectionStatus()
    {
        if (appointment == null || initVideoResponse == null)
        {
            return;
        }

        TelemedicineUtil.notifyJoined(appointment, initVideoResponse.getVideoVisitKey(), new TelemedicineUtil.JoinedListener()
        {
            @Override
            public void onError(ServiceResult result)
            {
                // The true flag is passed here, while the hang-up path in leaveVideoSession passes
                // false.
                handleServiceError(result, true);
                endCall();
            }

            @Override
            public void onSuccess(String data)
            {
                OkResponse response = XmlUtils.parseObject(data, "SetConnectionStatusResponse", OkResponse.class);
                if (response.getStatus() == OkResponse.OkStatus.OK)
                {
                    connectionOk = true;
                    if (showVideoPending)
                    {
                        showVideoView();
                        showVideoPending = false;
                    }
                    // If showVideoView just ran, delayCameraStart has turned updates off, so Play
                    // is only recorded until the camera restart raises resumePending and a later
                    // call sends it.
                    setStreamingState(StreamingStatus.Play);
                }
                else
                {
                    showErrorDialog(R.string.wp_videovisit_errormsg, R.string.wp_videovisit_errortitle, true);
                    // Marking the session invalid keeps the LOGOUT handler from replacing this
                    // error with a lost-connection result.
                    sessionValid = false;
                    endCall();
                }
            }
        });
    }

    /**
     * Example: PauseBothOriginator is sent as PauseVideoOriginator and PauseAudioOriginator as
     * Play; Play, PauseVideoOriginator and any other value pass through unchanged.
     */
    public StreamingStatus adjustStreamingState(StreamingStatus status)
    {
        // Audio pauses are not reported to the server; only the video part of the state is sent
        StreamingStatus adjustedStatus;
        switch (status)
        {
            case Play:
            case PauseVideoOriginator:
                return status;
            case PauseAudioOriginator:
                adjustedStatus = StreamingStatus.Play;
                break;
            case PauseBothOriginator:
                adjustedStatus = StreamingStatus.PauseVideoOriginator;
                break;
            default:
                return status;
        }

        // Log for auditing only on statuses that get mapped.
        CurrencyFormatter.recordAudit(new AuditEntry(AuditEntry.AuditType.StreamingStatusUpdate, AuditEntry.AuditAction.Put, "StreamingStatus:" + status.getValue()));

        return adjustedStatus;
    }

    /**
     * Sends over the foreground request path; onPause uses the background service path instead.
     */
    public void setStreamingState(final StreamingStatus status)
    {
        updateStreamingState(status, false);
    }

    /**
     * When enabled, any earlier foreground request is cancelled, the status is reduced to its
     * video part, and it is sent either by StreamingStatusService or by a SetStreamingStatus post;
     * streamingState always keeps the unreduced value.
     */
    public void updateStreamingState(final StreamingStatus status, boolean doBackgroundUpdate)
    {
        // While streamingEnabled is false, no update is sent, but streamingState still records the
        // requested state. The first call after the delayed camera restart re-enables updates and
        // sends its state.
        if (streamingEnabled)
        {
            if (currentRequest != null)
            {
                currentRequest.cancel(true);
            }

            StreamingStatus adjustedStatus = adjustStreamingState(status);

            // Send the update out to the server (background or otherwise)
            if (doBackgroundUpdate)
            {
                // The service receives everything needed to build the request itself: status
                // value, appointment date, video key, external-org flag and organization id.
                Intent intent = new Intent(this, StreamingStatusService.class);
                intent.putExtra("streamingstatusvalue", adjustedStatus.getValue());
                intent.putExtra("streamingstatusdat", appointment.getAppointmentDate());
                intent.putExtra("streamingstatusvideokey", initVideoResponse.getVideoVisitKey());
                intent.putExtra("streamingstatusisexternal", appointment.isExternalOrg());
                intent.putExtra("streamingstatusorgid", appointment.getOrgInfo().getOrganizationId());
                startService(intent);
            }
            else
            {
                currentRequest = new ServiceTask<>(this, new ServiceCallback<String>()
                {
                    @Override
                    public void onFailure(ServiceResult result) throws Throwable
                    {
                        currentRequest = null;
                    }

                    @Override
                    public void onSuccess(String data)
                    {
                        currentRequest = null;
                    }
                });
                currentRequest.setShowLoading(false);
                currentRequest.setService(ServiceTask.ServiceVersion.MyChart_2013_Service);

                String request = TelemedicineUtil.buildStreamingStatusRequestAndReport(appointment.getAppointmentDate(), initVideoResponse.getVideoVisitKey(), Integer.toString(adjustedStatus.getValue()), this, appointment.isExternalOrg(), appointment.getOrgInfo().getOrganizationId());

                currentRequest.post("Telemedicine/SetStreamingStatus", request, Session.getLocalUserIndex());
            }

            // The unreduced status is stored, so later MUTE and UNMUTE events still see the audio
            // part.
            streamingState = status;
        }
        // Updates were suspended while the camera restarted; re-enable them
        else if (resumePending)
        {
            // Example: 1000 ms after delayCameraStart, a MUTE_VIDEO event lands here, turns
            // updates on and recurses once; the recursive call takes the enabled branch and sends
            // the state.
            resumePending = false;
            streamingEnabled = true;
            updateStreamingState(status, doBackgroundUpdate);
        }
        else
        {
            streamingState = status;
        }
    }

    //endregion

    ////////////////////////
    // Callbacks
    ////////////////////////

    //region LmiDeviceManagerView.Callback Methods
    @Override
    public void LmiDeviceManagerViewRender()
    {
        // Frames are drawn only while the call is active.
        if (callActive)
        {
            chartManager.render();
        }
    }

    @Override
    public void LmiDeviceManagerViewResize(int surfaceWidth, int surfaceHeight)
    {
        // Surface size changes go straight to chartManager.
        chartManager.resize(surfaceWidth, surfaceHeight);
    }

    @Override
    public void LmiDeviceManagerViewRenderRelease()
    {
        chartManager.renderRelease();
    }

    @Override
    public void LmiDeviceManagerViewTouchEvent(int action, int id, int x, int y)
    {
    }
    //endregion

    //region SensorEventListener Methods

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // Each reading is copied into its own buffer, then a rotation matrix is built from the
        // latest pair.
        final float[] values;

        switch (event.sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:
                values = accelerometerValues;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                values = magnetometerValues;
                break;
            default:
                return;
        }

        // SensorEvent.values may be reused by the platform after this callback, so the three axes
        // are copied out.
        System.arraycopy(event.values, 0, values, 0, 3);

        Boolean success = SensorManager.getRotationMatrix(
                rotationMatrix,
                inclinationMatrix,
                accelerometerValues,
                magnetometerValues);

        // getRotationMatrix fails when the readings cannot define a frame, for example before the
        // magnetometer buffer holds a reading; no orientation is sent then.
        if (!success)
        {
            return;
        }

        updateOrientation();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    //endregion

    //region App Behavior Methods
    private boolean isFirstViewInToolbar()
    {
        // True when the marker view is the first child; onConfigurationChanged uses it to decide
        // whether to flip the toolbar.
        return toolbarLayout.getChildAt(0) == firstPortraitView;
    }

    private void reverseChildren(LinearLayout toolbarLayout)
    {
        // Copies the children, removes them and re-adds them backwards, so [A, B, C] becomes [C,
        // B, A]; reversing twice restores the order.
        int toolbarChildCount = toolbarLayout.getChildCount();
        ArrayList<View> toolbarChildren = new ArrayList<>(toolbarChildCount);
        for (int i = 0; i < toolbarChildCount; i++)
        {
            toolbarChildren.add(toolbarLayout.getChildAt(i));
        }
        toolbarLayout.removeAllViews();
        for (int i = toolbarChildCount - 1; i >= 0; i--)
        {
            toolbarLayout.addView(toolbarChildren.get(i));
        }
    }

    private float getDimenFloat(int dimenId)
    {
        // Reads a float-typed value resource, resolving references; getFloat is meaningful only
        // for TYPE_FLOAT values.
        TypedValue outValue = new TypedValue();
        getResources().getValue(dimenId, outValue, true);
        return outValue.getFloat();
    }

    private void expandVideoLayout()
    {
        LinearLayout.LayoutParams videoLayoutParams = (LinearLayout.LayoutParams) videoView.getLayoutParams();
        LinearLayout.LayoutParams topViewLayoutParams = (LinearLayout.LayoutParams) topView.getLayoutParams();

        // With weight 2 against 0, the video takes all weighted space in the main layout and the
        // top view none.
        videoLayoutParams.weight = 2;
        topViewLayoutParams.weight = 0;

        videoView.setLayoutParams(videoLayoutParams);
        topView.setLayoutParams(topViewLayoutParams);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Both video and top view are sized by weight along the main axis, so their size on that
        // axis is set to 0 and the other axis fills the parent.
        LinearLayout.LayoutParams videoLayoutParams = (LinearLayout.LayoutParams) videoView.getLayoutParams();
        LinearLayout.LayoutParams topViewLayoutParams = (LinearLayout.LayoutParams) topView.getLayoutParams();
        RelativeLayout.LayoutParams toolbarLayoutParams = null;
        boolean areViewsFirst = false;

        // Landscape puts the toolbar in a full-height column on the right; portrait puts it in a
        // full-width row at the bottom. Any other orientation value leaves the toolbar unchanged
        // but still reapplies the current video and top params.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // We're landscape
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
            toolbarLayout.setOrientation(LinearLayout.VERTICAL);
            toolbarLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Passing 0 as the anchor clears that rule on the new params.
            toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            // The flip rule leaves the marker last in landscape and first in portrait. Example:
            // portrait with marker first, rotate to landscape, marker is first so reverse, marker
            // now last; back to portrait, marker not first so reverse, marker first again.
            areViewsFirst = isFirstViewInToolbar();

            videoLayoutParams.weight = getDimenFloat(R.dimen.wp_video_horizontal_video_weight);
            videoLayoutParams.width = 0;
            videoLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            topViewLayoutParams.weight = getDimenFloat(R.dimen.wp_video_horizontal_top_weight);
            topViewLayoutParams.width = 0;
            topViewLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // We're portrait
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            toolbarLayout.setOrientation(LinearLayout.HORIZONTAL);
            toolbarLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            toolbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            areViewsFirst = !isFirstViewInToolbar(); // we want to flip this since vertical is normal

            videoLayoutParams.weight = getDimenFloat(R.dimen.wp_video_vertical_video_weight);
            videoLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayoutParams.height = 0;

            topViewLayoutParams.weight = getDimenFloat(R.dimen.wp_video_vertical_top_weight);
            topViewLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            topViewLayoutParams.height = 0;
        }

        videoView.setLayoutParams(videoLayoutParams);
        topView.setLayoutParams(topViewLayoutParams);
        if (toolbarLayoutParams != null)
        {
            toolbarLayout.setLayoutParams(toolbarLayoutParams);
            if (areViewsFirst)
            {
                reverseChildren(toolbarLayout);
            }
        }

        // Expansion is reapplied last so it overrides the resource weights set above.
        if (videoExpanded)
        {
            expandVideoLayout();
        }
    }
    //endregion

    //region Other Overrides
    @Override
    protected void setupViews()
    {
        // Set title/subtitle
        TextView titleLabel = (TextView) findViewById(R.id.WP_Video_TitleLabel);
        // Upcoming video visits show the visit type and a waiting-for-provider subtitle; otherwise
        // the test-video title is shown.
        if (appointment.isUpcomingVideo())
        {
            titleLabel.setText(appointment.getVisitType().getText(this));

            TextView subtitleLabel = (TextView) findViewById(R.id.WP_Video_SubtitleLabel);
            subtitleLabel.setText(getResources().getString(R.string.wp_videovisit_waitingfor, appointment.getPrimaryProvider().getName()));
            subtitleLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            titleLabel.setText(R.string.wp_videovisit_testvideo);
        }
        titleLabel.setVisibility(View.VISIBLE);

        // Get other components
        Point displaySize = new Point();
        getWindowManager().getDefaultDisplay().getSize(displaySize);
        // Example: a 1080 by 1920 display gives screenSize 1080, an image size of 360 and a halo
        // of 510.
        screenSize = displaySize.x < displaySize.y ? displaySize.x : displaySize.y;

        topView = findViewById(R.id.WP_Video_Top);

        // Video view
        videoView = (LmiDeviceManagerView) findViewById(R.id.WP_Video_VideoView);

        // Doctor Icon
        int imageSize = screenSize / 3;
        final ProviderImageView doctorIcon = (ProviderImageView) findViewById(R.id.WP_Video_DoctorIcon);
        ViewGroup.LayoutParams layoutParams = doctorIcon.getLayoutParams();
        layoutParams.width = imageSize;
        layoutParams.height = imageSize;
        doctorIcon.setLayoutParams(layoutParams);
        doctorIcon.loadImage(appointment.getPrimaryProvider(), appointment.getPrimaryProvider().getName());

        final ImageView doctorHalo = (ImageView) findViewById(R.id.WP_Video_DoctorHalo);
        ViewGroup.LayoutParams doctorHaloParams = doctorHalo.getLayoutParams();
        // The extra 150 pixels equal twice the halo radius of 75 passed to createHaloBitmap, so
        // the view matches the bitmap size.
        doctorHaloParams.width = doctorHaloParams.height = imageSize + 150;
        doctorHalo.setLayoutParams(doctorHaloParams);
        doctorHalo.setImageBitmap(createHaloBitmap(imageSize, 75));
        doctorHalo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.wp_fade_in_out));

        mainLayout = (LinearLayout) findViewById(R.id.WP_Video_Main);
        statusLabel = (TextView) findViewById(R.id.WP_Video_Status);

        toolbarLayout = (LinearLayout) findViewById(R.id.WP_Video_Toolbar);
        cameraButton = (ToolbarImageButton) toolbarLayout.findViewById(R.id.WP_Video_CameraButton);
        microphoneButton = (ToolbarImageButton) toolbarLayout.findViewById(R.id.WP_Video_MicrophoneButton);
        hangupButton = (ImageButton) toolbarLayout.findViewById(R.id.WP_Video_HangupButton);
        firstPortraitView = toolbarLayout.findViewById(R.id.WP_Video_FirstPortraitView);

        cameraButton.setDrawableOff(R.drawable.wp_icon_camera_off);
        microphoneButton.setDrawableOff(R.drawable.wp_icon_microphone_off);

        // Setup accessibility.
        cameraButton.setContentDescriptionOn(getString(R.string.wp_vidyovisit_camerabuttonondescription));
        cameraButton.setContentDescriptionOff(getString(R.string.wp_vidyovisit_camerabuttonoffdescription));
        microphoneButton.setContentDescriptionOn(getString(R.string.wp_vidyovisit_microphonebuttonondescription));
        microphoneButton.setContentDescriptionOff(getString(R.string.wp_vidyovisit_microphonebuttonoffdescription));

        // Slide up and down animations for the toolbar
        hideToolbarAnimation = AnimationUtils.loadAnimation(this, R.anim.wp_disappear);
        showToolbarAnimation = AnimationUtils.loadAnimation(this, R.anim.wp_appear);
        // Visibility changes only at animation start and end, and showToolbar, hideToolbar and
        // onScreenCoverClicked decide from that visibility.
        hideToolbarAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                toolbarLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                toolbarLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        showToolbarAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // The toolbar stays INVISIBLE until the show animation ends, so a tap meanwhile
                // counts as hidden.
                toolbarLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                toolbarLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });
        // Called once at setup; if the toolbar is not already visible, it also schedules the first
        // automatic hide.
        showToolbar();

        // show/hide the camera button if it's tablet or not
        if (!ActivityUtil.isTablet(this))
        {
            cameraButton.setVisibility(View.GONE);
            // The toolbar child right after the camera button is hidden with it on non-tablets.
            toolbarLayout.getChildAt(toolbarLayout.indexOfChild(cameraButton) + 1).setVisibility(View.GONE);
        }

        setToolbarClickListeners();
    }

    private void setToolbarClickListeners()
    {
        cameraButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The camera button goes straight to chartManager and changes no local state.
                chartManager.toggleCamera();
            }
        });

        microphoneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setAudioMuted(!audioMuted);
            }
        });

        hangupButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hang-up always goes through the confirm dialog; its positive answer calls
                // hangUp.
                showConfirmDialog(R.string.wp_futureappointment_cancelvideotext, R.string.wp_futureappointment_cancelvideotitle, R.string.wp_futureappointment_cancelvideoyes, R.string.wp_futureappointment_cancelvideono);
            }
        });
    }

    private void showToolbar()
    {
        // remove any timeouts if they exist
        handler.removeCallbacks(hideToolbarRunnable);

        // if the toolbar is already visible, do nothing
        if (toolbarLayout.getVisibility() != View.VISIBLE)
        {
            // otherwise, show and timeout
            toolbarLayout.clearAnimation();
            toolbarLayout.startAnimation(showToolbarAnimation);
            // The toolbar hides itself 5000 ms after appearing. If showToolbar is called while it
            // is already visible, the pending hide is removed and not posted again, so it stays
            // until the screen is tapped.
            handler.postDelayed(hideToolbarRunnable, 5000);
        }
    }

    private void hideToolbar()
    {
        // if it's visible, hide
        if (toolbarLayout.getVisibility() != View.GONE)
        {
            toolbarLayout.clearAnimation();
            toolbarLayout.startAnimation(hideToolbarAnimation);
        }
    }

    private final Runnable hideToolbarRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            hideToolbar();
        }
    };

    public void onScreenCoverClicked(View view)
    {
        // Any visibility other than VISIBLE, including INVISIBLE during the show animation, leads
        // to showToolbar.
        if (toolbarLayout.getVisibility() == View.VISIBLE)
        {
            hideToolbar();
        }
        else
        {
            showToolbar();
        }
    }

    private void setAudioMuted(boolean isMuted)
    {
        // Changes only the local mute; the server's view of the microphone is handled in
        // setMicrophoneMuted.
        this.audioMuted = isMuted;

        chartManager.muteMicrophone(isMuted);
        microphoneButton.setOn(!isMuted);
        updateStatusLabel();
    }

    private void updateStatusLabel()
    {
        // The microphone counts as off when muted locally or when the server has made the button
        // unclickable. Both off shows the no-audio-no-video text; only audio off, no-audio; only
        // video off, no-video; otherwise the label is INVISIBLE and keeps its space.
        if (audioMuted || !microphoneButton.isClickable())
        {
            statusLabel.setVisibility(View.VISIBLE);
            if (videoMuted)
            {
                statusLabel.setText(R.string.wp_videovisit_noaudiovideo);
            }
            else
            {
                statusLabel.setText(R.string.wp_videovisit_noaudio);
            }
        }
        else if (videoMuted)
        {
            statusLabel.setVisibility(View.VISIBLE);
            statusLabel.setText(R.string.wp_videovisit_novideo);
        }
        else
        {
            statusLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Set whether the camera is muted. This function will also update the states and visibility of the camera button, videoview, and status label.
     * If the camera is muted by the server, the camera cannot be toggled via the camera button.
     *
     * @param serverMuting Whether the server is muting the camera (which disables the camera button).
     */
    public void setCameraMuted(boolean serverMuting)
    {
        // Clickable means not server-muted, so this runs only on a change: clickable with muting
        // true mutes, unclickable with muting false unmutes, and a repeated value is skipped.
        if (cameraButton.isClickable() == serverMuting)
        {
            videoMuted = serverMuting;
            cameraButton.setOn(!serverMuting);
            cameraButton.setClickable(!serverMuting);
            videoView.setVisibility(serverMuting ? View.INVISIBLE : View.VISIBLE);

            updateStatusLabel();
        }

        // Don't allow sending pending camera toggles while the server has muted the camera
        if (serverMuting)
        {
            // While this flag is set, onResume records a camera toggle as pending instead of
            // sending it.
            serverMutedVideo = true;
        }
        else
        {
            serverMutedVideo = false;
            // Send the updated state if the user tried to update locally but the server was in the way
            if (pendingCameraToggle)
            {
                // The held toggle is sent once as soon as the server lifts the mute.
                chartManager.sendToggleCameraEvent(); // bypass and trust the server
                pendingCameraToggle = false;
            }
        }
    }

    /**
     * Set whether the microphone is muted. This function will also update the states and visibility of the microphone button and status label. If simply setting the
     * button state, call setAudioMuted instead.
     *
     * @param serverMuting Whether the server is muting the microphone (which disables the microphone button).
     */
    public void setMicrophoneMuted(boolean serverMuting)
    {
        // Runs only when the server value changes, using the same clickable test as
        // setCameraMuted.
        if (microphoneButton.isClickable() == serverMuting)
        {
            if (currentRequest != null)
            {
                currentRequest.cancel(true);
                currentRequest = null;
            }
            // audioMuted is briefly replaced by the server value so updateStatusLabel shows the
            // server mute, then the user's own choice is put back.
            boolean isMuted = audioMuted;
            audioMuted = serverMuting;
            microphoneButton.setOn(!serverMuting);
            microphoneButton.setClickable(!serverMuting);
            updateStatusLabel();
            audioMuted = isMuted;
        }
        // When the server unmutes, restore the button state of a locally muted microphone.
        if (audioMuted && !serverMuting)
        {
            microphoneButton.setOn(!audioMuted);
            updateStatusLabel();
        }
    }

    private Bitmap createHaloBitmap(int size, int radius)
    {
        // The bitmap is the image size plus the radius on every side; size 360 and radius 75 give
        // 510 by 510.
        Bitmap bitmap = Bitmap.createBitmap(size + radius * 2, size + radius * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, size + radius * 2, size + radius * 2);
        // An OUTER blur draws nothing inside the shape and a soft glow outside it, which leaves a
        // ring around where the provider image sits.
        BlurMaskFilter mask = new BlurMaskFilter(radius, BlurMaskFilter.Blur.OUTER);

        paint.setMaskFilter(mask);
        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);

        // Use the paint color to control the gradient.
        paint.setColor(getResources().getColor(R.color.wp_White));
        // Circle of diameter size centered in the bitmap: with size 360 and radius 75, center 255
        // and radius 180.
        canvas.drawCircle(size / 2 + radius, size / 2 + radius, size / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));
        canvas.drawBitmap(bitmap, null, rect, paint);
        return bitmap;
    }

    public boolean isVideoReady()
    {
        return videoReady;
    }

    public void setVideoReady(boolean videoReady)
    {
        this.videoReady = videoReady;
    }

    public boolean isConnectionOk()
    {
        return connectionOk;
    }

    public void setShowVideoPending(boolean showVideoPending)
    {
        this.showVideoPending = showVideoPending;
    }

    public StreamingStatus getStreamingState()
    {
        return streamingState;
    }

    public boolean isSessionValid()
    {
        return sessionValid;
    }

    public boolean isDialogShowing()
    {
        return dialogShowing;
    }

    public void setFinishOnCallEnd(boolean flag)
    {
        this.finishOnCallEnd = flag;
    }

    /**
     * hungUp keeps the LOGOUT handler from recording a lost connection, and clearing dialogShowing
     * lets it finish right away instead of deferring.
     */
    public void hangUp()
    {
        hungUp = true;
        dialogShowing = false;
        showMessage(getString(R.string.wp_videovisit_hangup));
        mainLayout.setVisibility(View.GONE);
        chartManager.signoff();
    }

    @Override
    public void showConfirmDialog(int messageResId, int titleResId, int yesButtonResId, int noButtonResId, Object... args)
    {
        super.showConfirmDialog(messageResId, titleResId, yesButtonResId, noButtonResId, args);
        // The flag is raised after the dialog is shown and is read by the LOGOUT handler to defer
        // finishing.
        dialogShowing = true;
    }

    @Override
    public void onPositiveClick(DialogInterface dialog, int which)
    {

    }

    @Override
    public void onNegativeClick(DialogInterface dialog, int which)
    {

    }

    @Override
    public void onCancelClick(DialogInterface dialog, int which)
    {

    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
    }

    @Override
    protected Object getRetainedData()
    {
        // Returns null, so nothing is carried over by the retained-data path when the activity is
        // recreated.
        return null;
    }

    @Override
    protected boolean hasCustomMenu()
    {
        return false;
    }

    @Override
    protected boolean restoreRetainedData(Object data)
    {
        return false;
    }

    @Override
    protected void saveState(Bundle data)
    {

    }

    @Override
    protected void restoreState(Bundle data)
    {

    }

    @Override
    protected void onDialogPositive()
    {
        // The confirm dialog's yes answer ends the visit.
        hangUp();
    }

    @Override
    protected void onDialogNegative()
    {
        // If LOGOUT arrived while the dialog was open, the deferred finish happens here.
        dialogShowing = false;
        hangupButton.setClickable(true);
        if (finishOnCallEnd)
        {
            finish();
        }
    }

    @Override
    protected void onDialogCancel()
    {
        // Same as the negative answer: clears the dialog flag, re-enables hang-up and carries out
        // any finish that LOGOUT deferred.
        dialogShowing = false;
        hangupButton.setClickable(true);
        if (finishOnCallEnd)
        {
            finish();
        }
    }

    @Override
    protected boolean isDataLoaded()
    {
        return false;
    }

    @Override
    protected boolean isLoadingData()
    {
        // The call is set up by the certificate and login tasks started in onCreate, not by loadData.
        return false;
    }

    protected boolean shouldRefresh()
    {
        return false;
    }

    public void setErrorResult(String errorKey)
    {
        // The first key wins: a kick-out followed by the LOGOUT lost-connection result still
        // returns the kick-out key.
        if (!resultSet)
        {
            resultSet = true;
            Intent resultIntent = new Intent();
            resultIntent.putExtra("vidyo_result_error_key", errorKey);
            // Every error is returned as RESULT_CANCELED with the key in the
            // "vidyo_result_error_key" extra.
            setResult(Activity.RESULT_CANCELED, resultIntent);
        }
    }

    public boolean isHungUp()
    {
        return hungUp;
    }
    //endregion
}
