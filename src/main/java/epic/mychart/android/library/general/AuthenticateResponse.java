package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import epic.mychart.android.library.api.user.IWPUser;
import epic.mychart.android.library.idletimer.ChartCache;
import epic.mychart.android.library.idletimer.IdleTimerManager;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.EncryptionHelper;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.utilities.WebServiceClient;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a MyChart authentication web response POJO
 */
public class AuthenticateResponse implements IPEUser, IWPUser, IParcelable {
    private final Set<String> disabledFeatures =new HashSet<>(200);
    private final Set<String> enabledFeatures =new HashSet<>(200);
    private String accountId;
    private String homeUrl;
    private String name;
    private String legalName;
    private boolean isPatient = true;
    private String showTerms;
    private String token;
    private String twoFactorAllowedDestinations;
    private TwoFactorStatus twoFactorStatus;
    private EncryptionHelper.EncryptionType authMethod;
    private boolean loggedIn;
    private long ticketTimeout;
    private long deviceTimeout;
    private boolean readOnlyServer;
    private boolean isAdmitted;
    private boolean isInEd;
    private boolean isFinlandEnv;
    private long available2011Features, available2012Features, available2013Features, available2014Features, available2015Features, available2016Features, available2017Features, available2018Features, available2019Features, available2020Features;
    private AuthenticationService.LoginResult loginStatus;
    private boolean allowRxRefill;
    private boolean isShownNonProductionWarning;
    private ArrayList<String> allowedServiceAreas = new ArrayList<>();
    private String nowContextId;
    private int colorIndex;
    private boolean allowTrustedDevices;
    private CommunityUtil.CommunityStatus communityConsentStatus = CommunityUtil.CommunityStatus.NoStatus;
    private ArrayList<String> allowedHosts = new ArrayList<>();

    //Photo related
    private String displayName;
    private String encodedPhoto = "";
    private String ssoUsernameForCache;
    private boolean isCareCompanionEnrolled;
    private boolean canRedirectToPasswordReset;
    private boolean isMaxPasswordResetTriesReached;

    /**
     * Holds a link to MyChart Branding Configuration getter url
     */
    private String myChartBrandingConfigurationUrl;

    /**
     * Caches the bitmap representation of the user's photo, decoded the first time it is needed.
     */
    private Bitmap photo;

    public static final Parcelable.Creator<AuthenticateResponse> CREATOR = new Parcelable.Creator<AuthenticateResponse>() {
        @Override
        public AuthenticateResponse createFromParcel(Parcel in) {
            return new AuthenticateResponse(in);
        }

        @Override
        public AuthenticateResponse[] newArray(int size) {
            return new AuthenticateResponse[size];
        }
    };

    public AuthenticateResponse() {
    }

    /**
     * An enum describing the possible flags for the FeatureSet tag.
     */
    public enum HomeFeatureFlags {
        /**
         * The HFF_SCREENINGS flag.
         */
        SCREENINGS(0x0000000000000001),
        /**
         * The HFF_HOMEPAGE flag.
         */
        HomePage(0x0000000000000002),
        /**
         * The HFF_TWOFACTOROPTIN flag.
         */
        TwoFactorOptIn(0x0000000000000004),
        /**
         * The HFF_MO_DOCUMENT_CENTER flag.
         */
        MO_DOCUMENT_CENTER(0x00000000000000000008),
        /**
         * The HFF_MO_MEDICATIONS flag.
         */
        MO_MEDICATIONS(0x0000000000000010),
        /**
         * The HFF_HMSCHEDULING flag.
         */
        HMScheduling(0x0000000000000020),
        /**
         * The HFF_CUSTOMER_SERVICE_MESSAGES flag.
         */
        CUSTOMER_SERVICE_MESSAGES(0x0000000000000040),
        /**
         * The HFF_PANEL_APPOINTMENTS flag.
         */
        PANEL_APPOINTMENTS(0x0000000000000080),
        /**
         * The HFF_PATIENT_CREATED_TASK flag.
         */
        Patient_Created_Task(0x0000000000000100),
        /**
         * The HFF_PUSHNOTIFICATIONDEEPLINK flag.
         */
        PushNotificationDeepLink(0x0000000000000200),
        /**
         * The HFF_TODO_PROGRESS flag
         */
        TODO_PROGRESS(0x0000000000000400),

        /**
         * The HFF_NEWCOMMUNITYCONNECTIONALERT flag.
         */
        NewCommunityConnectionAlert(0x0000000000000800),
        /**
         * The HFF_H2G_ACTIONS flag indicating that h2g actions are enabled at the server level.
         */
        H2GActions(0x0000000000001000),
        /**
         * The HFF_MYC3TASKTYPE_NOTIFICATIONS flag indicating that task type decoration is enabled for use with push notifications.
         */
        MYC3_TASK_TYPE_NOTIFICATIONS(0x0000000000002000),
        /**
         * The H2G_PPR2D2 flag indicating the PPR2D2 is enabled at the server level.
         */
        H2GPPR2D2(0x0000000000004000),
        /**
         * The HFF_UPCOMING_ED_VISITS flag indicating that an upcoming ED visit jump is being honored.
         */
        UPCOMING_ED_VISITS(0x0000000000010000),
        /**
         * The HFF_TREATMENT_TEAM flag indicating that treatment team is enabled at the server level.
         */
        TREATMENT_TEAM(0x0000000000020000),
        /**
         * The HFF_GENERIC_MO_JUMP flag indicating that ability to jump to a Mobile Optimized Page from the Native Home Page
         * is enabled at the server level.
         */
        GENERIC_MO_JUMP(0x0000000000040000),
        /**
         * The HFF_PAST_ADMISSIONS flag indicating that past admissions is enabled at the server level.
         */
        PAST_ADMISSIONS(0x0000000000080000),
        /**
         * The H2G_AFFILIATE_BRANDING flag indicating if the H&B account affiliate is branded.
         */
        H2GAffiliateBranding(0x0000000000100000),
        /**
         * The H2GPP_ASYN_LOADING flag.
         */
        H2GPP_ASYN_LOADING(0x0000000000200000),
        /**
         * The HFF_USEHOMEPAGE flag indicates if the user has been configured to be using Home Page on MyChart.
         */
        UseHomePage(0x0000000000400000),;

        long _value;

        HomeFeatureFlags(long value) {
            _value = value;
        }

        /**
         * Gets the value for this flag type
         *
         * @return the value for this flag type
         */
        public long getValue() {
            return _value;
        }
    }

    public enum MyChartFeatureFlags {
        /**
         * The MCFF_IOLOGINLOGOUT flag.
         */
        LOGOUT(0x0000000000000001),
        /**
         * The MCFF_IOSENTLETTERS flag.
         */
        SENT_MESSAGES(0x00000000000000002),
        /**
         * The MCFF_MOBILEBILLING flag, which indicates if we can send mobile optimized billing links from the messages page
         */
        MO_BILLING(0x0000000000000004),
        /**
         * This flag allows a user to manage its external accounts.
         */
        COMMUNITY_MANAGE_EXTERNAL_ACCOUNTS(0x0000000000000008),
        /**
         * This flag indicates if the new MyChart C3, EUT feature, notification settings are enabled for the user or not.
         */
        MYC3_NOTIFICATION_SETTINGS(0x0000000000000010),
        /**
         * The MCFF_ON_MY_WAY flag indicates whether they Telehealth feature On My Way is turned on.
         */
        ON_MY_WAY(0x0000000000000020),
        /**
         * The MCFF_MO_SYMPTOMCHECKER flag indicates whether or not 'Look up symptoms' should be featured at the top of the MO Walkin's page.
         */
        MO_SYMPTOMCHECKER(0x0000000000000040),
        /**
         * The RECENT_ENCOUNTER_ALERT flag.
         */
        RECENT_ENCOUNTER_ALERT(0x0000000000000080),
        /**
         * The MCFF_MO_LETTERS flag indicates if we should use web only letters
         */
        MO_LETTERS(0x0000000000000100),
        /**
         * The WEB_ONLY_ALERT_JUMP flag.
         */
        WEB_ONLY_ALERT_JUMP(0x0000000000000200),
        /**
         * The MCFF_TREATMENT_TEAM flag indicates if the treatment team is enabled.
         */
        TREATMENT_TEAM(0x0000000000000400),
        /**
         * The MCFF_EDUCATION flag indicates if we should show patient education pages or not.
         */
        EDUCATION(0x0000000000001000),
        /**
         * The MCFF_HAPPENING_SOON flag indicates whether "What's Happening Soon" should be shown
         */
        HAPPENING_SOON(0x0000000000004000),
        /**
         * The MCFF_NEW_EMAIL_VALIDATE_API flag indicates if we should use the new logic to validate emails
         */
        NEW_EMAIL_VALIDATE_API(0x0000000000008000),
        /**
         * The MCFF_PHARMACY_FILTERING flag indicates whether or not to do filtering in the Epic Controlled part of the UI
         * for the Pharmacy page.
         */
        PHARMACY_FILTERING(0x0000000000010000),
        /**
         * This flag indicates whether the encounter problem list flag is turned on for the org and should be used.
         */
        ENCOUNTER_PROBLEM_LIST(0x0000000000020000),
        /**
         * This flag indicates whether the NPP site is using Mobile Optimized pages with Jump links, or WebViews
         */
        NPP_MOBILE_OPTIMIZED_JUMP(0x0000000000040000),
        /**
         * The ENCOUNTERSPECIFIC_MEDICATIONS flag.
         */
        ENCOUNTERSPECIFIC_MEDICATIONS(0x0000000000080000),
        /**
         * The ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD flag.
         */
        ENABLE_SECONDARY_LOGIN_WITHOUT_PASSWORD(0x0000000000100000),
        /**
         * The MCF_XORG_TELEHEALTH flag indicates the presence of the new XOrg Telehealth feature.
         */
        XORG_TELEHEALTH(0x0000000000200000),
        /**
         * The MCF_MO_HAPPYTOGETHER flag indicates if Happy Together Mobile pages should be displayed on login
         */
        MO_HAPPYTOGETHER(0x0000000000400000),
        /**
         * The MCF_MOBILEPREMIUMBILLING flag indicates if mobile billing pages should be displayed on
         * SingleEntry flow side the app.
         */
        MO_PREMIUM_BILLING(0x0000000000800000),
        /**
         * The MCF_MO_DIRECT_URL flag indicates if the org is using Mobile Optimized pages on direct url.
         */
        MO_DIRECT_URL(0x0000000001000000),
        /**
         * This flag indicates if the new MyChart CVC, Timezone customization feature, is enabled for the user or not.
         */
        MYCVC_TIMEZONE_CUSTOMIZATION(0x0000000002000000),;

        long _value;

        MyChartFeatureFlags(long value) {
            _value = value;
        }

        /**
         * Gets the value for this flag type
         *
         * @return the value for this flag type
         */
        public long getValue() {
            return _value;
        }
    }

    /**
     * An enum describing the possible flags for the PatientFeatureSet tag.
     */
    public enum PatientFeatureFlags {
        /**
         * The MESSAGE_VIEWERS flag.
         */
        MESSAGE_VIEWERS(2),
        /**
         * The GEOLOCATION_SIGNIN flag.
         */
        GEOLOCATION_SIGNIN(4),
        /**
         * The PFF_VISIT_GUIDE flag.
         */
        VISIT_GUIDE(0x0000000000000008),
        /**
         * The PFF_APPOINTMENT_FDI_LINKS flag.
         */
        APPOINTMENT_FDI_LINKS(0x0000000000000010),
        /**
         * The PFF_H2G_ENABLED flag.
         */
        H2G_ENABLED(0x0000000000000020),
        /**
         * The PASSWORD_SERVICES flag.
         */
        PASSWORD_SERVICES(0x0000000000000040),
        /**
         * The EXTERNALBILLINGPAGE flag.
         */
        EXTERNALBILLINGPAGE(0x0000000000000080),
        /**
         * The CARETEAM_SCHEDULING flag.
         */
        CARETEAM_SCHEDULING(0x0000000000000100),
        /**
         * The PATIENT_ESTIMATES flag.
         */
        PATIENT_ESTIMATES(0x0000000000000200),
        /**
         * The MARK_HMTOPIC_COMPLETE flag
         */
        MARK_HMTOPIC_COMPLETE(0x0000000000000800),
        /**
         * The MED_LEVEL_COMMENTS flag
         */
        MED_LEVEL_COMMENTS(0x0000000000001000),
        /**
         * This flag indicates if the new MyChart C3, Personalization, feature is enabled for the user or not.
         */
        MYC3_PERSONALIZATION(0x0000000000002000),
        /**
         * The TODO flag indicates if to-do lists are enabled for the user.
         */
        TODO(0x0000000000004000),
        /**
         * The EVISIT flag.
         */
        EVISIT(0x0000000000008000),
        /**
         * The CAMPAIGNS flag.
         */
        CAMPAIGNS(0x0000000000010000),
        /**
         * SHARE_EVERYWHERE flag
         */
        SHARE_EVERYWHERE(0x0000000000020000),
        /**
         * GOOGLE_FIT flag
         */
        GOOGLE_FIT(0x0000000000040000),
        /**
         * The TICKET_SCHEDULING flag
         */
        TICKET_SCHEDULING(0x0000000000080000),;

        long _value;

        PatientFeatureFlags(long value) {
            _value = value;
        }

        /**
         * Gets the value for this flag type
         *
         * @return the value for this flag type
         */
        public long getValue() {
            return _value;
        }
    }

    /**
     * An enum describing the possible flags for the PreferenceSet tag.
     */
    public enum PreferenceFlags {
        /**
         * The push notifications preference flag.
         */
        PUSH_NOTIFICATIONS(1),
        /**
         * The clinical info preference flag.
         */
        CLINICAL_INFO(0x0000000000000002),
        /**
         * The preferences edit flag.
         */
        PREFERENCES_EDIT(0x0000000000000004),
        /**
         * The alerts preference flag.
         */
        ALERTS(0x0000000000000008),
        /**
         * The split messages preference flag.
         */
        SPLIT_MESSAGES(0x000000000000010),
        /**
         * The Test Result Menu List flag
         */
        TEST_RESULTS_LIST(0x000000000000020),
        /**
         * The PROVIDER_PHOTOS preference flag
         */
        PROVIDER_PHOTOS(0x000000000000100),
        /**
         * The GET_PREFERENCES preference flag
         */
        GET_PREFERENCES(0x000000000000200),
        /**
         * The PATIENT_FRIENDLY_NAME preference flag
         */
        PATIENT_FRIENDLY_NAME(0x000000000000400),;

        long _value;

        /**
         * Instantiates a new PreferenceFlags enum.
         */
        PreferenceFlags(long value) {
            _value = value;
        }

        /**
         * Gets the value for this flag type
         *
         * @return the value for this flag type
         */
        public long getValue() {
            return _value;
        }
    }

    /**
     * An enum describing the possible flags for the MobileSet tag.
     */
    public enum MobileFlags {
        /**
         * The mobile web preference flag.
         */
        MobileOptimizedWeb(1),
        /**
         * Flag to let us know if the organization allows a non-patient to check reply to messages
         */
        CheckMessageReply(0x0000000000000002),
        /**
         * Flag to let us know if the organization allows a non-patient to access their billing account
         */
        NonPatientBilling(0x0000000000000004),;

        long _value;

        /**
         * Instantiates a new MobileFlags enum.
         */
        MobileFlags(long value) {
            _value = value;
        }

        /**
         * Gets the value for this flag type
         *
         * @return the value for this flag type
         */
        public long getValue() {
            return _value;
        }
    }

    /**
     * An enum describing the possible flags for the ChartFeatureSet tag.
     */
    public enum ChartFeatureFlags {
        /**
         * The custom features preference flag.
         */
        CustomFeatures(1),
        /**
         * The Patient Entered Flowsheets preference flag.
         */
        PatientEnteredFlowsheets(0x0000000000000002),
        /**
         * The Get Medications preference flag.
         */
        GetMedications(0x0000000000000004),
        /**
         * Auto Upgrade from Wait List
         */
        AutoWaitList(0x000000000000008),
        /**
         * Insurance Cards
         */
        Insurance(0x000000000000010),
        /**
         * Google Fit multi row
         */
        GoogleFitMultiRow(0x000000000000020),;

        long _value;

        /**
         * Instantiates a new ChartFeatureFlags enum.
         */
        ChartFeatureFlags(long value) {
            _value = value;
        }

        /**
         * Gets the value for this flag type
         *
         * @return the value for this flag type
         */
        public long getValue() {
            return _value;
        }
    }

    /**
     * An enum describing the possible flags for the CovidStatusSet tag
     */
    public enum CovidStatusFlags {
        /**
         * The COVID_STATUS flag
         */
        COVID_STATUS(0x0000000000000008),;

        long _value;

        /**
         * Instantiates a new CovidStatusFlags enum.
         */
        CovidStatusFlags(long value) {
            _value = value;
        }

        /**
         * Gets the value for this flag type
         *
         * @return the value for this flag type
         */
        public long getValue() {
            return _value;
        }
    }

    /**
     * An enum describing the possible values for the TwoFactorStatus tag
     */
    public enum TwoFactorStatus {
        /**
         * The Unknown status
         */
        Unknown(0),
        /**
         * The CodeSent status
         */
        CodeSent(1),
        /**
         * The NotRequired status
         */
        NotRequired(2),
        /**
         * The NoDestinations status
         */
        NoDestinations(3),
        /**
         * The InvalidDestination status
         */
        InvalidDestination(4),
        /**
         * The Disabled status
         */
        Disabled(5),
        /**
         * The MustChooseDestination status
         */
        MustChooseDestination(6),
        /**
         * The CouldNotObtainLock status
         */
        CouldNotObtainLock(7),
        /**
         * The EnrollmentRequired status
         */
        EnrollmentRequired(8);

        private final int _value;

        /**
         * Constructor to set the value for this flag type
         */
        TwoFactorStatus(int value) {
            _value = value;
        }

        /**
         * Gets the value for this flag type
         *
         * @return the value for this flag type
         */
        public int getValue() {
            return _value;
        }

        /**
         * Gets the TwoFactorStatus enum associated with the value
         *
         * @param value The value to search for
         * @return The TwoFactorStatus enum associated with the value if one exists or TwoFactorStatus.Unknown otherwise
         */
        public static TwoFactorStatus getEnum(int value) {
            for (TwoFactorStatus status : TwoFactorStatus.values()) {
                if (status.getValue() == value) {
                    return status;
                }
            }

            return TwoFactorStatus.Unknown;
        }
    }

    /**
     * Rebuilds the object from a Parcel written by writeToParcel. Fields are read in the exact
     * order they were written, so adding, removing or reordering a field on one side without the
     * other shifts every later read and corrupts the object.
     */
    public AuthenticateResponse(Parcel in) {
        // Get the disabled features
        int num = in.readInt();
        // The array is sized from the count written just before it, and readStringArray needs a
        // destination of exactly that length. Zero features gives an empty array and an empty set.
        String[] features = new String[num];
        in.readStringArray(features);
        // The set is final, so it is cleared and refilled rather than replaced. Duplicate strings
        // collapse into one entry.
        disabledFeatures.clear();
        Collections.addAll(disabledFeatures, features);

        // Get the enabled features
        num = in.readInt();
        features = new String[num];
        in.readStringArray(features);
        enabledFeatures.clear();
        Collections.addAll(enabledFeatures, features);

        // Read in some of the fields
        accountId = in.readString();
        homeUrl = in.readString();
        name = in.readString();
        legalName = in.readString();
        showTerms = in.readString();
        // valueOf throws IllegalArgumentException on a name that is not a LoginResult constant.
        // writeToParcel calls toString on loginStatus, so a null status fails when the object is
        // written, before it can be read back.
        loginStatus = AuthenticationService.LoginResult.valueOf(in.readString());
        token = in.readString();
        ticketTimeout = in.readLong();
        deviceTimeout = in.readLong();
        available2011Features = in.readLong();
        available2012Features = in.readLong();
        available2013Features = in.readLong();
        available2014Features = in.readLong();
        available2015Features = in.readLong();
        available2016Features = in.readLong();
        available2017Features = in.readLong();
        available2018Features = in.readLong();
        available2019Features = in.readLong();
        available2020Features = in.readLong();
        // As with loginStatus, the auth method is stored by name. A null authMethod fails in
        // writeToParcel, and a name that is not an EncryptionType constant throws here.
        setAuthMethod(EncryptionHelper.EncryptionType.valueOf(in.readString()));

        // Get the boolean fields
        boolean[] boolArray = new boolean[6 + 2 + 2];
        // The ten slots match the literal array in writeToParcel, one for one. Going from ten to
        // eleven booleans means changing the array size here and adding the value at the same
        // index on both sides.
        in.readBooleanArray(boolArray);
        isPatient = boolArray[0];
        readOnlyServer = boolArray[1];
        isAdmitted = boolArray[2];
        allowRxRefill = boolArray[3];
        isShownNonProductionWarning = boolArray[4];
        isInEd = boolArray[5];
        isFinlandEnv = boolArray[6];
        isCareCompanionEnrolled = boolArray[7];
        canRedirectToPasswordReset = boolArray[8];
        isMaxPasswordResetTriesReached = boolArray[9];

	    displayName = in.readString();
	    myChartBrandingConfigurationUrl = in.readString();

        // Appends to the list created at field initialization, so the list object stays the same
        // and only its contents change.
        in.readStringList(allowedServiceAreas);

        nowContextId = in.readString();

        // Allowed hosts
        in.readStringList(allowedHosts);

	    colorIndex = in.readInt();
    }

    /**
     * Writes fields in the order the Parcel constructor reads them. Fields not written here are
     * lost across parceling and fall back to their defaults: loggedIn, twoFactorStatus,
     * twoFactorAllowedDestinations, allowTrustedDevices, communityConsentStatus, encodedPhoto,
     * photo and ssoUsernameForCache.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write all out. First the size
        dest.writeInt(disabledFeatures.size());

        // Then all the disabled features written out
        dest.writeStringArray(disabledFeatures.toArray(new String[disabledFeatures.size()]));

        // The number of enabled features
        dest.writeInt(enabledFeatures.size());

        // Then all the enabled features written out
        dest.writeStringArray(enabledFeatures.toArray(new String[enabledFeatures.size()]));

        // The strings
        dest.writeString(accountId);
        dest.writeString(homeUrl);
        dest.writeString(name);
        dest.writeString(legalName);
        dest.writeString(showTerms);
        dest.writeString(loginStatus.toString());
        dest.writeString(token);

        // The longs
        dest.writeLong(ticketTimeout);
        dest.writeLong(deviceTimeout);
        dest.writeLong(available2011Features);
        dest.writeLong(available2012Features);
        dest.writeLong(available2013Features);
        dest.writeLong(available2014Features);
        dest.writeLong(available2015Features);
        dest.writeLong(available2016Features);
        dest.writeLong(available2017Features);
        dest.writeLong(available2018Features);
        dest.writeLong(available2019Features);
        dest.writeLong(available2020Features);
        // Calls toString on the enum. The Parcel constructor reads the value back with valueOf, so
        // the two stay in step only while toString returns the constant name.
        dest.writeString(getAuthMethod().toString());

        // The booleans
        dest.writeBooleanArray(new boolean[]{isPatient, readOnlyServer, isAdmitted, allowRxRefill, isShownNonProductionWarning, isInEd, isFinlandEnv, isCareCompanionEnrolled, canRedirectToPasswordReset, isMaxPasswordResetTriesReached});

        // The additional data
        dest.writeString(displayName);
	    dest.writeString(myChartBrandingConfigurationUrl);

        // The allowed service areas
        dest.writeStringList(allowedServiceAreas);

        dest.writeString(nowContextId);

        // Allowed hosts
        dest.writeStringList(allowedHosts);

        dest.writeInt(colorIndex);
    }

    /**
     * Reads in the authentication data from a pull parser
     *
     * @param parser          the pull parser being used to read in the response
     * @param currentTagName  the current tag name
     */
    @Override
    public void parseXml(XmlPullParser parser, String currentTagName) throws XmlPullParserException, IOException {
        String parentTag;

        // Reads child elements until shouldContinueReading reports the end of currentTagName. Each
        // case below consumes its own element's content, so the next event is the following
        // sibling.
        for (int event = parser.next(); XmlUtils.shouldContinueReading(parser, event, currentTagName); event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                parentTag = XmlUtils.getLocalName(parser);
                // Tag names are matched after lowercasing, so the server's casing does not matter.
                // Unrecognized tags are skipped, and their child elements pass through this same
                // switch.
                switch (TextHelper.toLowerCase(parentTag)) {
                    case "enabledfeatures":
                        enabledFeatures.clear();
                        // The stop name is given in mixed case. The helper receives it as shown
                        // here and decides the stop point from it.
                        readStringSet(parser, event, enabledFeatures, "EnabledFeatures");
                        break;
                    case "disabledfeatures":
                        disabledFeatures.clear();
                        readStringSet(parser, event, disabledFeatures, "DisabledFeatures");
                        break;
                    case "allowrxrefill":
                        allowRxRefill = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "shownonproductionwarning":
                        isShownNonProductionWarning = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "accountid":
                        accountId = parser.nextText();
                        break;
                    case "homeurl":
                        homeUrl = parser.nextText();
                        break;
                    case "name":
                        name = parser.nextText();
                        break;
                    case "legalname":
                        legalName = parser.nextText();
                        break;
                    case "status":
                        try {
                            // Default to an error if we don't know what this is
                            String resultString = parser.nextText();
                            // An empty or missing status is treated as LoginServerError. Any text
                            // that is not a LoginResult constant also ends as LoginServerError,
                            // through the catch below.
                            if (TextHelper.isNullOrEmpty(resultString)) {
                                resultString = AuthenticationService.LoginResult.LoginServerError.toString();
                            }

                            loginStatus = AuthenticationService.LoginResult.valueOf(resultString);
                        } catch (Exception e) {
                            loginStatus = AuthenticationService.LoginResult.LoginServerError;
                        }

                        break;
                    case "ticket":
                        token = parser.nextText();
                        break;
                    case "ispatient":
                        isPatient = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "showterms":
                        showTerms = parser.nextText();
                        break;
                    case "devicetimeout":
                        try {
                            // The server sends minutes, and the value is kept in milliseconds. For
                            // example, 20 becomes 20 × 60 × 1000 = 1,200,000. Text that is not a
                            // number leaves the previous value unchanged.
                            deviceTimeout = Long.parseLong(parser.nextText()) * 60L * 1000L;
                        } catch (NumberFormatException ignored) {
                        }

                        break;
                    case "tickettimeout":
                        try {
                            // Same conversion from minutes to milliseconds as devicetimeout. Text
                            // that is not a number leaves the previous value unchanged.
                            ticketTimeout = Long.parseLong(parser.nextText()) * 60L * 1000L;
                        } catch (NumberFormatException ignored) {
                        }

                        break;
                    case "readonlyserver":
                        try {
                            setReadOnlyServer(Boolean.parseBoolean(parser.nextText()));
                        } catch (Exception e) {
                            setReadOnlyServer(false);
                        }

                        break;
                    case "isadmitted":
                        isAdmitted = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "isined":
                        isInEd = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "available2011features":
                        // Unlike the timeout tags, a value that is not a number here throws
                        // NumberFormatException out of parseFromXml. The same applies to each of
                        // the availableNNNNfeatures tags below.
                        setAvailable2011Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2012features":
                        setAvailable2012Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2013features":
                        setAvailable2013Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2014features":
                        setAvailable2014Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2015features":
                        setAvailable2015Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2016features":
                        setAvailable2016Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2017features":
                        setAvailable2017Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2018features":
                        setAvailable2018Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2019features":
                        setAvailable2019Features(Long.parseLong(parser.nextText()));
                        break;
                    case "available2020features":
                        setAvailable2020Features(Long.parseLong(parser.nextText()));
                        break;
                    case "twofactoralloweddestinations":
                        twoFactorAllowedDestinations = parser.nextText();
                        break;
                    case "twofactorstatus":
                        String statusValue = parser.nextText();
                        try {
                            // Accepts either the numeric code or the constant name. A number with
                            // no matching status maps to Unknown. A name that is not a constant
                            // throws IllegalArgumentException from valueOf.
                            twoFactorStatus = TwoFactorStatus.getEnum(Integer.parseInt(statusValue));
                        } catch (NumberFormatException e) {
                            twoFactorStatus = TwoFactorStatus.valueOf(statusValue);
                        }
                        break;
                    case "allowtrusteddevices":
                        allowTrustedDevices = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "method":
                        try {
                            String method = parser.nextText();
                            if (TextHelper.isNullOrEmpty(method)) {
                                // An empty method is treated as code 0. Any parse or lookup
                                // failure is swallowed, and authMethod keeps its previous value.
                                method = "0";
                            }

                            setAuthMethod(EncryptionHelper.EncryptionType.parse(Integer.parseInt(method)));
                        } catch (Exception ignored) {
                        }

                        break;
                    case "photo":
                        this.encodedPhoto = parser.nextText();
                        break;
                    case "colorindex":
                        String colorIndexString = parser.nextText();
                        // A value that is not an integer throws NumberFormatException out of
                        // parseFromXml.
                        colorIndex = Integer.valueOf(colorIndexString);
                        break;
                    case "displayname":
                        String tempDisplayName = parser.nextText();
	                    // HTML is stripped from the display name before it is stored.
	                    displayName = TextHelper.stripHtml(tempDisplayName);
                        break;
                    case "communityconsentstatus":
                        String consentStatusEnumInt = parser.nextText();
                        try {
                            // A value that is not a number keeps the default status, NoStatus.
                            communityConsentStatus = CommunityUtil.CommunityStatus.getEnum(Integer.parseInt(consentStatusEnumInt));
                        } catch (NumberFormatException ignored){}
                        break;
                    case "isfinlandenv":
                        isFinlandEnv = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "allowedserviceareas":
                        // Unlike the feature sets, the list is not cleared first, so a repeated
                        // tag appends to the existing entries.
                        XmlUtils.readStringsUntil(parser, event, allowedServiceAreas, "allowedserviceareas");
                        break;
                    case "nowcontextid":
                        nowContextId = parser.nextText();
                        break;
                    case "allowedhosts":
                        XmlUtils.readStringsUntil(parser, event, allowedHosts, "allowedhosts");
                        break;
                    case "ssousernameforcache":
                        ssoUsernameForCache = parser.nextText();
                        break;
                    case "iscarecompanionenrolled":
                        isCareCompanionEnrolled = Boolean.parseBoolean(parser.nextText());
                        break;
	                case "mychartbrandingconfigurationurl":
		                myChartBrandingConfigurationUrl = parser.nextText();
		                break;
                    case "canredirecttopasswordreset":
                        canRedirectToPasswordReset = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "maxpasswordresettriesreached":
                        isMaxPasswordResetTriesReached = Boolean.parseBoolean(parser.nextText());
                        break;
                }
            }
        }
    }

    /**
     * Encrypts the stored token
     */
    public void updateToken() {
        // Replaces the stored token with its encrypted form using the current authMethod. Calling
        // this twice encrypts the already-encrypted value again.
        setToken(EncryptionHelper.encrypt(getToken(), getAuthMethod()));
    }

    /**
     * Read a string from a pull parser into a set of strings until encountering an EndElement with
     * the specified tag or the end of the stream
     *
     * @param parser          the pull parser being used to read in the response
     * @param event           the current event
     * @param stringSet       the set of strings to fill based on the contents of the pull parser
     * @param stopAtEndParent the parent set we are trying to parse so we know when to stop looping
     * @return the value returned by XmlUtils.readStringsUntil
     * @throws XmlPullParserException an exception while parsing the stream
     * @throws IOException            an exception while reading
     */
    private int readStringSet(XmlPullParser parser, int event, Set<String> stringSet, String stopAtEndParent) throws XmlPullParserException, IOException {
        return XmlUtils.readStringsUntil(parser, event, stringSet, stopAtEndParent);
    }

    /**
     * @return Returns a set of strings detailing what additional features are enabled after
     * authentication.
     */
    public Set<String> getEnabledFeatures() {
        return enabledFeatures;
    }

    /**
     * @return Returns a set of strings detailing what additional features are disabled after
     * authentication.
     */
    public Set<String> getDisabledFeatures() {
        return disabledFeatures;
    }

    /**
     * @return Returns the home URL for the MyChart site that the user has just logged into.
     */
    public String getHomeUrl() {
        return homeUrl;
    }

    /**
     * @return Returns an enum detailing the status of the login attempt.
     */
    public AuthenticationService.LoginResult getLoginStatus() {
        return loginStatus;
    }

    /**
     * @return Returns the user's legal name.
     */
    public String getLegalName() {
        return legalName;
    }

    /**
     * @return Returns the user's legal name, or the name if the legal name is not set.
     */
    public String getPreferredName() {
        // Falls back to name when legalName is null or empty.
        return (StringUtils.isNullOrEmpty(legalName)) ? name : legalName;
    }

    /**
     * @return Returns the enum indicating the current status of two-factor authentication if the server
     * supports it.
     */
    public TwoFactorStatus getTwoFactorStatus() {
        return twoFactorStatus;
    }

    /**
     * @return If two-factor authentication is turned on, this will return a comma-separated string of the methods
     * the user is allowed to choose for verifying their identity.
     */
    public String getTwoFactorAllowedDestinations() {
        return twoFactorAllowedDestinations;
    }

    /**
     * Indicates whether trusted devices is enabled. True if trusted devices was enabled, false otherwise.
     *
     * @return Returns true if trusted devices is enabled, false otherwise.
     */
    public boolean getAllowTrustedDevices() {
        return allowTrustedDevices;
    }

    /**
     * @param token The token associated with the user's login
     */
    private void setToken(String token) {
        this.token = token;
    }

    /**
     * @return Returns the token associated with the user's login
     */
    public String getToken() {
        return token;
    }

    /**
     * @return The value of the showterms tag, the name of a TermsState
     */
    public String getShowTerms() {
        return showTerms;
    }

    /**
     * @return Returns if the person who logged in was a patient or not.
     */
    public boolean isPatient() {
        return isPatient;
    }

    /**
     * @return Returns the user's colorIndex
     */
    public int getColorIndex() {
        return colorIndex;
    }

    /**
     * @param loggedIn Indicates whether the user is logged in or not.
     */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    /**
     * @return Returns true if the user is logged in or not
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * @return Returns the server timeout for the user's login ticket
     */
    public long getTicketTimeout() {
        return ticketTimeout;
    }

    /**
     * @return Returns the server timeout for the particular device
     */
    public long getDeviceTimeout() {
        return deviceTimeout;
    }

    /**
     * Sets that the current server we are looking at is a read only server
     *
     * @param readOnly Indicates if the server is read only or not
     */
    private void setReadOnlyServer(boolean readOnly) {
        readOnlyServer = readOnly;
    }

    /**
     * @return indicates whether this server is a read only server (true) or not (false)
     */
    public boolean isReadOnlyServer() {
        return readOnlyServer;
    }

    /**
     * @return indicates whether the person is an admitted patient.
     */
    boolean isAdmitted() {
        return isAdmitted;
    }

    /**
     * @return the value read from the allowrxrefill tag.
     */
    public boolean allowsRxRefill() {
        return allowRxRefill;
    }

    /**
     * @return indicates whether to show the non-production warning dialog
     */
    public boolean isShownNonProductionWarning() {
        return isShownNonProductionWarning;
    }

    /**
     * @return indicates whether the person is currently in the ED or not.
     */
    public boolean isInEd() {
        return isInEd;
    }

    /**
     * @return Returns true to indicate the system is a finland production.
     */
    public boolean isFinlandEnv() {
        return isFinlandEnv;
    }

    /**
     * @return the allowed service areas.
     */
    public ArrayList<String> getAllowedServiceAreas() {
        return allowedServiceAreas;
    }

    /**
     * @return Returns the version of non-denoted features 2011+ supported by MyChart
     */
    public long getAvailable2011Features() {
        return available2011Features;
    }

    /**
     * @return Returns the version of non-denoted features 2012+ supported by MyChart
     */
    public long getAvailable2012Features() {
        return available2012Features;
    }

    /**
     * @return Returns the version of non-denoted features 2013+ supported by MyChart
     */
    public long getAvailable2013Features() {
        return available2013Features;
    }

    /**
     * @return Returns the version of non-denoted features 2014+ supported by MyChart
     */
    public long getAvailable2014Features() {
        return available2014Features;
    }

    /**
     * @return Returns the version of non-denoted features 2015+ supported by MyChart
     */
    public long getAvailable2015Features() {
        return available2015Features;
    }

    /**
     * @return Returns the version of non-denoted features 2016+ supported by MyChart
     */
    public long getAvailable2016Features() {
        return available2016Features;
    }

    /**
     * @return Returns the version of non-denoted features 2017+ supported by MyChart
     */
    public long getAvailable2017Features() {
        return available2017Features;
    }

    /**
     * @return Returns the version of non-denoted features 2018+ supported by MyChart
     */
    public long getAvailable2018Features() {
        return available2018Features;
    }

    /**
     * @return Returns the version of non-denoted features 2019+ supported by MyChart
     */
    public long getAvailable2019Features() {
        return available2019Features;
    }

    /**
     * @return Returns the version of non-denoted features 2020+ supported by MyChart
     */
    public long getAvailable2020Features() {
        return available2020Features;
    }

    /**
     * Sets the version of non-denoted features 2011+ supported by MyChart
     *
     * @param features The bit flag of features supported
     */
    private void setAvailable2011Features(long features) {
        available2011Features = features;
    }

    /**
     * Sets the version of non-denoted features 2012+ supported by MyChart
     *
     * @param features The bit flag of features supported
     */
    private void setAvailable2012Features(long features) {
        available2012Features = features;
    }

    /**
     * Sets the version of non-denoted features 2013+ supported by MyChart
     *
     * @param features The bit flag of features supported
     */
    private void setAvailable2013Features(long features) {
        available2013Features = features;
    }

    /**
     * Sets the version of non-denoted features 2014+ supported by MyChart
     *
     * @param features The bit flag of features supported
     */
    private void setAvailable2014Features(long features) {
        available2014Features = features;
    }

    /**
     * Sets the version of non-denoted features 2015+ supported by MyChart
     *
     * @param features The bit flag of features supported
     */
    private void setAvailable2015Features(long features) {
        available2015Features = features;
    }

    /**
     * Sets the version of non-denoted features 2016+ supported by MyChart
     *
     * @param features The bit flag of features supported
     */
    private void setAvailable2016Features(long features) {
        available2016Features = features;
    }

    /**
     * Sets the version of non-denoted features 2017+ supported by MyChart
     *
     * @param features The bit flag of features supported
     */
    private void setAvailable2017Features(long features) {
        available2017Features = features;
    }

    /**
     * Sets the version of non-denoted features 2018+ supported by MyChart
     *
     * @param features The bit flag of features supported
     */
    private void setAvailable2018Features(long features) {
        available2018Features = features;
    }

    /**
     * Sets the version of non-denoted features 2019+ supported by MyChart
     *
     * @param features The bit flag of features supported
     */
    private void setAvailable2019Features(long features) {
        available2019Features = features;
    }

    /**
     * Sets the version of non-denoted features 2020+ supported by MyChart
     *
     * @param features The bit flag of features supported
     */
    private void setAvailable2020Features(long features) {
        available2020Features = features;
    }

    /**
     * @return An enum detailing what kind of cryptography should be used on token communication
     * with the server.
     */
    public EncryptionHelper.EncryptionType getAuthMethod() {
        return authMethod;
    }

    /**
     * @param method An enum detailing what kind of cryptography should be used on token communication
     *               with the server.
     */
    private void setAuthMethod(EncryptionHelper.EncryptionType method) {
        authMethod = method;
    }

    /**
     * @return the now context id
     */
    String getNowContextId() {
        return nowContextId;
    }

    /**
     * @return The encoded photo of the user.
     */
    String getEncodedPhoto() {
        return encodedPhoto;
    }

    /**
     * @return Whether the user is enrolled in Care Companion
     */
    boolean isCareCompanionEnrolled() {
        return isCareCompanionEnrolled;
    }

    /**
     * @return True if the user can be redirected to password reset, otherwise false
     */
    public boolean canRedirectToPasswordReset() {
        return canRedirectToPasswordReset;
    }

    public boolean isMaxPasswordResetTriesReached() {
        return isMaxPasswordResetTriesReached;
    }

    /**
     * @return The community consent status
     */
    public CommunityUtil.CommunityStatus getCommunityConsentStatus() {
        return communityConsentStatus;
    }

    /**
     * @return the list of allowed hosts
     */
    public ArrayList<String> getAllowedHosts() {
        return allowedHosts;
    }

    /**
     * Gets the SSO username for caching.
     *
     * @return the SSO username for caching
     */
    public String getSsoUsernameForCache() {
        return ssoUsernameForCache;
    }

    /**
     * Gets a link to MC branding configuration
     *
     * @return MC Branding configuration url
     */
    public String getMyChartBrandingConfigurationUrl() {
        return myChartBrandingConfigurationUrl;
    }

    @Override
    public String getPersonId() {
        return accountId;
    }

    @Override
    public String getNickname() {
        // Passes a null Context. When a patient is available, this goes to the patient's own
        // getDisplayName.
        return getDisplayName(null, false);
    }

    @Override
    public String getDisplayName(Context context, boolean includeNickname) {
        // The display name comes from the first source that has one: the session patient when
        // isPatient is true, then the stored displayName, then getSortKey.
        String displayName;
        IPEPerson person = getPatient();
        // Return PE user display name if exists.
        if (person != null) {
            displayName = person.getDisplayName(context, includeNickname);
        } else {
            // Return the stored display name if exists, otherwise sort key.
            displayName = this.displayName;
            if (StringUtils.isNullOrEmpty(displayName)) {
                displayName = getSortKey();
            }
        }
        return displayName;
    }

    @Override
    public String getSortKey() {
        // Return PE user sort key if exists.
        IPEPerson person = getPatient();
        if (person != null) {
            return person.getSortKey();
        }
        // Order of fallbacks: the patient's sort key, then a non-empty name, then legalName, which
        // may be null.
        if (!StringUtils.isNullOrEmpty(getName())) {
            return getName();
        }
        return getLegalName();
    }

    @Override
    public int getColor(Context context) {
        IPEPerson person = getPatient();
        if (person != null) {
            return person.getColor(context);
        }

        // A result of 0 from the indexed lookup is read as "no color for this index" and falls
        // back to the managed color.
        int color = BrandingColors.getPersonColorAt(context, colorIndex);
        if (color == 0) {
            // Use managed color if we didn't get a color key.
            color = BrandingColors.getPersonColor(context, this);
        }

        return color;
    }

    @Override
    public int getTextColor(Context context) {
        IPEPerson person = getPatient();
        if (person != null) {
            return person.getTextColor(context);
        }

        // A result of 0 means no indexed text color, so the managed text color is used instead.
        int textColor = BrandingColors.getTextColorAt(context, colorIndex);
        if (textColor == 0) {
            // Use managed text color if we didn't get a color key.
            textColor = BrandingColors.getPersonTextColor(context, this);
        }

        return textColor;
    }

    @Override
    public Bitmap getDefaultPhoto(Context context) {
        return getPhoto(context, true);
    }

    @Override
    public Bitmap getPhoto(Context context, boolean generate) {
        // Return PE user photo if exists.
        IPEPerson person = getPatient();
        if (person != null) {
            return person.getPhoto(context, generate);
        }

        // Default (fallback) photo with nickname initials.
        if (generate) {
            // The generated avatar is 150 dp, converted to pixels for the current display.
            int size = (int) UiUtil.dpToPx(context, 150f);
            return ViewUtil.createAvatarBitmap(context, getCachedPhoto(), getColor(context), getNickname(), size);
        }

        // Return the cached photo if exists.
        return getCachedPhoto();
    }

    /**
     * Decodes encodedPhoto once and keeps the resulting bitmap. With an empty encodedPhoto the
     * result is null and decoding is tried again on the next call. If the bytes are not a valid
     * image, decodeByteArray returns null.
     */
    private Bitmap getCachedPhoto() {
        if (photo != null) return photo;

        if (!TextHelper.isNullOrEmpty(encodedPhoto)) {
            byte[] decodedString = Base64.decode(encodedPhoto, Base64.DEFAULT);
            photo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }

        return photo;
    }

    @Override
    public String getUrl(UrlType type) {
        if (UrlType.Interconnect == type) {
            return MyChartManager.getUrlForWebServices();
        }
        return null;
    }

    @Override
    public void setNickname(String nickname) {
        displayName = nickname;
    }

    @Override
    public void setColorIndex(int colorKey) {
        colorIndex = colorKey;
    }

    @Override
    public void setPhoto(Bitmap bitmap) {
        // A null bitmap also clears encodedPhoto, so getCachedPhoto cannot decode the old photo
        // again. A non-null bitmap is cached but encodedPhoto is left unchanged.
        photo = bitmap;
        if (bitmap == null) {
            encodedPhoto = "";
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAccountId() {
        // Returns an empty string instead of null. getPersonId returns the raw accountId, which
        // may be null.
        return accountId == null ? "" : accountId;
    }

    @Override
    public IPEPatient getPatient() {
        // Non-patients always get null. Patients get whatever the session holds at index 0.
        return (isPatient()) ? Session.getPatientAccess(0) : null;
    }

    @Override
    public boolean isAuthorizedFor(String feature) {
        // Upper-cases the queried feature, so a match only happens for features the server sent in
        // upper case. A null feature throws NullPointerException.
        return getEnabledFeatures().contains(feature.toUpperCase());
    }

    @Override
    public String getToken(TokenType type) {
        if (type == TokenType.MyChart) {
            return WebServiceClient.getAuthToken();
        }
        return null;
    }

    @Override
    public void setToken(String token, TokenType type) {
        // Null or empty tokens are ignored, and the cache is kept.
        if (StringUtils.isNullOrEmpty(token)) {
            return;
        }
        // With no selected method, the token is stored as given. Otherwise it is encrypted with
        // the selected method, which must parse as an integer or Integer.valueOf throws.
        if (TextHelper.isNullOrEmpty(Session.getSelectedMethod())) {
            Session.put("keep_sTicket", token);
        } else {
            Session.put("keep_sTicket", EncryptionHelper.encrypt(token, EncryptionHelper.EncryptionType.parse(Integer.valueOf(Session.getSelectedMethod()))));
        }
        // The chart cache is cleared after each new token is stored.
        ChartCache.startTimer();
    }

    @Override
    public String getUsername() {
        return LocaleUtil.getLocaleTag();
    }

    @Override
    public String getSessionId() {
        return DeviceManager.getOrCreateDeviceId();
    }

    @Override
    public String getRole() {
        return MyChartManager.getAppId();
    }

    @Override
    public boolean isProxyUser() {
        return Session.isUserProxy();
    }

    @Override
    public String getLocale() {
        return LocaleUtil.getLocaleTag();
    }

    @Override
    public String getDeviceId() {
        return DeviceManager.getOrCreateDeviceId();
    }

    @Override
    public String getAppName() {
        return MyChartManager.getAppId();
    }

    /**
     * A user who has not finished logging in has no web session to keep alive.
     */
    @Override
    public boolean isKeepAliveDisabled() {
        return !isLoggedIn();
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
