/*
 * Shows one message folder as a paged list, loading pages through MessageHelper.fetchMessageList
 * into the shared messages list that the adapter reads through messageListData. A full reload
 * (loadMessages) clears the list, then chains loadNextPage calls until the list holds 25 rows or
 * the server reports no more. Scrolling to the end also calls loadNextPage, and the
 * loadingInProgress flag keeps these to one request at a time. Taps, long presses and swipes go to
 * the hosting activity, which calls back into markRead, removeMessage and similar methods. New
 * messages start from the bottom button, which routes to customer service, medical advice or an
 * organization picker depending on session flags.
 */
package epic.mychart.android.library.messages;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brivitra.patientengagement.core.ui.BottomButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customviews.GrowableRecyclerView;
import epic.mychart.android.library.community.CommunityAccountManager;
import epic.mychart.android.library.community.OrganizationListDialogFragment;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.dialogs.OrganizationInfoDialog;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link MyChartFragment} subclass to show/manage a list of messages.
 *
 */
public class MessagesFragment extends MyChartFragment {
    /**
     * Set once in onCreate from the arguments and fixed for the fragment's life; it decides
     * whether the sent-message receiver is registered and whether any list is fetched at all
     * (NO_LIST).
     */
    private MessageHelper.MessageFolder folder;
    private GrowableRecyclerView recyclerView;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;
    private View loadingView;
    private MessageListAdapter adapter;
    private BottomButton newMessageButton;
    /**
     * Page token for servers without the H2G_ENABLED feature; it is null until the first page
     * arrives and is passed back to fetchMessageList to get the following page.
     */
    private String positionInfo;
    /**
     * Parsed from each page's extras; together with the 25-row cap in canLoadMore it decides
     * whether another page is fetched right away.
     */
    private boolean hasMoreMessages;
    /**
     * Set before every fetch and cleared on success or error, so loadNextPage ignores paging
     * requests while one is still outstanding.
     */
    private boolean loadingInProgress;
    private LinearLayout errorBannerContainer;
    private TextView errorBanner;
    private View communityLoadingView;

    /**
     * Backing rows for the adapter, in display order; when more pages exist or medical advice is
     * allowed, the last entry is a null placeholder rather than a Message.
     */
    private final List<Message> messages = new ArrayList<>();
    /**
     * Per-organization paging state, used in place of positionInfo when the H2G_ENABLED feature is
     * on; it is replaced wholesale after each page.
     */
    private final List<IncrementalLoadingTracker> trackers = new ArrayList<>();
    /**
     * Shares the messages and trackers lists with the adapter, so changes to them show up after a
     * notify call; positionInfo and hasMoreMessages are copied here at their initial values (null
     * and false) and are kept current only through the setters in handleMessagesLoaded.
     */
    private final MessageListData messageListData = new MessageListData(messages, positionInfo, hasMoreMessages, trackers);

    private AlertDialog alertDialog;
    private final List<OrganizationInfo> organizations = new ArrayList<>();

    /**
     * The folder travels as its int value in the arguments bundle, so it is restored when the
     * fragment is recreated; onCreate reads it back under the same key.
     */
    public static MessagesFragment newInstance(MessageHelper.MessageFolder folder){
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putInt(".messages.MessageService#KEY_MESSAGE_FOLDER", folder.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // INBOX is used only if the key is missing from a bundle that does exist; with no
            // arguments at all, folder stays null.
            folder = MessageHelper.MessageFolder.getEnum(args.getInt(".messages.MessageService#KEY_MESSAGE_FOLDER", MessageHelper.MessageFolder.INBOX.getValue()));
            if (folder == MessageHelper.MessageFolder.SENT) {
                // Only the sent folder listens for the compose screen's MESSAGE_SENT broadcast, so
                // a newly sent message appears there; onDestroy unregisters under the same
                // condition.
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageSentReceiver, new IntentFilter("epic.mychart.android.library.messages.ComposeActivity#MESSAGE_SENT"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_msg_list_fragment, container, false);
        loadingView = view.findViewById(R.id.wp_messages_Loading);
        swipeRefresh = view.findViewById(R.id.wp_messages_root);
        recyclerView = view.findViewById(R.id.wp_Messages);
        emptyView = view.findViewById(R.id.wp_Messages_Empty);
        errorBannerContainer = view.findViewById(R.id.wp_msg_h2g_error_banner_container);
        errorBanner = view.findViewById(R.id.wp_msg_h2g_error_banner);
        newMessageButton = view.findViewById(R.id.wp_message_new);
        communityLoadingView = view.findViewById(R.id.wp_community_list_loading);

        // Pull to refresh does a full reload from the first page, not an incremental fetch.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMessages();
            }
        });
        // The compose button stays in its layout default state unless at least one message type
        // can be sent.
        if (isMessagingEnabled()) {
            newMessageButton.setVisibility(View.VISIBLE);
            newMessageButton.setRecyclerView(recyclerView);
            newMessageButton.setOnClickListener(v -> onNewMessageClick(v));
        }
        swipeRefresh.setColorSchemeColors(Session.getServerAccentColor());
        return view;
    }

    private void onNewMessageClick(View view) {
        startNewMessage(getContext());
    }

    private BroadcastReceiver messageSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            loadMessages();
        }
    };

    /**
     * True when either customer-service messaging or the MEDICALADVICE session flag is available;
     * it makes the same two checks as startNewMessage.
     */
    public static boolean isMessagingEnabled() {
        boolean canMessageCustservice = SpringboardFeature.GET_CUSTOMER_SERVICE.isFeatureEnabled();
        boolean canMessageProvider = Session.hasCurrentFlag("MEDICALADVICE");
        return canMessageProvider || canMessageCustservice;
    }

    /**
     * Routes to a compose path: both types allowed shows a type picker; customer service only
     * opens compose directly; medical advice only goes through the organization flow when H2G
     * actions exist, otherwise straight to compose. With neither permission nothing happens.
     */
    public void startNewMessage(Context context){
        boolean canMessageCustservice = SpringboardFeature.GET_CUSTOMER_SERVICE.isFeatureEnabled();
        boolean canMessageProvider = Session.hasCurrentFlag("MEDICALADVICE");
        if (canMessageProvider && canMessageCustservice) {
            showMessageTypeDialog(context);
        }
        else if (canMessageCustservice){
            startActivity(ComposeActivity.createIntent(context, Message.MessageType.kMessageTypeCustomerService));
        }
        else if (canMessageProvider){
            if (Session.hasH2GActions()) {
                startCommunityCompose();
            }
            else {
                startActivity(ComposeActivity.createIntent(context, Message.MessageType.kMessageTypeMedicalAdvice));
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before loadMessages, because handleMessagesLoaded calls
        // adapter.notifyDataSetChanged.
        setupList();
        loadMessages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (folder == MessageHelper.MessageFolder.SENT) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageSentReceiver);
        }
    }

    /**
     * NO_LIST skips the network entirely and updateViews hides both the list and the empty text.
     * Otherwise it fetches with no page token and no trackers, so the request starts from the
     * first page.
     */
    public void loadMessages() {
        if (folder == MessageHelper.MessageFolder.NO_LIST) {
            updateViews();
            return;
        }
        recyclerView.reset();
        loadingInProgress = true;
        MessageHelper.fetchMessageList(null, null, folder, new MessageHelper.MessageListListener() {
            @Override
            public void onListLoaded(DataContainer<Message> data, List<IncrementalLoadingTracker> newTrackers, List<OrganizationInfo> orgs) {
                // Clearing here rather than before the request keeps the old rows visible until
                // fresh data arrives.
                messages.clear();
                organizations.clear();
                if (orgs != null && !orgs.isEmpty()) {
                    organizations.addAll(orgs);
                }
                handleMessagesLoaded(data, newTrackers);
                // handleMessagesLoaded has already cleared loadingInProgress, so this chained
                // loadNextPage call is not rejected by its guard.
                if (canLoadMore()) {
                    loadNextPage();
                }
            }

            @Override
            public void onListError(ServiceResult error) {
                loadingInProgress = false;
                // A failed first load leaves nothing to show, so dismissing the error dialog
                // finishes the whole activity.
                DialogHelper.showOkDialogFromResIds(getContext(), 0, R.string.wp_generic_servererror, 0, new DialogHelper.OkListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getActivity().finish();
                    }

                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {

                    }
                });
            }
        });
    }

    public void showMessageTypeDialog(final Context context) {
        // The order of these two labels must match the case indexes in onMessageTypeSelected: 0 is
        // medical advice, 1 is customer service.
        final CharSequence[] items = new CharSequence[]{
                BrandingStrings.getString(context, BrandingStrings.BrandingStringType.MedAdviceType),
                BrandingStrings.getString(context, BrandingStrings.BrandingStringType.CustSvcType)
        };

        alertDialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setTitle(R.string.wp_message_type_title);
        builder.setItems(items, (dialog, item) -> onMessageTypeSelected(context, dialog, item));
        builder.setNegativeButton(R.string.wp_generic_cancel, (dialog, id) -> onTypeDialogCancel(dialog, id));

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * item is the index into the items array built in showMessageTypeDialog; any other value does
     * nothing.
     */
    private void onMessageTypeSelected(Context context, DialogInterface dialog, int item) {
        switch (item) {
            case 0: // MED ADVICE
                if (Session.hasH2GActions()){
                    startCommunityCompose();
                }
                else {
                    startActivity(ComposeActivity.createIntent(context, Message.MessageType.kMessageTypeMedicalAdvice));
                }
                break;
            case 1: // CUST SVC
                startActivity(ComposeActivity.createIntent(context, Message.MessageType.kMessageTypeCustomerService));
                break;
            default:
        }
    }

    private void onTypeDialogCancel(DialogInterface dialog, int id) {
        alertDialog.cancel();
    }

    /**
     * Caps automatic chaining at 25 rows, counting the null placeholder. For example, a first page
     * of 10 messages plus placeholder gives 11, so with LoadMore true another page is fetched;
     * once the count reaches 25 or more, further pages come only from scrolling.
     */
    private boolean canLoadMore() {
        return hasMoreMessages && messages.size() < 25;
    }

    /**
     * The banner is driven by the organizations list from the latest fetch; an empty list returns
     * early and leaves the banner's visibility unchanged.
     */
    private void updateErrorBanner() {
        if (organizations.isEmpty()) {
            return;
        }
        errorBannerContainer.setVisibility(View.VISIBLE);
        errorBanner.setText(getString(R.string.wp_community_msg_error));
        errorBannerContainer.setOnClickListener(v -> onErrorBannerClick(v));
        // In right-to-left layouts the text is aligned to the end edge, and TEXT_ALIGNMENT_GRAVITY
        // makes the view honor that gravity.
        if (getResources().getBoolean(R.bool.wp_is_right_to_left)) {
            errorBanner.setGravity(Gravity.END);
            errorBanner.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
    }

    private void onErrorBannerClick(View v) {
        final String title = getString(R.string.wp_community_msg_popup_title);
        OrganizationInfoDialog.newInstance(organizations, title).show(getActivity().getSupportFragmentManager(), "OrganizationInfoPopup");
    }

    /**
     * Called both by the chain after each page and by the paging listener on scroll; the guard
     * drops a call made while a fetch is still running.
     */
    private void loadNextPage() {
        if (loadingInProgress) {
            return;
        }
        loadingInProgress = true;

        // Passes the current token and trackers so the server continues from where the previous
        // page ended.
        MessageHelper.fetchMessageList(positionInfo, trackers, folder, (new MessageHelper.MessageListListener() {
            @Override
            public void onListError(ServiceResult error) {
                // Unlike the first load, a failed extra page only shows a snackbar and keeps the
                // rows already loaded.
                ViewUtil.showServerErrorSnackbar(recyclerView);
                loadingInProgress = false;
            }

            @Override
            public void onListLoaded(DataContainer<Message> data, List<IncrementalLoadingTracker> newTrackers, List<OrganizationInfo> orgs) {
                // Drops the placeholder row from the previous page before appending, so only one
                // placeholder ends up at the tail after handleMessagesLoaded.
                if (messages.get(messages.size() - 1) == null) {
                    messages.remove(messages.size() - 1);
                }
                organizations.clear();
                if (orgs != null && !orgs.isEmpty()) {
                    organizations.addAll(orgs);
                }
                handleMessagesLoaded(data, newTrackers);

                if (canLoadMore()) {
                    loadNextPage();
                }
            }
        }));
    }

    private void handleMessagesLoaded(DataContainer<Message> data, List<IncrementalLoadingTracker> newTrackers) {
        // Manually set the folder on each message
        for (Message message : data.getObjects()) {
            message.setFolder(folder);
        }
        messages.addAll(data.getObjects());
        // Two paging schemes: with H2G_ENABLED the server returns per-organization trackers and an
        // all-organizations flag; otherwise a single PositionInfo token and a LoadMore flag.
        // Boolean.valueOf gives false for a missing or non-"true" string, which stops paging.
        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)) {
            trackers.clear();
            trackers.addAll(newTrackers);
            messageListData.setLoadingTrackers(trackers);
            hasMoreMessages = Boolean.valueOf((String) data.getExtras().get(".messages.MessageService#KEY_LOAD_MORE_FOR_ALL_ORGS"));
        } else {
            positionInfo = (String) data.getExtras().get("PositionInfo");
            messageListData.setPageToken(positionInfo);
            hasMoreMessages = Boolean.valueOf((String) data.getExtras().get("LoadMore"));
        }
        messageListData.setCanLoadMore(hasMoreMessages);

        // If there are more messages to load or medical advice is enabled, add a null placeholder row at the end.
        if (hasMoreMessages || Session.hasCurrentFlag("MEDICALADVICE")) {
            messages.add(null);
        }
        adapter.notifyDataSetChanged();
        // Cleared only after the new rows are in place, so a scroll-triggered loadNextPage cannot
        // run against a half-updated list.
        loadingInProgress = false;
        updateViews();
    }

    /**
     * Hides the initial spinner and the refresh indicator in every case, then shows either the
     * list or the empty text, except that NO_LIST shows neither.
     */
    protected void updateViews() {
        loadingView.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);

        if (isListEmpty()) {
            swipeRefresh.setVisibility(View.GONE);
            if (folder == MessageHelper.MessageFolder.NO_LIST) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            emptyView.setVisibility(View.GONE);
            swipeRefresh.setVisibility(View.VISIBLE);
        }
        updateErrorBanner();
    }

    private boolean isListEmpty() {
        // A list whose only entry is the placeholder counts as empty, so the empty text appears
        // instead of a lone placeholder row.
        return messages.isEmpty() || (messages.size() == 1 && messages.get(0) == null);
    }

    private void setupList() {
        adapter = new MessageListAdapter(getContext(), messageListData, folder, new MessageHelper.MessageCellListener() {
            @Override
            public void onMessageClicked(final Message message, View cellRoot){
                final FragmentActivity activity = getActivity();
                // The indexOf check ignores clicks on a row whose message is no longer in the
                // list.
                if (activity instanceof MessagesActivity && messages.indexOf(message) >= 0) {
                    ((MessagesActivity) activity).showMessageDetails(folder, message, cellRoot);
                }
            }

            @Override
            public void onMessageLongClicked(Message message, MessageViewHolder holder) {
                FragmentActivity activity = getActivity();
                if (activity instanceof MessageHelper.MessageSelectListener && messages.indexOf(message) >= 0) {
                    ((MessageHelper.MessageSelectListener)activity).onMessageDeleteRequested(message, folder, holder);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // Swipe-to-refresh is enabled only while the list sits at the top, so a downward drag in
        // the middle of the list scrolls it instead of triggering a reload.
        recyclerView.setPagingListener(new GrowableRecyclerView.PagingListener() {
            @Override
            public void onLoadMoreItems() {
                loadNextPage();
            }

            @Override
            public void onScrolledToTop() {
                // When we get to the top of the list, we should enable the refresh layout
                swipeRefresh.setEnabled(true);
            }

            @Override
            public void onScrolledFromTop() {
                // When we leave the top, we should disable the refresh layout
                swipeRefresh.setEnabled(false);
            }
        });

        // Swiping in either direction is enabled and dragging is not; the actual removal is left
        // to the activity's delete handler.
        ItemTouchHelper.SimpleCallback itemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDir) {
                final FragmentActivity activity = getActivity();
                if (activity instanceof MessageHelper.MessageSelectListener) {
                    int index = viewHolder.getAdapterPosition();
                    // The row is looked up by its current adapter position, which matches the
                    // messages index because the adapter is built on this same list.
                    final Message message = messages.get(index);
                    ((MessageHelper.MessageSelectListener)activity).onMessageDeleteRequested(message, folder, (MessageViewHolder)viewHolder);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // A left swipe (negative dX) shows the delete actions and a right swipe hides
                // them; dX of zero keeps the current state. Only the cell root is translated, so
                // content behind it stays in place.
                if (viewHolder instanceof MessageViewHolder) {
                    if (dX != 0) {
                        ((MessageViewHolder) viewHolder).setDeleteActionsVisible(dX < 0);
                    }

                    getDefaultUIUtil()
                            .onDraw(c, recyclerView, ((MessageViewHolder)viewHolder).getCellRoot(), dX, dY,
                            actionState, isCurrentlyActive);
                }
            }
        };
        ItemTouchHelper messageTouchHelper = new ItemTouchHelper(itemTouchCallback);
        messageTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Each of these row updaters locates the message with indexOf and does nothing when it is
     * absent, so stale callbacks from the activity are harmless.
     */
    public void markRead(Message message) {
        int messageIndex = messages.indexOf(message);
        if (messageIndex >= 0) {
            messages.get(messageIndex).setRead(true);
            adapter.notifyItemChanged(messageIndex);
        }
    }

    public void markTasksCompleted(Message message) {
        int messageIndex = messages.indexOf(message);
        if (messageIndex >= 0) {
            messages.get(messageIndex).setHasIncompleteTask(false);
            adapter.notifyItemChanged(messageIndex);
        }
    }

    public void removeMessage(Message message) {
        int messageIndex = messages.indexOf(message);
        if (messageIndex >= 0) {
            // Removes the row in place and animates it out without reloading from the server.
            messages.remove(messageIndex);
            adapter.notifyItemRemoved(messageIndex);
        }
    }

    /**
     * Used when a delete is abandoned: the cell is slid back, then the row is rebound so the
     * message shows normally again.
     */
    public void restoreSwipedMessage(Message message, MessageViewHolder holder) {
        // Reset the swiped cell
        holder.resetCellPosition();
        int messageIndex = messages.indexOf(message);
        if (messageIndex >= 0) {
            adapter.notifyItemRemoved(messageIndex);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows a spinner while organizations are fetched: with one organization or none, compose
     * opens directly without choosing one; with two or more, the user picks one first.
     */
    public void startCommunityCompose() {
        communityLoadingView.setVisibility(View.VISIBLE);
        CommunityAccountManager.fetchOrganizations(new CommunityAccountManager.OrganizationsCallback() {
            @Override
            public void onSuccess(List<OrganizationInfo> organizations) {
                if (organizations.size() <= 1) {
                    startActivity(ComposeActivity.createIntent(getContext(), Message.MessageType.kMessageTypeMedicalAdvice));
                }
                else {
                    // Show the dialog
                    final OrganizationListDialogFragment dialog = OrganizationListDialogFragment.newInstance(organizations, getString(R.string.wp_msg_organization_select));
                    dialog.setListener(organization -> onOrganizationSelected(dialog, organization));
                    dialog.show(getActivity().getSupportFragmentManager(), "OrganizationInfoFragment");
                }
                communityLoadingView.setVisibility(View.GONE);
            }

            private void onOrganizationSelected(OrganizationListDialogFragment dialog, OrganizationInfo organization) {
                // The compose screen is opened with the chosen organization, and the picker is
                // dismissed afterwards.
                startActivity(ComposeActivity.createIntent(getContext(), Message.MessageType.kMessageTypeMedicalAdvice, organization));
                dialog.dismiss();
            }

            @Override
            public void onFailure() {
                // As with the first list load, a failure here finishes the activity once the error
                // dialog is dismissed.
                DialogHelper.showOkDialogFromResIds(getContext(), 0, R.string.wp_generic_servererror, 0, new DialogHelper.OkListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getActivity().finish();
                    }

                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {

                    }
                });
            }
        }, "51");
    }
}
