package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Slide;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.Parameter;

/**
 * An Activity for viewing messages.
 */
public class MessagesActivity extends TitledMyChartActivity
        implements MessageBodyFragment.MessageActionListener,
                   MessageHelper.MessageSelectListener,
                   MessageListFragment.FolderChangeListener
{
    /**
     * The query parameter name that carries the id of the message to open.
     */
    private static String emidKey = "emid";

    /**
     * The intent extra key that marks a request to ask a question.
     */
    public static String askQuestionExtra = "ASK_QUESTION";

    /**
     * Populates an intent for opening MessagesActivity from an alert.
     *
     * @param context      The current app context.
     * @param currentAlert The alert the user selected.
     * @return The created intent, or null if the patient of the alert has no access to messages.
     */
    public static Intent createAlertIntent(Context context,
                                    BaseAlert currentAlert)
    {
        // An alert can open the message list if its patient has either the INBOX feature or the
        // OUTBOX feature.
        if (!Session.hasFlagForIndex("INBOX", currentAlert.getPatientIndex()) && !Session.hasFlagForIndex("OUTBOX", currentAlert.getPatientIndex()))
        {
            return null;
        }
        return new Intent(context, MessagesActivity.class);
    }

    /**
     * Populates an intent for opening MessagesActivity with a message open.
     *
     * @param context      The current context.
     * @param messageId    The id of the message that will be open when the activity is created.
     * @param currentAlert the alert that the user is currently in.
     * @return The created intent
     */
    public static Intent createAlertMessageIntent(Context context,
                                           String messageId,
                                           BaseAlert currentAlert)
    {
        // Opening a single message from an alert needs INBOX for the alert's patient. OUTBOX alone
        // is not enough here.
        if (!Session.hasFlagForIndex("INBOX", currentAlert.getPatientIndex()))
        {
            return null;
        }
        return createMessageIntent(context, messageId);
    }


    /**
     * Populates an intent for opening MessageActivity with a message open.
     *
     * @param context       The current context.
     * @param emid The id of the message that will be selected.
     * @return The created intent.
     */
    public static Intent createMessageIntent(Context context, String emid)
    {
        return createMessageIntent(context, emid, false);
    }
    /**
     * Populates an intent for opening MessageActivity with a message open.
     *
     * @param context The current context.
     * @param emid The id of the message that will be selected.
     * @param isEncrypted Whether the provided message id is an encrypted id.
     * @return The created intent.
     */
    public static Intent createMessageIntent(Context context, String emid, boolean isEncrypted)
    {
        // This checks INBOX through the session, not for a specific patient, and returns null when
        // it is not available.
        if (!Session.hasCurrentFlag("INBOX"))
        {
            return null;
        }
        Intent intent = new Intent(context, MessagesActivity.class);
        // These keys must match the strings that setupViews reads back.
        intent.putExtra(".messages.MessageService#KEY_MESSAGE_ID", emid);
        intent.putExtra(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED", isEncrypted);
        return intent;
    }

    /**
     * Marks an intent so that the message list is opened for asking a question.
     * This is meant to be used with {@link MessagesActivity#createMessageIntent(Context, String)}.
     *
     * @param messagesIntent A completed intent from {@link MessagesActivity#createMessageIntent(Context, String)}.
     * @return The created intent.
     */
    public static Intent createAskQuestionIntent(Intent messagesIntent)
    {
        // This changes the given intent in place and returns that same intent.
        messagesIntent.putExtra(askQuestionExtra, true);
        return messagesIntent;
    }


    private MessageListFragment messagesFragment;

    /**
     * Opens either the requested message or the message list.
     */
    @Override
    protected void setupViews()
    {
        // The title depends on whether the user can access messages, and onFolderSelected uses the
        // same check.
        if (MessageHelper.canAccessMessages())
        {
            setTitle(R.string.wp_messages_tabbar_inbox);
        }
        else
        {
            setTitle(SpringboardFeature.MESSAGES_LIST.getName(this));
        }

        Intent intent = getIntent();
        String h2gorgid = null;
        boolean isEncrypted = false;
        String emid = null;
        // A message id in the query parameters is always treated as encrypted and takes priority
        // over the id in the extras.
        if (intent.hasExtra("queryparameters"))
        {
            for (Parameter parameter : intent.<Parameter>getParcelableArrayListExtra("queryparameters"))
            {
                // If several parameters match, the last one read wins.
                if (parameter.getName().equalsIgnoreCase(emidKey))
                {
                    emid = parameter.getValue();
                    isEncrypted = true;
                }
                if (parameter.getName().equalsIgnoreCase("h2g_org_id"))
                {
                    h2gorgid = parameter.getValue();
                }
            }
        }
        // The extras are used only when the query parameters gave no message id. The org id is
        // passed on only when it came from the query parameters.
        if(emid == null)
        {
            emid = intent.getStringExtra(".messages.MessageService#KEY_MESSAGE_ID");
            isEncrypted = intent.getBooleanExtra(".messages.MessageService#KEY_MESSAGE_ID_ENCRYPTED", false);
        }

        // If a message id is present, that message opens on its own and the list fragment is not
        // created. messagesFragment then stays null, which is why the listener callbacks check for
        // null.
        if (emid != null)
        {
            showMessageFragment(emid, isEncrypted, h2gorgid);
        }

        else
        {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            // Remove old message list, if any
            Fragment oldFrag = getSupportFragmentManager().findFragmentById(R.id.wp_message_fragment_container);
            if (oldFrag != null)
            {
                trans.remove(oldFrag);
                if (oldFrag instanceof MessageListFragment)
                {
                    MessageListFragment f = (MessageListFragment) oldFrag;
                    f.reset();
                }
            }
            messagesFragment = new MessageListFragment();
            // Pass the ask question request on to the message list
            if(intent.hasExtra(askQuestionExtra) && intent.getBooleanExtra(askQuestionExtra, false))
            {
                Bundle state = new Bundle();
                state.putBoolean(askQuestionExtra, true);
                messagesFragment.setArguments(state);
            }

            // This is always true for a fragment created a moment ago.
            if(!messagesFragment.isAdded())
            {
                trans.add(R.id.wp_message_fragment_container, messagesFragment);
            }
            trans.show(messagesFragment);
            trans.commit();
        }
    }

    /**
     * Shows a message details screen for the given message/folder combination with a transition for
     * the message the user clicked.
     *
     * @param folder           The message folder.
     * @param message          The message to show details for.
     * @param transitionedView The view to use in a transition to show details.
     */
    public void showMessageDetails(MessageHelper.MessageFolder folder,
                                   Message message,
                                   View transitionedView)
    {
        MessageBodyFragment messageFragment;
        // Sent messages use their own fragment type. Every other folder uses the inbox fragment
        // and the inbox title.
        if (folder == MessageHelper.MessageFolder.SENT)
        {
            if (MessageHelper.canAccessMessages())
            {
                setTitle(R.string.wp_messages_tabbar_sent);
            }

            messageFragment = SentMessageFragment.newInstance(message);
        }
        else
        {
            if (MessageHelper.canAccessMessages())
            {
                setTitle(R.string.wp_messages_tabbar_inbox);
            }

            messageFragment = MessageFragment.newInstance(message);
        }

        Slide slide = new Slide();
        messageFragment.setEnterTransition(slide);

        MessageDetailsTransition transition = new MessageDetailsTransition();
        messageFragment.setSharedElementReturnTransition(transition);

        Fade fade = new Fade();
        // The list fades back in over 250 ms when the details screen closes.
        fade.setDuration(250);
        messagesFragment.setReenterTransition(fade);

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // The shared element name "messageanimation" must match the name that the details
        // transition expects on the target view.
        trans.add(R.id.wp_message_fragment_container, messageFragment)
             .addSharedElement(transitionedView, "messageanimation")
             .hide(messagesFragment)
             .show(messageFragment)
             .addToBackStack("");
        trans.commit();
    }

    /**
     * Displays message details for a given message.
     *
     * @param emid                The message ID.
     * @param isEncrypted         Whether the message ID is encrypted.
     * @param organizationId      The organization ID, if any.
     */
    public void showMessageFragment(String emid, boolean isEncrypted, String organizationId)
    {
        Fragment f = MessageFragment.newInstanceById(emid, isEncrypted, organizationId);
        getSupportFragmentManager().beginTransaction().add(R.id.wp_message_fragment_container, f).show(f).commit();
    }

    /**
     * Nothing is kept over a configuration change, so there is nothing to restore.
     *
     * @param item The kept data.
     * @return Always false.
     */
    @Override
    protected boolean restoreRetainedData(Object item)
    {
        return false;
    }

    /**
     * Restores saved state; nothing to restore here.
     *
     * @param savedInstanceState The saved state.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        return;
    }

    /**
     * Saves state; nothing to save here.
     *
     * @param outState The bundle to save into.
     */
    @Override
    protected void saveState(Bundle outState)
    {

    }

    /**
     * A listener that is triggered when a message has been marked as read.
     *
     * @param message The message that was read.
     */
    @Override
    public void onMessageRead(Message message)
    {
        if (messagesFragment != null)
        {
            messagesFragment.markRead(message);
        }
    }

    /**
     * A listener that is triggered when a message has been moved.
     *
     * @param message    The message that was moved.
     * @param fromFolder The folder that the message was moved from.
     */
    @Override
    public void onMessageMoved(Message message, MessageHelper.MessageFolder fromFolder)
    {
        if (messagesFragment != null)
        {
            messagesFragment.removeMessage(message, fromFolder);
        }
    }

    /**
     * A listener that is triggered when all of a message's tasks are complete.
     *
     * @param message The message whose tasks are complete.
     */
    @Override
    public void onMessageTasksCompleted(Message message)
    {
        if (messagesFragment != null)
        {
            messagesFragment.markTasksCompleted(message);
        }
    }

    /**
     * Listener that is triggered when the message folder is changed.
     *
     * @param folder The selected folder.
     */
    @Override
    public void onFolderSelected(MessageHelper.MessageFolder folder)
    {
        if (!MessageHelper.canAccessMessages())
        {
            return;
        }

        if (folder == MessageHelper.MessageFolder.SENT)
        {
            this.setTitle(R.string.wp_messages_tabbar_sent);
        }
        else
        {
            this.setTitle(R.string.wp_messages_tabbar_inbox);
        }
    }

    /**
     * Asks to confirm deleting the given message; on error the message is opened again in the list.
     *
     * @param message    The message that was marked for swipe action.
     * @param folder     The message folder.
     * @param viewHolder The view holder for the message list item.
     */
    @Override
    public void onMessageDeleteRequested(final Message message,
                                  final MessageHelper.MessageFolder folder,
                                  final MessageViewHolder viewHolder)
    {
        MessageHelper.confirmDeleteMessage(this, message, folder, new MessageHelper.DeleteListener()
        {
            @Override
            public void onDeleted(String result)
            {
                onMessageMoved(message, folder);
            }

            @Override
            public void onDeleteError(ServiceResult result)
            {
                //Return the message.
                if(messagesFragment != null)
                {
                    messagesFragment.restoreSwipedMessage(message, folder, viewHolder);
                }
            }
        });
    }

    @Override
    protected boolean isDataLoaded()
    {
        return true;
    }

    /**
     * Nothing is kept over a configuration change.
     */
    @Override
    protected Object getRetainedData()
    {
        return null; // Nothing custom, just Bundle
    }

    /**
     * The fragments show the messages; nothing to do here.
     */
    @Override
    protected void displayData()
    {
        return;
    }

    /**
     * The fragments load the messages; nothing to do here.
     */
    @Override
    protected void loadData()
    {
        return;
    }

    /**
     * Returns the layout resource ID to use for setting the content view.
     *
     * @return Layout resource ID.
     */
    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_msg_main_activity;
    }

    /**
     * The screen loads no data itself; its fragments do.
     *
     * @return False.
     */
    @Override
    protected boolean isLoadingData()
    {
        return false;
    }
}
