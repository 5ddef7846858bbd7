package epic.mychart.android.library.api.prelogin;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * Allows setting a custom Web server URL for Interconnect testing.
 */
public class WPAPIServer {

    public static void setInterconnectTestingUrl(String testingUrl) {
        // Sets the URL every later WebServer call sees.
        WebServer.setCustomUrl(testingUrl);
    }
}
