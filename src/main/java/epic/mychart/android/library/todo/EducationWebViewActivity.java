package epic.mychart.android.library.todo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.webapp.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Web view activity that shows one patient education item for a to-do task and reports how the
 * patient answered it back to the to-do component.
 */
public class EducationWebViewActivity extends JavaScriptWebViewActivity
{
	/**
	 *  The key to add to the intent bundle indicating the ied id for the patient education.
     */

	private static final String EXTRA_IED_ID = "iedID";

	/**
	 * The ID of the to-do item in progress.
	 */
	private static final String EXTRA_TASK_ID = "taskID";

	/**
	 * The scheduled time the reminder notification for the to-do item fired.
	 */
	private static final String EXTRA_TASK_INSTANT = "taskInstant";

    private String iedId;
    private String taskId;
    private String taskInstant;
    private String taskTitle;

	/**
	 * Creates an intent used to navigate to the EducationWebViewActivity.
	 * @param context The context used for creating this intent.
	 * @param iedId The string identifier for the education.
	 * @param taskId The id of the to-do item in progress.
	 * @param taskInstant The scheduled time the reminder notification for the to-do item fired
	 * @param title The title of the to-do item, used when composing a question about it.
	 * @return The intent constructed that is ready to be used to navigate, or null without a context or education id.
	 */
	public static Intent createIntent(Context context, String iedId, String taskId, String taskInstant, String title)
	{
		// A blank education id is refused here so the activity is never started with nothing to
		// load; task id and instant are checked later in readIntentExtras instead.
		if (context == null || StringUtils.isNullOrWhiteSpace(iedId)) { return null; }

		Intent intent = new Intent(context, EducationWebViewActivity.class);
		intent.putExtra(EXTRA_IED_ID, iedId);
		intent.putExtra(EXTRA_TASK_ID, taskId);
		intent.putExtra(EXTRA_TASK_INSTANT, taskInstant);
		// The title is stored under the literal key "title" rather than a constant, so
		// readIntentExtras must use the same literal.
		intent.putExtra("title", title);

        return intent;
	}

	@Override
	protected void readIntentExtras(Intent intent)
	{
		// title and menuType are base-class fields; taskTitle keeps the to-do item's own title, which
		// is used as the subject of a composed question.
		menuType = MENU_CLOSE;
		title = getResources().getString(R.string.wp_todo_education_title);
		loadingContainer = findViewById(R.id.Loading_Container);
		iedId = intent.getStringExtra(EXTRA_IED_ID);
		taskId = intent.getStringExtra(EXTRA_TASK_ID);
		taskInstant = intent.getStringExtra(EXTRA_TASK_INSTANT);
		taskTitle = intent.getStringExtra("title");

		// Without an education to load, or without a task ID or task instant (required to submit the result),
		// show an error.
		if (StringUtils.isNullOrWhiteSpace(iedId) || TextHelper.isNullOrEmpty(taskId) || TextHelper.isNullOrEmpty(taskInstant))
		{
			// Task id and task instant are both needed to submit a result, so the page is not
			// loaded without them even when the education id is present.
			showServerError();
		}
		else
		{
			List<Parameter> parameters = new ArrayList<>();
			parameters.add(new Parameter("iedID", iedId));
			loadWebPage("patienteducation", parameters, true);
		}

		// The account alerts are refreshed whether or not the page loaded.
		AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess());
	}

	@Override
	protected void setupViews()
	{
		setTitle(title);
	}

	/**
	 * Handles the workflow urls.
	 */
	@Override
	protected void handleWorkflowUrl(final String url)
	{
		// Once logged out, workflow URLs are ignored so no result is submitted for a closed
		// session.
		if (loggedOut) { return; }
		Uri uri = Uri.parse(url);

		// the button the user tapped
		String result = uri.getQueryParameter("result");
		if (result != null)
		{
			if (result.equals("questions"))
			{
				// Check for MEDICAL ADVICE current flag
                if (Session.hasCurrentFlag("MEDICALADVICE")) {
                    // The to-do title is passed as both the subject and the body text; 4 is the
                    // same code later submitted as the result.
                    Intent intent = ComposeActivity.createEducationIntent(this, taskTitle, taskTitle, 4);
                    startActivity(intent);

                    // The flag is set before submitResult because submitResult calls finish().
                    setFlagValue(true);
                    submitResult(4);
                }
                else {
					// no access to secure messaging: tell the patient to contact the provider.
					DialogHelper.showOkDialogFromResIds(this, R.string.wp_todo_education_question, R.string.wp_todo_education_question_contact, R.string.wp_generic_ok, new DialogHelper.OkListener() {
						// Nothing happens on OK; the result is submitted in onDismiss so that back
						// or tapping outside also counts.
						@Override
						public void onPositiveClick(DialogInterface dialog, int which) {}

						@Override
						public void onDismiss(DialogInterface dialog)
						{
							// Submitted on every kind of dismissal of the dialog
							setFlagValue(true);
							submitResult(4);
						}
					});
				}
			}
			else if (result.equals("understand"))
			{
				// An "understand" tap submits code 2; any other result value is ignored and the
				// activity stays open.
				setFlagValue(true);
				submitResult(2);
			}
		}
	}

	@Override
	protected boolean isInternalPage(String url)
	{
		if (url == null) { return false; }

		Uri uri = Uri.parse(url);
		if (uri == null) { return false; }
		String host = uri.getHost();
		if (TextHelper.isNullOrEmpty(host)) { return false; }

		// A page on the MyChart server is decided by the base class
		if (host.toLowerCase(Locale.US).equals(Uri.parse(baseUrl).getHost())) { return super.isInternalPage(url); }

		// A URL that matches the host list stays in the web view
		if (WebUtil.isUrlInList(url, allowedHosts)) { return true; }

		// Otherwise, the url is external
		return false;
	}

	@Override
	protected void navigatePreviousStep()
	{
		// If the web view has back history, go back in the web view. Otherwise go back in app workflow.
		if (webView.canGoBack())
		{
			webView.goBack();
			// Clearing backPending lets a later back press be handled again after in-page
			// navigation.
			backPending.set(false);
		}
		else
		{
			checkCancelWorkflow();
		}
	}

	/**
	 * Submits the result of the to-do item and then closes the activity.
	 * @param result The result code to submit.
	 */
	private void submitResult(int result)
	{
		// If the to-do component is not available, no reminder is scheduled, but the activity
		// still closes.
		IToDoComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
		if (componentAPI != null)
		{
			// The 1 is a fixed argument passed unchanged for every result; result is the code
			// chosen by the caller, either 2 or 4.
			componentAPI.scheduleToDoReminder(ContextProvider.getInstance().getPatientContext(Session.getServer()
					, Session.getUser(), Session.getCurrentPatientAccess()), this, taskId, taskInstant
					, 1, result);
		}
		finish(); //close the activity
	}
}
