package epic.mychart.android.library.idletimer;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.SystemClock;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.timer.WPAPIIdleTimer.IWPOnIdleTimeoutListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the logic related to the idle timer.
 */
public final class IdleTimerManager {
    // This lock will be used to ensure that startTimer, stopTimer, and restartTimer operate atomically.
    private static final Object lock = new Object();

    /**
     * Kept in insertion order without duplicates, because addListener checks contains first.
     */
    private static final List<IWPOnIdleTimeoutListener> listeners = new ArrayList<IWPOnIdleTimeoutListener>();

    private static IWPOnIdleTimeoutListener idleListener;
    private static boolean initialized = false;
    /**
     * Read once from branding. When false, every method except setTimeoutMillis and isExpired
     * returns without effect.
     */
    private static boolean enabled = true;
    private static boolean stopped = true;
    private static boolean timedOut = false;
    private static long timeoutMillis = 0;
    private static long lastStartTime = 0;
    private static CountDownTimer timer = null;

    /**
     * Initializes the timer.
     * @param context The context used to determine whether the timer should run.
     */
    public static void initialize(Context context) {
        // Only the first call reads the resource, and later calls are ignored.
        if (!initialized) {
            enabled = context.getResources().getBoolean(R.bool.Branding_Enable_Idle_Timer);
            initialized = true;
        }
    }

    /**
     * Starts the idle timer.
     */
    public static void startTimer() {
        synchronized (lock) {
            if (!enabled) { return; }

            // Stop any existing timer.
            if (!stopped && (timer != null)) {
                timer.cancel();
                timer = null;
            }

            // Create new timer.
            if (timer == null) {
                // The interval equals the duration, so only onFinish matters. timeoutMillis is
                // captured when the timer is created, so setTimeoutMillis must come before this.
                timer = new CountDownTimer(timeoutMillis, timeoutMillis) {

                    @Override
                    public void onTick(long millisUntilFinished) { } // do nothing

                    @Override
                    public void onFinish() {
                        // Let the listeners know when this timer fires.
                        for (IWPOnIdleTimeoutListener listener: listeners) {
                            listener.onIdleTimeout();
                        }

                        // Execute idle listener if we have it so we can stop actions.
                        if (idleListener != null) {
                            idleListener.onIdleTimeout();
                        }
                        else {
                            // If we don't have the listener, set an "idle" flag.  If a page gets loaded
                            // that has a listener, it can check the flag when it loads and know to fire.
                            timedOut = true;
                        }

                        // Tell everyone who has requested that we logged them out that we are done.
                        for (IWPOnIdleTimeoutListener listener: listeners) {
                            listener.onIdleTimeoutComplete();
                        }
                    }
                };
            }

            // Start the timer.
            stopped = false;
            // elapsedRealtime keeps counting during deep sleep, so isExpired can catch a timeout
            // whose onFinish has not run yet.
            lastStartTime = SystemClock.elapsedRealtime();
            timer.start();
        }
    }

    /**
     * Stops the idle timer.
     */
    public static void stopTimer() {
        synchronized (lock) {
            if (!enabled) { return; }

            stopped = true;

            // Stop the timer
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Lets classes that start the timer set a listener to stop any actions when the user is idle.
     * @param listener A listener that will stop any actions when the user is idle.
     */
    public static void setIdleListener(IWPOnIdleTimeoutListener listener) {
        synchronized (lock) {
            if (!enabled) { return; }

            idleListener = listener;
        }
    }

    /**
     * Lets classes clear the idle listener.
     */
    public static void clearIdleListener() {
        synchronized (lock) {
            if (!enabled) { return; }

            idleListener = null;
        }
    }

    /**
     * If the timer has timed out, calls the IWPOnIdleTimeoutListener listener and returns true.  Otherwise,
     * nothing happens and it returns false.
     * @return 'true' if and only if the timer has timed out.
     */
    public static boolean fireIfTimedOut() {
        synchronized (lock) {
            if (!enabled) { return false; }

            // This fires on either a recorded timeout or a running timer past its deadline.
            // idleListener is called without a null check, so one must be set.
            if (timedOut || (!stopped && isExpired())) {
                timedOut = false;
                idleListener.onIdleTimeout();
                return true;
            }
            return false;
        }
    }

    /**
     * Adds a listener that will get called when the IdleTimerManager logs the user out due to inactivity.
     * @param listener The listener.
     * @return 'true' if and only if the IdleTimerManager was enabled and the listener is correctly added.
     */
    public static boolean addListener(IWPOnIdleTimeoutListener listener) {
        synchronized (lock) {
            if (!enabled) { return false; }

            if (!listeners.contains(listener)) {
                return listeners.add(listener);
            }
            return false;
        }
    }

    /**
     * Removes the listener from the list of listeners.
     * @param listener The listener to be removed.
     * @return 'true' if and only if the IdleTimerManager was enabled and the listener is correctly removed.
     */
    public static boolean removeListener(IWPOnIdleTimeoutListener listener) {
        synchronized (lock) {
            if (!enabled) { return false; }

            return listeners.remove(listener);
        }
    }

    public static void restartTimer() {
        synchronized (lock) {
            if (!enabled) { return; }

            // A stopped timer stays stopped, and only a running countdown is reset. With stopped
            // set to true, startTimer reuses the existing CountDownTimer instead of creating one,
            // so a new timeoutMillis takes effect only after stopTimer and startTimer.
            if (!stopped) {
                // Start the timer from the beginning
                if (timer != null) {
                    timer.cancel();
                }
                stopped = true;
                startTimer();
            }
        }
    }

    /**
     * @return Whether the idle timer is enabled and counting down.
     */
    public static boolean isIdleTimerActive() {
        synchronized (lock) {
            return enabled && !stopped;
        }
    }

    public static void setTimeoutMillis(long value) {
        // Negative values become 0. This is not locked and only affects timers created later.
        timeoutMillis = value > 0 ? value : 0;
    }

    public static boolean isExpired() {
        // For example, with a timeout of 300000 started at 1000, this becomes true once the clock
        // passes 301000. A value of 0 means the timer was never started. stopTimer does not reset
        // lastStartTime.
        return (lastStartTime != 0) && (SystemClock.elapsedRealtime() - lastStartTime > timeoutMillis);
    }

}
