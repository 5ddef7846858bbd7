package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationGroup;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to assist with some of the displaying and retrieval of a Message/Messages.
 */
public final class MessageHelper {
    /**
     * Load *all* the links in the {@link String} given in the body, and substitute give it a click event.
     *
     * @param context The {@link Context}.
     * @param messageBody Input message body which may contain links to be highlighted.
     * @param listener The click listener to be attached to the links.
     * @return An SpannableString with the links changed to show and do what we intend.
     */
    static SpannableString linkifyBody(final Context context, final String messageBody, final LinkClickListener listener) {
        // Null or empty input returns an empty spannable, and the pattern is never run on it.
        if (StringUtils.isNullOrEmpty(messageBody)) {
            return new SpannableString("");
        }
        // Carriage returns are removed before any offsets are found, so every span position refers
        // to the text that gets displayed.
        String body = TextHelper.removeCarriageReturns(messageBody);
        return buildLinkedSpannable(context, body, listener);
    }

    /**
     * Create a new {@link SpannableString} from the body where the special links now have functionality.
     * @param context The {@link Context}
     * @param body The message body that contains links marked with a custom identifier.
     * @param listener The click listener to be attached to the links.
     * @return A {@link SpannableString} with the desired links.
     */
    private static SpannableString buildLinkedSpannable(final Context context, final String body, final LinkClickListener listener) {
        List<ChangeActionHolder> actions = new ArrayList<>();
        String displayBody = replaceLinkTags(context, actions, body);

        SpannableString spannable = new SpannableString(displayBody);
        for (final ChangeActionHolder action : actions) {
            // Epic links are passed to the listener and do nothing when it is null. Anchor links
            // open their URL on their own through UrlClickableSpan.
            ClickableSpan span = action.isEpicLink() ? new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onLinkClicked(action.getLink());
                    }
                }
            } : new UrlClickableSpan(action.getLink());

            // Offsets were recorded against the rewritten string, so they line up with displayBody and
            // not with the original body. Each one spans exactly the display text that took the
            // place of the tag.
            spannable.setSpan(span, action.getStart(), action.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Parses the message body displaying any html links as MyChart spans which now have a click listener.
     *
     * @param context The Application {@link Context}.
     * @param actions A {@link List} of {@link ChangeActionHolder} objects which indicate where the link text began and ended.
     * @param body The message body to have the links removed.
     *
     * @return String of the message body where the links were found.
     */
    private static String replaceLinkTags(Context context, List<ChangeActionHolder> actions, String body) {
        Pattern pattern = compileLinkPattern();
        Matcher matcher = pattern.matcher(body);

        int start = 0;
        String currentString = body;

        // For any links that we find in the message, change the link type to our custom link and record the locations
        // of each link in the form of ChangeActionHolder objects.
        while (matcher.find(start)) {
            String matchedText = matcher.group(0);
            String replacementText;
            if (matchedText.startsWith("<")) {
                // HTML link, need to reformat for MyChart
                replacementText = parseAnchorLink(context, matcher, actions);
            } else {
                // Epic link, record its position and show its display text
                replacementText = parseEpicLink(matcher, actions);
            }
            // The matcher is reset onto the rewritten string each pass, so the next search starts
            // after the inserted display text rather than after the old tag. Without this offset
            // the loop would rescan the replacement and could match again inside it. For example,
            // a 40-character anchor at index 10 with display text "here" makes the next search
            // begin at 14.
            start = matcher.start() + replacementText.length();
            // quoteReplacement keeps any '$' or '\' in the display text literal; without it
            // replaceFirst would read them as group references. replaceFirst searches from the
            // start of the string, but only the first remaining match is still a tag, because
            // earlier tags were already replaced by plain text.
            currentString = matcher.replaceFirst(Matcher.quoteReplacement(replacementText));
            matcher.reset(currentString);
        }
        return currentString;
    }

    /**
     * Compile the {@link Pattern} of possible link types in the message text.
     *
     * @return {@link Pattern}.
     */
    private static Pattern compileLinkPattern() {
        return Pattern.compile("(?:"
                + "<a[^>]+href=(?:'|\")([\\Q$-_.+!*'()&,/:;=?@%[]{}|\\E\\w]+)(?:'|\").*?>(.*?)</a>|"
                + "epichttp://(\\S+\\[(.+?)\\]|\\S+)"
                + ")", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Checks if there are any HTML or Epic links in the message.
     * @param body The message body
     * @return true if there are links in the message, false otherwise
     */
    static boolean containsLink(String body) {
        // This uses the same pattern that linkifyBody rewrites, so a true result means at least
        // one span will be made.
        return compileLinkPattern().matcher(body).find();
    }

    /**
     * Parse the HTML link so it can display correctly in MyChart, record its locations, and replace the HTML link
     * with its display text.
     *
     * @param context The Application {@link Context}.
     * @param matcher The {@link Matcher} positioned on the html link.
     * @param actions A {@link List} of {@link ChangeActionHolder} objects which indicate where the action link text
     *                began and ended.
     *
     * @return String containing the display text instead of the entire HTML link.
     */
    private static String parseAnchorLink(@NonNull Context context, Matcher matcher, @NonNull List<ChangeActionHolder> actions) {
        String linkText = matcher.group(1);
        String displayText = matcher.group(2);

        // An anchor with empty or whitespace-only text would give a span of zero or invisible
        // width, so the broken-link string is shown in its place.
        if (displayText.isEmpty() || displayText.matches("\\s+")) {
            // No display text, show the broken link text instead
            displayText = context.getString(R.string.wp_messagebody_brokenlink);
        }

        // The span starts where the tag started and runs for the display text's length, which
        // matches the text about to replace the tag.
        ChangeActionHolder action = new ChangeActionHolder(matcher.start(),
                matcher.start() + displayText.length(), linkText, false);
        actions.add(action);
        return displayText;
    }

    /**
     * Records the location of Epic links and replaces them with their display text. The display text is given by a
     * bracket in the link text. If there is no bracket, then this is just a regular link without display text.
     *
     * @param matcher A {@link Matcher} positioned on the Epic link.
     * @param actions A {@link List} of {@link ChangeActionHolder} objects to store the text locations of each
     *                {@link android.text.style.ClickableSpan}.
     *
     * @return String containing the overall link text.
     */
    private static String parseEpicLink(Matcher matcher, @NonNull List<ChangeActionHolder> actions) {
        String linkText = matcher.group(0);
        int bIndex = linkText.indexOf('[');
        if (bIndex != -1) {
            linkText = linkText.substring(0, bIndex);
        }
        String displayText;
        if (matcher.group(4) != null && !matcher.group(4).isEmpty()) {
            displayText = matcher.group(4);
        } else {
            displayText = matcher.group(3);
        }
        ChangeActionHolder action = new ChangeActionHolder(matcher.start(),
                matcher.start() + displayText.length(), linkText, true);
        actions.add(action);
        return displayText;
    }

    /**
     * Verify if we have the permission to view messages.
     *
     * @return Whether or not we have permission to view messages.
     */
    static boolean canAccessMessages() {
        // All three conditions must hold. An account with only the inbox flag still cannot open
        // messages.
        return Session.hasCurrentFlag("INBOX") && Session.hasCurrentFlag("OUTBOX") && Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.SENT_MESSAGES);
    }

    /**
     * Get a list of messages.
     *
     * @param lastInboxDate Value sent with the inbox list request when H2G is disabled; "-1" is sent when empty.
     * @param trackers A {@link List} of {@link IncrementalLoadingTracker}s for tracking messages incrementally.
     * @param folder A {@link MessageFolder} that represents what folder to get the list for.
     * @param listener A {@link MessageListListener} to give back the results when ready.
     *
     * @return An {@link AsyncTask} which allows for retrieval of the list when ready.
     */
    static AsyncTask fetchMessageList(String lastInboxDate, List<IncrementalLoadingTracker> trackers, MessageFolder folder, final MessageListListener listener) {
        // The server expects "-1" when there is no previous date. This value is only sent on the
        // path where H2G is disabled.
        final String lastDateValue = TextHelper.isNullOrEmpty(lastInboxDate) ? "-1" : lastInboxDate;

        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)) {
            ServiceTask<OrganizationGroup> task = new ServiceTask<>(new ServiceCallback<OrganizationGroup>() {
                @Override
                public void onSuccess(OrganizationGroup result) {
                    // The H2G response carries the list XML inside the organization group's name,
                    // and it is parsed again here. The load-more flag is handed on as a string
                    // extra under a fixed key.
                    MessageListParser parser = XmlUtils.parseObject(result.getName(), "GetMessageListResponse", MessageListParser.class);
                    if (listener != null) {
                        DataContainer<Message> container = new DataContainer<>();
                        HashMap<String, String> map = new HashMap<>();
                        map.put(".messages.MessageService#KEY_LOAD_MORE_FOR_ALL_ORGS", parser.getLoadMore().toString());
                        container.setExtras(map);
                        container.setObjects((ArrayList<Message>)parser.getMessages());
                        listener.onListLoaded(container, parser.getTrackers(), result.getOrganizations());
                    }
                }

                @Override
                public void onFailure(ServiceResult serviceResult) {
                    if (listener != null) {
                        listener.onListError(serviceResult);
                    }
                }
            });

            task.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
            String requestXml;
            try {
                // The showExternal argument is always true on this path, so external organizations
                // are always asked for.
                requestXml = MessageHelper.buildMessageListRequest(trackers, true, folder);
                task.setResultClass(OrganizationGroup.class);
                task.post("messages/getInboxMessageList", requestXml, Session.getLocalUserIndex());
            } catch (IOException e) {
                if (listener != null) {
                    listener.onListError(new ServiceResult(e));
                }
            }

            return task;
        } else {
            ServiceTask<DataContainer<Message>> task = new ServiceTask<>(new ServiceCallback<DataContainer<Message>>() {
                @Override
                public void onSuccess(DataContainer<Message> result) {
                    if (listener != null) {
                        listener.onListLoaded(result, null, null);
                    }
                }

                @Override
                public void onFailure(ServiceResult serviceResult) {
                    if (listener != null) {
                        listener.onListError(serviceResult);
                    }
                }
            });

            task.getList("inboxList", new String[] { lastDateValue }, Message.class, "Message");
            return task;
        }
    }

    /**
     * Get details for a specific message.
     *
     * @param messageId A {@link String} containing the message ID.
     * @param organizationId A {@link String} containing the ID of the organization containing the message.
     * @param isExternal A boolean representing whether or not the message came from an external organization.
     * @param isMessageIdEncrypted Whether or not the message id is encrypted.
     * @param folder A {@link MessageFolder} that represents what folder the message is located in.
     * @param listener A {@link MessageDetailListener} to give back the message when ready.
     */
    static void fetchMessageDetail(String messageId, String organizationId, boolean isExternal, boolean isMessageIdEncrypted, MessageFolder folder, final MessageDetailListener listener) {
        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)) {
            ServiceTask<OrganizationGroup> task = new ServiceTask<>(new ServiceCallback<OrganizationGroup>() {
                @Override
                public void onSuccess(OrganizationGroup result) {
                    // As with the list, the detail XML arrives inside the group's name and is
                    // parsed again.
                    Message resultMessage = XmlUtils.parseObject(result.getName(), "MessageDetail", Message.class);
                    if (listener != null) {
                        listener.onDetailLoaded(resultMessage);
                    }
                }

                @Override
                public void onFailure(ServiceResult serviceResult) {
                    if (listener != null) {
                        listener.onDetailError(serviceResult);
                    }
                }
            });

            String requestXml;
            try {
                task.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
                task.setResultClass(OrganizationGroup.class);
                requestXml = buildMessageDetailRequest(messageId, organizationId, isExternal, isMessageIdEncrypted, folder);
                task.post("messages/messageDetail", requestXml, Session.getLocalUserIndex());
            } catch (IOException e) {
                if (listener != null) {
                    listener.onDetailError(new ServiceResult(e));
                }
            }
        } else {
            ServiceTask<Message> task = new ServiceTask<>(new ServiceCallback<Message>() {
                @Override
                public void onSuccess(Message result) {
                    if (listener != null) {
                        listener.onDetailLoaded(result);
                    }
                }

                @Override
                public void onFailure(ServiceResult serviceResult) {
                    if (listener != null) {
                        listener.onDetailError(serviceResult);
                    }
                }
            });
            task.getObject("messageDetail", new String[]{messageId}, Message.class, "MessageDetail");
        }
    }

    /**
     * Get attachments for a specific message.
     *
     * @param messageId A {@link String} containing the message ID.
     * @param organizationId A {@link String} containing the ID of the organization containing the message.
     * @param isExternal A boolean representing whether or not the message came from an external organization.
     * @param listener A {@link AttachmentsListener} to give back the attachments when ready.
     */
    static void fetchAttachments(String messageId, String organizationId, boolean isExternal, final AttachmentsListener listener) {
        ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    List<Attachment> attachments = XmlUtils.parseListFromString(result, "Attachment", Attachment.class).getObjects();
                    // An empty attachment list is reported as an error with a blank ServiceResult,
                    // so callers never receive an empty list through the success callback.
                    if (attachments.size() > 0) {
                        listener.onAttachmentsLoaded(attachments);
                    } else {
                        listener.onAttachmentsError(new ServiceResult());
                    }
                }
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                if (listener != null) {
                    listener.onAttachmentsError(serviceResult);
                }
            }
        });

        String requestXml;
        try {
            task.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
            requestXml = buildAttachmentsRequest(messageId, organizationId, isExternal);
            task.post("messages/getMessageAttachments", requestXml, Session.getLocalUserIndex());
        } catch (IOException e) {
            if (listener != null) {
                listener.onAttachmentsError(new ServiceResult(e));
            }
        }
    }

    /**
     * Confirm with the user that they want to delete the message from their Inbox or Sent Folder. Messages from an
     * external organization and unread Inbox messages cannot be deleted. If there is an incomplete Task tied to the
     * message in the Inbox Folder, the confirmation text mentions the task.
     *
     * @param context A {@link Context} for displaying the alert.
     * @param message A {@link Message} to delete.
     * @param folder The {@link MessageFolder} where the message is located.
     * @param listener A {@link DeleteListener} to give back the result when ready.
     */
    static void confirmDeleteMessage(final Context context, final Message message, final MessageFolder folder, final DeleteListener listener) {
        // On this branch, external messages can only be deleted when the session has H2G actions.
        // Otherwise an alert is shown and the listener is told there was an error.
        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)
                && message.getOrganization().isExternal()
                && !Session.hasH2GActions()
                ) {
            DialogHelper.showAlert(context, context.getString(R.string.wp_message_deleted_title_not_allowed), context.getString(R.string.wp_messagesmenu_messageisfromexternal, message.getOrganization().getOrganizationName()));
            // The listener is called even when deletion is refused or cancelled, so callers must
            // treat a null result as no deletion.
            listener.onDeleteError(null);
            return;
        }

        int messageTextId = R.string.wp_message_delete_text_details;
        if (folder == MessageFolder.INBOX) {
            // Unread inbox messages are rejected before any dialog is shown. Sent messages skip
            // both this check and the check for a task.
            if (!message.isRead()) {
                DialogHelper.showAlertFromResIds(context, R.string.wp_message_deleted_title_not_allowed, R.string.wp_messagesmenu_messagenotread);
                listener.onDeleteError(null);
                return;
            }
            messageTextId = message.hasIncompleteTask() ? R.string.wp_messagesmenu_messagehastask : messageTextId;
        }

        DialogHelper.showYesNoDialogFromResIds(context,
                R.string.wp_message_delete_text,
                messageTextId,
                R.string.wp_message_deleted_button,
                R.string.wp_message_deleted_button_negative,
                new DialogHelper.YesNoListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        deleteMessage(message, listener);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {
                        listener.onDeleteError(null);
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                }
        );
    }

    /**
     * Delete a {@link Message} from the Inbox or Sent Folder.
     *
     * @param message A {@link Message} to delete.
     * @param listener A {@link DeleteListener} to give back the result when ready.
     */
    private static void deleteMessage(final Message message, final DeleteListener listener) {
        ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Unlike the other callbacks, the listener here is not checked for null; callers
                // must supply one.
                listener.onDeleted(result);
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                listener.onDeleteError(serviceResult);
            }
        });

        try {
            task.post("deleteMessages", buildDeleteMessageRequest(message), Session.getLocalUserIndex());
        } catch (IOException e) {
            listener.onDeleteError(new ServiceResult(e));
        }
    }

    /**
     * Check whether a given message can still be replied to.
     * @param messageId A {@link String} containing a message ID.
     * @param org An {@link OrganizationInfo} containing details about the organization associated with the message.
     * @param listener A {@link ReplyCheckListener} to give back the result when ready.
     */
    static void checkMessageReply(String messageId, OrganizationInfo org, final ReplyCheckListener listener) {
        ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The comparison is on the lowercased response text, so a status element
                // containing 1 counts as a reply in either case of the tag.
                if (TextHelper.toLowerCase(result).contains(">1</status>")) {
                    if(listener != null) {
                        listener.onReplyAllowed(result);
                    }
                } else {
                    if (listener != null) {
                        listener.onReplyNotAllowed(result);
                    }
                }
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                if(listener!= null) {
                    listener.onReplyCheckError(serviceResult);
                }
            }
        });

        task.setService(ServiceTask.ServiceVersion.MyChart_2015_Service);
        String requestXml;
        try {
            requestXml = buildCheckReplyRequest(messageId, org);
            task.post("message/checkReply", requestXml, Session.getLocalUserIndex());
        } catch (IOException e) {
            if (listener != null) {
                listener.onReplyCheckError(new ServiceResult(e));
            }
        }
    }

    /**
     * Fetch the recipients of the specified message.
     * @param securityString A {@link String} containing the "security string".
     * @param listener A {@link MessageViewersListener} to give back the result when ready.
     * @param org An {@link OrganizationInfo} containing details about the organization associated with the message.
     */
    static void fetchMessageViewers(String securityString, final MessageViewersListener listener, OrganizationInfo org) {
        ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
            @Override
            public void onSuccess(String result) {
                GetMessageViewersResponse response = XmlUtils.parseObject(result, "GetMessageViewersResponse", GetMessageViewersResponse.class);
                if (listener != null) {
                    listener.onViewersLoaded(response);
                }
            }

            @Override
            public void onFailure(ServiceResult serviceResult) {
                if (listener != null) {
                    listener.onViewersError(serviceResult);
                }
            }
        });

        task.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
        try {
            task.post("messages/getViewers", buildViewersRequest(securityString, org), Session.getLocalUserIndex());
        } catch (IOException e) {
            if (listener != null) {
                listener.onViewersError(new ServiceResult(e));
            }
        }
    }

    /**
     * Helper enum for identifying message folders.
     */
    public enum MessageFolder {
        UNKNOWN(-1),
        INBOX(1),
        SENT(2),
        NO_LIST(-2);

        private int _value;

        MessageFolder(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Any value that no constant carries maps to UNKNOWN and never to null.
         */
        public static MessageFolder getEnum(int value) {
            for (MessageFolder e : values()) {
                if (e.getValue() == value) {
                    return e;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * An interface that allows for a activity to listen to when a link has been clicked.
     */
    public interface LinkClickListener {
        /**
         * This method gets called when when a link in text is clikded.
         * @param linkUrl The {@link String} representation of the Url.
         */
        void onLinkClicked(String linkUrl);
    }

    /**
     * An interface that a fragment can implement to listen for delete requests on a Message View.
     */
    public interface MessageSelectListener {
        /**
         * Called when a Message View is swiped or long-tapped to delete the message.
         *
         * @param selectedMessage The {@link Message} selected by the user.
         * @param folder {@link MessageHelper.MessageFolder} that denotes whether the message is from the inbox or the sent folder.
         * @param holder Reference to the {@link MessageViewHolder} of the tapped message.
         */
        void onMessageDeleteRequested(Message selectedMessage, MessageFolder folder, MessageViewHolder holder);
    }

    /**
     * A listener which can be notified when the attachments have loaded.
     */
    public interface AttachmentsListener {
        /**
         * Called when the attachments for a message which have been loaded.
         * @param results The attachments which have been loaded.
         */
        void onAttachmentsLoaded(List<Attachment> results);

        /**
         * Called when there was an error loading the attachments.
         * @param errorResult ServiceResult object containing information regarding the error.
         */
        void onAttachmentsError(ServiceResult errorResult);
    }

    /**
     * A listener which can be notified when the deletion of a message is complete.
     */
    public interface DeleteListener {
        /**
         * Called when a message has been deleted.
         * @param result The xml response from the server.
         */
        void onDeleted(String result);

        /**
         * Called when a message has not been deleted.
         * @param errorResult ServiceResult object containing information regarding the error.
         */
        void onDeleteError(ServiceResult errorResult);
    }

    /**
     * A listener interface which is notified when a message list has loaded.
     */
    public interface MessageListListener {
        /**
         * Called when a message list has been loaded.
         * @param result {@link DataContainer} containing a list of {@link Message} objects.
         * @param trackers List of {@link IncrementalLoadingTracker} objects. May be null.
         * @param organizations A List of {@link OrganizationInfo} objects. May be null.
         */
        void onListLoaded(DataContainer<Message> result, List<IncrementalLoadingTracker> trackers, List<OrganizationInfo> organizations);

        /**
         * Called when a message list has not been loaded successfully.
         * @param result ServiceResult object containing information regarding the error.
         */
        void onListError(ServiceResult result);
    }

    /**
     * A listener interface which notifies when a reply to message has been checked.
     */
    public interface ReplyCheckListener {
        /**
         * Called when the message can be replied to.
         * @param result The xml response from the server.
         */
        void onReplyAllowed(String result);

        /**
         * Called when the message can no longer be replied to.
         * @param result The xml response from the server.
         */
        void onReplyNotAllowed(String result);

        /**
         * Called when an error occurred while trying to determine if the given message can be replied to.
         * @param errorResult ServiceResult object containing information regarding the error.
         */
        void onReplyCheckError(ServiceResult errorResult);
    }

    /**
     * A listener interface which can obtain a complete {@link Message} and pass it back.
     */
    public interface MessageDetailListener {
        /**
         * Called when a {@link Message} has loaded an object successfully.
         * @param message The {@link Message} object as requested.
         */
        void onDetailLoaded(Message message);

        /**
         * Called when a {@link Message} has not loaded successfully.
         * @param errorResult ServiceResult object containing information regarding the error.
         */
        void onDetailError(ServiceResult errorResult);
    }

    /**
     * A listener interface which can obtain a complete {@link GetMessageViewersResponse} and pass it back.
     */
    public interface MessageViewersListener {
        /**
         * Called when an instance of {@link GetMessageViewersResponse} has been loaded successfully.
         * @param result A {@link GetMessageViewersResponse} containing a list of message recipients.
         */
        void onViewersLoaded(GetMessageViewersResponse result);

        /**
         * Called when an instance of {@link GetMessageViewersResponse} has been loaded unsuccessfully.
         * @param errorResult ServiceResult object containing information regarding the error.
         */
        void onViewersError(ServiceResult errorResult);
    }

    /**
     * An interface that allows for a listener to listen for taps or long taps on a {@link Message}.
     */
    public interface MessageCellListener {
        /**
         * Called when a message has been clicked.
         * @param message The {@link Message} that was tapped.
         * @param root Root {@link View} of the tapped cell.
         */
        void onMessageClicked(Message message, View root);

        /**
         * Called when a message has been long-clicked.
         * @param message The {@link Message} that was long tapped.
         * @param holder The {@link MessageViewHolder} that was tapped.
         */
        void onMessageLongClicked(Message message, MessageViewHolder holder);
    }

    //region - Request Builders...
    private static String buildDeleteMessageRequest(Message message) throws IOException {
        // This request is written with the 2010 writer version, and the task is posted without
        // setting a service version.
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2010_Service);
        writer.startUtf8Document();
        writer.startElement("DeleteMessages");
        writer.startElement("Messages");
        writer.startElement("MessageToDelete");
        writer.writeElement("MessageID", message.getMessageId());
        writer.endElement("MessageToDelete");
        writer.endElement("Messages");
        writer.writeElement("IsExternal", Boolean.toString(message.getOrganization().isExternal()));
        writer.writeElement("OrgID", message.getOrganization().getOrganizationId());
        writer.endElement("DeleteMessages");
        writer.endDocument();
        return writer.toString();
    }

    private static String buildCheckReplyRequest(String messageId, OrganizationInfo org) throws IOException {
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2015_Service);
        writer.startUtf8Document();
        writer.startElement("CheckMessageReplyRequest");
        writer.writeElement("MessageID", messageId);
        // The ID is always marked as not encrypted, whatever the caller holds.
        writer.writeElement("IsMessageIDEncrypted", Boolean.toString(false));
        writer.writeElement("IsExternal", Boolean.toString(org.isExternal()));
        writer.writeElement("OrgID", org.getOrganizationId());
        writer.endElement("CheckMessageReplyRequest");
        writer.endDocument();
        return writer.toString();
    }

    private static String buildViewersRequest(String key, OrganizationInfo org) throws IOException {
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startElement("GetMessageViewersRequest");
        writer.writeElement("SecurityString", key);
        writer.writeElement("IsExternal", Boolean.toString(org.isExternal()));
        writer.writeElement("OrgID", org.getOrganizationId());
        writer.endElement("GetMessageViewersRequest");
        writer.endDocument();
        return writer.toString();
    }

    /**
     * A null tracker list is treated as empty, which sends an empty nextMessages element.
     */
    private static String buildMessageListRequest(List<IncrementalLoadingTracker> trackers, boolean showExternal, MessageFolder folder) throws IOException {
        // Initialize list if it hasn't been yet
        if (trackers == null) {
            trackers = new ArrayList<>();
        }
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startElement("GetMessageListRequest");
        writer.startElement("nextMessages");
        for (IncrementalLoadingTracker tracker : trackers) {
            writer.startElement("IncrementalLoadingTracker");
            writer.startElement("Organization");
            writer.writeElement("OrganizationID", tracker.getOrganization().getOrganizationId());
            writer.writeElement("OrganizationName", tracker.getOrganization().getOrganizationName());
            writer.writeElement("IsExternal", tracker.getOrganization().isExternal().toString());
            writer.endElement("Organization");
            writer.writeElement("NextItemID", tracker.getNextItemId());
            writer.endElement("IncrementalLoadingTracker");
        }
        writer.endElement("nextMessages");
        writer.writeElement("showExternal", Boolean.toString(showExternal));
        // UNKNOWN and NO_LIST are sent as their negative codes, the same as any other folder.
        writer.writeElement("MessageFolder", String.valueOf(folder.getValue()));
        writer.writeElement("IsRTFSupported", "true");
        writer.endElement("GetMessageListRequest");
        writer.endDocument();
        return writer.toString();
    }

    private static String buildMessageDetailRequest(String messageId, String organizationId, boolean isExternal, boolean isMessageIdEncrypted, MessageFolder folder) throws IOException {
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startElement("GetMessageDetailRequest");
        writer.writeElement("MessageID", messageId);
        writer.writeElement("OrganizationID", organizationId);
        writer.writeElement("IsExternal", String.valueOf(isExternal));
        writer.writeElement("MessageFolder", String.valueOf(folder.getValue()));
        writer.writeElement("IsMessageIDEncrypted", String.valueOf(isMessageIdEncrypted));
        writer.writeElement("IsRTFSupported", "true");
        writer.endElement("GetMessageDetailRequest");
        writer.endDocument();
        return writer.toString();
    }

    private static String buildAttachmentsRequest(String messageId, String organizationId, boolean isExternal) throws IOException {
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startElement("GetMessageAttachmentsRequest");
        writer.writeElement("MessageID", messageId);
        writer.writeElement("OrganizationID", organizationId);
        writer.writeElement("IsExternal", String.valueOf(isExternal));
        writer.endElement("GetMessageAttachmentsRequest");
        writer.endDocument();
        return writer.toString();
    }
    //endregion
}
