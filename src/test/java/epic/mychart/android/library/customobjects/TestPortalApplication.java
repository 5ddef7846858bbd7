package epic.mychart.android.library.customobjects;

import epic.mychart.android.PortalApplication;

/**
 * The app's start as the tests run it. Robolectric makes a new Application for every test, in a class
 * loader that keeps the library's manager from the test before, so each start first forgets it.
 */
public class TestPortalApplication extends PortalApplication {

    @Override
    public void onCreate() {
        // Cleared before super.onCreate so this start builds a fresh manager rather than keeping
        // the previous test's.
        MyChartManager.sMyChartManager = null;
        super.onCreate();
    }
}
