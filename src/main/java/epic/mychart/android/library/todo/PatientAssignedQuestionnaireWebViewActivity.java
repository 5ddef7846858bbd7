/*
 * Runs a questionnaire to-do item in a web view. createIntent stores the questionnaire id, task id
 * and task instant as extras, and readIntentExtras reads them back: it either loads the
 * "custommode" page with questionnaire parameters or shows an error toast and closes. The page
 * then reports its outcome through workflow URLs that carry a qtnStatus query parameter.
 * "finished" reports the to-do result through the to-do component API, while "cancelled" reports
 * nothing; both outcomes then call logoutAndExit and finish.
 */
package epic.mychart.android.library.todo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity for completing a patient assigned questionnaire in a web view.
 */
public class PatientAssignedQuestionnaireWebViewActivity extends JavaScriptWebViewActivity
{
    /**
     * This key is public, and the same name is also sent as the page parameter for the
     * questionnaire id (see the parameter list in readIntentExtras).
     */
    public static final String EXTRA_QUESTIONNAIRE_ID = "svyQtn";
    private static final String EXTRA_TASK_ID = "taskID";
    private static final String EXTRA_TASK_INSTANT = "taskInstant";

    private String questionnaireId;
    private String taskId;
    private String taskInstant;

    /**
     * Creates an intent for launching this Activity.
     * @param context The Context for creating the Intent.
     * @param surveyNumber The string identifier for the questionnaire.
     * @param taskId The id of the to-do item in progress.
     * @param taskInstant The scheduled time the reminder notification for the to-do item fired
     * @return An Intent that can launch the Activity.
     */
    public static Intent createIntent(Context context, String surveyNumber, String taskId, String taskInstant)
    {
        // Nothing is checked here, not even a null context or blank ids; readIntentExtras handles
        // missing values after launch.
        Intent intent = new Intent(context, PatientAssignedQuestionnaireWebViewActivity.class);
        intent.putExtra(EXTRA_QUESTIONNAIRE_ID, surveyNumber);
        intent.putExtra(EXTRA_TASK_ID, taskId);
        intent.putExtra(EXTRA_TASK_INSTANT, taskInstant);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent)
    {
        // menuType, title and loadingContainer are base-class fields and are set before any page
        // loads.
        menuType = MENU_FINISH_LATER;
        title = SpringboardFeature.QUESTIONNAIRES.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);
        questionnaireId = intent.getStringExtra(EXTRA_QUESTIONNAIRE_ID);
        taskId = intent.getStringExtra(EXTRA_TASK_ID);
        taskInstant = intent.getStringExtra(EXTRA_TASK_INSTANT);

        // All three values are required: the id to load the page, and the task id and instant to
        // report the result. If any is missing, a short server-error toast appears and the
        // activity closes without loading anything.
        if (StringUtils.isNullOrWhiteSpace(questionnaireId) || TextHelper.isNullOrEmpty(taskId) || TextHelper.isNullOrEmpty(taskInstant))
        {
            Toast.makeText(this, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
            finish();
        }
        else
        {
            // The request sent to "custommode" has mode=questionnaire, link=1, src=list and svyQtn
            // set to the questionnaire id.
            List<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("mode", "questionnaire"));
            parameters.add(new Parameter("link", "1"));
            parameters.add(new Parameter("src", "list"));
            parameters.add(new Parameter(EXTRA_QUESTIONNAIRE_ID, questionnaireId));
            loadWebPage("custommode", parameters, true);
        }
    }

    @Override
    protected void setupViews()
    {
        setTitle(title);
    }

    @Override
    protected void handleWorkflowUrl(String url)
    {
        // Once logged out, workflow URLs are ignored.
        if (loggedOut) { return; }

        Uri uri = Uri.parse(url);
        // Only "finished" and "cancelled" trigger an action; any other value, or no qtnStatus at
        // all, leaves the page open.
        String qtnStatus = uri.getQueryParameter("qtnStatus");
        if (qtnStatus != null)
        {
            // The questionnaire was completed
            if (qtnStatus.equals("finished"))
            {
                setFlagValue(true);
                submitResult();
            }
            else if (qtnStatus.equals("cancelled"))
            {
                // A cancelled questionnaire closes without reporting a to-do result.
                logoutAndExit();
                finish();
            }
        }
    }

    /**
     * Reports the completed to-do item and closes the activity.
     */
    private void submitResult()
    {
        // If no to-do component is registered, nothing is reported, but the activity still logs
        // out and closes.
        IToDoComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
        if (componentAPI != null)
        {
            // The result code passed is 0; the education activity passes 2 or 4 in the same
            // position, with the same fixed 1 before it.
            componentAPI.scheduleToDoReminder(ContextProvider.getInstance().getPatientContext(Session.getServer()
                    , Session.getUser(), Session.getCurrentPatientAccess()), this, taskId, taskInstant, 1, 0);
        }

        logoutAndExit();
        finish();
    }
}
