package epic.mychart.android;

import android.app.Application;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The app's start: loads the library (its components, settings, idle timer and locale) once, before any
 * of its screens opens.
 */
public class PortalApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            MyChartManager.initialize(this);
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so the app stops at launch instead of running
            // without the library set up.
            throw new IllegalStateException(e);
        }
    }
}
