/*
 * Lazily builds one shared logger whose on/off switch is read once from
 * MyChartManager.isSelfSubmittedApp() when it is first created. After that, log and logException
 * write info lines tagged "MyChart" only when that switch is on, and otherwise return at once.
 */
package epic.mychart.android.library.utilities;

import android.util.Log;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;

/**
 *  Singleton class designed to handle logging. Usage should be as below:
 *
 *  DebugLogger.getInstance().log("Some Message");
 *
 */

public final class DebugLogger {
    private static DebugLogger ourInstance;

    private boolean loggingEnabled;

    private DebugLogger() {
    }

    /**
     * Synchronized so that threads racing on the first call share a single instance and never see
     * it before loggingEnabled is set.
     */
    public synchronized static DebugLogger getInstance() {
        if (ourInstance == null) {

            ourInstance = new DebugLogger();

            // Read only here, so the flag keeps its first value for the life of the process.
            ourInstance.loggingEnabled = MyChartManager.isSelfSubmittedApp();
        }

        return ourInstance;
    }

    public void log(String message) {
        if(!loggingEnabled) {
            return;
        }

        Log.i("MyChart", message);
    }

    /**
     * Each null in the chain from result to error to message ends with its own short note. For
     * example, callerID "Login" with message "timeout" logs "Login - Exception: timeout".
     */
    public void logException(ServiceResult result, String callerID) {
        if(!loggingEnabled) {
            return;
        }

        if (result == null) {
            Log.i("MyChart", callerID + " - Null Info.");
            return;
        }

        Throwable exc = result.getError();

        if (exc == null) {
            Log.i("MyChart", callerID + " - Null Exception.");
            return;
        }

        String excMessage = exc.getMessage();

        if (excMessage == null) {
            Log.i("MyChart", callerID + " - Null Message.");
            return;
        }


        Log.i("MyChart", callerID + " - Exception: " + excMessage);
    }
}
