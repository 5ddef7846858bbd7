/*
 * Describes one launchable item. It is filled from an XML feature element, copied through parcels,
 * checked for validity and visibility, and turned into an Android Intent when opened. Opening goes
 * through launch, which first requests an extensible link. The callback writes the result into
 * shared fields (fallbackType, linkTarget, uri and allowed hosts, or package, class and extras),
 * then getIntent reads them to build the intent, and fallbackType is reset. FDI types get an
 * intent only when fallbackType was set beforehand. An optional LaunchListener hears the outcome,
 * including a confirmation dialog.
 */
package epic.mychart.android.library.springboard;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.images.ImageIdentity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UrlUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents the different types of features a user can open from the Springboard: standard
 * features, external applications, web pages, internal activities, federated dynamic identities
 * (FDIs), web mode jumps and HTTP jumps.
 */
public class CustomFeature extends SpringboardItem implements IParcelable, ImageIdentity, SpringboardPatientItem
{
    /**
     * The numbers are the values the XML "type" element carries. Parcels store the constant's
     * name() instead, so renaming a constant breaks parcels while renumbering breaks parsing.
     */
    public enum FeatureType
    {
        /**
         * An application via URL
         */
        APP(0),

        /**
         * A webpage
         */
        WEB(1),

        /**
         * A feature that matches the SpringboardFeature enum
         */
        STANDARD(2),

        /**
         * An internal activity, launched by its package and class name.
         */
        INTERNAL(3),

        /**
         * A federated dynamic identity feature
         */
        FDI(4),

        /**
         * A contextual federated dynamic identity feature
         */
        CONTEXTUAL_FDI(5),

        /**
         * A feature that launches the web version of MyChart.
         */
        WEB_MODE_JUMP(6),

        /**
         * A feature that opens a URL through the deep link handling.
         */
        EPIC_HTTP_JUMP(7),

        /**
         * An unknown feature type
         */
        UNKNOWN(-1);

        private int mValue;

        FeatureType(int mValue)
        {
            this.mValue = mValue;
        }

        public int getValue()
        {
            return mValue;
        }

        /**
         * A linear search over all constants. For example, 6 returns WEB_MODE_JUMP, and any number
         * without a constant, such as 42, returns UNKNOWN instead of throwing.
         */
        public static FeatureType getEnum(int value)
        {
            for (FeatureType f : FeatureType.values()) {
                if (f.getValue() == value) {
                    return f;
                }
            }

            return UNKNOWN;
        }
    }

    private Bitmap icon = null;
    private String packageName = "";
    private FeatureType featureType = FeatureType.UNKNOWN;
    /**
     * Built lazily and cached by getIcon(Context). Once it is non-null it is never rebuilt, so
     * calling setIcon after the first getIcon does not change the returned drawable.
     */
    private Drawable iconDrawable = null;
    private String className = "";
    /**
     * Hosts the in-app web view is allowed to open. It is filled from the XML comma list and, at
     * launch, from the extensible link response, and it is passed to TitledWebViewActivity.
     * Entries are only appended, never removed.
     */
    private ArrayList<String> allowedHosts;
    /**
     * Flags that make the feature visible. An empty list means visible to every patient, as
     * isVisibleTo shows.
     */
    private final ArrayList<String> securityPoints;
    private String imageUrl;
    private int imageVersion;
    /**
     * Null unless the "activity" element names a key in SpringboardFeature's custom feature map. A
     * STANDARD feature is valid only when this is set.
     */
    private SpringboardFeature activityKey;
    private boolean hidden;
    private String fdiId;
    private boolean fdiFlag;
    private String details;
    private String imageLabel;
    private String webMode;
    private String fdiDocumentId;
    private String fdiNowEncounterCsn;
    private String fdiNowEncounterUci;

    // This field is populated for FDI, EpicHTTPJump
    private String uri;

    // Type used to launch an FDI once its extensible link is resolved.
    private FeatureType fallbackType = FeatureType.UNKNOWN;
    /**
     * Chooses between an external browser (External or Popup) and the in-app web view (anything
     * else) in createWebIntent. launch overwrites it with the link response's launch mode for web
     * links.
     */
    private GetExtensibleLinkResponse.LaunchMode linkTarget = GetExtensibleLinkResponse.LaunchMode.Internal;
    /**
     * Extras parsed from a package URL, added as string extras to the app intent. parsePackageUrl
     * clears the map before each parse.
     */
    private HashMap<String, String> extras = new HashMap<>();

    public CustomFeature()
    {
        super("", 0);
        // Both lists start empty so that parsing and the add methods can append without null
        // checks.
        securityPoints = new ArrayList<>(0);
        allowedHosts = new ArrayList<>(0);
    }

    /**
     * Creates a new CustomFeature for a given federated dynamic identity.
     * @param id The ID of the FDI.
     * @param flag Whether or not this FDI should launch the internal web version within MyChart.
     */
    public static CustomFeature createFdi(String id, boolean flag)
    {
        return createFdi(id, flag, null, null, null);
    }

    /**
     * Only the FDI-specific fields and the type are set; everything else keeps the defaults from
     * the no-argument constructor. Because featureType is then FDI, a later parseXml ignores any
     * "type" element.
     */
    public static CustomFeature createFdi(String id, boolean flag, String documentId, String nowEncounterCsn, String nowEncounterUci)
    {
        CustomFeature feature = new CustomFeature();
        feature.fdiId = id;
        feature.fdiFlag = flag;
        feature.featureType = FeatureType.FDI;
        feature.fdiDocumentId = documentId;
        feature.fdiNowEncounterCsn = nowEncounterCsn;
        feature.fdiNowEncounterUci = nowEncounterUci;
        return feature;
    }

    /////// PARCELABLE ///////
    @SuppressWarnings("WeakerAccess")
    protected CustomFeature(Parcel source)
    {
        // Every read below must follow the exact order of writeToParcel. valueOf throws
        // IllegalArgumentException if a stored enum name no longer exists.
        super(source);
        uri = source.readString();
        featureType = FeatureType.valueOf(source.readString());
        packageName = source.readString();
        className = source.readString();
        securityPoints = source.createStringArrayList();
        allowedHosts = source.createStringArrayList();
        imageVersion = source.readInt();
        imageUrl = source.readString();
        details = source.readString();
        imageLabel = source.readString();
        webMode = source.readString();
        String value = source.readString();
        // An empty string is how writeToParcel encodes a null activityKey, so it is read back as
        // null.
        if (!StringUtils.isNullOrEmpty(value)) {
            activityKey = SpringboardFeature.valueOf(value);
        }
        hidden = source.readByte() != 0;
        fdiId = source.readString();
        boolean[] fdiFlagBool = new boolean[1];
        // fdiFlag travels as a one-element boolean array, mirroring writeToParcel.
        source.readBooleanArray(fdiFlagBool);
        fdiFlag = fdiFlagBool[0];
        fallbackType = FeatureType.valueOf(source.readString());
        linkTarget = GetExtensibleLinkResponse.LaunchMode.valueOf(source.readString());
        // The extras map is sent as a Serializable, so the cast relies on writeToParcel having
        // written a HashMap<String, String>.
        extras = (HashMap<String, String>)source.readSerializable();
        fdiDocumentId = source.readString();
        fdiNowEncounterCsn = source.readString();
        fdiNowEncounterUci = source.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        dest.writeString(uri);
        dest.writeString(featureType.name());
        dest.writeString(packageName);
        dest.writeString(className);
        dest.writeStringList(securityPoints);
        dest.writeStringList(allowedHosts);
        dest.writeInt(imageVersion);
        dest.writeString(imageUrl);
        dest.writeString(details);
        dest.writeString(imageLabel);
        dest.writeString(webMode);
        // readString cannot tell a missing key from a written one here, so null is encoded as an
        // empty string. The constructor turns that back into null.
        if (activityKey != null) {
            dest.writeString(activityKey.name());
        }
        else {
            dest.writeString("");
        }
        dest.writeByte((byte)(hidden ? 1 : 0));
        dest.writeString(fdiId);
        dest.writeBooleanArray(new boolean[] { fdiFlag });
        dest.writeString(fallbackType.name());
        dest.writeString(linkTarget.name());
        dest.writeSerializable(extras);
        dest.writeString(fdiDocumentId);
        dest.writeString(fdiNowEncounterCsn);
        dest.writeString(fdiNowEncounterUci);
    }

    /**
     * Always returns a new list, so callers can change the result without touching the input. A
     * branded app keeps every item. Otherwise INTERNAL items are dropped: for example, [WEB,
     * INTERNAL, APP] becomes [WEB, APP]. Null or empty input gives an empty list.
     */
    static List<CustomFeature> filterVisible(List<CustomFeature> items)
    {
        if (items == null || items.isEmpty()) {
            return new ArrayList<>();
        }
        if (MyChartManager.isBrandedApp()) {
            return new ArrayList<>(items);
        }
        // Remove all internal features when not running as a branded app
        List<CustomFeature> visibleItems = new ArrayList<>();
        for (CustomFeature item : items) {
            if (item.getType() != FeatureType.INTERNAL) {
                visibleItems.add(item);
            }
        }
        return visibleItems;
    }

    /**
     * Looks up the name in SpringboardFeature's custom feature map. The caller lowercases the name
     * first. An empty or unmatched name returns null.
     */
    private static SpringboardFeature findActivityKey(String name)
    {
        if (!StringUtils.isNullOrEmpty(name)) {
            SpringboardFeature feature = SpringboardFeature.getAllCustomFeatureMap().get(name);
            if (feature != null) {
                return feature;
            }
        }

        return null;
    }

    /**
     * Every event, not only start tags, goes through the lowercased name switch. Each recognized
     * element is read with nextText and trimmed, and a repeated element overwrites the earlier
     * value. The exception is type: it is applied only while the type is still UNKNOWN. So
     * <hide>1</hide> before <type>1</type> leaves STANDARD, whereas type first and then hide=1
     * also ends as STANDARD, because hide sets the type directly.
     */
    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            String localName = TextHelper.toLowerCase(XmlUtils.getLocalName(parser));
            switch (localName) {
                case "featurename":
                case "name":
                    setName(parser.nextText().trim());
                    break;
                case "type":
                    if (featureType == FeatureType.UNKNOWN) {
                        // A non-numeric or empty value makes Integer.valueOf throw
                        // NumberFormatException. A number with no matching constant becomes
                        // UNKNOWN.
                        setType(FeatureType.getEnum(Integer.valueOf(parser.nextText().trim())));
                    }
                    break;
                case "classname":
                    className = parser.nextText().trim();
                    break;
                case "package":
                    setPackageName(parser.nextText().trim());
                    break;
                case "alert":
                    // Like type, the alert count must be numeric text, or NumberFormatException is
                    // thrown.
                    setBadgeNum(Integer.valueOf(parser.nextText().trim()));
                    break;
                case "imageversion":
                    // An empty image version falls back to 0 instead of failing to parse.
                    String versionStr = parser.nextText().trim();
                    int version = 0;
                    if(!TextHelper.isNullOrEmpty(versionStr)){
                        version = Integer.valueOf(versionStr);
                    }
                    setImageVersion(version);
                    break;
                case "featureimage":
                case "imageurl":
                    setImageUrl(parser.nextText().trim());
                    break;
                case "securitypoints":
                    parseSecurityPoints(parser.nextText().trim());
                    break;
                case "allowedhosts":
                    parseAllowedHosts(parser.nextText().trim());
                    break;
                case "uri":
                    setUri(parser.nextText().trim());
                    break;
                case "activity":
                    String activityKeyStr = parser.nextText().trim();
                    if (!activityKeyStr.isEmpty()) {
                        // The key is lowercased before the lookup. A name the map does not know
                        // sets activityKey to null, which can replace a key set earlier.
                        activityKey = findActivityKey(TextHelper.toLowerCase(activityKeyStr));
                    }
                    break;
                case "hide":
                    // Only the exact text "1" hides the feature. "true" or "yes" leaves it
                    // visible.
                    hidden = parser.nextText().trim().equals("1");
                    // Hidden features are treated as standard features.
                    if (hidden) {
                        setType(FeatureType.STANDARD);
                    }
                    break;
                case "fdiid":
                    fdiId = parser.nextText().trim();
                    break;
                case "details":
                    details = parser.nextText().trim();
                    break;
                case "imagelabel":
                    imageLabel = parser.nextText().trim();
                    break;
                case "webmode":
                    webMode = parser.nextText().trim();
                    break;
                default:
                    break;
            }

            eventType = parser.next();
        }
    }

    /**
     * Splits on commas, skips empty pieces and trims the rest. For example, "a.com,,b.com" adds
     * "a.com" and "b.com". Results are appended to hosts already present.
     */
    private void parseAllowedHosts(String hosts)
    {
        String[] split = hosts.split(",");
        for (String host : split) {
            if (!StringUtils.isNullOrEmpty(host)) {
                allowedHosts.add(host.trim());
            }
        }
    }

    void addAllowedHosts(List<String> hosts)
    {
        allowedHosts.addAll(hosts);
    }

    void addHost(String host)
    {
        UrlUtil.addHostToList(host, allowedHosts);
    }

    /**
     * Uses the same splitting as parseAllowedHosts. For example, "read,,write" adds "read" and
     * "write" to the existing points.
     */
    private void parseSecurityPoints(String points)
    {
        String[] split = points.split(",");
        for (String point: split) {
            if (!StringUtils.isNullOrEmpty(point)) {
                securityPoints.add(point.trim());
            }
        }
    }

    private void setImageVersion(int i)
    {
        imageVersion = i;
    }

    private void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    /**
     * The result can be null: for an INTERNAL class that cannot be loaded, for an FDI whose
     * fallbackType is neither WEB nor APP, and for STANDARD or UNKNOWN. FDI types therefore only
     * produce an intent after launch's callback has set fallbackType.
     */
    @Override
    public Intent getIntent(Context context)
    {
        Intent intent = null;
        switch (featureType) {
            case WEB:
                intent = createWebIntent(context);
                break;
            case APP:
                intent = createAppIntent(context);
                break;
            case INTERNAL:
                try {
                    // The class name is built as package plus "." plus class. For example,
                    // "com.example.app" and "MainActivity" give "com.example.app.MainActivity",
                    // loaded through this app's class loader.
                    intent = new Intent(context, Class.forName(packageName + "." + className));
                }
                catch (ClassNotFoundException ignored) {
                }
                break;
            case FDI:
            case CONTEXTUAL_FDI:
                // The extensible link resolved to a web URL.
                if (fallbackType == FeatureType.WEB) {
                    intent = createWebIntent(context);
                }
                // The extensible link resolved to an app package, class and extras.
                else if (fallbackType == FeatureType.APP) {
                    intent = createAppIntent(context);
                }
                break;
            case WEB_MODE_JUMP:
                intent = createWebModeIntent(context);
                break;
            case EPIC_HTTP_JUMP:
                // The feature is looked up from the uri before the title is appended. The appended
                // uri is stored back into the field and passed to DeepLinkManager.
                SpringboardFeature feature = DeepLinkManager.getFeatureForUrl(uri);
                uri = uri + "&title=" + getTitle();
                intent = DeepLinkManager.launchUrlForPerson(context, feature, uri, null);
                break;
            default:
                // STANDARD and UNKNOWN types have no intent here.
                break;
        }
        return intent;
    }

    private Intent createWebIntent (Context context) {
        Intent intent;
        // External and Popup open a browser intent in a new task. Every other mode opens the
        // in-app web view, limited to allowedHosts, with CLEAR_TOP and the package pinned to this
        // app.
        if (linkTarget == GetExtensibleLinkResponse.LaunchMode.External || linkTarget == GetExtensibleLinkResponse.LaunchMode.Popup) {
            intent = IntentUtil.getBrowserIntent(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else {
            intent = TitledWebViewActivity.createIntent(context, uri, allowedHosts);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setPackage(context.getPackageName());
        }
        return intent;
    }

    /**
     * Callbacks for launch. Exactly one of the two methods is called for each launch that has a
     * listener, except that no callback comes before the dialog is dismissed.
     */
    public interface LaunchListener {
        /**
         * Called when the intent was not launched.
         * @param launchFailed false if the user dismissed the confirmation dialog without confirming,
         *                     true if the link could not be retrieved or no intent could be created.
         */
        void onResult(boolean launchFailed);

        /**
         * Called after the intent is successfully launched.
         */
        void onComplete();
    }

    /**
     * Launch this custom feature's intent within the <code>activity</code>
     */
    public void launch(final Activity activity, List<ContextItem> contextItems, OrganizationInfo organizationInfo)
    {
        // Delegates with no listener and no confirmation dialog. A failed link request then shows
        // a toast instead.
        launch(activity, contextItems, organizationInfo, null);
    }

    public void launch(final Activity activity, List<ContextItem> contextItems, OrganizationInfo organizationInfo, final LaunchListener listener)
    {
        // Delegates with confirmation turned off.
        launch(activity, contextItems, organizationInfo, listener, false);
    }

    /**
     * Launch this custom feature's intent within the <code>activity</code>
     *
     * @param confirmExternalLaunch Whether or not the user should be asked to confirm before launching.
     *                              The user will only be asked to confirm if this is true, the feature is
     *                              not internal, and it is not an FDI opened in an internal web view.
     */
    public void launch(final Activity activity, List<ContextItem> contextItems, OrganizationInfo organizationInfo, final LaunchListener listener, final boolean confirmExternalLaunch)
    {
        // The work runs asynchronously: this returns at once, and everything below happens in the
        // callback after the extensible link request finishes.
        final CustomFeature feature = this;
        CustomLinkService.requestExtensibleLink(this, new CustomLinkService.ExtensibleLinkCallback()
        {
            @Override
            public void onGetExtensibleLink(GetExtensibleLinkResponse response)
            {
                String url = response.getUrl();
                String lowerUrl = TextHelper.toLowerCase(url);
                // The prefix is checked on the lowercased URL, so "PACKAGE=com.example" is also
                // treated as a package URL.
                boolean isPackageUrl = lowerUrl.startsWith("package=");

                if (isPackageUrl) {
                    // parsePackageUrl sets packageName, className, extras and a fallbackType of
                    // APP. It throws AssertionError for a malformed package URL.
                    feature.parsePackageUrl(url);
                }
                else {
                    // The host added below comes from the lowercased, normalized URL. The stored
                    // uri keeps the original letter case, so paths and query values are not
                    // lowercased.
                    String normalizedUrl = UrlUtil.normalizeUrl(lowerUrl);
                    feature.setFallbackType(FeatureType.WEB);
                    feature.setLinkTarget(response.getLaunchMode());
                    feature.setUri(UrlUtil.normalizeUrl(url));

                    // By adding the hosts here, these links are permitted to open in-app.
                    feature.addAllowedHosts(response.getWhitelistedDomains());
                    feature.addHost(normalizedUrl);
                }

                // This must run after the fields above are set and before resetFallbackType,
                // because getIntent reads fallbackType, linkTarget, uri and allowedHosts.
                final Intent intent = feature.getIntent(activity);

                // An FDI that opens in an internal web view needs no confirmation.
                boolean shouldConfirm = confirmExternalLaunch && !(feature.featureType == FeatureType.FDI && feature.fallbackType == FeatureType.WEB && feature.linkTarget == GetExtensibleLinkResponse.LaunchMode.Internal);
                
                // fallbackType is cleared so that a later link resolution on this feature starts
                // from UNKNOWN. The intent has already been built, so it is unaffected.
                feature.resetFallbackType();
                if (intent != null) {
                    if (shouldConfirm && feature.featureType != FeatureType.INTERNAL) {
                        confirmExternalLaunch(activity, intent, feature, listener);
                    }
                    else {
                        // The save-file destination is used only when a caller supplied a
                        // listener.
                        boolean useSaveFileDestination = listener != null;
                        feature.startIntent(activity, intent, useSaveFileDestination);
                        if (listener != null) {
                            listener.onComplete();
                        }
                    }
                }
                else if (listener != null) {
                    // A null intent is reported as a failed launch. Without a listener it fails
                    // silently, unlike a failed link request.
                    listener.onResult(true);
                }
            }

            @Override
            public void onFailGetExtensibleLink(ServiceResult result)
            {
                // With no listener, the user sees a generic server error toast. Otherwise the
                // listener alone is told, with launchFailed true.
                if (listener == null) {
                    Toast.makeText(activity, R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
                }
                else {
                    listener.onResult(true);
                }
            }
        }, contextItems, organizationInfo);
    }

    private void confirmExternalLaunch(Activity activity, final Intent intent, final CustomFeature feature, final LaunchListener listener)
    {
        // Dismissal fires after the positive button too, so this flag is what keeps
        // onResult(false) from following onComplete.
        final AtomicBoolean confirmed = new AtomicBoolean(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(com.brivitra.patientengagement.core.R.string.wp_mychart_custom_feature_external_launch_title)
                .setPositiveButton(com.brivitra.patientengagement.core.R.string.wp_mychart_custom_feature_external_launch_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        confirmed.set(true);
                        // A confirmed launch always uses the save-file destination, whether or not
                        // a listener exists.
                        feature.startIntent(activity, intent, true);

                        if (listener != null) {
                            listener.onComplete();
                        }
                    }
                }).setNegativeButton(com.brivitra.patientengagement.core.R.string.wp_mychart_custom_feature_external_launch_no, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // This is called regardless of whether or not the confirm button is clicked, so we need to check the confirmed field.
                        if (listener != null && !confirmed.get()) {
                            listener.onResult(false);
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private Intent createAppIntent(Context context)
    {
        // Every entry in extras is added as a string extra, so a package URL such as
        // "package=p&tab=2" launches with the extra tab="2".
        Intent intent = CurrencyFormatter.getAppLaunchIntent(context, packageName, className);
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        return intent;
    }

    private Intent createWebModeIntent(Context context)
    {
        return CustomWebModeJumpActivity.createIntent(context, getTitle(), webMode);
    }


    /**
     * Starts the intent without the save-file destination, for callers that built the intent
     * themselves.
     */
    public void launchIntent(Activity activity, Intent intent)
    {
        startIntent(activity, intent, false);
    }

    private void startIntent(Activity activity, Intent intent, boolean useSaveFileDestination)
    {
        // A null activity makes this a no-op, so no launch happens and nothing is reported.
        if (activity == null) {
            return;
        }
        CurrencyFormatter.launchFeatureIntent(activity, intent, getTitle(), false, 423, getType(), useSaveFileDestination);
    }

    /**
     * Resets the fallbackType field for other features in the case that a feature returns multiple linked URLs.
     */
    void resetFallbackType()
    {
        fallbackType = FeatureType.UNKNOWN;
    }

    public FeatureType getType()
    {
        return featureType;
    }

    public void setType(FeatureType featureType)
    {
        this.featureType = featureType;
    }

    /**
     * Set the image to be shown for this feature.
     */
    public void setIcon(Bitmap icon)
    {
        this.icon = icon;
    }

    public Bitmap getIcon()
    {
        return icon;
    }

    /**
     * Indicates whether this feature is visible to <code>patient</code>.
     * @return True if the patient has one of the feature's security points. False otherwise.
     */
    @Override
    public boolean isVisibleTo(IWPPatient patient)
    {
        // Don't do a security point check if there aren't any. I.e., assume authorized for all.
        if (securityPoints.isEmpty()) {
            return true;
        }

        for (String point : securityPoints) {
            if (Session.hasPatientFlag(TextHelper.toUpperCase(point), patient)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public Drawable getIcon(Context context)
    {
        // The order of preference is the bitmap from setIcon, then, for APP features only, the
        // installed package's icon. A lookup failure is swallowed and leaves null, so a later call
        // tries again.
        if (iconDrawable == null) {
            PackageManager pm = context.getPackageManager();
            if (icon != null) {
                iconDrawable = new BitmapDrawable(context.getResources(), icon);
            }
            if (iconDrawable == null && featureType == FeatureType.APP) {
                try {
                    iconDrawable = pm.getApplicationIcon(packageName);
                }
                catch (Exception ignored) {}
            }
        }
        return iconDrawable;
    }

    /**
     * Determines whether or not the required fields of this CustomFeature are set and non-empty
     * depending on the type of feature.
     */
    public boolean isValid()
    {
        // STANDARD features skip the title and image check. Every other type needs a non-empty
        // title and image URL before its own fields are checked.
        if (getType() != FeatureType.STANDARD && (StringUtils.isNullOrEmpty(getTitle()) || StringUtils.isNullOrEmpty(getImageId()))) {
            return false;
        }

        // Data sanity check. Ensure the required fields for specific features are not empty.
        switch (featureType) {
            case WEB:
            case EPIC_HTTP_JUMP:
                return !TextHelper.isNullOrEmpty(uri);
            case APP:
                return !TextHelper.isNullOrEmpty(packageName);
            case INTERNAL:
                return !(TextHelper.isNullOrEmpty(packageName) || TextHelper.isNullOrEmpty(className));
            case FDI:
                return !TextHelper.isNullOrEmpty(fdiId);
            case WEB_MODE_JUMP:
                return !TextHelper.isNullOrEmpty(webMode);
            case STANDARD:
                return activityKey != null;
            // CONTEXTUAL_FDI and UNKNOWN are never valid here.
            case CONTEXTUAL_FDI:
            default:
                return false;
        }
    }

    @Override
    public String getImageId()
    {
        return imageUrl;
    }

    public SpringboardFeature getActivityKey()
    {
        return activityKey;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    private void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public String getFdiId()
    {
        return fdiId;
    }

    public boolean isFdiFlag()
    {
        return fdiFlag;
    }

    public String getFdiDocumentId()
    {
        return fdiDocumentId;
    }

    String getFdiNowEncounterCsn()
    {
        return fdiNowEncounterCsn;
    }

    String getFdiNowEncounterUci()
    {
        return fdiNowEncounterUci;
    }

    public void setFdi(String id, boolean flag)
    {
        fdiId = id;
        fdiFlag = flag;
    }

    public String getDetails()
    {
        return details;
    }

    public String getImageLabel()
    {
        return imageLabel;
    }

    void setLinkTarget(GetExtensibleLinkResponse.LaunchMode linkTarget)
    {
        this.linkTarget = linkTarget;
    }

    /**
     * Sets the type used to launch an FDI or contextual FDI feature.
     * @param type the fallback {@link FeatureType}
     */
    void setFallbackType(FeatureType type)
    {
        fallbackType = type;
    }

    /**
     * Fills this object field correctly for a package type URL
     * @param url the url to parse
     */
    void parsePackageUrl(String url)
    {
        // Class and extras are cleared first, so fields from an earlier package URL do not leak
        // into this one.
        className = "";
        extras.clear();

        if (StringUtils.isNullOrEmpty(url)) {
            throw new AssertionError("Invalid URL as a package.");
        }

        // For example, "package=com.example.app&class=Main&tab=2&flag" sets package
        // "com.example.app", class "Main" and extras {tab=2}. "flag" has no value and is skipped.
        String[] params = url.split("&");
        if (params.length == 0) {
            throw new AssertionError("The Package is missing in the URL.");
        }

        String[] pkg = params[0].split("=");
        // The first parameter must be exactly one key and one value, with the key matched ignoring
        // case. "package=a=b" or "pkg=a" throws AssertionError.
        if (pkg.length != 2 || TextHelper.toLowerCase(pkg[0]).equals("package") == false) {
            throw new AssertionError("The URL for package is not in a correct format.");
        }
        packageName = pkg[1];
        fallbackType = FeatureType.APP;

        if (params.length == 1) {
            // Only the package is specified in the url. Its class and extras will be empty.
            return;
        }
        int extraStartIndex = 1;
        String classUrl = TextHelper.toLowerCase(params[1]);
        // The "class=" key is matched ignoring case, but the class name keeps its original case
        // from params[1]. Without a class parameter, extras start at the second parameter.
        if (classUrl.startsWith("class=")) {
            String[] cls = params[1].split("=");
            if (cls.length != 2) {
                throw new AssertionError("The URL for package is not in a correct format.");
            }
            className = cls[1];
            extraStartIndex = 2;
        }

        for (int i = extraStartIndex; i < params.length; i++) {
            String[] ext = params[i].split("=");
            // A parameter must split into exactly two parts to be kept. "a=b=c", "a=" and a bare
            // "a" are all dropped.
            if (ext.length == 2) {
                extras.put(ext[0], ext[1]);
            }
        }
    }

    ////////////////////////////////////
    ///////// PARCELABLE CODE //////////
    ////////////////////////////////////

    public static final Parcelable.Creator<CustomFeature> CREATOR = new Parcelable.Creator<CustomFeature>()
    {
        // Delegates to the protected parcel constructor, which must read fields in writeToParcel's
        // order.
        @Override
        public CustomFeature createFromParcel(Parcel source)
        {
            return new CustomFeature(source);
        }

        @Override
        public CustomFeature[] newArray(int size)
        {
            return new CustomFeature[size];
        }
    };
}
