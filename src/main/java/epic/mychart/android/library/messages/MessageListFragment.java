package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.ui.BottomNavigationView;
import com.brivitra.patientengagement.core.ui.INavigationItemClickListener;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.List;

/** Fragment containing a tab bar for opening the inbox and sent messages lists. */
public class MessageListFragment extends MyChartFragment implements INavigationItemClickListener {
    /**
     * Bundle key under which the one-shot ask-question flag survives fragment recreation.
     */
    private static String SHOWED_ASKED_QUESTION_KEY = "SHOWED_ASKED_QUESTION";
    private BottomNavigationView bottomNavigationView;
    private MessagesFragment inboxFragment;
    private MessagesFragment sentFragment;
    private MessagesFragment noListFragment;
    private View bottomNavigationLayout;
    private MessageHelper.MessageFolder currentFolder;
    private FolderChangeListener listener;

    private int unreadCount;

    private boolean hasShowedAskedQuestion = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FolderChangeListener) {
            listener = (FolderChangeListener) context;
        } else {
            throw new IllegalArgumentException(context.toString() + " must implement " + FolderChangeListener.class.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment keeps no reference to its host.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (inboxFragment != null) {
            processArguments(getArguments(), inboxFragment);
        } else if (sentFragment != null) {
            processArguments(getArguments(), sentFragment);
        } else if (noListFragment != null) {
            processArguments(getArguments(), noListFragment);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_msg_tabbar_fragment, container, false);
        view.findViewById(R.id.wp_message_layout_root).setBackgroundColor(Session.getServerSenaryColor());
        bottomNavigationView = view.findViewById(R.id.wp_messages_navigation);
        bottomNavigationLayout = view.findViewById(R.id.wp_messages_bottom_navigation_layout);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Load the messages fragment if the user has messages.
        if (Session.hasCurrentFlag("INBOX")) {
            inboxFragment = MessagesFragment.newInstance(MessageHelper.MessageFolder.INBOX);
            getChildFragmentManager().beginTransaction().add(R.id.wp_msg_list_container, inboxFragment).commit();
        }

        // Load the sent messages fragment if the user has messages and the server is configured to show them.
        if (Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.SENT_MESSAGES) && Session.hasCurrentFlag("OUTBOX")) {
            sentFragment = MessagesFragment.newInstance(MessageHelper.MessageFolder.SENT);
            getChildFragmentManager().beginTransaction().add(R.id.wp_msg_list_container, sentFragment).commit();
        }

        // Restored as true only when the key is present and true. A fresh create starts false, so
        // the ask-question request can still be honoured on first resume.
        hasShowedAskedQuestion = savedInstanceState != null && savedInstanceState.containsKey(SHOWED_ASKED_QUESTION_KEY) && savedInstanceState.getBoolean(SHOWED_ASKED_QUESTION_KEY);

        // Attach and show the default message folder.
        // If there are no message folders, show the no-list messages fragment.
        if (inboxFragment != null && sentFragment != null) {
            // User has both a sent and inbox view
            showFolder(MessageHelper.MessageFolder.INBOX);

            // Configure the tab bar.
            bottomNavigationView.setListener(this);
            List<BottomNavigationView.NavigationItem> menuItems = new ArrayList<>();
            // Item ids are the folder values, so onNavigationItemClicked can map a clicked id back
            // through getEnum.
            menuItems.add(new BottomNavigationView.NavigationItem(MessageHelper.MessageFolder.INBOX.getValue(), getContext().getDrawable(R.drawable.wp_inbox_messages), getString(R.string.wp_messages_tabbar_inbox), 0));
            menuItems.add(new BottomNavigationView.NavigationItem(MessageHelper.MessageFolder.SENT.getValue(), getContext().getDrawable(R.drawable.wp_sent_messages), getString(R.string.wp_messages_tabbar_sent), 0));
            // The tab bar and badge are only set up when both folders exist; in every other branch
            // the bar is hidden.
            bottomNavigationView.addItems(menuItems, MessageHelper.MessageFolder.INBOX.getValue(), Session.getServerAccentColor());
            updateUnreadCount();
        } else if (inboxFragment != null) {
            // User only has a inbox view, hide the bottom nav bar
            getChildFragmentManager().beginTransaction().show(inboxFragment).commit();
            bottomNavigationLayout.setVisibility(View.GONE);
        } else if (sentFragment != null) {
            // User only has a sent view, hide the bottom nav bar
            getChildFragmentManager().beginTransaction().show(sentFragment).commit();
            bottomNavigationLayout.setVisibility(View.GONE);
        } else {
            // Neither folder is available; show the no-list view if messaging is enabled, otherwise close.
            boolean isMessagingEnabled = MessagesFragment.isMessagingEnabled();
            if (isMessagingEnabled) {
                noListFragment = MessagesFragment.newInstance(MessageHelper.MessageFolder.NO_LIST);
                getChildFragmentManager().beginTransaction().add(R.id.wp_msg_list_container, noListFragment).show(noListFragment).commit();
                bottomNavigationLayout.setVisibility(View.GONE);
            } else {
                // With no folder available and messaging disabled there is nothing to show, so the
                // host activity is closed.
                getActivity().finish();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOWED_ASKED_QUESTION_KEY, hasShowedAskedQuestion);
    }

    /**
     * Opens the ask-question screen once if this fragment's argument bundle requests it.
     *
     * @param args The argument bundle passed to this fragment.
     * @param fragment The messages fragment that opens the question.
     */
    private void processArguments(Bundle args, MessagesFragment fragment) {
        // A null bundle or a missing key marks the question as already handled, so later resumes
        // skip it. A key set to false leaves the flag unchanged, and the question is shown at most
        // once.
        if (args != null && args.containsKey(MessagesActivity.askQuestionExtra) && !hasShowedAskedQuestion) {
            if (args.getBoolean(MessagesActivity.askQuestionExtra, false)) {
                fragment.startNewMessage(getContext());
                hasShowedAskedQuestion = true;
            }
        } else {
            hasShowedAskedQuestion = true;
        }
    }

    public boolean hasShowedAskedQuestion() {
        return hasShowedAskedQuestion;
    }

    @Override
    public void onNavigationItemClicked(int itemId) {
        // The listener is told about every click, including ids that map to neither folder. It is
        // null after onDetach.
        MessageHelper.MessageFolder folder = MessageHelper.MessageFolder.getEnum(itemId);
        if (folder == MessageHelper.MessageFolder.INBOX) {
            showFolder(MessageHelper.MessageFolder.INBOX);
        } else if (folder == MessageHelper.MessageFolder.SENT) {
            showFolder(MessageHelper.MessageFolder.SENT);
        }

        listener.onFolderSelected(folder);
    }

    private void showFolder(MessageHelper.MessageFolder folder) {
        // Same-folder requests are ignored to avoid a redundant transaction. currentFolder starts
        // null, so the first call always runs.
        if (currentFolder != folder) {
            androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (folder == MessageHelper.MessageFolder.INBOX) {
                transaction.show(inboxFragment).hide(sentFragment).commit();
            } else if (folder == MessageHelper.MessageFolder.SENT) {
                transaction.show(sentFragment).hide(inboxFragment).commit();
            }
            currentFolder = folder;
        }
    }


    private void updateUnreadCount() {
        // The badge is the sum of counts across NEW_MESSAGE alerts only. For example, two such
        // alerts with counts 3 and 2 give a badge of 5.
        List<BaseAlert> alerts = AlertCache.getInstance().getAlerts(Session.getCurrentPatientAccess());
        unreadCount = 0;
        for (BaseAlert alert : alerts) {
            if (alert.getAlertType().equals(AlertType.NEW_MESSAGE)) {
                unreadCount += alert.getCount();
            }
        }
        bottomNavigationView.updateBadgeCount(MessageHelper.MessageFolder.INBOX.getValue(), unreadCount);
    }

    /**
     * Forgets the folder lists and the unread count of a list that is being taken off the screen,
     * so later calls on it change nothing that is still shown.
     */
    public void reset() {
        inboxFragment = null;
        sentFragment = null;
        noListFragment = null;
        currentFolder = null;
        unreadCount = 0;
    }

    public void markTasksCompleted(Message msg) {
        // Only the inbox tracks tasks here; the badge is not changed.
        if (inboxFragment != null) {
            inboxFragment.markTasksCompleted(msg);
        }
    }

    public void markRead(Message msg) {
        if (inboxFragment != null) {
            inboxFragment.markRead(msg);
            // Each call lowers the stored unread count and the inbox badge by one.
            bottomNavigationView.updateBadgeCount(MessageHelper.MessageFolder.INBOX.getValue(), --unreadCount);
        }
    }

    public void removeMessage(Message msg, MessageHelper.MessageFolder folder) {
        // Routed to the fragment for the given folder; this does nothing if that folder was never
        // created.
        if (folder == MessageHelper.MessageFolder.INBOX && inboxFragment != null) {
            inboxFragment.removeMessage(msg);
        }
        if (folder == MessageHelper.MessageFolder.SENT && sentFragment != null) {
            sentFragment.removeMessage(msg);
        }
    }

    public void restoreSwipedMessage(Message msg, MessageHelper.MessageFolder folder, MessageViewHolder holder) {
        if (folder == MessageHelper.MessageFolder.INBOX && inboxFragment != null) {
            inboxFragment.restoreSwipedMessage(msg, holder);
        }
        if (folder == MessageHelper.MessageFolder.SENT && sentFragment != null) {
            sentFragment.restoreSwipedMessage(msg, holder);
        }
    }

    /**
     * Interface for callback when the message folder tab is changed
     */
    public interface FolderChangeListener {
        void onFolderSelected(MessageHelper.MessageFolder folder);
    }
}
