package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to display web pages for message tasks, such as questionnaires or tickets.
 */
public class WebMessageTasksActivity extends JavaScriptWebViewActivity
{
    /**
     * The page mode read from the intent. It is also checked later in handleWorkflowUrl.
     */
    protected String mode = null;

    /**
     * Provides an Intent to WebMessageTasksActivity to browse to the the provided mode, messageID,
     * and orgID, via a webview.
     *
     * @param packageContext The current Android context.
     * @param mode           The mode to determine what to display.
     * @return The resulting Intent, or null if the package context was null
     */
    public static Intent createIntent(Context packageContext, String mode, String messageID, String taskId, OrganizationInfo orgInfo)
    {
        if (packageContext == null)
        {
            return null; // Bad request
        }
        Intent ret = new Intent(packageContext, WebMessageTasksActivity.class);
        // These extra keys must match the ones read in readIntentExtras.
        ret.putExtra("epic.mychart.android.library.appointments.WebMessageTasksActivity#modekey", mode);
        ret.putExtra("epic.mychart.android.library.appointments.WebMessageTasksActivity#messageidkey", messageID);
        ret.putExtra("epic.mychart.android.library.appointments.WebMessageTasksActivity#taskidkey", taskId);
        ret.putExtra("epic.mychart.android.library.appointments.WebMessageTasksActivity#orgkey", orgInfo);
        return ret;
    }

    /**
     * Reads the page mode, message ID, task ID and organization from the intent
     * and loads the matching web page.
     *
     * @param dataFromIntent The intent data to be read, WITHOUT the Bundle data
     */
    @Override
    protected void readIntentExtras(Intent dataFromIntent)
    {
        mode = dataFromIntent.getStringExtra("epic.mychart.android.library.appointments.WebMessageTasksActivity#modekey");
        String messageID = dataFromIntent.getStringExtra("epic.mychart.android.library.appointments.WebMessageTasksActivity#messageidkey");
        String taskId = dataFromIntent.getStringExtra("epic.mychart.android.library.appointments.WebMessageTasksActivity#taskidkey");
        orgInfo = dataFromIntent.getParcelableExtra("epic.mychart.android.library.appointments.WebMessageTasksActivity#orgkey");
        // When no organization is supplied, an empty organization with the external flag set to
        // false is used instead.
        if (orgInfo == null)
        {
            orgInfo = new OrganizationInfo("", "", false);
        }

        // getMenuTypeForMode and getTitleForMode call equalsIgnoreCase on the mode before it is
        // checked for empty, so a null mode is passed to them as an empty string.
        menuType = getMenuTypeForMode(mode == null ? "" : mode);
        title = getTitleForMode(mode == null ? "" : mode);

        loadingContainer = findViewById(R.id.Loading_Container);

        if (StringUtils.isNullOrEmpty(mode))
        {
            showServerError();
        }
        else
        {
            List<Parameter> additionalParameters = new ArrayList<>();
            // Empty message ids and task ids are left out, so only the parameters that are present
            // are sent.
            if (!TextHelper.isNullOrEmpty(messageID))
            {
                additionalParameters.add(new Parameter("mid", messageID));
            }
            if (!TextHelper.isNullOrEmpty(taskId))
            {
                additionalParameters.add(new Parameter("task", taskId));
            }
            loadWebPageWithSession(mode, additionalParameters, true, orgInfo.isExternal(), orgInfo.getOrganizationId());
        }
    }

    /**
     * Sets up elements needed for the WebView BEFORE the first page calls are made.
     */
    @Override
    protected void initWebView()
    {
        setTitle(title);
    }

    /**
     * Converts a mode into a menu type.
     *
     * @param modeValue The mode we are given.
     * @return The menu type for the mode.
     */
    protected int getMenuTypeForMode(String modeValue)
    {
        // Both questionnaire modes map to MENU_FINISH_LATER and Ticket maps to MENU_CLOSE. Any
        // other mode maps to MENU_NONE. This matching must stay in step with getTitleForMode.
        if (modeValue.equalsIgnoreCase("Questionnaire") || modeValue.equalsIgnoreCase("HistoryQuestionnaire"))
        {
            return MENU_FINISH_LATER;
        }

        if (modeValue.equalsIgnoreCase("Ticket"))
        {
            return MENU_CLOSE;
        }
        return MENU_NONE;
    }

    /**
     * Based on the mode, provides a title.
     * @param modeValue The mode we are given.
     * @return The title we want to display.
     */
    protected String getTitleForMode(String modeValue)
    {
        if (modeValue.equalsIgnoreCase("Questionnaire") || modeValue.equalsIgnoreCase("HistoryQuestionnaire"))
        {
            return SpringboardFeature.QUESTIONNAIRES.getName(this);
        }

        if (modeValue.equalsIgnoreCase("Ticket"))
        {
            return SpringboardFeature.WEB_SCHEDULE_APPOINTMENT.getName(this);
        }

        // An unknown mode gives an empty title.
        return "";
    }

    @Override
    protected void handleWorkflowUrl(String url)
    {
        Uri sessionURI = Uri.parse(url);

        // Only questionnaire modes set the flag. Other modes ignore workflow URLs.
        if (mode.equalsIgnoreCase("Questionnaire") || mode.equalsIgnoreCase("HistoryQuestionnaire"))
        {
            setFlagValue(true);
        }
    }

    /**
     * Closes popups.
     */
    @Override
    protected void goBackOrPrevious()
    {
        closePopups();
    }

    /**
     * Goes back one page in the web view if possible, otherwise logs out and exits.
     */
    @Override
    protected void goBackOrExit()
    {
        // If there is page history, this goes back one page and clears the pending-back state.
        // With no history, it logs out and closes the screen.
        if (webView.canGoBack())
        {
            webView.goBack();
            backPending.set(false);
        }
        else
        {
            logoutAndExit();
        }
    }
}
