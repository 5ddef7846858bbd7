package epic.mychart.android.library.api.user;

import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.CurrencyFormatter;

/**
 * The WPAPIUserManager deals with getting aspects of the current user that is logged in.
 */
public final class WPAPIUserManager {

    private WPAPIUserManager() {
        //prevent instantiation
    }

    /**
     * @return Returns true if the user is logged in.
     */
    @SuppressWarnings("unused")
    public static boolean isLoggedIn() {
        // Same login check the other API classes use, exposed here for callers.
        return CurrencyFormatter.isLoggedIn();
    }

    /**
     * Returns the IWPUser object of the current user.
     */
    @SuppressWarnings("unused")
    public static IWPUser getUser() {
        return Session.getUser();
    }

    /**
     * Determines the authentication status of the current user
     * @return NOT_AUTHENTICATED if there is no user or the idle timer has expired, FULLY_AUTHENTICATED if the user is fully authenticated, otherwise LIMITED_AUTHENTICATION.
     */
    @SuppressWarnings("unused")
    public static AuthenticationStatus getAuthenticationStatus(){
        // An expired idle timer counts as not authenticated even while a user object is still held
        // in the Session.
        if (getUser() == null || IdleTimerManager.isExpired()) {
            return AuthenticationStatus.NOT_AUTHENTICATED;
        } else if (Session.getUser().isLoggedIn()) {
            return AuthenticationStatus.FULLY_AUTHENTICATED;
        } else {
            return AuthenticationStatus.LIMITED_AUTHENTICATION;
        }
    }

    /**
     * An enum that represents the different levels of user authentication.
     */
    public enum AuthenticationStatus {
        /**
         * There is no user or the idle timer has expired.
         */
        NOT_AUTHENTICATED,
        /**
         * The user is logged in but not fully authenticated.
         */
        LIMITED_AUTHENTICATION,
        /**
         * The user has been fully authenticated.
         */
        FULLY_AUTHENTICATED
    }
}
