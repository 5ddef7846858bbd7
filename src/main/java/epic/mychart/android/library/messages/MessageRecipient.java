/*
 * Holds the sender or recipient of a message, filled by parseXml from the server's XML, by the
 * package-private constructor from a message-provider API object, or from a Parcel.
 * buildDisplayText composes the label used when composing a message, and updateDisplayName caches
 * that label for getDisplayName. The ProviderImage methods derive the image id, blob flag and
 * cache key from the photo URL, the serial id and the organization, which Message.setOrgInfo keeps
 * in step with the message.
 */
package epic.mychart.android.library.messages;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.component.IMessageComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.images.BitmapCache;
import epic.mychart.android.library.images.ProviderImage;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object for holding the recipient or sender of a Message
 */
public class MessageRecipient implements MessagePersonData, ProviderImage {
    private String name;
    private String legalName;
    private String providerId = "";
    private boolean isPcp;
    private String pcpType = "";
    private Date outOfContactEndDate;
    private TemplateType templateType;
    private String photoUrl;
    private String serialId = "";
    private OrganizationInfo orgInfo;
    private String displayName;
    private boolean hasProviderPhotoOnBlob;

    public MessageRecipient() { }

    /**
     * Copies name, id, PCP data, out-of-contact date and photo URL from the provider. serialId
     * stays empty and orgInfo stays null, so getCacheKey falls back to the photo URL, and the
     * UNKNOWN template adds no office or list wording.
     */
    MessageRecipient(IMessageComponentAPI.IMessageProvider provider) {
        name = provider.getName();
        providerId = provider.getId();
        isPcp = provider.isPcp();
        pcpType = provider.getPcpType();
        outOfContactEndDate = provider.getOutOfContactEndDate();

        templateType = TemplateType.UNKNOWN;

        photoUrl = provider.getPhotoUrl();
    }

    /**
     * Reads fields in the order writeToParcel writes them. hasProviderPhotoOnBlob and displayName
     * are not parcelled, so they come back false and null.
     */
    private MessageRecipient(Parcel in) {
        name = in.readString();
        legalName = in.readString();
        providerId = in.readString();
        isPcp = in.readInt() != 0;
        pcpType = in.readString();
        photoUrl = in.readString();
        // -1 marks a null out-of-contact date. A null photo URL was written as "", so it comes
        // back as an empty string, not null.
        long time = in.readLong();
        if (time != -1) {
            outOfContactEndDate = new Date(time);
        }
        // The template type travels as its enum name; the "" written for a null type makes valueOf
        // throw IllegalArgumentException, which maps back to null.
        try {
            templateType = TemplateType.valueOf(in.readString());
        } catch (IllegalArgumentException e) {
            templateType = null;
        }
        serialId = in.readString();

        orgInfo = in.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeString(legalName);
        parcel.writeString(providerId);
        parcel.writeInt(isPcp ? 1 : 0);
        parcel.writeString(pcpType);
        parcel.writeString(photoUrl == null ? "" : photoUrl);
        parcel.writeLong(outOfContactEndDate == null ? -1 : outOfContactEndDate.getTime());
        parcel.writeString(templateType == null ? "" : templateType.name());
        parcel.writeString(serialId);

        parcel.writeParcelable(orgInfo, flags);
    }

    public static final Parcelable.Creator<MessageRecipient> CREATOR = new Parcelable.Creator<MessageRecipient>() {
        @Override
        public MessageRecipient createFromParcel(Parcel in) {
            return new MessageRecipient(in);
        }

        @Override
        public MessageRecipient[] newArray(int size) {
            return new MessageRecipient[size];
        }
    };

    private void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private void setLegalName(String legalName){
        this.legalName = legalName;
    }

    public String getLegalName(){
        return legalName;
    }

    private void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderId2() {
        return providerId;
    }

    private void setPcp(boolean pcp) {
        isPcp = pcp;
    }

    private boolean isPcp() {
        return isPcp;
    }

    private void setPcpType(String pcpType){
        this.pcpType = pcpType;
    }

    private void setOutOfContactEndDate(Date outOfContactEndDate){
        this.outOfContactEndDate = outOfContactEndDate;
    }

    private Date getOutOfContactEndDate(){
        return outOfContactEndDate;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    String getSerialId() {
        return serialId;
    }

    /**
     * Only the two exact server names are recognized, and the match is case-sensitive; anything
     * else becomes UNKNOWN, which adds no wording in buildDisplayText.
     */
    private void parseTemplateType(String type) {
        switch (type) {
            case "WPMessageRecipientTemplateList":
                templateType = TemplateType.LIST;
                break;
            case "WPMessageRecipientTemplateOffice":
                templateType = TemplateType.OFFICE;
                break;
            default:
                templateType = TemplateType.UNKNOWN;
                break;
        }
    }

    private enum TemplateType {
        UNKNOWN,
        OFFICE,
        LIST
    }

    private TemplateType getTemplateType() {
        return templateType;
    }


    @Override
    public void parseXml(XmlPullParser xpp, String wrapper)
            throws XmlPullParserException, IOException {
        int event = xpp.next();
        // Resets the template to UNKNOWN before reading, so a recipient without a reciptemplate
        // tag never keeps a null or earlier type.
        templateType = TemplateType.UNKNOWN;
        while (XmlUtils.shouldContinueReading(xpp, event, wrapper)) {
            if (event == XmlPullParser.START_TAG) {
                final int NAME_TAG = 0, LEGAL_NAME_TAG = 1, PROVIDER_ID_TAG = 2, IS_PCP_TAG = 3, OOC_END_DATE_TAG = 4, PCP_TYPE = 5,
                        TEMPLATE_TYPE_TAG = 6, SERIAL_ID_TAG= 7, PHOTO_URL = 8, PROVIDER_PHOTO_URL = 9, PROVIDER_PHOTO_ON_BLOB = 10;

                int xmlValue;
                // Tag names are lowercased through TextHelper.toLowerCase before matching, so
                // every case below is lowercase; unmatched tags get -1 and are skipped.
                String tagName = TextHelper.toLowerCase(XmlUtils.getLocalName(xpp));
                switch (tagName) {
                    case "name":
                        xmlValue = NAME_TAG;
                        break;
                    case "objectid":
                        xmlValue = PROVIDER_ID_TAG;
                        break;
                    case "legalname":
                        xmlValue = LEGAL_NAME_TAG;
                        break;
                    case "ispcp":
                        xmlValue = IS_PCP_TAG;
                        break;
                    case "oocenddate":
                        xmlValue = OOC_END_DATE_TAG;
                        break;
                    case "pcptype":
                        xmlValue = PCP_TYPE;
                        break;
                    case "reciptemplate":
                        xmlValue = TEMPLATE_TYPE_TAG;
                        break;
                    case "serid":
                        xmlValue = SERIAL_ID_TAG;
                        break;
                    case "photourl":
                        xmlValue = PHOTO_URL;
                        break;
                    case "providerphotourl" :
                        xmlValue = PROVIDER_PHOTO_URL;
                        break;
                    case "hasproviderphotoonblob" :
                        xmlValue = PROVIDER_PHOTO_ON_BLOB;
                        break;
                    default:
                        xmlValue = -1;
                }

                switch (xmlValue) {
                    case NAME_TAG:
                        setName(xpp.nextText());
                        break;
                    case LEGAL_NAME_TAG:
                        setLegalName(xpp.nextText());
                        break;
                    case PROVIDER_ID_TAG:
                        setProviderId(xpp.nextText());
                        break;
                    // providerphotourl and photourl both fill photoUrl after trimming; when both
                    // appear, the later one wins.
                    case PROVIDER_PHOTO_URL:
                        //fallthrough
                    case PHOTO_URL:
                        photoUrl = xpp.nextText().trim();
                        break;
                    case PROVIDER_PHOTO_ON_BLOB:
                        hasProviderPhotoOnBlob = Boolean.valueOf(xpp.nextText());
                        break;
                    case IS_PCP_TAG:
                        setPcp(Boolean.valueOf(xpp.nextText()));
                        break;
                    case OOC_END_DATE_TAG:
                        // The date text goes through DateUtil.parseServer; buildDisplayText adds
                        // the out-of-contact wording only when the result is non-null.
                        setOutOfContactEndDate(DateUtil.parseServer(xpp.nextText()));
                        break;
                    case PCP_TYPE:
                        setPcpType(xpp.nextText());
                        break;
                    case TEMPLATE_TYPE_TAG:
                        parseTemplateType(xpp.nextText());
                        break;
                    case SERIAL_ID_TAG:
                        // serid feeds getProviderId, from which the image cache key is built.
                        serialId = xpp.nextText();
                        break;
                }
            }
            event = xpp.next();
        }
    }

    @Override
    public String toString() {
        return this.getName();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     *  Replace the tokens in the recipient text field with the actual values
     */
    String buildDisplayText(Context context){
        // Each wrapper formats the text built so far, in a fixed order: PCP first, then office or
        // list, then out of contact. For example, a PCP office recipient named Dr. Smith first
        // gets the PCP template around "Dr. Smith", then the office template around that result.
        String displayText = this.getName();

        // Fill "Dr. Smith (PCP)"
        if (this.isPcp()){
            displayText = String.format(context.getString(R.string.wp_compose_templatepcp), displayText,
                    BrandingStrings.getString(context, BrandingStrings.BrandingStringType.PCPIndicator));
        }

        // Fill "Dr. Smith's office"
        switch (this.getTemplateType()) {
            case OFFICE:
                displayText = String.format(context.getString(R.string.wp_compose_templateoffice), displayText);
                break;
            case LIST:
                displayText = String.format(context.getString(R.string.wp_compose_templatelist), displayText);
                break;
        }

        // Fill "Dr. Smith (out of contact through <date>)"
        if (this.getOutOfContactEndDate() != null){
            displayText = String.format(context.getString(R.string.wp_compose_ooctemplate), displayText,
                    DateUtil.formatStyled(context, this.getOutOfContactEndDate(), DateUtil.DateStyle.DATE));
        }

        return displayText;
    }

    /**
     * Rebuilds the display name for the message recipient.
     */
    void updateDisplayName(Context context){
        this.displayName = buildDisplayText(context);
    }

    /**
     * Returns the specific display name for the message recipient if known. If not known, returns the message recipient's name.
     */
    public String getDisplayName(){
        // displayName is set only by updateDisplayName; until then, or if that built an empty
        // string, the plain name is returned.
        if (!TextHelper.isNullOrEmpty(displayName)){
            return displayName;
        }
        return getName();
    }

    /**
     * Determines whether the specified recipient's provider list contains an "s" entry for this recipient's id.
     * @param targetRecipient A recipient to be examined.
     * @return True if a matching entry is found. False if not.
     */
    boolean matchesProviderList(MessageRecipient targetRecipient) {
        // Splits the target's provider id on "|" and checks entries from last to first, and each
        // entry must be exactly two whitespace-separated tokens. Example: for target id "E 456|S
        // 123" and this id "123", "S 123" is checked first and returns true. "S 123 x", or an
        // entry starting with a space, yields three tokens and never matches.
        String[] providerList = targetRecipient.getProviderId2().split("\\|");
        for (int entryLoop = providerList.length-1; entryLoop >= 0; entryLoop--) {
            String[] providerEntry = providerList[entryLoop].split("\\s+");
            if (providerEntry.length == 2 && providerEntry[0].equalsIgnoreCase("s") && providerEntry[1].equals(this.providerId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getImageId() {
        return getPhotoUrl();
    }

    @Override
    public boolean isBlobSupported() {
        return hasProviderPhotoOnBlob;
    }

    @Override
    public String getProviderId() {
        // Returns the trimmed serial id, not the objectid-based providerId field that
        // getProviderId2 returns.
        return TextHelper.trimToEmpty(getSerialId());
    }

    @Override
    public String getCacheKey() {
        // Prefers a provider key built from the serial id plus the organization; without a serial
        // id it keys on the photo URL, and with neither it returns null.
        if (!StringUtils.isNullOrEmpty(getProviderId())){
            return BitmapCache.buildProviderKey(getProviderId(), getOrganization());
        } else if (!StringUtils.isNullOrEmpty(getImageId())){
            return BitmapCache.buildKey(getImageId());
        }

        return null;
    }

    @Override
    public OrganizationInfo getOrganization() {
        return orgInfo;
    }

    /**
     * Message.setOrgInfo calls this so that the provider cache key includes the message's
     * organization.
     */
    public void setOrgInfo(OrganizationInfo orgInfo){
        this.orgInfo = orgInfo;
    }
}
