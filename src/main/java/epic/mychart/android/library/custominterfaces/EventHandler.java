package epic.mychart.android.library.custominterfaces;

import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.customobjects.ServiceResult;

/**
 * An object handling events, results and messages.
 */
public interface EventHandler {

    /**
     * Finish the {@link MyChartFragment}: leave it by the back stack, or close the screen.
     * @param fragment The fragment.
     */
    void finishFragment(MyChartFragment fragment);

    /**
     * Hides the loading dialog.
     */
    void hideLoadingDialog();

    /**
     * Show an alert from string resources.
     *
     * @param titleId               The title of the alert.
     * @param messageId             The message of the alert, formatted with the arguments.
     * @param showCallSupportNumber Whether the alert offers to report the error.
     * @param args                  The format arguments of the message.
     */
    void showAlertFromResIds(int titleId, int messageId, boolean showCallSupportNumber, Object... args);

    /**
     * Handle a service result.
     * @param result    The result of the service call.
     * @param finish    Whether or not to finish.
     */
    void handleResult(ServiceResult result, boolean finish);

    /**
     * Show an alert with the given title and message.
     * @param title    The title of the alert.
     * @param message  The message of the alert.
     * @param canReport Whether or not the user is allowed to report the error.
     */
    void showAlert(String title, String message, boolean canReport);

    /**
     * Show a message to the user.
     * @param message   The message to show.
     */
    void showMessage(String message);
}
