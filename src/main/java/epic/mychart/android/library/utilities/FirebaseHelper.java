package epic.mychart.android.library.utilities;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.util.List;

/**
 * Access to the app's Firebase set-up, which push notifications need.
 */
public final class FirebaseHelper
{
    private FirebaseHelper()
    {
    }

    /**
     * @return The app's Firebase app, set up from the app's resources on first use, or null when
     * the app's resources hold no Firebase configuration.
     */
    public static FirebaseApp getFirebaseApp(Context context)
    {
        // Reuses the default app when it is already set up, so initializeApp runs only when no
        // default app exists.
        List<FirebaseApp> apps = FirebaseApp.getApps(context);
        for (FirebaseApp app : apps)
        {
            if (FirebaseApp.DEFAULT_APP_NAME.equals(app.getName()))
            {
                return app;
            }
        }
        return FirebaseApp.initializeApp(context);
    }

    /**
     * @return Whether the app is configured for Firebase, so it can receive push notifications.
     */
    public static boolean isFirebaseConfigured(Context context)
    {
        // Sets Firebase up as a side effect when it is configured but not yet initialized.
        return getFirebaseApp(context) != null;
    }
}
