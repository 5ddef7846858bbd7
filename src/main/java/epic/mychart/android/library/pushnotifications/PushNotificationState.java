package epic.mychart.android.library.pushnotifications;

import epic.mychart.android.library.utilities.TextHelper;

/**
 * State class for the push notification workflow.  Stores flags and helper objects which are useful in the state.
 * This includes flagging when navigation is pending and launching.
 */
public final class PushNotificationState {
    /**
     * Lazy singleton without synchronization, so it is expected to be used on one thread only.
     */
    private static PushNotificationState instance;
    
    private String pushDestination;
    private boolean hasPendingNavigation;
    private boolean hasPendingDeepLink;
    private boolean hasPendingLaunch;
    
    private PushNotificationState() {
        this.pushDestination = "";
        this.hasPendingNavigation = false;
        this.hasPendingDeepLink = false;
        this.hasPendingLaunch = false;
    }
    
    public static PushNotificationState getInstance() {
        if(instance == null) {
            instance = new PushNotificationState();
        }
        
        return instance;
    }

    /**
     * Value indicates that navigation for the notification is pending.
     *
     * @return true if pending.
     */
    public boolean isPendingNavigation() {
        return hasPendingNavigation;
    }

    /**
     * Sets whether navigation for the notification is pending.
     *
     * @param isPendingNavigation True to indicate the state is pending.
     */
    public void setPendingNavigation(boolean isPendingNavigation) {
        this.hasPendingNavigation = isPendingNavigation;
    }

    /**
     * Returns the pending deeplink value, clearing it if consume is true.
     *
     * @return The value before the consume.
     */
    public boolean consumePendingDeepLink(boolean consume) {
        // With consume false this only reads the flag and leaves it set.
        if (!consume) {
            return hasPendingDeepLink;
        }

        boolean isPendingDeepLink = hasPendingDeepLink;
        hasPendingDeepLink = false;
        return isPendingDeepLink;
    }

    /**
     * Returns the pending launch value, clearing it if consume is true.
     *
     * @return The pending launch value before the consume.
     */
    public boolean consumePendingLaunch(boolean consume) {
        if (!consume) {
            return hasPendingLaunch;
        }

        boolean result = hasPendingLaunch;
        hasPendingLaunch = false;
        return result;
    }

    /**
     * The user clicked a notification while our app was not logged in.
     *
     * @param hasPendingLaunch True means the notification clicked on.
     */
    public void setPendingLaunch(boolean hasPendingLaunch) {
        this.hasPendingLaunch = hasPendingLaunch;
    }
    
    public String getPushDestination() {
        return pushDestination;
    }
    
    public void loadPushDestination() {
        this.pushDestination = PushNotificationData.getInstance().getDestination();
    }
    
    public void clearPushDestination() {
        this.pushDestination = "";
    }

    void storeNotification(String from, String pnid, String orgId) {
        // An empty or null id clears the stored id rather than keeping one from a previous
        // notification.
        PushNotificationData.getInstance().setNotificationId(pnid);

        // Load data to handle push notification
        if(from != null && from.equals("PushNotifications")) {
            PushNotificationData.getInstance().setDestination(orgId);
        }
        else {
            PushNotificationData.getInstance().clearDestination();
        }

        loadPushDestination();
    }

    public void handleNotificationReceived(boolean hasPendingLaunch) {
        // Handle push notification
        if(!TextHelper.isNullOrEmpty(PushNotificationData.getInstance().getDestination())) {
            if(!DeepLinkHelper.matchesCurrentServer(PushNotificationData.getInstance().getDestination())) {
                this.hasPendingDeepLink = true;
                //The destination is another server, keep its push destination
                loadPushDestination();
            } else {
                clearPushDestination();
                if (hasPendingLaunch) {
                    // Navigation is only marked pending when the same server matches during a
                    // pending launch.
                    this.hasPendingNavigation = true;
                }
            }
        }
    }
}
