/*
 * Holds one patient account's identity, status, feature flags, photo and display settings, and
 * exposes them through the to-do and web-patient interfaces. An instance is filled from an
 * AuthenticateResponse after sign-in, from server XML through parseXml, or from a Parcel through
 * CREATOR. The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 * The photo is decoded lazily from a URI or Base64 data and cached in memory. Colors come from
 * branding slots or from the account ID, depending on whether the organization offers the home
 * page feature.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.brivitra.patientengagement.todo.component.IPEToDoPatient;

import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A model object representing one patient account
 */
public class PatientAccess implements Parcelable, IPEToDoPatient, IWPPatient, XmlParsable {
    /**
     * Rebuilds instances through the Parcel constructor; newArray only allocates, leaving every
     * slot null.
     */
    public static final Creator<PatientAccess> CREATOR = new Creator<PatientAccess>() {
        @Override
        public PatientAccess createFromParcel(Parcel in) {
            return new PatientAccess(in);
        }

        @Override
        public PatientAccess[] newArray(int size) {
            return new PatientAccess[size];
        }
    };

    private String accountId;
    private String homeUrl;
    private String name;
    private String legalName;
    private boolean needsDataFromHomeDeployment;
    /**
     * Raw till-date text from the server, shown as is only when tillDateIso is not set.
     */
    private String tillDate;
    /**
     * Parsed till date; when set, formatTillDate formats it instead of the raw text. It is
     * parceled as epoch milliseconds, with -1 standing for null.
     */
    private Date tillDateIso;
    private AccountStatus status;
    private boolean admitted;
    private boolean inEd;
    /**
     * Feature codes from the server. The no-arg constructor leaves both sets null, and
     * writeToParcel, toString and isAllowedFor need them non-null.
     */
    private Set<String> enabledFeatures;
    private Set<String> disabledFeatures;
    private String nickname;
    private Uri photoUri = null;
    /**
     * Base64 image data from the server or the sign-in response. It is cleared whenever a URI or a
     * null bitmap replaces the photo, and it is not written to the Parcel.
     */
    private String photoData = "";
    /**
     * Index used by getIndex and getUrl; it is -1 until set, and 0 for accounts built from a
     * sign-in response.
     */
    private int position = -1;
    private List<String> allowedServiceAreas = new ArrayList<>();
    private String nowContextId;
    /**
     * In-memory cache of the decoded photo, filled by getPhotoBitmap and never parceled.
     */
    private Bitmap photo;
    private String displayName;
    private boolean selfProxy;
    private boolean careCompanionEnrolled;
    /**
     * Branding color slot; a slot whose color is 0 falls back to a per-person color.
     */
    private int colorIndex;

    /**
     * Starts as an ACTIVE account with empty strings for the ID, URL and names. The feature sets
     * and till dates stay null until parseXml fills them.
     */
    public PatientAccess() {
        accountId = "";
        disabledFeatures = null;
        enabledFeatures = null;
        homeUrl = "";
        admitted = false;
        inEd = false;
        name = "";
        legalName = "";
        needsDataFromHomeDeployment = false;
        status = AccountStatus.ACTIVE;
        tillDate = null;
        tillDateIso = null;
        selfProxy = false;
        nowContextId = null;
        displayName = "";
        careCompanionEnrolled = false;
    }

    protected PatientAccess(Parcel in) {
        accountId = in.readString();
        homeUrl = in.readString();
        name = in.readString();
        legalName = in.readString();
        tillDate = in.readString();
        // -1 is the marker writeToParcel uses for a missing tillDateIso, so in that case
        // tillDateIso stays null.
        long time = in.readLong();
        if (time != -1) {
            tillDateIso = new Date(time);
        }
        // The status travels as the enum constant name (e.g. EXPIRING_SOON), not the raw server
        // value, so it is read back with valueOf rather than fromValue.
        status = AccountStatus.valueOf(in.readString());
        String[] features = in.createStringArray();
        // Both feature sets come back as new HashSets, so an unparceled account has non-null sets.
        enabledFeatures = new HashSet<>(Arrays.asList(features));
        features = in.createStringArray();
        disabledFeatures = new HashSet<>(Arrays.asList(features));
        nickname = in.readString();
        position = in.readInt();
        String photo = in.readString();
        // An empty string is how writeToParcel encodes a null URI, so it maps back to null here.
        // photoData is not in the Parcel, so after unparceling the photo can only come from this
        // URI.
        photoUri = !TextHelper.isNullOrEmpty(photo) ? Uri.parse(photo) : null;
        // allowedServiceAreas is already a list from its field initializer, so it can be read into
        // directly.
        in.readStringList(allowedServiceAreas);
        // The array length must equal the number written in writeToParcel, and each index must
        // keep the same field: 0 admitted, 1 needsDataFromHomeDeployment, 2 selfProxy, 3
        // inEd, 4 careCompanionEnrolled.
        boolean[] flags = new boolean[5];
        in.readBooleanArray(flags);
        admitted = flags[0];
        needsDataFromHomeDeployment = flags[1];
        selfProxy = flags[2];
        inEd = flags[3];
        careCompanionEnrolled = flags[4];
        nowContextId = in.readString();
        displayName = in.readString();
        colorIndex = in.readInt();
    }

    /**
     * Creates a PatientAccess from an AuthenticateResponse.
     *
     * @param response The authenticate response received after signing in
     */
    public PatientAccess(AuthenticateResponse response) {
        // With a null response, fields keep their initializer values: position -1, empty
        // photoData, an empty service-area list, and null, false or 0 elsewhere, including a null
        // status.
        if (response == null) {
            return;
        }
        accountId = response.getAccountId();
        disabledFeatures = response.getDisabledFeatures();
        enabledFeatures = response.getEnabledFeatures();
        homeUrl = response.getHomeUrl();
        admitted = response.isAdmitted();
        inEd = response.isInEd();
        name = response.getName();
        legalName = response.getLegalName();
        // Values the response does not carry are reset: ACTIVE status, no till dates and position
        // 0.
        needsDataFromHomeDeployment = false;
        status = AccountStatus.ACTIVE;
        tillDate = null;
        tillDateIso = null;
        position = 0;
        photoData = response.getEncodedPhoto();
        nickname = response.getNickname();
        allowedServiceAreas = response.getAllowedServiceAreas();
        nowContextId = response.getNowContextId();
        // displayName takes the SSO username from the response, not the patient's name.
        displayName = response.getSsoUsernameForCache();
        careCompanionEnrolled = response.isCareCompanionEnrolled();
        colorIndex = response.getColorIndex();
    }

    @Override
    public String getAccountId() {
        return accountId;
    }

    /**
     * Sets the account ID for this PatientAccess
     *
     * @param accountId The account ID to set
     */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public String getName() {
        return name;
    }

    public Set<String> getEnabledFeatures() {
        return enabledFeatures;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public String getLegalName() {
        return legalName;
    }

    public AccountStatus getStatus() {
        return status;
    }

    public String getTillDateText(Context context) {
        return formatTillDate(context, DateUtil.DateStyle.FULL);
    }

    /**
     * Prefers the parsed date formatted in the given style, then falls back to the raw server
     * text, and returns an empty string when neither is set. For example, with tillDateIso null
     * and tillDate "soon" the result is "soon".
     */
    public String formatTillDate(Context context, DateUtil.DateStyle style) {
        String tillDateText = "";
        if (tillDateIso != null) {
            tillDateText = DateUtil.formatStyled(context, tillDateIso, style);
        } else if(tillDate != null) {
            tillDateText = tillDate;
        }
        return tillDateText;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void updateNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Switching to a URI discards the Base64 data and the cached bitmap, so the next
     * getPhotoBitmap loads from the new URI.
     */
    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
        photoData = "";
        clearPhotoCache();
    }

    public void clearPhotoCache() {
        photo = null;
    }

    public boolean isSelfProxy() {
        return selfProxy;
    }

    public List<String> getAllowedServiceAreas() {
        return allowedServiceAreas;
    }

    public boolean hasAllowedServiceAreas() {
        return allowedServiceAreas.size() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the contract the Parcel constructor reads back, so adding or moving
     * a field means changing both. status, enabledFeatures and disabledFeatures must be non-null,
     * and photo and photoData are not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountId);
        dest.writeString(homeUrl);
        dest.writeString(name);
        dest.writeString(legalName);
        dest.writeString(tillDate);
        // Writes -1 for a missing date, the marker the Parcel constructor checks.
        dest.writeLong((tillDateIso != null ? tillDateIso.getTime() : -1));
        dest.writeString(status.name());
        dest.writeStringArray(enabledFeatures.toArray(new String[enabledFeatures.size()]));
        dest.writeStringArray(disabledFeatures.toArray(new String[disabledFeatures.size()]));
        dest.writeString(nickname);
        dest.writeInt(position);
        // A null URI and a null displayName are written as empty strings. The reader turns the URI
        // back into null but keeps displayName as an empty string.
        dest.writeString(photoUri == null ? "" : photoUri.toString());
        dest.writeStringList(allowedServiceAreas);
        // The index order must match the flags array in the Parcel constructor.
        boolean[] boolArray = new boolean[]{admitted, needsDataFromHomeDeployment, selfProxy, inEd, careCompanionEnrolled};
        dest.writeBooleanArray(boolArray);
        dest.writeString(nowContextId);
        dest.writeString(displayName == null ? "" : displayName);
        dest.writeInt(colorIndex);
    }

    @Override
    public boolean equals(Object o) {
        // The identity check comes first, so an instance with a null ID still equals itself.
        if (this == o) {
            return true;
        }
        if (!(o instanceof PatientAccess)) {
            return false;
        }
        PatientAccess patientAccount = (PatientAccess)o;
        // Assume accounts are distinct if either accountID is null, otherwise compare the IDs
        return patientAccount.getAccountId() != null && getAccountId() != null && patientAccount.getAccountId().equals(getAccountId());
    }

    @Override
    public int hashCode() {
        // Only the account ID feeds the hash, matching equals, and a null ID hashes to 403. Two
        // null-ID accounts thus share 403 even though equals calls them distinct, which the hash
        // contract allows.
        int hash = 403;
        hash += (getAccountId() == null ? 0 : getAccountId().hashCode());
        return hash;
    }

    /**
     * The person ID and the patient key are both the account ID.
     */
    @Override
    public String getPersonId() {
        return getPatientKey();
    }

    /**
     * Falls back through getSortKey: with an empty nickname and an empty name, the legal name is
     * shown.
     */
    @Override
    public String getNickname() {
        if (!TextHelper.isNullOrEmpty(nickname)) {
            return nickname;
        } else {
            return getSortKey();
        }
    }

    /**
     * When checkRefusalsFirst is set, non-empty refusal text from PatientNames replaces the
     * nickname. Otherwise, or when that text is empty, getNickname is returned.
     */
    @Override
    public String getDisplayName(Context context, boolean checkRefusalsFirst) {
        String refusalText = null;
        if (checkRefusalsFirst) {
            refusalText = PatientNames.getRefusalText(context, this, true);
        }
        return (StringUtils.isNullOrEmpty(refusalText)) ? getNickname() : refusalText;
    }

    @Override
    public String getSortKey() {
        if (!StringUtils.isNullOrEmpty(getName())) {
            return getName();
        } else {
            return getLegalName();
        }
    }

    /**
     * Carousel colors apply only when the current organization exists and offers HOME_PAGE. Then
     * the slot at colorIndex is used, with 0 meaning the slot has no color, which falls back to
     * getPersonColor. Without that feature the color is derived from the account ID through
     * ViewUtil.getColorForName.
     */
    @Override
    public int getColor(Context context) {
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        boolean showCarouselColors = organizationContext != null && organizationContext.getOrganization() != null && organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE);
        if (showCarouselColors) {
            int carouselColor = BrandingColors.getPersonColorAt(context, colorIndex);
            return carouselColor == 0 ? BrandingColors.getPersonColor(context, this) : carouselColor;
        } else {
            return ViewUtil.getColorForName(context, getAccountId());
        }
    }

    /**
     * Mirrors getColor's branch choice; in the non-carousel case the account-ID color is passed
     * through capLightness.
     */
    @Override
    public int getTextColor(Context context) {
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        boolean showCarouselColors = organizationContext != null && organizationContext.getOrganization() != null && organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE);
        if (showCarouselColors) {
            int carouselTextColor = BrandingColors.getTextColorAt(context, colorIndex);
            return carouselTextColor == 0 ? BrandingColors.getPersonTextColor(context, this) : carouselTextColor;
        } else {
            return BrandingColors.capLightness(ViewUtil.getColorForName(context, getAccountId()));
        }
    }

    @Override
    public Bitmap getDefaultPhoto(Context context) {
        return getPhoto(context, true);
    }

    /**
     * With generateAvatarIfNeeded set, builds an avatar bitmap of 150 dp converted to pixels from
     * the photo (possibly null), the account color and the nickname. Otherwise returns the photo
     * itself, which can be null.
     */
    @Override
    public Bitmap getPhoto(Context context, boolean generateAvatarIfNeeded) {
        if (generateAvatarIfNeeded) {
            int size = (int)UiUtil.dpToPx(context, 150);
            return ViewUtil.createAvatarBitmap(context, getPhotoBitmap(context), getColor(context), getNickname(), size);
        } else {
            return getPhotoBitmap(context);
        }
    }

    /**
     * Only the Interconnect type returns a URL, and it is looked up by position, so an account
     * still at -1 asks MyChartManager for index -1. Every other type yields null.
     */
    @Override
    public String getUrl(UrlType type) {
        if (type == UrlType.Interconnect) {
            return MyChartManager.getUrlForWebServices(getIndex());
        } else {
            return null;
        }
    }

    @Override
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    /**
     * Clearing the bitmap also drops the Base64 data, but photoUri is kept, so a later
     * getPhotoBitmap can reload from it.
     */
    @Override
    public void setPhoto(Bitmap photo) {
        this.photo = photo;
        if (photo == null) {
            photoData = "";
        }
    }

    @Override
    public String getPatientKey() {
        return accountId;
    }

    /**
     * The flag is upper-cased before an exact lookup, so "abc" matches only a stored "ABC".
     */
    @Override
    public boolean isAllowedFor(String featureFlag) {
        return getEnabledFeatures().contains(featureFlag.toUpperCase());
    }

    @Override
    public boolean isActive() {
        // Returns the inEd flag, parsed from the "isined" element.
        return inEd;
    }

    @Override
    public boolean isProxy() {
        return admitted;
    }

    /**
     * Reads this account's alerts from the shared AlertCache instance.
     */
    @Override
    public List<? extends IPEAlert> getAlerts() {
        return AlertCache.getInstance().getAlerts(this);
    }

    /**
     * Returns nowContextId, the same field setDisplayLabel writes.
     */
    @Override
    public String getFamilyName() {
        return nowContextId;
    }

    @Override
    public void setDisplayLabel(String label) {
        nowContextId = label;
    }

    @Override
    public int getIndex() {
        return position;
    }

    @Override
    public boolean isCareCompanionEnrolled() {
        return careCompanionEnrolled;
    }

    /**
     * Resolution order is the cached bitmap, then the URI, then the Base64 photoData. Whatever
     * loads is cached in photo, and null is returned when no source is available.
     */
    private Bitmap getPhotoBitmap(Context context) {
        if (photo != null) {
            return photo;
        } else if (photoUri != null) {
            photo = CurrencyFormatter.loadBitmap(context, photoUri);
        } else if (!TextHelper.isNullOrEmpty(photoData)) {
            // Photo data is Base64-encoded image bytes
            byte[] photoBytes = Base64.decode(photoData, Base64.DEFAULT);
            photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        }
        return photo;
    }

    /**
     * Deletes the stored photo preference built from the current accountId.
     */
    private void removeStoredPhoto(){
        AppPreferences.removeSysPreference(CurrencyFormatter.buildPhotoKey(accountId));
    }

    /**
     * Reads child elements until XmlUtils reports the enclosing element has ended. Tag names are
     * lower-cased, so matching ignores case, and unknown tags are skipped. Fields absent from the
     * XML keep their previous values.
     */
    @Override
    public void parseXml(XmlPullParser parser, String namespace) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, namespace)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = TextHelper.toLowerCase(XmlUtils.getLocalName(parser));
                switch (name) {
                    case "accountid": {
                        accountId = parser.nextText();
                        break;
                    }
                    case "disabledfeatures": {
                        disabledFeatures = new HashSet<>();
                        eventType = parseStringSet(parser, eventType, disabledFeatures, "DisabledFeatures");
                        break;
                    }
                    case "enabledfeatures": {
                        enabledFeatures = new HashSet<>();
                        eventType = parseStringSet(parser, eventType, enabledFeatures, "EnabledFeatures");
                        break;
                    }
                    case "homeurl": {
                        homeUrl = parser.nextText();
                        break;
                    }
                    case "isadmitted": {
                        // Boolean.valueOf yields true only for "true" in any letter case; any
                        // other text, including empty, gives false.
                        admitted = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "isined": {
                        inEd = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "needsdatafromhomedeployment": {
                        needsDataFromHomeDeployment = Boolean.valueOf(parser.nextText());
                        break;
                    }
                    case "name": {
                        this.name = parser.nextText();
                        break;
                    }
                    case "legalname": {
                        legalName = parser.nextText();
                        break;
                    }
                    case "status": {
                        String statusString = parser.nextText();
                        if (TextHelper.isNullOrEmpty(statusString)) {
                            // A missing, unknown or unparsable status falls back to ACTIVE;
                            // fromValue returns null for an unknown value, and that null is
                            // replaced by ACTIVE.
                            status = AccountStatus.ACTIVE;
                        } else {
                            try {
                                // Matches raw server values, e.g. "activewarn" gives EXPIRING_SOON
                                // and "expired" gives EXPIRED.
                                status = AccountStatus.fromValue(statusString);
                                if (status == null) {
                                    status = AccountStatus.ACTIVE;
                                }
                            } catch (Exception e) {
                                status = AccountStatus.ACTIVE;
                            }
                        }
                        break;
                    }
                    case "tilldate": {
                        tillDate = parser.nextText();
                        break;
                    }
                    case "tilldateiso": {
                        // Parsed with the SERVER_DATE style; when set, formatTillDate uses this
                        // over the raw tilldate text.
                        tillDateIso = DateUtil.parse(parser.nextText(), DateUtil.DateStyle.SERVER_DATE);
                        break;
                    }
                    case "displayname": {
                        // The displayname element feeds nickname, with HTML stripped, not the
                        // displayName field.
                        nickname = TextHelper.stripHtml(parser.nextText());
                        break;
                    }
                    case "photo": {
                        photoData = parser.nextText();
                        // A non-empty server photo removes the stored photo preference. The key
                        // uses whatever accountId has been parsed by this point.
                        if(!StringUtils.isNullOrEmpty(photoData)){
                            removeStoredPhoto();
                        }
                        break;
                    }
                    case "colorindex": {
                        // Integer.valueOf throws NumberFormatException for empty or non-numeric
                        // text, and that exception propagates out of parseXml.
                        colorIndex = Integer.valueOf(parser.nextText());
                        break;
                    }
                    case "isselfproxy": {
                        selfProxy = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                    case "allowedserviceareas": {
                        XmlUtils.readStringsUntil(parser, eventType, allowedServiceAreas, "allowedserviceareas");
                        break;
                    }
                    case "nowcontextid": {
                        nowContextId = parser.nextText();
                        break;
                    }
                    case "iscarecompanionenrolled": {
                        careCompanionEnrolled = Boolean.parseBoolean(parser.nextText());
                        break;
                    }
                }
            }

            // Advances past the element just handled before the next loop check.
            eventType = parser.next();
        }
    }

    /**
     * Delegates to readStringsUntil with the given end element name and returns the same eventType
     * it received.
     */
    private int parseStringSet(XmlPullParser parser, int eventType, Set<String> objectSet, String endElementName) throws XmlPullParserException, IOException {
        XmlUtils.readStringsUntil(parser, eventType, objectSet, endElementName);
        return eventType;
    }

    /**
     * Produces an XML-like debug string of the ID, URL, name, status and both feature lists, so
     * both sets must be non-null; the status prints as its enum name.
     */
    @Override
    public String toString() {
        String info = "<AccountID>" + accountId + "</AccountID>" + "\n" +
                      "<HomeURL>" + homeUrl + "</HomeURL>" + "\n" +
                      "<Name>" + name + "</Name>" + "\n" +
                      "<Status>" + status + "</Status>" + "\n" +
                      "<DisabledFeatures>" + "\n";

        for (String feature : disabledFeatures) {
            info += "\t<Feature>" + feature + "</Feature>" + "\n";
        }

        info += "</DisabledFeatures>" + "\n" +
                "<EnabledFeatures>" + "\n";

        for (String feature : enabledFeatures) {
            info += "\t<Feature>" + feature + "</Feature>" + "\n";
        }

        info += "</EnabledFeatures>";

        return info;
    }
}
