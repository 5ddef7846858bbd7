/*
 * Shows one message from the inbox or sent folder: its header, a viewers line, an HTML or
 * linkified plain-text body, a reply button and an attachments tab whose contents load on demand.
 * onCreate takes any message passed in the arguments, and onCreateView inflates the layout and
 * looks up the views. onViewCreated then binds the header from that message and calls loadMessage,
 * which fetches the full details. On success the detailed message replaces the stored one and
 * displayMessage builds the rest of the screen. Tapping the attachments tab runs loadAttachments,
 * which fetches the attachments and fills a horizontal strip of thumbnails. Subclasses supply
 * deleteMessage and may hook onMessageBound, while messageId, organizationId, folder and
 * isMessageIdEncrypted are only read in this class.
 */
package epic.mychart.android.library.messages;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customviews.InlineWebViewContainer;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.NetworkUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.utilities.UiCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment containing the body of a message from the inbox/sent folder.
 */
public abstract class MessageBodyFragment extends MyChartFragment
{
    /**
     * A listener for communicating between a parent activity and the message body view.
     */
    public interface MessageActionListener
    {
        void onMessageRead(Message message);
        void onMessageMoved(Message message, MessageHelper.MessageFolder sourceFolder);
        void onMessageTasksCompleted(Message message);
    }

    /**
     * The message being shown. It starts as the one passed in the arguments and is replaced by the
     * detailed copy once it loads, and every bind method reads it from here.
     */
    protected Message message;
    /**
     * Used by loadMessage only when no message object came in the arguments.
     */
    protected String messageId;
    /**
     * Used by loadMessage when no organization info is available from a message; a non-empty value
     * is treated as an external organization.
     */
    protected String organizationId;
    /**
     * Decides whether the header shows the sender (INBOX) or the recipient (any other folder), and
     * is passed on to the detail fetch.
     */
    protected MessageHelper.MessageFolder folder;
    protected View rootView;
    protected View loadingView;
    protected BottomButton replyButton; // Only set when the INBOX flag is present
    protected ScrollView scrollView;
    protected TextView senderView;
    protected ProviderImageView providerImage;

    private TextView subjectView;
    private TextView dateView;
    private FrameLayout bodyContainer;
    private ImageView externalDataIcon;
    private TextView externalDataText;
    protected boolean isMessageIdEncrypted = false;
    private ProgressBar attachmentsProgressBar;
    private TextView attachmentsText;
    private ImageView attachmentsIcon;
    /**
     * Set before the attachments request starts, so further taps on the tab do not send another
     * request; displayMessage clears it each time the tab is set up again.
     */
    private boolean attachmentsLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null)
        {
            // If there are no arguments or no message under this key, message stays null and
            // loadMessage falls back to the messageId field.
            message = args.getParcelable(".messages.MessageService#KEY_MESSAGE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout is inflated without attaching it, because the fragment framework adds the
        // returned view to the container itself.
        rootView = inflater.inflate(R.layout.wp_msg_body, container, false);

        // Get the various views
        loadingView = rootView.findViewById(R.id.wp_loading_dialog);
        scrollView = (ScrollView) rootView.findViewById(R.id.MessageBody_MessageScroll);
        subjectView = (TextView) rootView.findViewById(R.id.MessageBody_Subject);
        senderView = (TextView) rootView.findViewById(R.id.MessageBody_Sender);
        dateView = (TextView) rootView.findViewById(R.id.MessageBody_Date);
        providerImage = (ProviderImageView) rootView.findViewById(R.id.wp_provider_image);
        externalDataIcon = (ImageView) rootView.findViewById(R.id.wp_external_data_icon);
        externalDataText = (TextView) rootView.findViewById(R.id.wp_external_data_text);
        bodyContainer = (FrameLayout) rootView.findViewById(R.id.MessageBody_BodyContainer);

        // Set the loading view's background
        loadingView.setBackgroundColor(UiCompat.getColorCompat(getResources(), R.color.wp_general_background));

        // The reply button is only looked up when the session has the INBOX flag; otherwise
        // replyButton stays null, which is why every later use checks it for null first.
        if (Session.hasCurrentFlag("INBOX"))
        {
            // Set up the Reply button
            replyButton = (BottomButton) rootView.findViewById(R.id.wp_message_reply);
            // Gives the button the scroll view it should track.
            replyButton.setScrollView(scrollView);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // Binding the header before loading lets the sender, date and subject from the passed-in
        // message appear while the details are fetched; displayMessage binds it again from the
        // detailed copy.
        bindMessageHeader();
        loadMessage();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Add the delete button unless it is already in the menu
        MenuItem deleteItem = menu.findItem(R.id.MessageBodyMenu_Delete);
        // The menu is inflated only when the delete item is not there yet, so the menu never ends
        // up with two delete items.
        if (deleteItem == null)
        {
            inflater.inflate(R.menu.wp_message_body, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Delete is handled only once a message is set; a tap before then, and any other item,
        // goes to the superclass.
        if (item.getItemId() == R.id.MessageBodyMenu_Delete && message != null)
        {
            deleteMessage(message);
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * If a message is set, display its sender, date, image, subject and organization.
     */
    private void bindMessageHeader()
    {
        // Does nothing when no message is set, for example while only an id is known before the
        // details arrive.
        if (message != null)
        {
            // Format the sender field
            if (folder == MessageHelper.MessageFolder.INBOX)
            {
                // From this doctor to this patient
                senderView.setText(message.getFrom().buildDisplayText(getContext()));
            }
            else
            {
                // From this patient to this doctor
                senderView.setText(message.getTo().buildDisplayText(getContext()));
            }

            if (message.getDate() != null)
            {
                dateView.setText(DateUtil.formatStyled(getContext(), message.getDate(), DateUtil.DateStyle.DATETIME));
            }
            else
            {
                // A missing date clears the text instead of leaving the layout's default or an
                // earlier value.
                dateView.setText("");
            }

            // Load the image
            if (ProviderImageView.canLoadImage(message))
            {
                providerImage.setVisibility(View.VISIBLE);
                providerImage.loadImage(message, "");
            }

            // Format the subject field
            if (message.getSubject() == null || message.getSubject().length() == 0)
            {
                // A null or empty subject shows a placeholder string instead of a blank line.
                subjectView.setText(R.string.wp_messages_no_subject);
            }
            else
            {
                subjectView.setText(message.getSubject());
            }

            // The external organization's logo and name appear only when the H2G feature is on and
            // the message's organization exists and is marked external; in every other case both
            // views are hidden.
            if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED) && message.getOrganization() != null && message.getOrganization().isExternal())
            {
                CommunityUtil.loadOrganizationImage(getContext(), message.getOrganization(), externalDataIcon);
                externalDataIcon.setVisibility(View.VISIBLE);
                externalDataText.setText(message.getOrganization().getOrganizationName());
                externalDataText.setVisibility(View.VISIBLE);
            }
            else
            {
                externalDataIcon.setVisibility(View.GONE);
                externalDataText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mark the message as read and keep it as the shown message.
     *
     * @param message The message to be marked.
     */
    private void markMessageRead(Message message)
    {
        // Sets the read flag on the detailed message object and keeps that object as the
        // fragment's message, so displayMessage and loadAttachments work from the fully loaded
        // copy.
        message.setRead(true);
        this.message = message;
    }

    /**
     * Download the message's details, then display the message once they are available.
     */
    protected void loadMessage()
    {
        // These locals shadow the fields of the same names; the fields are only used as fallbacks
        // below.
        String messageId;
        String organizationId = "";
        OrganizationInfo organizationInfo;
        boolean isExternal = false;

        // The id comes from the message when one is set, otherwise from the messageId field.
        if (message != null)
        {
            messageId = message.getMessageId();
            organizationInfo = message.getOrganization();
        }
        else
        {
            messageId = this.messageId;
            organizationInfo = null;
        }

        // The organization comes from the message's organization info when present. Otherwise a
        // non-empty organizationId field is used and counted as external, and in any other case it
        // is an empty id with isExternal false. For example, a fragment given only an id and an
        // organization id of "ORG1" fetches with "ORG1" and isExternal true.
        if (organizationInfo != null)
        {
            organizationId = organizationInfo.getOrganizationId();
            isExternal = organizationInfo.isExternal();
        }
        else if (!StringUtils.isNullOrEmpty(this.organizationId))
        {
            organizationId = this.organizationId;
            isExternal = true;
        }

        // The loading view covers the content until one of the two callbacks below runs.
        loadingView.setVisibility(View.VISIBLE);
        MessageHelper.fetchMessageDetail(messageId, organizationId, isExternal, isMessageIdEncrypted, folder, new MessageHelper.MessageDetailListener()
        {
            @Override
            public void onDetailLoaded(Message message)
            {
                scrollView.setVisibility(View.VISIBLE);
                // The organization info of the message passed in is copied onto the detailed
                // message, so the external-organization header and the attachments request still
                // see the organization after the swap.
                if (organizationInfo != null)
                {
                    message.setOrgInfo(organizationInfo);
                }
                markMessageRead(message);
                MessageBodyFragment.this.displayMessage();
            }

            @Override
            public void onDetailError(ServiceResult error)
            {
                // An alert is shown only when the fragment is attached and the device has no
                // network; other failures show no alert, and the view simply drops the loading
                // cover and reveals whatever the header already shows.
                if (getActivity() != null && !NetworkUtil.isNetworkConnected(getActivity()))
                {
                    displayOkAlertForFragment(getString(R.string.wp_generic_networkerror), getString(R.string.wp_generic_networkerrortitle), true);
                }
                loadingView.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                if (replyButton != null)
                {
                    replyButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Display the loaded message with its header, viewers, body and attachments tab.
     */
    protected void displayMessage()
    {
        // View and handle the message
        bindMessageHeader();

        // Show who can view the message
        bindViewers(message);

        // Check for no body
        if (StringUtils.isNullOrEmpty(message.getBody()) && StringUtils.isNullOrEmpty(message.getHtmlBody()))
        {
            // With neither a plain nor an HTML body, the container is emptied and made invisible,
            // which keeps its space in the layout.
            bodyContainer.removeAllViews();
            bodyContainer.setVisibility(View.INVISIBLE);
        }
        else
        {
            // When a message has both an HTML and a plain body, the HTML body wins and is shown in
            // an inline web view.
            if (!StringUtils.isNullOrEmpty(message.getHtmlBody()))
            {
                InlineWebViewContainer iwvc = new InlineWebViewContainer(getContext(), true);
                bodyContainer.addView(iwvc, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                iwvc.loadHtml(message.getHtmlBody());
            }
            else
            {
                // Plain text is turned into a spannable with clickable links; a tapped link is
                // opened through DeepLinkManager.
                SpannableString messageBody = MessageHelper.linkifyBody(getContext(), message.getBody(), new MessageHelper.LinkClickListener()
                {
                    @Override
                    public void onLinkClicked(String link)
                    {
                        DeepLinkManager.launchUrlSimple(getContext(), link);
                    }
                });

                TextView plainTextView = new TextView(getContext());
                plainTextView.setTextAppearance(getContext(), R.style.WP_Text_Body);
                plainTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                // Without LinkMovementMethod the link spans would be drawn but taps on them would
                // not be delivered.
                plainTextView.setMovementMethod(LinkMovementMethod.getInstance());
                plainTextView.setText(messageBody);
                if (MessageHelper.containsLink(message.getBody()))
                {
                    // When the body contains a link, screen readers hear a prefix saying so,
                    // followed by the body text.
                    plainTextView.setContentDescription(getString(R.string.wp_message_body_has_links_accessibility_text) + messageBody);
                }
                bodyContainer.addView(plainTextView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            bodyContainer.setVisibility(View.VISIBLE);
        }

        // Show the reply button and hide the loading view
        if (replyButton != null)
        {
            replyButton.setVisibility(View.VISIBLE);
        }

        loadingView.setVisibility(View.GONE);

        // The subclass hook runs after the body, reply button and loading cover are settled but
        // before the attachments tab is set up.
        onMessageBound();
        // Show the attachments tab if the message has attachments
        attachmentsLoaded = false;
        // The attachments tab is set up only for messages that report attachments; an attachment
        // count of 0 still shows the tab, with a label that carries no number.
        if (message.hasAttachments())
        {
            LinearLayout attachmentsTab = rootView.findViewById(R.id.wp_message_body_attachments);
            attachmentsIcon = rootView.findViewById(R.id.wp_message_body_attachments_imageview);
            attachmentsText = rootView.findViewById(R.id.wp_message_body_attachments_text);
            if (message.getAttachmentCount() == 0)
            {
                attachmentsText.setText(R.string.wp_message_body_load_attachments);
            }
            else
            {
                // A known count is formatted into the label; for example, a count of 3 fills the
                // string's placeholder with "3".
                attachmentsText.setText(getString(R.string.wp_message_body_load_attachments_count, String.valueOf(message.getAttachmentCount())));
            }
            attachmentsText.setTextColor(Session.getServerAccentColor());
            attachmentsProgressBar = (ProgressBar) rootView.findViewById(R.id.wp_message_body_attachments_progress_bar);
            // INVISIBLE rather than GONE keeps the progress bar's space, so the row does not shift
            // when loading starts.
            attachmentsProgressBar.setVisibility(View.INVISIBLE);
            attachmentsTab.setVisibility(View.VISIBLE);
            attachmentsIcon.setImageResource(R.drawable.wp_attachments_paperclip);
            // The paperclip is tinted with the brand color, matching the label's accent color set
            // above.
            ViewUtil.tintDrawableWithBrand(attachmentsIcon.getDrawable());
            attachmentsTab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    loadAttachments();
                }
            });
        }
    }

    /**
     * Hides the viewers tab when the MESSAGE_VIEWERS feature is off or when AttachmentHandler
     * returns no viewers. Otherwise it shows the viewers' names joined by the branded primary list
     * separator, skipping any viewer with an empty name, inside the section's format string.
     */
    private void bindViewers(Message m)
    {
        LinearLayout viewersTab = rootView.findViewById(R.id.wp_message_body_viewers);
        TextView viewersTxt = rootView.findViewById(R.id.wp_message_body_viewers_text);

        if (!Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.MESSAGE_VIEWERS))
            viewersTab.setVisibility(View.GONE);
        else {
            // Get viewers to be displayed.
            ArrayList<MessageViewer> viewers = AttachmentHandler.getMessageViewers(getActivity(), m.getViewers(),
                    m.getMessageViewerSetting(), m.getUserWpr(), m.getPatientWpr());

            if(viewers.size() == 0)
                viewersTab.setVisibility(View.GONE);
            else {
                viewersTab.setVisibility(View.VISIBLE);

                //Build and bind viewers info.
                String viewersStrList = MessageUtils.buildViewersText(getActivity(), viewers);
                viewersTxt.setText(getString(R.string.wp_message_body_viewers_section, viewersStrList));
            }
        }
    }

    /**
     * Loads and shows the attachments on the first tap of the tab. Views set up in displayMessage
     * (progress bar, label and icon) are reused here, so this method must only run after
     * displayMessage has shown the tab.
     */
    private void loadAttachments()
    {
        if (!attachmentsLoaded)
        {
            // The flag is set before the request, so taps made while the request is still running
            // are ignored.
            attachmentsLoaded = true;
            attachmentsProgressBar.setVisibility(View.VISIBLE);
            attachmentsText.setText(R.string.wp_message_body_attachments_load);
            attachmentsText.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            // The new "loading" label is announced so screen-reader users know the tap was
            // registered.
            attachmentsText.announceForAccessibility(attachmentsText.getText());
            String organizationId = "";
            boolean isExternal = false;
            // Without organization info the request uses an empty organization id and is treated
            // as internal.
            if (message.getOrganization() != null)
            {
                organizationId = message.getOrganization().getOrganizationId();
                isExternal = message.getOrganization().isExternal();
            }

            // A final copy is needed so the error callback can read it.
            final boolean isH2g = isExternal;
            MessageHelper.fetchAttachments(message.getMessageId(), organizationId, isExternal, new MessageHelper.AttachmentsListener()
            {

                @Override
                public void onAttachmentsLoaded(List<Attachment> attachments)
                {
                    // On success the whole loading row (progress bar, paperclip and label) is
                    // hidden, and the thumbnail strip takes its place.
                    attachmentsProgressBar.setVisibility(View.GONE);
                    attachmentsIcon.setVisibility(View.GONE);
                    attachmentsText.setVisibility(View.GONE);
                    attachmentsLoaded = true;
                    message.setAttachments(attachments);
                    // Each attachment is saved to storage before the list items below are built.
                    for (Attachment attachment : message.getAttachments())
                    {
                        attachment.saveToStorage(getContext());
                    }
                    HorizontalScrollView attachmentsScrollView = (HorizontalScrollView) rootView.findViewById(R.id.wp_message_body_attachments_scrollview);
                    LinearLayout attachmentsListLayout = (LinearLayout) rootView.findViewById(R.id.wp_message_body_attachments_linearlayout);
                    int width = getResources().getDisplayMetrics().widthPixels;
                    // Every item gets the same width, computed from the screen width, the base
                    // attachment width dimension and the number of attachments.
                    int itemWidth = Math.round(ViewUtil.computeItemSize(width, getResources().getDimension(R.dimen.wp_message_view_attachment_width), attachments.size(), false));
                    //Populate attachment list
                    for (final Attachment attachment : attachments)
                    {
                        // The scroll view is passed only so the item gets fitting layout
                        // parameters; the item is not attached to it here but added to the inner
                        // linear layout below.
                        LinearLayout item = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.wp_msg_view_attachments_list_item, attachmentsScrollView, false);
                        item.getLayoutParams().width = itemWidth;
                        TextView label = (TextView) item.findViewById(R.id.wp_view_attachments_label);
                        label.setText(attachment.getLabel());
                        ImageView thumbnailImage = (ImageView) item.findViewById(R.id.wp_view_attachments_thumbnail);
                        // Images and videos use their thumbnail when one loads, and otherwise a
                        // placeholder of the matching kind. PDFs get a PDF icon, UNKNOWN gets the
                        // unsupported icon, and any other type keeps the layout's own image.
                        switch (attachment.getType())
                        {
                            case IMAGE:
                            case VIDEO:
                            {
                                Bitmap thumbnail = attachment.loadThumbnail(getContext());
                                if (thumbnail != null)
                                {
                                    thumbnailImage.setImageBitmap(thumbnail);
                                }
                                else if (attachment.getType() == Attachment.AttachmentType.VIDEO)
                                {
                                    thumbnailImage.setImageResource(R.drawable.wp_no_thumbnail_video);
                                }
                                else
                                {
                                    thumbnailImage.setImageResource(R.drawable.wp_no_thumbnail_image);
                                }

                                break;
                            }
                            case PDF:
                            {
                                thumbnailImage.setImageResource(R.drawable.wp_pdf_icon);
                                break;
                            }
                            case UNKNOWN:
                            {
                                thumbnailImage.setImageResource(R.drawable.wp_unsupported_attachment);
                                break;
                            }
                            default:
                            {
                                // Leave the thumbnail as it is
                            }
                        }
                        item.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // Opening the attachment is left to AttachmentHandler with the
                                // current activity.
                                AttachmentHandler.openAttachment(attachment, getActivity());
                            }
                        });
                        attachmentsListLayout.addView(item);
                    }
                    attachmentsScrollView.setVisibility(View.VISIBLE);
                    // The strip fades in from fully transparent to opaque over 500 milliseconds.
                    AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
                    alpha.setDuration(500);
                    attachmentsListLayout.startAnimation(alpha);
                }

                @Override
                public void onAttachmentsError(ServiceResult error)
                {
                    String errorMessage;
                    // Choose a helpful message for the failure.
                    if (isH2g && !StringUtils.isNullOrEmpty(message.getOrganization().getOrganizationName()))
                    {
                        // A message naming the external organization.
                        errorMessage = getString(R.string.wp_message_body_attachments_failed_h2g, message.getOrganization().getOrganizationName());
                    }
                    else if (error.getError() instanceof OutOfMemoryError)
                    {
                        errorMessage = getString(R.string.wp_message_body_attachments_failed_out_of_memory, Session.getBrandName());
                    }
                    else
                    {
                        // A generic message
                        errorMessage = getString(R.string.wp_message_body_attachments_failed, Session.getBrandName());
                    }
                    attachmentsText.setText(errorMessage);
                    // The label stays visible with the error text in the server's quaternary
                    // color, and the progress bar is hidden but keeps its space.
                    attachmentsText.setTextColor(Session.getServerQuaternaryColor());
                    attachmentsProgressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Delete the given message.
     */
    protected abstract void deleteMessage(Message message);

    /**
     * Called after the message has been bound to the view.
     */
    protected void onMessageBound() {
    }
}
