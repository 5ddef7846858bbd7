/*
 * Shows a received inbox message with its tasks and reply controls, built on the loading and
 * display of MessageBodyFragment. The fragment is created either from a parcelled Message or from
 * an id, an encryption flag and an optional organization id, and onCreate copies the id arguments
 * into inherited fields. The host activity must implement MessageActionListener, which onAttach
 * checks. After the base class displays the message, displayMessage builds the task rows or a task
 * hint and reports read and completed messages to the listener, while onMessageBound chooses
 * between a working reply button and a blocked-reply notice. Task launches use request codes 1 and
 * 2 and compose uses 3, and onPostLoginActivityResult turns their results into a reload or a reply
 * block.
 */
package epic.mychart.android.library.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A fragment representing a message body.
 */
public class MessageFragment extends MessageBodyFragment {

    /**
     * Views looked up from rootView in onViewCreated; displayMessage, showTasks and hideLinks use
     * them afterwards, so they are null until the view exists.
     */
    protected View linksContainer;
    protected TextView linkText;
    protected LinearLayout tasksContainer;

    /**
     * Read state copied in onViewCreated from a message that already exists at that point; while
     * it is false, displayMessage refreshes alerts and reports the message as read.
     */
    private boolean isRead;
    /**
     * Host activity, set in onAttach and cleared in onDetach; the delete callback checks it for
     * null because it can run after detaching.
     */
    private MessageActionListener listener;

    /**
     * Lets only one reply check run at a time: the click handler claims it with getAndSet(true),
     * and each of the three check outcomes sets it back to false.
     */
    private final AtomicBoolean replyInProgress = new AtomicBoolean();

    /**
     * Stores the whole message under the message key; onCreate here reads only the id keys, not
     * this parcel.
     */
    public static MessageFragment newInstance(Message message) {
        MessageFragment fragment = new MessageFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(".messages.MessageService#KEY_MESSAGE", message);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The organization key is added only for a non-empty orgId, so onCreate's containsKey test
     * leaves organizationId untouched when orgId is null or empty.
     */
    public static MessageFragment newInstanceById(String id, boolean encrypted, String orgId) {
        MessageFragment fragment = new MessageFragment();
        Bundle bundle = new Bundle();
        bundle.putString(".messages.MessageService#KEY_MESSAGE_ID", id);
        bundle.putBoolean(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED", encrypted);
        if (!StringUtils.isNullOrEmpty(orgId)) {
            bundle.putString(".messages.MessageService#KEY_ORG_ID_", orgId);
        }

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the listener fails here at attach time instead of
        // later, when a callback would cast or call it.
        if (!(context instanceof MessageActionListener))
            throw new IllegalArgumentException(context.toString() + " must implement " + MessageActionListener.class.getName());
        listener = (MessageActionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference lets callbacks that arrive after detaching see null instead of a
        // detached activity.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inherited folder is set to INBOX on every create, whichever factory built the
        // fragment.
        folder = MessageHelper.MessageFolder.INBOX;
        Bundle bundle = getArguments();
        if (bundle != null) {
            // For a fragment made by newInstance these keys are missing, so getString yields null
            // and getBoolean yields false.
            messageId = bundle.getString(".messages.MessageService#KEY_MESSAGE_ID");
            isMessageIdEncrypted = bundle.getBoolean(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED");

            if (bundle.containsKey(".messages.MessageService#KEY_ORG_ID_")) {
                organizationId = bundle.getString(".messages.MessageService#KEY_ORG_ID_");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These lookups come after the super call and use the inherited rootView rather than the
        // view parameter.
        linksContainer = rootView.findViewById(R.id.MessageBody_Links);
        linkText = (TextView) rootView.findViewById(R.id.MessageBody_LinkText);
        tasksContainer = (LinearLayout) rootView.findViewById(R.id.wp_Messagebody_Tasks_Container);

        if (message != null) {
            // Only a message that is present at view creation supplies its read state; otherwise
            // isRead keeps its default of false.
            isRead = message.isRead();
        }
    }

    @Override
    protected void displayMessage() {
        // With mobile-optimized web enabled, every task is listed as its own row; otherwise only a
        // one-line hint appears, and only when some task is still incomplete.
        super.displayMessage();
        if (WebLoginHelper.isMobileOptimizedWebEnabled()) {
            if (!message.getTasks().isEmpty()) {
                showTasks(message);
            } else {
                hideLinks();
            }
        } else {
            if (message.hasIncompleteTask()) {
                linksContainer.setVisibility(View.VISIBLE);
                linkText.setVisibility(View.VISIBLE);
                linkText.setText(R.string.wp_messagebody_hastask);
            } else {
                hideLinks();
            }
        }

        // If this is the first time the user has read this message, mark it as read
        if (!isRead) {
            // The alert cache for the current patient access is refreshed before the listener is
            // told that the message was read.
            AlertCache.getInstance().refreshAccount(getContext(), Session.getCurrentPatientAccess());
            listener.onMessageRead(message);
        }

        // Starts true and turns false at the first incomplete task; for tasks that are done, done
        // and pending, the loop stops at the third.
        boolean completed = true;
        List<MessageTask> tasks = message.getTasks();
        for (MessageTask task : tasks) {
            if (!task.isCompleted()) {
                completed = false;
                break;
            }
        }
        // An empty task list leaves completed true, so a message with no tasks is also passed to
        // onMessageTasksCompleted, just like one whose tasks are all done.
        if (completed) {
            listener.onMessageTasksCompleted(message);
        }
    }

    /**
     * Sets up the view for the tasks associated with the given message.
     *
     * @param message The message with task information.
     */
    private void showTasks(final Message message) {
        // Shows the links section and its tasks header; the container is emptied first so that
        // repeated displays, such as after a reload, do not add duplicate rows.
        linksContainer.setVisibility(View.VISIBLE);
        linksContainer.findViewById(R.id.wp_Messagebody_Tasks_Header).setVisibility(View.VISIBLE);
        tasksContainer.setVisibility(View.VISIBLE);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        tasksContainer.removeAllViews();


        // Each task goes into one bucket: completed ones first, whatever their type; then
        // unavailable ones (not available, or type -1); then type 1 as appointments; anything else
        // as questionnaires. For example, an incomplete type 2 task without the
        // GENERALQUESTIONNAIRE flag lands in unavailableTasks.
        final List<MessageTask> orderedTasks = new ArrayList<>();
        final List<MessageTask> completedTasks = new ArrayList<>();
        final List<MessageTask> unavailableTasks = new ArrayList<>();
        final List<MessageTask> appointmentTasks = new ArrayList<>();
        final List<MessageTask> questionnaireTasks = new ArrayList<>();

        for (final MessageTask task : message.getTasks())
        {
            if (task.isCompleted()) {
                completedTasks.add(task);
            }
            else {
                boolean isAvailable = isTaskAvailable(task);
                int taskType = task.getType();

                if (!isAvailable || taskType == -1) {
                    unavailableTasks.add(task);
                }
                else if (taskType == 1) {
                    appointmentTasks.add(task);
                }
                else {
                    questionnaireTasks.add(task);
                }
            }
        }

        // We order the tasks to display appointments first, then questionnaires, then completed tasks, and unavailable tasks last
        orderedTasks.addAll(appointmentTasks);
        orderedTasks.addAll(questionnaireTasks);
        orderedTasks.addAll(completedTasks);
        orderedTasks.addAll(unavailableTasks);

        // Availability, completion and type are worked out again for each row and kept in final
        // locals so that the click listener can capture them.
        for (final MessageTask task : orderedTasks) {
            final boolean isAvailable = isTaskAvailable(task);
            final boolean isCompleted = task.isCompleted();
            final int taskType = task.getType();
            View taskView = inflater.inflate(R.layout.wp_msg_task_row, tasksContainer, false);

            // Set task name
            TextView nameText = (TextView) taskView.findViewById(R.id.wp_MessageTask_Name);
            String taskName = task.getName();
            // An incomplete task that is unavailable shows fixed unavailable text, chosen by type
            // 1 or any other type, in the unavailable colour; a completed task keeps its own name
            // even when it is unavailable.
            if (!isAvailable && !isCompleted) {
                if (taskType == 1) {
                    nameText.setText(R.string.wp_messagebody_tasks_unavailable_scheduling);
                }
                else {
                    nameText.setText(R.string.wp_messagebody_tasks_unavailable_questionnaire);
                }
                nameText.setTextColor(UiCompat.getColorCompat(getResources(), R.color.wp_message_task_unavailable));
            }
            else {
                nameText.setText(taskName);
            }

            // Completion wins, then unavailability or type -1, and only then the type; only the
            // actionable case gets button text and a brand tint. A buttonTextRes left at 0 means
            // the row shows no button.
            @DrawableRes
            int iconRes = 0;
            @StringRes
            int buttonTextRes = 0;
            boolean tintIcon = false;

            if (isCompleted) {
                iconRes = R.drawable.wp_messagetask_complete;
            }
            else if (!isAvailable || taskType == -1) {
                iconRes = R.drawable.wp_messagetask_unavailable;
            }
            else {
                if (taskType == 1) {
                    iconRes = R.drawable.wp_messagetask_appointment;
                    buttonTextRes = R.string.wp_message_tasks_schedule;
                }
                else {
                    iconRes = R.drawable.wp_messagetask_questionnaire;
                    buttonTextRes = R.string.wp_message_tasks_answer;
                }
                tintIcon = true;
            }

            // Check that the organization is external and disable actions if h2g is enabled
            if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)
                    && message.getOrganization().isExternal()
                    && !Session.hasH2GActions()) {
                // Tasks from an external organization are blocked when h2g is enabled but the
                // patient lacks h2g actions, so the icon stays untinted; the same three-part test
                // also sets the button colour and guards the click handler.
                tintIcon = false;
            }

            ImageView icon = (ImageView) taskView.findViewById(R.id.wp_message_task_icon);

            if (tintIcon) {
                // A tinted icon is loaded as a Drawable and tinted with the brand colour before it
                // is set; untinted icons are set directly from the resource id.
                Drawable d = getContext().getDrawable(iconRes);
                ViewUtil.tintDrawableWithBrand(d);
                icon.setImageDrawable(d);
            }
            else {
                icon.setImageResource(iconRes);
            }

            // Only actionable tasks reach here; the text uses the disabled colour under the same
            // h2g block and the server accent colour otherwise.
            if (buttonTextRes != 0) {
                // Set button text for incomplete tasks
                TextView button = (TextView) taskView.findViewById(R.id.wp_message_task_button_text);
                button.setText(buttonTextRes);

                // Check that the organization is external and disable actions if h2g is enabled
                if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)
                        && message.getOrganization().isExternal()
                        && !Session.hasH2GActions()) {
                    button.setTextColor(UiCompat.getColorCompat(getResources(), R.color.wp_button_disable));
                } else {
                    button.setTextColor(Session.getServerAccentColor());
                }
                button.setVisibility(View.VISIBLE);
            }

            tasksContainer.addView(taskView);

            // The h2g block is checked first, so even a completed task from such an organization
            // shows the external-task dialog; after that, completed tasks get a snackbar,
            // actionable ones launch, and the rest show the unavailable alert.
            taskView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Launch the task, or display an error message if the task is not available
                    if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)
                            && message.getOrganization().isExternal()
                            && !Session.hasH2GActions()) {
                        DialogHelper.showMessage(
                                getContext(),
                                getString(
                                        R.string.wp_messagebody_external_task_body,
                                        message.getOrganization().getOrganizationName()
                                )
                        );
                    } else if (isCompleted) {
                        Snackbar.make(view, R.string.wp_messagebody_tasks_completed, Snackbar.LENGTH_SHORT).show();
                    }
                    else if (isAvailable && taskType != -1) {
                        launchTask(task, message.getOrganization());
                    }
                    else {
                        DialogHelper.showAlertFromResIds(getContext(), R.string.wp_messagebody_unavailable_alert_title, R.string.wp_messagebody_tasks_unavailable);
                    }
                }
            });
        }
    }

    /**
     * Hides the links section.
     */
    private void hideLinks() {
        // GONE also removes the section from layout, so it takes no space.
        linksContainer.setVisibility(View.GONE);
    }

    /**
     * Determines whether the given task is available.
     *
     * @param task The task to check for availability.
     * @return True if the task is available, and false otherwise.
     */
    private boolean isTaskAvailable(MessageTask task) {
        // Type 1 needs MSGAPPT set and MOBSCHED unset, and types 2 and 3 each need their own flag;
        // -1 and any other type are never available. For example, a scheduling task with both
        // MSGAPPT and MOBSCHED set is unavailable.
        int type = task.getType();
        switch (type) {
            case 1: // scheduling
                return Session.hasCurrentFlag("MSGAPPT")
                        && !Session.hasCurrentFlag("MOBSCHED");
            case 2: // general questionnaire
                return Session.hasCurrentFlag("GENERALQUESTIONNAIRE");
            case 3: // history questionnaire
                return Session.hasCurrentFlag("HISTORYQUESTIONNAIRE");
            default:
                return false;
        }
    }

    /**
     * Launches the appropriate flow for the given message task.
     *
     * @param task The task to launch.
     */
    private void launchTask(MessageTask task, OrganizationInfo organizationInfo) {
        Intent intent;
        // Scheduling takes the ticket route only when the task has a ticket id and the
        // ticket-scheduling feature is on; otherwise the message-based scheduling intent is built.
        if (task.getType() == 1) {
            // If the task has a ticket, launch the ticket version of scheduling.
            if (task.getTicketId() != null && Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.TICKET_SCHEDULING)) {
                intent = WebSchedulingActivity.createTicketIntent(getContext(), task.getTicketId(), message.getMessageId(), task.getObjectId(), organizationInfo);
            }
            else {
                intent = WebSchedulingActivity.createMessageIntent(getContext(), message.getMessageId(), task.getObjectId(), organizationInfo);
            }
        }
        else {
            // Only types 2 and 3 reach this branch from the click handler, since isTaskAvailable
            // is false for every other type; getTaskTypeName turns them into the names the web
            // task activity receives.
            String taskType = getTaskTypeName(task);
            intent = WebMessageTasksActivity.createIntent(getContext(), taskType, message.getMessageId(), task.getObjectId(), organizationInfo);
        }
        // A null intent or a request code of 0 means the task cannot be launched, so a generic
        // error snackbar replaces the launch.
        int requestCode = getTaskRequestCode(task);
        if (intent != null && requestCode != 0) {
            startActivityForResult(intent, requestCode);
        }
        else {
            // Show the generic server error when the task cannot be launched
            View root = getView();
            // getView returns null once the view is gone, in which case the snackbar is skipped.
            if (root != null) {
                Snackbar.make(root, getString(R.string.wp_generic_servererror), Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Types 2 and 3 map to the names passed to WebMessageTasksActivity; every other type,
     * scheduling included, gives null.
     */
    private String getTaskTypeName(MessageTask task) {
        switch (task.getType()) {
            case 2:
                return "Questionnaire";
            case 3:
                return "HistoryQuestionnaire";
            case -1:
            case 1:
            default:
                return null;
        }
    }

    /**
     * Code 1 for scheduling, 2 for both kinds of questionnaire, 0 for anything else; compose uses
     * 3, and onPostLoginActivityResult depends on these staying distinct.
     */
    private int getTaskRequestCode(MessageTask task) {
        switch (task.getType()) {
            case 1:
                return 1;
            case 2:
            case 3:
                return 2;
            case -1:
            default:
                return 0;
        }
    }

    @Override
    protected void onPostLoginActivityResult(final int requestCode, int resultCode, Intent data) {
        // Codes 1 and 2 reload the message after a task returns RESULT_OK, so the task state is
        // rebuilt; code 3 handles the compose result.
        switch (requestCode) {
            case 1:
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Hide the content while the message is reloaded
                    if (replyButton != null) {
                        replyButton.setVisibility(View.INVISIBLE);
                    }

                    scrollView.setVisibility(View.INVISIBLE);
                    loadMessage();
                }
                break;
            case 3:
                // A cancelled compose that carries the disable-reply extra marks the message as
                // not repliable and swaps the button for the blocked notice; any other compose
                // result changes nothing.
                if (resultCode == Activity.RESULT_CANCELED &&
                        data != null &&
                        data.getBooleanExtra("epic.mychart.android.library.messages.MessageFragment#ExtraShouldDisableReply", false)) {
                    message.setCanBeReplied(false);
                    showReplyBlocked(message);
                }
                break;
        }
    }

    /**
     * Shows and sets up the reply button for the given message.
     *
     * @param message The message the button should be set up for.
     */
    private void setupReplyButton(final Message message) {
        // Without a reply button in the layout there is nothing to set up.
        if (replyButton == null) {
            return;
        }

        replyButton.setVisibility(View.VISIBLE);
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the CheckMessageReply flag, the server is asked whether a reply is allowed
                // before compose opens; without it, compose starts at once.
                if (Session.hasFeature2015(AuthenticateResponse.MobileFlags.CheckMessageReply)) {
                    // A second tap while a check is pending returns here, so only one check runs
                    // and compose starts at most once per check.
                    if (replyInProgress.getAndSet(true)) {
                        return;
                    }
                    // Each outcome below hides the loading view again and releases the guard.
                    loadingView.setVisibility(View.VISIBLE);

                    MessageHelper.checkMessageReply(message.getMessageId(), message.getOrganization(), new MessageHelper.ReplyCheckListener() {
                        @Override
                        public void onReplyCheckError(ServiceResult result) {
                            // An error only ends the check; the button stays visible so the user
                            // can try again.
                            loadingView.setVisibility(View.GONE);
                            replyInProgress.set(false);
                        }

                        @Override
                        public void onReplyNotAllowed(String response) {
                            // The message is marked not repliable and the button is hidden; if the
                            // view still exists, a long snackbar with the reason is also shown on
                            // top of the indefinite one from showReplyBlocked.
                            message.setCanBeReplied(false);
                            loadingView.setVisibility(View.GONE);
                            replyInProgress.set(false);
                            showReplyBlocked(message);

                            View root = getView();
                            if (root != null) {
                                Snackbar.make(root, getReplyBlockedReason(message), Snackbar.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onReplyAllowed(String response) {
                            loadingView.setVisibility(View.GONE);
                            replyInProgress.set(false);
                            startCompose(message);
                        }
                    });
                } else {
                    startCompose(message);
                }
            }
        });
    }

    @Override
    protected void onMessageBound() {
        final Message message = this.message;

        // Replies to messages from external organizations are only possible when the h2g flag is enabled,
        // the patient has h2g actions and the message can be replied to.
        // Otherwise the reply button is hidden.
        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED) && message.getOrganization().isExternal()) {
            if (Session.hasH2GActions() && message.canBeReplied()) {
                setupReplyButton(message);
            } else {
                showReplyBlocked(message);
            }
        } else if (message.canBeReplied()) {
            setupReplyButton(message);
        } else {
            showReplyBlocked(message);
        }
    }

    @Override
    protected void deleteMessage(final Message message) {
        // The user confirms deletion through MessageHelper for the inbox folder; errors are
        // ignored.
        MessageHelper.confirmDeleteMessage(getContext(), message, MessageHelper.MessageFolder.INBOX, new MessageHelper.DeleteListener() {
            @Override
            public void onDeleted(String result) {
                // The result can arrive after the fragment is detached, so it stops if the
                // listener or the fragment manager is gone.
                if (listener == null || getFragmentManager() == null) {
                    return;
                }
                // With nothing on the back stack there is no earlier fragment to return to, so the
                // activity is finished; the listener hears of the move only in the other branch,
                // before the pop.
                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    // Tell the messages activity that this message is being removed so that it can update itself
                    listener.onMessageMoved(MessageFragment.this.message, MessageHelper.MessageFolder.INBOX);
                    getFragmentManager().popBackStack();
                }
            }

            @Override
            public void onDeleteError(ServiceResult result) {
            }
        });
    }

    /**
     * Hides the reply button and shows the reason in an indefinite snackbar on scrollView; does
     * nothing when the layout has no reply button.
     */
    protected void showReplyBlocked(final Message message) {
        if (replyButton == null) {
            return;
        }

        replyButton.setVisibility(View.GONE);
        Snackbar.make(scrollView, getReplyBlockedReason(message), Snackbar.LENGTH_INDEFINITE).show();
    }

    /**
     * Known reasons map to fixed strings, with cross-deployment and closed-encounter sharing the
     * generic one. Any other reason uses the server note and falls back to the generic string when
     * the note is null or empty. A resource id, once set, replaces the note.
     */
    private String getReplyBlockedReason(Message message) {
        int reasonStringRes = 0;
        String reason = null;

        switch (message.getNoReplyReason()) {
            case kNoReplyReasonWebMessage:
                reasonStringRes = R.string.wp_messagebody_cannotReplyReasonWebMessage;
                break;
            case kNoReplyReasonAutomatedMessage:
                reasonStringRes = R.string.wp_messagebody_cannotReplyAutomatedMessage;
                break;
            case kNoReplyReasonMarkedNoReply:
                reasonStringRes = R.string.wp_messagebody_cannotReplyMarkedNoReply;
                break;
            case kNoReplyReasonExpired:
                reasonStringRes = R.string.wp_messagebody_cannotReplyReasonExpired;
                break;
            case kNoReplyReasonMaintenance:
                reasonStringRes = R.string.wp_messagebody_cannotReplyMaintenance;
                break;
            case kNoReplyReasonCrossDeployment:
            case kNoReplyReasonClosedEncounter:
                reasonStringRes = R.string.wp_messagebody_cannotReplyGenericMessage;
                break;
            default:
                // Use the server's note, or the generic message if there is none
                reason = message.getNote();
                if (StringUtils.isNullOrEmpty(reason)) {
                    reasonStringRes = R.string.wp_messagebody_cannotReplyGenericMessage;
                }
                break;
        }

        if (reasonStringRes != 0) {
            reason = getString(reasonStringRes);
        }

        return reason;
    }

    private void startCompose(Message message) {
        // The reply goes to the sender alone, and the original viewers are copied into a separate
        // list that is passed as viewers.
        ArrayList<MessagePersonData> toList = new ArrayList<>(1);
        toList.add(message.getFrom()); // The reply goes to the sender of the original message
        ArrayList<MessagePersonData> ccList = new ArrayList<>(message.getViewers());

        // Compose gets the original body, subject, formatted send date, id and organization with
        // the reply; the original message type extra is added only when the message has a type.
        Intent intent = new Intent(getContext(), ComposeActivity.class);
        intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeReply.toString());
        intent.putExtra("fromActivity", 1);
        intent.putExtra("extras_body", message.getBody());
        intent.putExtra("extras_providers", toList);
        intent.putExtra("extras_to_name", MessageUtils.getDisplayName(message.getTo())); // To whom the message was originally addressed
        intent.putExtra("extras_subject", message.getSubject());
        intent.putExtra("extras_datesent", DateUtil.formatStyled(getContext(), message.getDate(), DateUtil.DateStyle.DATETIME));
        intent.putExtra("extras_original", message.getMessageId());
        intent.putExtra("extras_allow_attachments", message.allowAttachmentsForReply());
        intent.putExtra("extras_viewers", ccList);
        intent.putExtra("extras_msgOrganization", message.getOrganization());
        intent.putExtra("extras_viewers_userwpr", message.getUserWpr());
        intent.putExtra("extras_viewers_patientwpr", message.getPatientWpr());
        if (message.getMessageType() != null) {
            intent.putExtra("extras_original_message_type", message.getMessageType().getValue());
        }

        // Request code 3 sends the compose result to onPostLoginActivityResult, which can turn
        // replies off for this message.
        startActivityForResult(intent, 3);
    }
}
