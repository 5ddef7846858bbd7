package epic.mychart.android.library.api.timer;

import epic.mychart.android.library.idletimer.IdleTimerManager;

/**
 * A class which manages the MyChart idle timer.
 */
public final class WPAPIIdleTimer {
    /**
     * Private constructor so this class is only used through its static methods.
     */
    private WPAPIIdleTimer() {
        //prevent instantiation
    }

    /**
     * Start the idle timeout timer.
     */
    @SuppressWarnings("unused")
    public static void startTimer() {
        // Every method here forwards to IdleTimerManager, so the timer state is shared with the
        // rest of the library and not held by this class.
        IdleTimerManager.startTimer();
    }

    /**
     * Stop the idle timeout timer.
     */
    @SuppressWarnings("unused")
    public static void stopTimer() {
        IdleTimerManager.stopTimer();
    }

    /**
     * Reset the idle time out timer.
     */
    @SuppressWarnings("unused")
    public static void resetTimer() {
        IdleTimerManager.restartTimer();
    }

    /**
     * Adds an IWPOnIdleTimeoutListener to listen for the idle timeout.
     *
     * @param listener The listener to start receiving updates from.
     * @return True if the listener was added to the list of listeners, otherwise false.
     */
    @SuppressWarnings("unused")
    public static boolean addTimeoutListener(IWPOnIdleTimeoutListener listener) {
        // The boolean comes straight from IdleTimerManager, so adding the same listener twice
        // reports whatever that manager decides for a duplicate.
        return IdleTimerManager.addListener(listener);
    }

    /**
     * Removes an IWPOnIdleTimeoutListener to stop receiving updates.
     *
     * @param listener The listener to stop receiving updates from.
     * @return True if listener is removed from listeners, otherwise false.
     */
    @SuppressWarnings("unused")
    public static boolean removeTimeoutListener(IWPOnIdleTimeoutListener listener) {
        // Returns false if the manager did not hold this listener.
        return IdleTimerManager.removeListener(listener);
    }

    /**
     * A callback interface for receiving the idle timeout events.
     */
    public interface IWPOnIdleTimeoutListener {
        /**
         * Invoked when the user is about to time out.
         */
        void onIdleTimeout();

        /**
         * Invoked when the idle timeout has occurred.
         */
        void onIdleTimeoutComplete();
    }
}
