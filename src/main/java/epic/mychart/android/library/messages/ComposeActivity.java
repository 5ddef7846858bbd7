/*
 * Lets the patient write and send a message: medical advice to a loaded provider or pool, customer
 * service on a topic, or a reply to the sender of an opened message. Static factories build the
 * intents, and readIntent turns their extras into fields before the base screen starts. loadData
 * then runs one request chain per kind (settings or topics, then viewers, or viewers alone for a
 * reply) that fills the retained ComposeData and ends in displayData. Sending validates the form,
 * may first ask the server whether a reply is still taken, then posts an XML request built from
 * the pickers, text fields and chosen viewers.
 */
package epic.mychart.android.library.messages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IMessageComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.general.IWPProvider;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customviews.ChoicePicker;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.testresults.TestResultDetail;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The screen for writing a new message: a medical advice message to a provider or pool, a customer
 * service message on a topic, or a reply to a message from the inbox. Once the message is sent, the
 * message lists are told through a local broadcast, and the screen closes.
 */
public class ComposeActivity extends TitledMyChartActivity implements ViewerSelectionDialog.OnViewersSelectedListener
{
    /**
     * The local broadcast sent once a message has been sent; the message lists reload on it.
     */
    public static final String ACTION_MESSAGE_SENT = "epic.mychart.android.library.messages.ComposeActivity#MESSAGE_SENT";

    /**
     * The result extra that tells the message screen that the server no longer takes a reply to
     * the original message, so its reply button is turned off.
     */
    private static final String EXTRA_SHOULD_DISABLE_REPLY = "epic.mychart.android.library.messages.MessageFragment#ExtraShouldDisableReply";

    // Intent extras. The reply extras are the ones that the message screen fills in.
    private static final String EXTRA_MESSAGE_TYPE = "extras_messagetype";
    /**
     * Holds an int screen code, FROM_MESSAGE or FROM_TEST_RESULT; it reads as 0 when absent, which
     * isReply treats as not a reply.
     */
    private static final String EXTRA_FROM_ACTIVITY = "fromActivity";
    private static final String EXTRA_ORIGINAL_BODY = "extras_body";
    /**
     * A serializable ArrayList; readIntent keeps only its MessageRecipient entries, and the first
     * of them is matched against the loaded recipients.
     */
    private static final String EXTRA_PROVIDERS = "extras_providers";
    private static final String EXTRA_TO_NAME = "extras_to_name";
    private static final String EXTRA_SUBJECT = "extras_subject";
    private static final String EXTRA_DATE_SENT = "extras_datesent";
    private static final String EXTRA_ORIGINAL_ID = "extras_original";
    /**
     * Viewers picked by the opening screen; a missing or empty list lets bindViewers default to
     * every displayable viewer.
     */
    private static final String EXTRA_VIEWERS = "extras_viewers";
    private static final String EXTRA_ORGANIZATION = "extras_msgOrganization";
    /**
     * When set and non-empty, these wpr values win over the ones in the viewers response (see
     * getUserWpr and getPatientWpr).
     */
    private static final String EXTRA_USER_WPR = "extras_viewers_userwpr";
    private static final String EXTRA_PATIENT_WPR = "extras_viewers_patientwpr";
    private static final String EXTRA_ORIGINAL_MESSAGE_TYPE = "extras_original_message_type";
    /**
     * Starting body text; setupViews applies it only while the body field is still empty.
     */
    private static final String EXTRA_MESSAGE_TEXT = "extras_message_text";
    /**
     * Topic id from a message info; displayData picks the matching loaded topic unless a saved
     * pick exists.
     */
    private static final String EXTRA_TOPIC_ID = "extras_topic_id";

    /**
     * The screen that opened the compose screen, in the {@link #EXTRA_FROM_ACTIVITY} extra: 1 is the
     * message screen (a reply), 2 a test result.
     */
    private static final int FROM_MESSAGE = 1;
    /**
     * Set by createTestResultIntent; since isReply checks only FROM_MESSAGE, a test result message
     * is composed as a new medical advice message.
     */
    private static final int FROM_TEST_RESULT = 2;

    // Saved state keys.
    private static final String STATE_RECIPIENT = "ComposeActivity#recipient";
    /**
     * Each index is saved from the picker's selected index and read back with -1 as the default,
     * so a missing key means no pick.
     */
    private static final String STATE_SUBJECT = "ComposeActivity#subject";
    private static final String STATE_TOPIC = "ComposeActivity#topic";
    /**
     * The viewer picks are saved as a parcelable list, apart from the retained data, so they come
     * back when the screen is recreated.
     */
    private static final String STATE_VIEWERS = "ComposeActivity#viewers";

    //region Factory methods

    /**
     * Whether the current patient may send medical advice messages to a provider.
     */
    public static boolean isMedicalAdviceEnabled()
    {
        // The factories below do not check this flag themselves.
        return Session.hasCurrentFlag("MEDICALADVICE");
    }

    /**
     * Creates an intent for writing a new message of the given type.
     */
    public static Intent createIntent(Context context, Message.MessageType messageType)
    {
        // Passing null keeps EXTRA_ORGANIZATION out of the intent, so getOrganization later builds
        // the patient's own organization.
        return createIntent(context, messageType, null);
    }

    /**
     * Creates an intent for writing a new message of the given type to the given organization; a
     * null organization sends it to the patient's own organization.
     */
    public static Intent createIntent(Context context, Message.MessageType messageType, OrganizationInfo organization)
    {
        Intent intent = new Intent(context, ComposeActivity.class);
        // Stored as a string; readIntent turns it back with valueOf.
        intent.putExtra(EXTRA_MESSAGE_TYPE, messageType.toString());
        if (organization != null)
        {
            intent.putExtra(EXTRA_ORGANIZATION, organization);
        }
        return intent;
    }

    /**
     * Creates an intent for writing a medical advice message to the given provider.
     */
    public static Intent createProviderIntent(Context context, IWPProvider provider)
    {
        return createProviderIntent(context, provider, null);
    }

    /**
     * Creates an intent for writing a medical advice message to the given provider of the given
     * organization. The provider is picked as the recipient once the recipients are loaded.
     */
    public static Intent createProviderIntent(Context context, IWPProvider provider, OrganizationInfo organization)
    {
        Intent intent = createIntent(context, Message.MessageType.kMessageTypeMedicalAdvice, organization);
        ArrayList<MessageRecipient> providers = new ArrayList<>(1);
        // Wrapping the provider as a ProviderRecipient inside a MessageRecipient gives the list
        // the one type that readIntent keeps; its provider id is what indexOfPresetRecipient
        // matches first.
        providers.add(new MessageRecipient(new ProviderRecipient(provider)));
        intent.putExtra(EXTRA_PROVIDERS, providers);
        return intent;
    }

    /**
     * Creates an intent for writing a medical advice message about a test result, to the providers
     * that may be asked about it.
     */
    public static Intent createTestResultIntent(Context context, TestResultDetail testResultDetail)
    {
        // The test result's organization decides which settings are loaded, because
        // organizationParams and the send request read it.
        Intent intent = createIntent(context, Message.MessageType.kMessageTypeMedicalAdvice, testResultDetail.getOrganization());
        intent.putExtra(EXTRA_FROM_ACTIVITY, FROM_TEST_RESULT);
        intent.putExtra(EXTRA_SUBJECT, testResultDetail.getOrderName());
        if (testResultDetail.getRecipients() != null && testResultDetail.getRecipients().hasObjects())
        {
            // Copied into an ArrayList so putExtra can store it as serializable; a null or empty
            // recipient set leaves the extra out, so no recipient is preset.
            intent.putExtra(EXTRA_PROVIDERS, new ArrayList<>(testResultDetail.getRecipients().getObjects()));
        }
        return intent;
    }

    /**
     * Creates an intent for writing a medical advice message about education material.
     *
     * @param subject      The subject the message starts with.
     * @param messageText  The text the message starts with.
     * @param fromActivity The code of the screen that opens the compose screen.
     */
    public static Intent createEducationIntent(Context context, String subject, String messageText, int fromActivity)
    {
        // No organization is passed, so the message goes to the patient's own organization.
        Intent intent = createIntent(context, Message.MessageType.kMessageTypeMedicalAdvice);
        // The caller's code is stored as is; passing FROM_MESSAGE would make the screen act as a
        // reply.
        intent.putExtra(EXTRA_FROM_ACTIVITY, fromActivity);
        intent.putExtra(EXTRA_SUBJECT, subject);
        intent.putExtra(EXTRA_MESSAGE_TEXT, messageText);
        return intent;
    }

    /**
     * Creates an intent for writing a customer service message filled in from a message info: the
     * Base64 text of a JSON object with the optional members TopicId, Subject and Body.
     *
     * @return The intent, or null when the message info cannot be read.
     */
    public static Intent makeIntentFromMessageInfo(Context context, String rawMessageInfo)
    {
        JsonObject messageInfo;
        try
        {
            // Base64.decode throws IllegalArgumentException on malformed input and the parser
            // throws JsonParseException on bad JSON; both end in the null return below.
            String json = new String(Base64.decode(rawMessageInfo, Base64.DEFAULT), StandardCharsets.UTF_8);
            JsonElement element = JsonParser.parseString(json);
            // Valid JSON that is not an object, such as an array or a bare string, is refused too.
            if (!element.isJsonObject())
            {
                return null;
            }
            messageInfo = element.getAsJsonObject();
        }
        catch (IllegalArgumentException | JsonParseException e)
        {
            return null;
        }

        // Intents built this way are always customer service messages, so the topic id selects
        // among the loaded topics.
        Intent intent = createIntent(context, Message.MessageType.kMessageTypeCustomerService);
        putJsonExtra(intent, EXTRA_TOPIC_ID, messageInfo, "TopicId");
        putJsonExtra(intent, EXTRA_SUBJECT, messageInfo, "Subject");
        putJsonExtra(intent, EXTRA_MESSAGE_TEXT, messageInfo, "Body");
        return intent;
    }

    private static void putJsonExtra(Intent intent, String extra, JsonObject json, String member)
    {
        JsonElement value = json.get(member);
        // Only primitive members are copied; getAsString turns a number such as 42 into the text
        // 42, while a JSON null, array or object leaves the extra unset.
        if (value != null && value.isJsonPrimitive())
        {
            intent.putExtra(extra, value.getAsString());
        }
    }

    //endregion

    //region Fields

    private Message.MessageType messageType;
    /**
     * Null until getOrganization fills it with the patient's own organization.
     */
    private OrganizationInfo organization;
    private int fromActivity;

    // Reply details.
    private String originalMessageId;
    /**
     * Sent back as OriginalMessageType in a reply request; 0 when the intent lacks it.
     */
    private int originalMessageType;
    private String userWpr;
    private String patientWpr;

    /**
     * The recipients named by the screen that opened this one; for a reply, the sender of the
     * original message.
     */
    private ArrayList<MessageRecipient> presetRecipients = new ArrayList<>();

    // Loaded data, kept over a configuration change.
    private ComposeData data = new ComposeData();
    /**
     * True from loadData until onDataLoaded or onLoadFailed clears it; isLoadingData reports it.
     */
    private boolean loading;

    // The picks, restored from the saved state once the data is shown.
    private int savedRecipientIndex = -1;
    /**
     * -1 means no pick was saved for that picker.
     */
    private int savedSubjectIndex = -1;
    private int savedTopicIndex = -1;

    /**
     * Filled from the intent by readIntent, then replaced whole by restoreState, bindViewers and
     * onViewersSelected.
     */
    private ArrayList<MessageViewer> selectedViewers = new ArrayList<>();

    // Views.
    private TextView headerView;
    private View recipientRow;
    private RecipientSelector recipientSelector;
    private ChoicePicker<Category> subjectPicker;
    private ChoicePicker<CustomerServiceTopic> topicPicker;
    private EditText subjectEdit;
    private TextView viewersView;
    private EditText bodyEdit;
    private View sendButton;

    //endregion

    //region Life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The intent is read first so messageType and the reply fields are already set when the
        // base class's start-up runs.
        readIntent(getIntent());
        super.onCreate(savedInstanceState);
    }

    private void readIntent(Intent intent)
    {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        // A missing type means medical advice; a name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        messageType = type == null ? Message.MessageType.kMessageTypeMedicalAdvice : Message.MessageType.valueOf(type);
        // Null when the extra is absent, which getOrganization later replaces with a default.
        organization = intent.getParcelableExtra(EXTRA_ORGANIZATION);
        fromActivity = intent.getIntExtra(EXTRA_FROM_ACTIVITY, 0);
        originalMessageId = intent.getStringExtra(EXTRA_ORIGINAL_ID);
        originalMessageType = intent.getIntExtra(EXTRA_ORIGINAL_MESSAGE_TYPE, 0);
        userWpr = intent.getStringExtra(EXTRA_USER_WPR);
        patientWpr = intent.getStringExtra(EXTRA_PATIENT_WPR);

        // The providers list may hold any kind of message person; only recipients can be sent to.
        ArrayList<?> providers = (ArrayList<?>) intent.getSerializableExtra(EXTRA_PROVIDERS);
        if (providers != null)
        {
            for (Object provider : providers)
            {
                if (provider instanceof MessageRecipient)
                {
                    presetRecipients.add((MessageRecipient) provider);
                }
            }
        }
        // Entries that are not MessageViewer are dropped, as non-recipients are for the providers
        // list.
        ArrayList<?> viewers = (ArrayList<?>) intent.getSerializableExtra(EXTRA_VIEWERS);
        if (viewers != null)
        {
            for (Object viewer : viewers)
            {
                if (viewer instanceof MessageViewer)
                {
                    selectedViewers.add((MessageViewer) viewer);
                }
            }
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_msg_compose;
    }

    @Override
    protected boolean restoreRetainedData(Object retained)
    {
        // The retained object is used only when it is a ComposeData, so loaded lists survive a
        // configuration change without a new request.
        if (retained instanceof ComposeData)
        {
            data = (ComposeData) retained;
            return true;
        }
        return false;
    }

    @Override
    protected Object getRetainedData()
    {
        // Handing back the same ComposeData lets the recreated screen reuse the recipients,
        // subjects, topics and viewers already loaded.
        return data;
    }

    @Override
    protected void saveState(Bundle outState)
    {
        // The pickers are null until setupViews runs, so only those that exist are saved.
        if (recipientSelector != null)
        {
            outState.putInt(STATE_RECIPIENT, recipientSelector.getSelectedIndex());
        }
        if (subjectPicker != null)
        {
            outState.putInt(STATE_SUBJECT, subjectPicker.getSelectedIndex());
        }
        if (topicPicker != null)
        {
            outState.putInt(STATE_TOPIC, topicPicker.getSelectedIndex());
        }
        outState.putParcelableArrayList(STATE_VIEWERS, selectedViewers);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        savedRecipientIndex = savedInstanceState.getInt(STATE_RECIPIENT, -1);
        savedSubjectIndex = savedInstanceState.getInt(STATE_SUBJECT, -1);
        savedTopicIndex = savedInstanceState.getInt(STATE_TOPIC, -1);
        ArrayList<MessageViewer> viewers = savedInstanceState.getParcelableArrayList(STATE_VIEWERS);
        if (viewers != null)
        {
            // A missing list keeps the viewers read from the intent.
            selectedViewers = viewers;
        }
    }

    @Override
    protected void setupViews()
    {
        if (messageType == Message.MessageType.kMessageTypeCustomerService)
        {
            setTitle(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.CustSvcTitle));
        }
        else
        {
            setTitle(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.MedAdviceTitle));
        }

        findViewById(R.id.wp_compose_root).setBackgroundColor(Session.getServerSenaryColor());
        headerView = findViewById(R.id.wp_compose_header);
        recipientRow = findViewById(R.id.wp_compose_recipient_row);
        TextView recipientView = findViewById(R.id.wp_compose_recipient);
        ProviderImageView recipientImage = findViewById(R.id.wp_compose_recipient_image);
        TextView subjectPickerView = findViewById(R.id.wp_compose_subject_picker);
        TextView topicView = findViewById(R.id.wp_compose_topic);
        subjectEdit = findViewById(R.id.wp_compose_subject);
        viewersView = findViewById(R.id.wp_compose_viewers);
        bodyEdit = findViewById(R.id.wp_compose_body);
        sendButton = findViewById(R.id.wp_compose_send);

        // Each picker wraps its text view and is opened by a click on its row through
        // ViewClickListener.
        recipientSelector = new RecipientSelector(recipientView, R.string.wp_compose_selectrecipient, recipientImage);
        recipientRow.setOnClickListener(new ViewClickListener(this, recipientSelector));
        // The anonymous subclass shows each Category by its name; the topic picker keeps the
        // default item text.
        subjectPicker = new ChoicePicker<Category>(subjectPickerView, R.string.wp_compose_selectsubject)
        {
            @Override
            protected String getItemText(int index)
            {
                return items.get(index).getName();
            }
        };
        subjectPickerView.setOnClickListener(new ViewClickListener(this, subjectPicker));
        topicPicker = new ChoicePicker<>(topicView, R.string.wp_compose_selecttopic);
        topicView.setOnClickListener(new ViewClickListener(this, topicPicker));
        viewersView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showViewerSelection();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSendClicked();
            }
        });

        // Prefill only goes into empty fields, so text already in the subject or body is kept.
        Intent intent = getIntent();
        String subject = intent.getStringExtra(EXTRA_SUBJECT);
        if (isReply() && !StringUtils.isNullOrEmpty(subject))
        {
            // A reply keeps the subject of the original message.
            subjectEdit.setText(getString(R.string.wp_compose_replysubject, subject));
            subjectEdit.setEnabled(false);
        }
        else if (subject != null && subjectEdit.getText().length() == 0)
        {
            subjectEdit.setText(subject);
        }
        String messageText = intent.getStringExtra(EXTRA_MESSAGE_TEXT);
        if (messageText != null && bodyEdit.getText().length() == 0)
        {
            bodyEdit.setText(messageText);
        }

        if (isReply())
        {
            // The original message panel is shown only for replies, with the addressee name and
            // date sent formatted into its header.
            findViewById(R.id.wp_compose_original).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.wp_compose_original_header)).setText(getString(R.string.wp_compose_originalheader,
                    intent.getStringExtra(EXTRA_TO_NAME), intent.getStringExtra(EXTRA_DATE_SENT)));
            ((TextView) findViewById(R.id.wp_compose_original_body)).setText(intent.getStringExtra(EXTRA_ORIGINAL_BODY));
        }
    }

    @Override
    protected void loadData()
    {
        // Set before any request starts; every chain ends in onDataLoaded or onLoadFailed, which
        // clear it.
        loading = true;
        // A reply loads no settings or topics, only viewers; its recipient comes from the intent.
        if (isReply())
        {
            loadViewers();
        }
        else if (messageType == Message.MessageType.kMessageTypeCustomerService)
        {
            loadTopics();
        }
        else
        {
            loadMedicalAdviceSettings();
        }
    }

    @Override
    protected boolean isDataLoaded()
    {
        return data.loaded;
    }

    @Override
    protected boolean isLoadingData()
    {
        return loading;
    }

    @Override
    protected void displayData()
    {
        // An empty header leaves the header view untouched.
        if (!StringUtils.isNullOrEmpty(data.header))
        {
            headerView.setText(data.header);
            headerView.setVisibility(View.VISIBLE);
        }

        if (isReply())
        {
            // A reply goes back to the sender of the original message.
            recipientRow.setVisibility(View.VISIBLE);
            recipientSelector.setItems(presetRecipients);
            recipientSelector.select(0);
            // The row is turned off so the recipient of a reply can't be changed.
            recipientRow.setEnabled(false);
        }
        else if (messageType == Message.MessageType.kMessageTypeCustomerService)
        {
            topicPicker.getTextView().setVisibility(View.VISIBLE);
            topicPicker.setItems(data.topics);
            // A saved pick wins over the intent's topic id; with neither, indexOfTopic returns -1.
            topicPicker.select(savedTopicIndex >= 0 ? savedTopicIndex : indexOfTopic(getIntent().getStringExtra(EXTRA_TOPIC_ID)));
        }
        else
        {
            recipientRow.setVisibility(View.VISIBLE);
            recipientSelector.setItems(data.recipients);
            // The same order for recipients: the saved index first, then the loaded recipient that
            // matches the first preset.
            recipientSelector.select(savedRecipientIndex >= 0 ? savedRecipientIndex : indexOfPresetRecipient());
            // The subject picker is shown only when subjects were loaded; otherwise the subject is
            // typed into subjectEdit.
            if (data.subjects.size() > 0)
            {
                subjectPicker.getTextView().setVisibility(View.VISIBLE);
                subjectPicker.setItems(data.subjects);
                subjectPicker.select(savedSubjectIndex);
            }
        }

        // Runs for every kind of message, since each load chain passes through loadViewers.
        bindViewers();
    }

    //endregion

    //region Loading

    private void loadMedicalAdviceSettings()
    {
        ServiceTask<MessageSettingsParser> task = new ServiceTask<>(this, new ServiceCallback<MessageSettingsParser>()
        {
            @Override
            public void onSuccess(MessageSettingsParser result)
            {
                // The server's header is used when it is non-empty, else the branded default.
                data.header = StringUtils.isNullOrEmpty(result.getMedicalAdviceHeader())
                        ? BrandingStrings.getString(ComposeActivity.this, BrandingStrings.BrandingStringType.MedicalAdviceHeader)
                        : result.getMedicalAdviceHeader();
                // Providers come first, then pools; the selector's indices follow this order,
                // which getSelectedRecipient relies on when it indexes data.recipients.
                ArrayList<MessageRecipient> recipients = new ArrayList<>(result.getSettings().getProviders());
                recipients.addAll(result.getSettings().getPools());
                for (MessageRecipient recipient : recipients)
                {
                    // Display names are settled before the list is stored, so the selector shows
                    // them from the start.
                    recipient.updateDisplayName(ComposeActivity.this);
                }
                data.recipients = recipients;
                data.subjects = result.getSettings().getSubjects();
                // The chain goes on to the viewers; onDataLoaded is reached only from there.
                loadViewers();
            }

            @Override
            public void onFailure(ServiceResult result)
            {
                onLoadFailed(result);
            }
        });
        task.setService(ServiceTask.ServiceVersion.MyChart_2012_Service);
        // The reply is parsed from its MedicalAdviceSettingsResponse element; organizationParams
        // adds the organization segments when the organization has an id.
        task.getObject("messages/medicalAdviceSettings", organizationParams(), MessageSettingsParser.class, "MedicalAdviceSettingsResponse");
    }

    private void loadTopics()
    {
        ServiceTask<TopicListParser> task = new ServiceTask<>(this, new ServiceCallback<TopicListParser>()
        {
            @Override
            public void onSuccess(TopicListParser result)
            {
                // Customer service always uses the branded header; the topics response carries
                // none.
                data.header = BrandingStrings.getString(ComposeActivity.this, BrandingStrings.BrandingStringType.CustomerServiceHeader);
                data.topics = result.getTopics();
                loadViewers();
            }

            @Override
            public void onFailure(ServiceResult result)
            {
                onLoadFailed(result);
            }
        });
        task.setService(ServiceTask.ServiceVersion.MyChart_2012_Service);
        task.getObject("messages/customerServiceTopics", organizationParams(), TopicListParser.class, "CustomerServiceTopicsResponse");
    }

    /**
     * Loads who else can see the new message, when the server shows message viewers; then the
     * data is shown.
     */
    private void loadViewers()
    {
        // Without the MESSAGE_VIEWERS feature, viewersResponse stays null, so bindViewers hides
        // the viewers row and the request leaves out Viewers.
        if (!Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.MESSAGE_VIEWERS))
        {
            onDataLoaded();
            return;
        }
        MessageHelper.fetchMessageViewers(getSecurityPoint(), new MessageHelper.MessageViewersListener()
        {
            @Override
            public void onViewersLoaded(GetMessageViewersResponse result)
            {
                data.viewersResponse = result;
                onDataLoaded();
            }

            @Override
            public void onViewersError(ServiceResult errorResult)
            {
                // The message can still be sent without the viewers list.
                onDataLoaded();
            }
        }, getOrganization());
    }

    private void onDataLoaded()
    {
        // Both flags change before the isFinishing check, so the retained data counts as loaded
        // even for a screen that is closing.
        loading = false;
        data.loaded = true;
        // A closing screen skips the view updates.
        if (!isFinishing())
        {
            displayData();
        }
    }

    private void onLoadFailed(ServiceResult result)
    {
        loading = false;
        // Load failures pass true, while send and reply-check failures below pass false.
        handleServiceError(result, true);
    }

    /**
     * The organization path segments of a settings request; none for the patient's own
     * organization, which has no id (a null segment can't be sent).
     */
    private String[] organizationParams()
    {
        OrganizationInfo org = getOrganization();
        // For the default organization from getOrganization the id is empty, so no segments are
        // sent; an organization with id X that is not external gives the segments X and false.
        if (StringUtils.isNullOrEmpty(org.getOrganizationId()))
        {
            return null;
        }
        return new String[] { org.getOrganizationId(), String.valueOf(org.isExternal()) };
    }

    //endregion

    //region Viewers

    private void bindViewers()
    {
        GetMessageViewersResponse response = data.viewersResponse;
        if (response == null)
        {
            viewersView.setVisibility(View.GONE);
            return;
        }
        ArrayList<MessageViewer> displayable = getDisplayableViewers(response);
        // The filter can leave nothing to show, which hides the row as well.
        if (displayable.isEmpty())
        {
            viewersView.setVisibility(View.GONE);
            return;
        }
        // An empty pick, whether never made or restored empty, becomes every displayable viewer.
        if (selectedViewers.isEmpty())
        {
            // Everyone who can see the record sees the message unless the patient picks otherwise.
            selectedViewers = new ArrayList<>(displayable);
        }
        viewersView.setText(getString(R.string.wp_message_body_viewers_section, MessageUtils.buildViewersText(this, selectedViewers)));
        viewersView.setVisibility(View.VISIBLE);
    }

    private ArrayList<MessageViewer> getDisplayableViewers(GetMessageViewersResponse response)
    {
        // The filter uses the response's viewer and confidentiality settings plus the user and
        // patient wpr, which may come from the intent.
        return AttachmentHandler.getMessageViewers(this, response.getViewers(), response.getViewerSetting(),
                response.getConfidentialitySetting(), getUserWpr(response), getPatientWpr(response));
    }

    private void showViewerSelection()
    {
        GetMessageViewersResponse response = data.viewersResponse;
        if (response == null)
        {
            // Nothing to pick from when the viewers were not loaded.
            return;
        }
        // The dialog gets the displayable viewers and the current picks, and answers through
        // onViewersSelected because this screen is its listener.
        ViewerSelectionDialog.newInstance(getDisplayableViewers(response), selectedViewers, response.getConfidentialitySetting())
                .show(getFragmentManager(), "ComposeActivity#viewers");
    }

    @Override
    public void onViewersSelected(ArrayList<MessageViewer> viewers)
    {
        // Unlike bindViewers, an empty pick is kept as is here and only the text is updated.
        selectedViewers = viewers;
        viewersView.setText(getString(R.string.wp_message_body_viewers_section, MessageUtils.buildViewersText(this, selectedViewers)));
    }

    private String getUserWpr(GetMessageViewersResponse response)
    {
        // The intent's value wins when non-empty, else the response's.
        return StringUtils.isNullOrEmpty(userWpr) ? response.getUserWpr() : userWpr;
    }

    private String getPatientWpr(GetMessageViewersResponse response)
    {
        return StringUtils.isNullOrEmpty(patientWpr) ? response.getPatientWpr() : patientWpr;
    }

    //endregion

    //region Sending

    private void onSendClicked()
    {
        if (!validate())
        {
            return;
        }
        // The check runs only for replies and only when the CheckMessageReply flag is on;
        // otherwise the message goes straight to sendMessage.
        if (isReply() && Session.hasFeature2015(AuthenticateResponse.MobileFlags.CheckMessageReply))
        {
            // The server may have stopped taking replies since the message was opened.
            sendButton.setEnabled(false);
            // The send button stays off while the check runs, so another tap can't start a second
            // check; allowed and error outcomes turn it back on.
            MessageHelper.checkMessageReply(originalMessageId, getOrganization(), new MessageHelper.ReplyCheckListener()
            {
                @Override
                public void onReplyAllowed(String response)
                {
                    sendButton.setEnabled(true);
                    sendMessage();
                }

                @Override
                public void onReplyNotAllowed(String response)
                {
                    Intent result = new Intent();
                    result.putExtra(EXTRA_SHOULD_DISABLE_REPLY, true);
                    // The screen closes cancelled, with the disable-reply extra in the result for
                    // the calling screen.
                    setResult(Activity.RESULT_CANCELED, result);
                    Toast.makeText(ComposeActivity.this, R.string.wp_messagebody_cannotReplyGenericMessage, Toast.LENGTH_LONG).show();
                    finish();
                }

                @Override
                public void onReplyCheckError(ServiceResult result)
                {
                    sendButton.setEnabled(true);
                    handleServiceError(result, false);
                }
            });
        }
        else
        {
            sendMessage();
        }
    }

    /**
     * Checks that the message has what it needs, and shows on the form what is missing.
     */
    private boolean validate()
    {
        // Customer service needs a topic; every other kind, replies included, needs a recipient.
        if (messageType == Message.MessageType.kMessageTypeCustomerService)
        {
            if (topicPicker.getSelectedIndex() < 0)
            {
                Toast.makeText(this, R.string.wp_compose_notopic, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        else if (recipientSelector.getSelectedIndex() < 0)
        {
            Toast.makeText(this, R.string.wp_compose_norecipient, Toast.LENGTH_SHORT).show();
            return false;
        }
        // A subject picked from the list is enough even with the text field blank; whitespace
        // alone counts as blank.
        if (subjectEdit.getText().toString().trim().length() == 0 && subjectPicker.getSelectedIndex() < 0)
        {
            subjectEdit.setError(getString(R.string.wp_compose_nosubject));
            subjectEdit.requestFocus();
            return false;
        }
        // The body is checked after trimming, so a body of only spaces or line breaks is refused.
        if (bodyEdit.getText().toString().trim().length() == 0)
        {
            bodyEdit.setError(getString(R.string.wp_compose_nobody));
            bodyEdit.requestFocus();
            return false;
        }
        return true;
    }

    private void sendMessage()
    {
        String requestXml;
        try
        {
            // Building the XML can throw IOException; it is reported as a service error and
            // nothing is posted.
            requestXml = buildSendRequest();
        }
        catch (IOException e)
        {
            handleServiceError(new ServiceResult(e), false);
            return;
        }

        ServiceTask<String> task = new ServiceTask<>(this, getString(R.string.wp_compose_sending), new ServiceCallback<String>()
        {
            @Override
            public void onSuccess(String result)
            {
                onMessageSent();
            }

            @Override
            public void onFailure(ServiceResult result)
            {
                handleServiceError(result, false);
            }
        });
        task.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);
        // Posted to the 2017 service with the XML as the body, for the local user index.
        task.post("messages/send", requestXml, Session.getLocalUserIndex());
    }

    private void onMessageSent()
    {
        // The broadcast reaches local receivers only; then RESULT_OK goes to the caller and the
        // screen closes.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_MESSAGE_SENT));
        Toast.makeText(this, R.string.wp_compose_sent, Toast.LENGTH_SHORT).show();
        setResult(Activity.RESULT_OK);
        finish();
    }

    private String buildSendRequest() throws IOException
    {
        OrganizationInfo org = getOrganization();
        XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
        writer.startUtf8Document();
        writer.startElement("SendMessageRequest");
        // The type's numeric value is sent, not its name.
        writer.writeElement("MessageType", String.valueOf(messageType.getValue()));
        if (isReply())
        {
            writer.writeElement("OriginalMessageID", originalMessageId);
            writer.writeElement("OriginalMessageType", String.valueOf(originalMessageType));
        }
        if (messageType == Message.MessageType.kMessageTypeCustomerService)
        {
            // The index is in range here because validate required a picked topic.
            writer.writeElement("TopicID", data.topics.get(topicPicker.getSelectedIndex()).getTopicId());
        }
        else
        {
            // getSelectedRecipient reads presetRecipients for a reply and data.recipients
            // otherwise.
            writer.writeElement("RecipientID", getSelectedRecipient().getProviderId());
        }
        // A subject id is sent only when a subject was picked from the list; the typed subject is
        // sent either way.
        if (subjectPicker.getSelectedIndex() >= 0)
        {
            writer.writeElement("SubjectID", data.subjects.get(subjectPicker.getSelectedIndex()).getIdString());
        }
        // The subject is trimmed, while the body is sent as typed.
        writer.writeElement("Subject", subjectEdit.getText().toString().trim());
        writer.writeElement("Body", bodyEdit.getText().toString());
        // Viewers are sent only when the viewers response was loaded.
        if (data.viewersResponse != null)
        {
            writer.writeElement("Viewers", AttachmentHandler.buildViewersString(selectedViewers,
                    data.viewersResponse.getViewers(), getUserWpr(data.viewersResponse), getPatientWpr(data.viewersResponse)));
        }
        // Always written; for the default organization it carries whatever id the new
        // OrganizationInfo holds, with IsExternal false.
        writer.writeElement("OrganizationID", org.getOrganizationId());
        writer.writeElement("IsExternal", String.valueOf(org.isExternal()));
        writer.endElement("SendMessageRequest");
        writer.endDocument();
        return writer.toString();
    }

    //endregion

    //region Helpers

    /**
     * The picked recipient: for a reply the sender of the original message, else one of the
     * loaded recipients.
     */
    private MessageRecipient getSelectedRecipient()
    {
        List<MessageRecipient> recipients = isReply() ? presetRecipients : data.recipients;
        // validate keeps the index from being negative before any send.
        return recipients.get(recipientSelector.getSelectedIndex());
    }

    private boolean isReply()
    {
        // A message counts as a reply by its type or by having been opened from the message
        // screen.
        return messageType == Message.MessageType.kMessageTypeReply || fromActivity == FROM_MESSAGE;
    }

    /**
     * The organization the message goes to; the patient's own organization when none was given.
     */
    private OrganizationInfo getOrganization()
    {
        if (organization == null)
        {
            // Created once and kept, so later calls return the same default, marked not external.
            organization = new OrganizationInfo();
            organization.setExternal("false");
        }
        return organization;
    }

    /**
     * The security point of the message type, which the viewers request names.
     */
    private String getSecurityPoint()
    {
        // For example, a customer service message asks for CUSTOMERSERVICE viewers; medical advice
        // and replies ask for MEDICALADVICE.
        return messageType == Message.MessageType.kMessageTypeCustomerService ? "CUSTOMERSERVICE" : "MEDICALADVICE";
    }

    /**
     * The index of the loaded recipient that stands for the first preset recipient: the same
     * provider, or a list or pool that holds the provider; -1 when there is none.
     */
    private int indexOfPresetRecipient()
    {
        if (presetRecipients.isEmpty())
        {
            return -1;
        }
        // Only the first preset recipient is matched.
        MessageRecipient preset = presetRecipients.get(0);
        List<MessageRecipient> recipients = data.recipients;
        for (int i = 0; i < recipients.size(); i++)
        {
            // A preset without a provider id can't match by id, so the search moves on to the list
            // match.
            if (StringUtils.isNullOrEmpty(preset.getProviderId()))
            {
                break;
            }
            // With a preset id of P1 and loaded recipients [a pool, P1], this returns 1.
            if (preset.getProviderId().equals(recipients.get(i).getProviderId()))
            {
                return i;
            }
        }
        // Second pass: the first loaded recipient whose provider list holds the preset, as
        // matchesProviderList decides.
        for (int i = 0; i < recipients.size(); i++)
        {
            if (preset.matchesProviderList(recipients.get(i)))
            {
                return i;
            }
        }
        return -1;
    }

    private int indexOfTopic(String topicId)
    {
        // No topic id means no preset topic.
        if (topicId == null)
        {
            return -1;
        }
        for (int i = 0; i < data.topics.size(); i++)
        {
            if (topicId.equals(data.topics.get(i).getTopicId()))
            {
                return i;
            }
        }
        return -1;
    }

    //endregion

    /**
     * The loaded settings of the screen, kept over a configuration change.
     */
    private static class ComposeData
    {
        /**
         * Set by onDataLoaded; isDataLoaded reads it, so a retained instance that finished loading
         * is not loaded again.
         */
        boolean loaded;
        String header;
        ArrayList<MessageRecipient> recipients = new ArrayList<>();
        ArrayList<Category> subjects = new ArrayList<>();
        ArrayList<CustomerServiceTopic> topics = new ArrayList<>();
        /**
         * Null when the feature is off or the viewers request failed.
         */
        GetMessageViewersResponse viewersResponse;
    }

    /**
     * A provider of the app's API seen as a message recipient.
     */
    private static class ProviderRecipient implements IMessageComponentAPI.IMessageProvider
    {
        /**
         * Each getter hands the call to this provider, so the recipient reports what the provider
         * reports.
         */
        private final IWPProvider provider;

        ProviderRecipient(IWPProvider provider)
        {
            this.provider = provider;
        }

        @Override
        public String getId()
        {
            return provider.getId();
        }

        @Override
        public String getName()
        {
            return provider.getName();
        }

        @Override
        public Date getOutOfContactEndDate()
        {
            return provider.getOutOfContactEndDate();
        }

        @Override
        public String getPhotoUrl()
        {
            return provider.getPhotoUrl();
        }

        @Override
        public String getPcpType()
        {
            return provider.getPcpType();
        }

        @Override
        public boolean isPcp()
        {
            return provider.isPcp();
        }
    }
}
