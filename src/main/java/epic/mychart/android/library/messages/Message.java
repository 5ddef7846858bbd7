/*
 * Holds one message read from the server's XML and carries it between Android components as a
 * Parcel. parseXml walks the tags inside a wrapper element, maps each lowercased tag name to a
 * field, and hands nested From, To, MessageTask, MessageViewer, Attachment and orgInfo elements to
 * those types' own parseXml on the same parser. The Parcel constructor must read fields in exactly
 * the order writeToParcel writes them. setOrgInfo also pushes the organization into the sender,
 * and the ProviderImage methods take the image from the sender or the recipient depending on the
 * folder given to setFolder.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ProviderImage;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class represents a single Message, containing all of the information that Message will hold as well
 * as methods to retrieve the info and parse the given info.
 */
public class Message implements IParcelable, ProviderImage {

    /**
     * Gives a message built for parsing non-null defaults for the organization and both viewer
     * settings; every other field keeps its Java default or initializer until parseXml or a setter
     * fills it.
     */
    public Message(){
        orgInfo = new OrganizationInfo();
        messageViewerSetting = GetMessageViewersResponse.MessageViewerSetting.UNSPECIFIED;
        confidentialitySetting = GetMessageViewersResponse.ConfidentialitySetting.UNSPECIFIED;
    }


    /**
     * Rebuilds a Message from a Parcel written by writeToParcel. Every read must match the write
     * order and type, because a Parcel carries no field names and one misplaced read shifts every
     * later value.
     */
    public Message(Parcel in) {
        messageId = in.readString();
        contextId = in.readString();
        to = in.readParcelable(MessageRecipient.class.getClassLoader());
        from = in.readParcelable(MessageRecipient.class.getClassLoader());
        subject = in.readString();
        summary = in.readString();
        body = in.readString();
        htmlBody = in.readString();
        // A time of 0 is the marker writeToParcel uses for a null date, so a date exactly at the
        // epoch also comes back as null.
        long time = in.readLong();
        if (time != 0)
            date = new Date(time);
        else
            date = null;
        // The array length must equal the six booleans written, since readBooleanArray fills a
        // caller-supplied array and the Android implementation rejects a size mismatch.
        boolean[] booleans = new boolean[6];
        in.readBooleanArray(booleans);
        read = booleans[0];
        canBeReplied = booleans[1];
        allowAttachmentsForReply = booleans[2];
        hasIncompleteTask = booleans[3];
        hasAttachments = booleans[4];
        flagged = booleans[5];
        note = in.readString();
        //noinspection ConstantConditions
        noReplyReason = NoReplyReason.getEnum(in.readInt());

        //noinspection unchecked
        in.readList(viewers, MessageViewer.class.getClassLoader());
        // readList appends into the final lists, which are still empty here, in the same viewers,
        // tasks, attachments order that writeToParcel uses.
        in.readList(tasks, MessageTask.class.getClassLoader());
        in.readList(attachments, Attachment.class.getClassLoader());

        // A null type was written as 0, which matches no MessageType, so getEnum restores null.
        messageType = MessageType.getEnum(in.readInt());
        name = in.readString();
        orgInfo = in.readParcelable(OrganizationInfo.class.getClassLoader());

        // Fall back to a default organization if none was parcelled
        if (orgInfo == null){
            orgInfo = new OrganizationInfo();
            orgInfo.setExternal("false");
        }

        attachmentCount = in.readInt();
        // Both settings travel as the integers from getType and are turned back through the same
        // converters that parseXml uses.
        messageViewerSetting = GetMessageViewersResponse.MessageViewerSetting.toMessageViewerSetting(in.readInt());
        confidentialitySetting = GetMessageViewersResponse.ConfidentialitySetting.toConfidentialitySetting(in.readInt());
        userWpr = in.readString();
        patientWpr = in.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here is the contract for the Parcel constructor; a new field has to be
        // written and read at the same position in both. folder is not written, so an unparcelled
        // copy has a null folder.
        parcel.writeString(messageId);
        parcel.writeString(contextId);
        parcel.writeParcelable(to, flags);
        parcel.writeParcelable(from, flags);
        parcel.writeString(subject);
        parcel.writeString(summary);
        parcel.writeString(body);
        parcel.writeString(htmlBody);
        // A null date is written as 0 and read back as null.
        parcel.writeLong(date == null ? 0 : date.getTime());

        // The six flags go as one array whose index order must match the constructor's unpacking.
        boolean[] booleans = new boolean[6];
        booleans[0] = read;
        booleans[1] = canBeReplied;
        booleans[2] = allowAttachmentsForReply;
        booleans[3] = hasIncompleteTask;
        booleans[4] = hasAttachments;
        booleans[5] = flagged;
        parcel.writeBooleanArray(booleans);

        parcel.writeString(note);
        // A null reason is written as 0; since no NoReplyReason has the value 0, the constructor's
        // getEnum call turns it back into null.
        parcel.writeInt(noReplyReason == null ? 0 : noReplyReason.getValue());

        parcel.writeList(viewers);
        parcel.writeList(tasks);
        parcel.writeList(attachments);
        parcel.writeInt(messageType == null ? 0 : messageType.getValue());
        parcel.writeString(name);
        // A null organization is written as a null parcelable, and the constructor then replaces
        // it with a default organization.
        parcel.writeParcelable(orgInfo, flags);
        parcel.writeInt(attachmentCount);
        // These dereference without a null check, so both settings must be non-null before
        // parceling. Both constructors ensure that, and parseXml only ever replaces them with
        // converter results.
        parcel.writeInt(messageViewerSetting.getType());
        parcel.writeInt(confidentialitySetting.getType());
        parcel.writeString(userWpr);
        parcel.writeString(patientWpr);
    }

    /**
     * Lets Android rebuild Message objects, and arrays of them, from Parcels through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    //region fields for general message info
    private String messageId;
    private String contextId;
    private MessageRecipient to;
    private MessageRecipient from;
    private String subject;
    private String summary;
    private String body;
    private String htmlBody;
    /**
     * Null until a date is set; it crosses a Parcel as epoch milliseconds.
     */
    private Date date;
    private boolean read;
    private String note;
    /**
     * The field starts as Unspecified, but parceling or the NumberFormatException path can still
     * leave it null. parseXml resets null to Unspecified at the end.
     */
    private NoReplyReason noReplyReason = NoReplyReason.kNoReplyReasonUnspecified;
    //endregion



    //region "from" user preferences
    private boolean canBeReplied;
    private boolean allowAttachmentsForReply;
    private boolean hasIncompleteTask;
    private boolean hasAttachments;
    //endregion



    //region "to" recipient preferences
    private final List<MessageViewer> viewers = new ArrayList<>();
    //endregion



    //region collections for Attachments and Tasks
    private boolean flagged;
    /**
     * The list fields are final, so parsing, unparceling and setAttachments change their contents,
     * while getTasks, getAttachments and getViewers hand out the same live list objects.
     */
    private final List<MessageTask> tasks = new ArrayList<>();
    private final List<Attachment> attachments = new ArrayList<>();
    //endregion



    //region fields needed for compose view
    private String name;
    /**
     * Chooses whether the ProviderImage methods use the sender (INBOX) or the recipient; it is not
     * parcelled.
     */
    private MessageHelper.MessageFolder folder;
    private OrganizationInfo orgInfo;
    private GetMessageViewersResponse.MessageViewerSetting messageViewerSetting;
    private GetMessageViewersResponse.ConfidentialitySetting confidentialitySetting;
    /**
     * Both start empty rather than null and are replaced only by parseXml or the Parcel
     * constructor.
     */
    private String userWpr = "";
    private String patientWpr = "";
    private MessageType messageType;
    /**
     * Filled from the attachmentCount tag, separately from the attachments list; 0 when the tag is
     * missing or not a number.
     */
    private int attachmentCount;
    //endregion

    // region getters/setters
    //region setters for general message info
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setTo(MessageRecipient to) {
        this.to = to;
    }

    public MessageRecipient getTo() {
        return to;
    }

    public void setFrom(MessageRecipient from) {
        this.from = from;
    }

    public MessageRecipient getFrom() {
        return from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public void setHtmlBody(String htmlBody) {
        this.htmlBody = htmlBody;
    }

    public String getHtmlBody() {
        return htmlBody;
    }

    public void setDate(String date) {
        // Parses the server's date text with DateUtil.parseServer, the same parser
        // MessageRecipient uses for its out-of-contact date.
        this.date = DateUtil.parseServer(date);
    }

    public Date getDate() {
        return date;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return read;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }
    //endregion



    //region setters for "from" user's preferences
    NoReplyReason getNoReplyReason() {
        return noReplyReason;
    }

    private void setNoReplyReason(NoReplyReason noReplyReason) {
        this.noReplyReason = noReplyReason;
    }

    void setCanBeReplied(boolean canBeReplied) {
        this.canBeReplied = canBeReplied;
    }

    boolean canBeReplied() {
        return canBeReplied;
    }

    void setHasIncompleteTask(boolean hasIncompleteTask) {
        this.hasIncompleteTask = hasIncompleteTask;
    }

    boolean hasIncompleteTask() {
        return hasIncompleteTask;
    }

    private void setAllowAttachmentsForReply(boolean allowAttachmentsForReply) {
        this.allowAttachmentsForReply = allowAttachmentsForReply;
    }

    boolean allowAttachmentsForReply() {
        return allowAttachmentsForReply;
    }
    //endregion



    //region setters/getters for Attachments and Tasks
    private void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    // Set the collection of attachments directly
    void setAttachments(List<Attachment> attachments){
        // Clears and refills the existing final list instead of replacing it, so any reference
        // obtained from getAttachments sees the new contents.
        this.attachments.clear();
        this.attachments.addAll(attachments);
    }

    boolean hasAttachments() {
        return hasAttachments;
    }

    List<Attachment> getAttachments(){
        return attachments;
    }

    int getAttachmentCount(){
        return attachmentCount;
    }

    public List<MessageTask> getTasks(){
        return tasks;
    }
    //endregion



    public void setName(String name){
        this.name = name;
    }

    List<MessageViewer> getViewers(){
        return viewers;
    }

    /**
     * Set Organization and rebuild image cache key.
     */
    public void setOrgInfo(OrganizationInfo orgInfo){
        this.orgInfo = orgInfo;

        // Rebuild image cache key that now includes org id/hash information
        if (getFrom() != null){
            // Only a sender that is already set receives the organization, so if orgInfo is parsed
            // before the From element the sender keeps its own; the To recipient is never updated
            // here.
            getFrom().setOrgInfo(getOrganization());
        }

    }

    @Override
    public OrganizationInfo getOrganization() {
        return orgInfo;
    }

    void setFolder(MessageHelper.MessageFolder folder){
        this.folder = folder;
    }

    public GetMessageViewersResponse.MessageViewerSetting getMessageViewerSetting(){
        return messageViewerSetting;
    }

    // User's viewer line to be preselected
    public String getUserWpr(){
        return userWpr;
    }
    // Patient's viewer line to be preselected
    public String getPatientWpr(){
        return patientWpr;
    }

    //message type
    public MessageType getMessageType(){
        return messageType;
    }

    // endregion



    @Override
    public void parseXml(XmlPullParser xpp, String wrapper)
            throws XmlPullParserException, IOException {

        // Reads the events that follow the current one until XmlUtils.shouldContinueReading
        // reports the wrapper is done; only start tags are acted on, and all other events are
        // skipped.
        int event = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, event, wrapper)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names are first mapped to these local constants, then a second switch
                // dispatches on the constant. Matching ignores case because the name is lowercased
                // with Locale.US, so "ObjectID" and "objectid" both reach OBJECT_ID_TAG.
                final int NAME_TAG = 0, OBJECT_ID_TAG = 1, BODY_TAG = 2, HTML_BODY_TAG = 3,
                        DATE_TAG = 4, FROM_TAG = 5, HAS_ATTACHMENTS_TAG = 6,
                        HAS_INCOMPLETE_TASK_TAG = 7, READ_TAG = 8, SUBJECT_TAG = 9,
                        TO_TAG = 10, CAN_BE_REPLIED_TAG = 11, ALLOW_ATTACHMENTS_FOR_REPLY_TAG = 12,
                        NOTE_TAG = 13, NO_REPLY_REASON_TAG = 14, MESSAGE_TASK_TAG = 15,
                        MESSAGE_VIEWER_TAG = 16, ATTACHMENT_TAG = 17, ORGINFO = 18,
                        ATTACHMENT_COUNT = 19, SHOW_VIEWERS_SETTING = 20,
                        CONFIDENTIAL_MESSAGING_SETTING = 21, USER_WPR = 22, PATIENT_WPR = 23, MESSAGE_TYPE = 24;

                int xmlValue;
                String tagName = XmlUtils.getLocalName(xpp);
                switch (tagName.toLowerCase(Locale.US)) {
                    case "name":
                        xmlValue = NAME_TAG;
                        break;
                    case "objectid":
                        xmlValue = OBJECT_ID_TAG;
                        break;
                    case "body":
                        xmlValue = BODY_TAG;
                        break;
                    case "htmlbody":
                        xmlValue = HTML_BODY_TAG;
                        break;
                    case "date":
                        xmlValue = DATE_TAG;
                        break;
                    case "from":
                        xmlValue = FROM_TAG;
                        break;
                    case "hasattachments":
                        xmlValue = HAS_ATTACHMENTS_TAG;
                        break;
                    case "hasincompletetask":
                        xmlValue = HAS_INCOMPLETE_TASK_TAG;
                        break;
                    case "read":
                        xmlValue = READ_TAG;
                        break;
                    case "subject":
                        xmlValue = SUBJECT_TAG;
                        break;
                    case "to":
                        xmlValue = TO_TAG;
                        break;
                    case "canbereplied":
                        xmlValue = CAN_BE_REPLIED_TAG;
                        break;
                    case "allowattachmentsforreply":
                        xmlValue = ALLOW_ATTACHMENTS_FOR_REPLY_TAG;
                        break;
                    case "note":
                        xmlValue = NOTE_TAG;
                        break;
                    // The note_id tag carries the numeric no-reply reason, not note text.
                    case "note_id":
                        xmlValue = NO_REPLY_REASON_TAG;
                        break;
                    case "messagetask":
                        xmlValue = MESSAGE_TASK_TAG;
                        break;
                    case "messageviewer":
                        xmlValue = MESSAGE_VIEWER_TAG;
                        break;
                    case "attachment":
                        xmlValue = ATTACHMENT_TAG;
                        break;
                    case "orginfo":
                        xmlValue = ORGINFO;
                        break;
                    case "attachmentcount":
                        xmlValue = ATTACHMENT_COUNT;
                        break;
                    case "showviewerssetting":
                        xmlValue = SHOW_VIEWERS_SETTING;
                        break;
                    case "confidentialmessagingsetting":
                        xmlValue = CONFIDENTIAL_MESSAGING_SETTING;
                        break;
                    case "userwpr":
                        xmlValue = USER_WPR;
                        break;
                    case "patientwpr":
                        xmlValue = PATIENT_WPR;
                        break;
                    case "messagetype":
                        xmlValue = MESSAGE_TYPE;
                        break;
                    default:
                        // Unrecognized tags get -1, which no case below handles. The loop then
                        // continues with xpp.next(), so tags nested inside an unrecognized element
                        // are still matched on their own.
                        xmlValue = -1;
                        break;
                }

                MessageRecipient recipient;
                switch (xmlValue) {
                    case NAME_TAG:
                        setName(xpp.nextText());
                        break;
                    case OBJECT_ID_TAG:
                        setMessageId(xpp.nextText());
                        break;
                    case BODY_TAG:
                        String body = xpp.nextText();
                        // Carriage returns are stripped from the plain body only; the HTML body is
                        // stored as read.
                        setBody(TextHelper.removeCarriageReturns(body));
                        break;
                    case HTML_BODY_TAG:
                        setHtmlBody(xpp.nextText());
                        break;
                    case DATE_TAG:
                        setDate(xpp.nextText());
                        break;
                    case FROM_TAG:
                        recipient = new MessageRecipient();
                        // The recipient reads its child tags from this same parser, with "From" as
                        // the wrapper that ends its loop.
                        recipient.parseXml(xpp, "From");
                        setFrom(recipient);
                        break;
                    case HAS_ATTACHMENTS_TAG:
                        // Boolean.valueOf gives true only for the text "true" in any letter case;
                        // anything else, including an empty tag, gives false.
                        setHasAttachments(Boolean.valueOf(xpp.nextText()));
                        break;
                    case HAS_INCOMPLETE_TASK_TAG:
                        setHasIncompleteTask(Boolean.valueOf(xpp.nextText()));
                        break;
                    case READ_TAG:
                        setRead(Boolean.valueOf(xpp.nextText()));
                        break;
                    case SUBJECT_TAG:
                        setSubject(xpp.nextText());
                        break;
                    case TO_TAG:
                        recipient = new MessageRecipient();
                        recipient.parseXml(xpp, "To");
                        setTo(recipient);
                        break;
                    case CAN_BE_REPLIED_TAG:
                        setCanBeReplied(Boolean.valueOf(xpp.nextText()));
                        break;
                    case ALLOW_ATTACHMENTS_FOR_REPLY_TAG:
                        setAllowAttachmentsForReply(Boolean.valueOf(xpp.nextText()));
                        break;
                    case NOTE_TAG:
                        setNote(xpp.nextText());
                        break;
                    case NO_REPLY_REASON_TAG:
                        try {
                            // Example: "88" gives kNoReplyReasonAutomatedMessage. A number with no
                            // matching constant, such as "5", gives null, which the check after
                            // the loop turns into Unspecified. Text that is not a number, such as
                            // "x", throws NumberFormatException and goes to Unspecified directly.
                            setNoReplyReason(NoReplyReason.getEnum(Integer.valueOf(xpp.nextText())));
                        } catch (NumberFormatException e) {
                            setNoReplyReason(NoReplyReason.kNoReplyReasonUnspecified);
                        }
                        break;
                    case MESSAGE_TASK_TAG:
                        MessageTask task = new MessageTask();
                        task.parseXml(xpp, "MessageTask");
                        // Each MessageTask, MessageViewer or Attachment element appends to its
                        // list, and the lists are never cleared here, so parsing into the same
                        // Message twice keeps the earlier entries.
                        tasks.add(task);
                        break;
                    case MESSAGE_VIEWER_TAG:
                        MessageViewer viewer = new MessageViewer();
                        viewer.parseXml(xpp, "MessageViewer");
                        viewers.add(viewer);
                        break;
                    case ATTACHMENT_TAG:
                        Attachment attachment = new Attachment();
                        attachment.parseXml(xpp, "Attachment");
                        attachments.add(attachment);
                        break;
                    case ORGINFO:
                        OrganizationInfo orgInfo = new OrganizationInfo();
                        orgInfo.parseXml(xpp, "orgInfo");
                        // Going through setOrgInfo rather than assigning the field also updates
                        // the sender's organization.
                        setOrgInfo(orgInfo);
                        break;
                    case ATTACHMENT_COUNT:
                        try {
                            // A missing or non-numeric count falls back to 0.
                            this.attachmentCount = Integer.valueOf(xpp.nextText());
                        }catch (NumberFormatException e) {
                            this.attachmentCount = 0;
                        }
                        break;
                    case SHOW_VIEWERS_SETTING:
                        boolean messageViewerSettingBool = Boolean.parseBoolean(xpp.nextText());
                        // The true/false text becomes 1 or 0 for the converter the Parcel
                        // constructor also uses; Boolean.parseBoolean treats any text other than
                        // "true" in any letter case as false.
                        this.messageViewerSetting = GetMessageViewersResponse.MessageViewerSetting.toMessageViewerSetting(messageViewerSettingBool ? 1 : 0);
                        break;
                    case CONFIDENTIAL_MESSAGING_SETTING:
                        boolean confidentialSettingBool = Boolean.parseBoolean(xpp.nextText());
                        this.confidentialitySetting = GetMessageViewersResponse.ConfidentialitySetting.toConfidentialitySetting(confidentialSettingBool ? 1 : 0);
                        break;
                    case USER_WPR:
                        this.userWpr = xpp.nextText();
                        break;
                    case PATIENT_WPR:
                        this.patientWpr = xpp.nextText();
                        break;
                    case MESSAGE_TYPE:
                        try{
                            // A non-numeric value and a number with no MessageType constant both
                            // leave messageType null.
                            this.messageType = MessageType.getEnum(Integer.valueOf(xpp.nextText()));
                        } catch (NumberFormatException e){
                            this.messageType = null;
                        }
                        break;
                }
            }
            event = xpp.next();
        }

        // Need to ensure we have a valid reason
        if (this.getNoReplyReason() == null) {
            this.setNoReplyReason(NoReplyReason.kNoReplyReasonUnspecified);
        }
    }

    @Override
    public int hashCode() {
        // Produces 31 * 1 plus the id's hash code, so a null id always hashes to 31 and no other
        // field affects the result.
        final int prime = 31;
        int result = 1;
        result = prime * result + (messageId == null ? 0 : messageId.hashCode());
        return result;
    }

    /**
     * Equality rests on messageId alone, with two null ids counting as equal, which keeps equals
     * consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Message))
            return false;
        Message other = (Message) obj;
        if (messageId == null) {
            if (other.messageId != null)
                return false;
        }
        else if (!messageId.equals(other.messageId))
            return false;
        return true;
    }


    /**
     * Pairs each no-reply reason with its server integer id: Unspecified is -1 and the rest run
     * from 87 to 93, so the 0 that writeToParcel writes for null maps to no constant.
     */
    public enum NoReplyReason {
        kNoReplyReasonUnspecified(-1), kNoReplyReasonWebMessage(87), kNoReplyReasonAutomatedMessage(88),
        kNoReplyReasonMarkedNoReply(89), kNoReplyReasonExpired(90), kNoReplyReasonCrossDeployment(91),
        kNoReplyReasonClosedEncounter(92), kNoReplyReasonMaintenance(93);

        private final int id;
        NoReplyReason(int id) {
            this.id = id;
        }

        public int getValue(){
            return id;
        }

        /**
         * Scans every constant in turn and returns null for any id not listed; for example
         * getEnum(90) is kNoReplyReasonExpired, but getEnum(0) is null.
         */
        public static NoReplyReason getEnum(int value){
            for (NoReplyReason type : NoReplyReason.values()){
                if (type.getValue() == value){
                    return type;
                }
            }

            return null;
        }
    }


    /**
     * Pairs each message type with its server integer code. The codes skip 21, 23 and 24, and none
     * is 0, so the 0 that writeToParcel writes for a null type reads back as null.
     */
    public enum MessageType {

        kMessageTypeReply(-1), kMessageTypeMedicalAdvice(11),
        kMessageTypeAppointmentRequest(12), kMessageTypeAppointmentCancel(13),
        kMessageTypeCustomerService(14), kMessageTypeHMSchedule(15),
        kMessageTypeMedsRenewal(16), kMessageTypeDemographicsUpdate(17),
        kMessageTypeReferralRequest(18), kMessageTypeCreditCardPayment(19),
        kMessageTypePreferencesUpdate(20), kMessageTypeHistoryQuestionnaire(22),
        kMessageTypeEvisit(25);

        private MessageType(int value) {
            this._value = value;
        }

        private final int _value;

        public int getValue() {
            return this._value;
        }

        /**
         * Uses the same linear lookup as NoReplyReason.getEnum: getEnum(25) returns
         * kMessageTypeEvisit and getEnum(21) returns null.
         */
        public static MessageType getEnum(int value) {
            for (MessageType messageType : MessageType.values()) {
                if (messageType.getValue() == value) {
                    return messageType;
                }
            }

            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * For an INBOX message the image comes from the sender; for any other folder, including the
     * null folder left after unparceling, it comes from the recipient.
     */
    @Override
    public String getImageId() {
        return folder == MessageHelper.MessageFolder.INBOX ? this.getFrom().getImageId() : this.getTo().getImageId();
    }

    /**
     * Follows the same folder rule as getImageId, so the image id, blob flag, provider id and
     * cache key all come from one person.
     */
    @Override
    public boolean isBlobSupported() {
        return folder == MessageHelper.MessageFolder.INBOX ? this.getFrom().isBlobSupported() : this.getTo().isBlobSupported();
    }

    @Override
    public String getProviderId() {
        return folder == MessageHelper.MessageFolder.INBOX ? this.getFrom().getProviderId() : this.getTo().getProviderId();
    }

    @Override
    public String getCacheKey() {
        return folder == MessageHelper.MessageFolder.INBOX ? this.getFrom().getCacheKey() : this.getTo().getCacheKey();
    }

}
