/*
 * Keeps the authentication ticket fresh on a fixed five-minute schedule held in static state.
 * startTimer arms a CountDownTimer; when it fires, onTimeout asks TicketRefresher for a new
 * ticket, and a successful refresh starts the full timer again. notifyIfIdle checks the time since
 * the last activity against a threshold derived from timeoutMillis. Within the threshold it
 * re-arms the timer for whatever remains of the five minutes, or refreshes at once; past it, it
 * notifies the idle listener.
 */
package epic.mychart.android.library.idletimer;

import android.os.CountDownTimer;
import android.os.SystemClock;

import epic.mychart.android.library.api.timer.WPAPIIdleTimer.IWPOnIdleTimeoutListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Schedules authentication ticket refreshes
 */
public final class ChartCache {

    /**
     * A value of 0 means not running, since isTimerRunning and notifyIfIdle treat 0 that way.
     */
    private static long lastActivityTime;
    /**
     * Keeps one refresh in flight per cycle. It is cleared only after a successful refresh or by
     * stopTimer while a timer exists, so after a failed refresh later timeouts do nothing until
     * then.
     */
    private static final AtomicBoolean timeoutFired = new AtomicBoolean(false);
    /**
     * A successful refresh starts a fresh five-minute cycle.
     */
    private static final IdleCallback timeoutCallback = new IdleCallback() {
        @Override
        public void onTicketRefreshed() {
            timeoutFired.set(false);
            ChartCache.startTimer();
        }
    };
    private static long timeoutMillis = 0;

    private static CountDownTimer timer = null;

    /**
     * Starts the timer that will refresh the ticket
     */
    private static void scheduleTimer(long millis) {
        if(timer != null) timer.cancel();
        // Using the full duration as the tick interval makes onTick irrelevant, and only onFinish
        // matters. Any earlier timer is cancelled above, so only one runs.
        timer = new CountDownTimer(millis, millis) {
            @Override
            public void onTick(long millisUntilFinished) {
                // NO-OP
            }
            @Override
            public void onFinish() {
                onTimeout();
            }
        };
        timer.start();

        // A shortened reschedule from notifyIfIdle keeps the original activity time. For example,
        // 120000 ms after activity it schedules 180000 ms, still measured from the first activity.
        if(millis == getDefaultTimeout()) {
            lastActivityTime = SystemClock.elapsedRealtime();
        }
    }

    public static void startTimer() {
        scheduleTimer(getDefaultTimeout());
    }

    public static void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            timeoutFired.set(false);
        }
        lastActivityTime = 0;
    }

    public static void setTimeoutMillis(long value) {
        timeoutMillis = (value > 0) ? value : 0;
    }

    public static void notifyIfIdle(final IWPOnIdleTimeoutListener listener) {
        if (isTimerRunning()) {
            if (isWithinThreshold()) {
                long msSinceLastActivity = SystemClock.elapsedRealtime() - lastActivityTime;
                long remainingMillis = getDefaultTimeout() - msSinceLastActivity;
                if (remainingMillis > 0) {
                    scheduleTimer(remainingMillis);
                } else {
                    onTimeout();
                }
            } else {
                // Past the threshold the listener is told. Setting the time to 0 makes
                // isTimerRunning false until startTimer runs again.
                listener.onIdleTimeout();
                lastActivityTime = 0;
            }
        }
    }

    private static long getWarningThreshold() {
        // This equals timeoutMillis minus one minute, but never less than half of it. For 600000
        // the result is max(540000, 300000) = 540000. For 90000 it is max(30000, 45000) = 45000.
        // For 0 it is 0.
        return Math.max(timeoutMillis - 60000L, timeoutMillis / 2L);
    }

    private static void onTimeout() {
        // getAndSet makes repeated timeouts in one cycle start only one refresh.
        if (!timeoutFired.getAndSet(true)) {
            TicketRefresher.refreshTicket(timeoutCallback);
        }
    }

    public static boolean isWithinThreshold() {
        return (SystemClock.elapsedRealtime() - lastActivityTime) <= ChartCache.getWarningThreshold();
    }

    private static boolean isTimerRunning() {
        return timer != null && lastActivityTime != 0;
    }

    private static long getDefaultTimeout() {
        return 300000;
    }

    /**
     * Interface for things that want timer callbacks
     */
    interface IdleCallback {
        void onTicketRefreshed();
    }

}
