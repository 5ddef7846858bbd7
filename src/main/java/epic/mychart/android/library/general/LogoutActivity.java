package epic.mychart.android.library.general;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.brivitra.patientengagement.core.mychartweb.WebSessionManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;

/**
 * Gives the user a view during the logout process.
 *
 */
public class LogoutActivity extends PostLoginMyChartActivity {

    private static final String LOGOUTACTIVITY_USE_IDLE = "LOGOUTACTIVITY_USE_IDLE";
    private static final String LOGOUTACTIVITY_GO_TO_SERVER_SELECTION = "LOGOUTACTIVITY_GO_TO_SERVER_SELECTION";

    // Web session manager callback for when an active session has ended
    private WebSessionManager.IWebSessionEventListener sessionListener;
    private WebLogout.LogoutCallback logoutCallback;
    /**
     * Once set, the later web-session and web-logout callbacks do nothing, so navigation happens
     * only once.
     */
    private boolean logoutStarted = false; // true once the timeout has forced the logout

    // Timeout handler in case the web logout or the session listener never completes.
    private Handler timeoutHandler;
    /**
     * 10 * 1000 = 10,000 ms, so ten seconds before the logout is forced.
     */
    private long timeoutMillis = 10 * 1000;
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onLogoutTimeout();
        }
    };

    public static Intent createIntent(Context context, boolean fromIdleTimeout, boolean isSwitchAccount) {
        Intent logoutIntent = new Intent(context, LogoutActivity.class);
        logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        logoutIntent.putExtra(LOGOUTACTIVITY_USE_IDLE, fromIdleTimeout);
        logoutIntent.putExtra(LOGOUTACTIVITY_GO_TO_SERVER_SELECTION, isSwitchAccount);
        return logoutIntent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_logout);

        View background = findViewById(R.id.wp_logout_background);
        if (background != null) {
            background.setBackgroundColor(Session.getServerSenaryColor());
        }

        // Without a user there is nothing to log out.
        if (Session.getUser() == null) {
            finishAndNavigate();
        }

        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(timeoutRunnable, timeoutMillis);

        // End any active web session first; logout continues once it is done.
        if (WebSessionManager.isSessionActive()) {
            WebSessionManager.endSession(this);
            WebSessionManager.whenReady(getSessionListener());
        } else {
            performLogoutIfReady();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending timeout stops it from logging out again after the activity is gone.
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * Performs the logout process unless the timeout already did or there is no user.
     */
    private void performLogoutIfReady() {
        if (logoutStarted || Session.getUser() == null) {
            return;
        }

        // Read the SAML state before logging out.
        boolean savedSaml = Session.isLoggedInWithSaml();

        // Log the logout event.
        if (Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.LOGOUT) && Session.getUser().isLoggedIn()) {
            CurrencyFormatter.trackLogout();
        }

        // SAML sessions are logged out through the web; the callback then calls finishAndNavigate().
        if (savedSaml && WebLogout.hasCookies()) {
            WebLogout.logout(this, getLogoutCallback(), true);
        } else {
            finishAndNavigate();
        }

        // Log out locally.
        CurrencyFormatter.logoutUser(this);
    }

    /**
     * Finishes the current activity and directs to login or server selection
     */
    private void finishAndNavigate() {
        finish();
        // The extras from createIntent choose between the idle-timeout login screen and server
        // selection; both default to false.
        CurrencyFormatter.navigateToLogin(this, getIntent().getBooleanExtra(LOGOUTACTIVITY_USE_IDLE, false), getIntent().getBooleanExtra(LOGOUTACTIVITY_GO_TO_SERVER_SELECTION, false));
    }

    /**
     * Returns the listener that continues the logout once the web session has changed.
     *
     * @return The event listener for a web session change.
     */
    private WebSessionManager.IWebSessionEventListener getSessionListener() {
        // Created once so the same listener instance is reused.
        if (sessionListener == null) {
            sessionListener = new WebSessionManager.IWebSessionEventListener() {
                @Override
                public void onResult(boolean isSuccess) {
                    performLogoutIfReady();
                }
            };
        }
        return sessionListener;
    }

    /**
     * Returns the callback that finishes this activity once the web logout has completed.
     *
     * @return The callback notified when the web logout has finished.
     */
    private WebLogout.LogoutCallback getLogoutCallback() {
        if (logoutCallback == null) {
            logoutCallback = new WebLogout.LogoutCallback() {
                @Override
                public void onFinished() {
                    // Skipped when the timeout has already navigated away.
                    if (logoutStarted) return;
                    finishAndNavigate();
                }
            };
        }
        return logoutCallback;
    }

    /**
     * Back is ignored so the user cannot leave part-way through the logout.
     */
    @Override
    public void onBackPressed() {
        /* if user is in process of logging out... don't let them back out of the activity */
    }


    /**
     * On timeout, log out locally and navigate away without waiting for the logout to finish.
     */
    private void onLogoutTimeout() {
        // Set first so late callbacks see the logout as handled.
        logoutStarted = true;
        CurrencyFormatter.logoutUser(this);
        finishAndNavigate();
    }

    @Override
    protected void restoreState(Bundle savedState) {
        // Do nothing
    }

    @Override
    protected void saveState(Bundle savedState) {
        // Do nothing
    }

    @Override
    protected boolean restoreRetainedData(Object event) {
        return false;
    }

    @Override
    protected void setupViews() {

    }

    @Override
    protected void loadData() {
        // Do nothing
    }

    @Override
    protected void displayData() {
        // Do nothing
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
