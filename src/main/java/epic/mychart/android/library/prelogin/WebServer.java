/*
 * Holds one organization's server settings for the screens shown before login. It is built either
 * from the app's branding resources or from an XML server description, and it travels between
 * components as a Parcelable. Most settings live in a string options map, and getters derive URLs,
 * allowed hosts, colors and flags from it on first call, then cache them in fields. A parcelled
 * copy carries only the map and a few core fields, so it rebuilds the rest on demand. The class
 * also keeps per-organization preferences keyed by org id, ranks search matches, and answers
 * feature and theme questions from the current session.
 */
package epic.mychart.android.library.prelogin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingColors;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.general.BrandingTheme;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebServer implements IPEOrganization, IPETheme, IParcelable
{
    /**
     * Static, so one value is shared by every instance. When not blank, createFromBranding uses it
     * in place of the branded URL. It is set only through setCustomUrl.
     */
    private static String customUrl;

    /**
     * The identity of a server. equals and hashCode compare only this value, and the preference
     * keys for the saved username, the save-username flag and SAML login are built from it.
     */
    private String orgId;

    public String getOrgName()
    {
        return orgName;
    }

    private String orgName;
    private String websiteName;
    private Bitmap loginBanner;
    private Bitmap bannerImage;

    private String brandLogoUrl;
    private String loginImageUrl;
    private String appPackage;
    private String appName;
    private String myChartBrandName;

    /**
     * Set from branding, from the USENEWHOMEPAGE option in parsed XML, or from a parcel. It feeds
     * the HOME_PAGE case of supportsFeature.
     */
    private boolean useNewHomepage = false;

    /**
     * Falls back to the built-in login string when the server gave no label, or only whitespace.
     */
    public String getUsernameLabel(Context context)
    {
        if (StringUtils.isNullOrWhiteSpace(usernameLabel))
        {
            return context.getString(R.string.wp_login_username);
        }
        else
        {
            return usernameLabel;
        }
    }

    private String usernameLabel;

    public String getPasswordLabel(Context context)
    {
        if (StringUtils.isNullOrWhiteSpace(passwordLabel))
        {
            return context.getString(R.string.wp_login_password);
        }
        else
        {
            return passwordLabel;
        }
    }

    private String passwordLabel;

    private String country;

    private String locations;
    /**
     * Trimmed pieces of locations split on commas. It is null when locations is blank, so callers
     * of getLocationArray must handle null.
     */
    private String[] locationArray;
    /**
     * Filled lazily by getMnemonics; null means it has not been split yet.
     */
    private String[] mnemonics = null;

    /**
     * Keys are upper-case option names such as SIGNUPURL or LOGINBGCOLOR. Most lazy getters below
     * read from this map; replacing it after a getter has run does not refresh that getter's
     * cached value.
     */
    private HashMap<String, String> options = new HashMap<>();
    private String url;
    private String defaultImageUrl;
    /**
     * This field and the recovery, signup and secondary-login fields below are caches. A null
     * value means the value has not been derived from options yet, and they are not written to the
     * parcel.
     */
    private String customLoginUrl;
    private String secondaryLoginFlag;
    private String signupUrl;
    private String passwordRecoveryUrl;
    private String usernameRecoveryUrl;
    /**
     * Hosts from branding or from the ANDROIDALLOWEDHOSTS option. These are kept apart from
     * loginAllowedHosts, which come with the login response.
     */
    private ArrayList<String> allowedHosts;
    /**
     * Zero marks the color as not yet derived, so getLoginBgColor and getThemeColor recompute it
     * from options while it stays zero.
     */
    private int loginBgColor = 0;
    private int themeColor = 0;
    /**
     * Null marks the color as not yet derived; getDefaultColor fills it on first call.
     */
    private Integer defaultColor;

    /**
     * Initialized here so the parcel constructor can read a list straight into it.
     */
    private ArrayList<String> loginAllowedHosts = new ArrayList<>();

    private Bitmap headerBackground;

    private Bitmap actionBarLogo;

    //region Parcelling Part
    /**
     * @param in A parcelable object containing the data for this object.
     */
    public WebServer(Parcel in)
    {
        // Reads must follow exactly the order writeToParcel writes. Any insertion or swap on one
        // side shifts every later field.
        this.orgId = in.readString();
        this.orgName = in.readString();
        this.websiteName = in.readString();
        this.myChartBrandName = in.readString();
        this.url = in.readString();
        this.defaultImageUrl = in.readString();
        this.usernameLabel = in.readString();
        this.passwordLabel = in.readString();
        // Goes through setLocations, so locationArray is rebuilt from the raw string instead of
        // being parcelled itself.
        setLocations(in.readString());
        // Unchecked cast; the parcel holds whatever map writeToParcel serialized.
        this.options = (HashMap<String, String>) in.readSerializable();
        // Appends into the list created by the field initializer, which runs before this
        // constructor body.
        in.readStringList(this.loginAllowedHosts);
        // A one-element array is used because the value was written as a boolean array. The length
        // here must match the written length for the read to succeed.
        boolean[] useNewHomepageBool = new boolean[1];
        in.readBooleanArray(useNewHomepageBool);
        useNewHomepage = useNewHomepageBool[0];
    }

    public WebServer()
    {
    }

    /**
     * Writes the WebServer object to a Parcel.
     *
     * @param out   The Parcel to write the object to.
     * @param flags Flags for how to write the object; used for parceling.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Only these fields are written. The bitmaps, country, colors, allowedHosts and cached
        // URLs come back as null or zero on the other side and are re-derived from options by
        // their getters. Country then falls back to "US".
        out.writeString(orgId);
        out.writeString(orgName);
        out.writeString(websiteName);
        out.writeString(myChartBrandName);
        out.writeString(url);
        out.writeString(defaultImageUrl);
        out.writeString(usernameLabel);
        out.writeString(passwordLabel);
        out.writeString(locations);
        out.writeSerializable(options);
        out.writeStringList(loginAllowedHosts);
        boolean[] useNewHomepageBool = {useNewHomepage};
        out.writeBooleanArray(useNewHomepageBool);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Required by the Parcelable contract; the platform uses it to rebuild instances through the
     * parcel constructor.
     */
    public static final Parcelable.Creator<WebServer> CREATOR =
            new Parcelable.Creator<WebServer>()
            {
                public WebServer createFromParcel(Parcel in)
                {
                    return new WebServer(in);
                }

                public WebServer[] newArray(int size)
                {
                    return new WebServer[size];
                }
            };
    //endregion

    /**
     * Parses the web server given by branding. This will load
     * all values from branding. Note that not all values are given by
     * branding so all unspecified properties will be left unset.
     *
     * @param context Caller's context
     * @return The branded web server, or null if this is not a branded app
     */
    public static WebServer createFromBranding(Context context)
    {
        // Stays null for apps that are not branded, and that null is the return value.
        WebServer server = null;
        Resources r = context.getResources();
        if (MyChartManager.isBrandedApp())
        {
            server = new WebServer();

            String orgId = context.getString(R.string.Branding_OrganizationID).trim();
            // A blank branded org id is replaced by a fixed id. Equality and preference keys
            // therefore still have a non-empty value to work with.
            if (orgId.isEmpty())
            {
                orgId = "self-submitted";
            }
            server.setOrgId(orgId);

            server.setOrgName(context.getString(R.string.Branding_OrganizationName).trim());
            server.setMyChartBrandName(context.getString(R.string.Branding_MyChartBrandName).trim());

            // The branding drawable must be a BitmapDrawable, or this cast throws.
            Bitmap image = ((BitmapDrawable) UiCompat.getDrawableCompat(context, R.drawable.branding_login_banner)).getBitmap();
            server.setLoginBanner(image);
            // The same bitmap object serves as both the login banner and the banner image.
            server.setBannerImage(image);

            server.setDefaultImageUrl("");

            server.setUsernameLabel(context.getString(R.string.Branding_Login_UsernameHint).trim());
            server.setPasswordLabel(context.getString(R.string.Branding_Login_PasswordHint).trim());

            // A non-blank static customUrl wins over the branded URL. Both go through setUrl and
            // so through resolveUrl.
            if (!StringUtils.isNullOrWhiteSpace(customUrl))
            {
                server.setUrl(customUrl);
            }
            else
            {
                server.setUrl(context.getString(R.string.Branding_URL).trim());
            }

            String def = context.getString(R.string.Branding_WebsiteName).trim();
            if (!TextHelper.isNullOrEmpty(def))
            {
                server.setWebsiteName(def);
            }

            HashMap<String, String> serverDetails = new HashMap<>(6);
            // Assigned to the cache field directly as well as placed in options. getCustomLoginUrl
            // therefore returns this value without resolving it again.
            server.customLoginUrl = context.getString(R.string.Branding_Login_URL).trim();
            serverDetails.put("ANDROIDCUSTOMLOGIN", server.customLoginUrl);

            // The list is stored directly, and it is also joined into the ANDROIDALLOWEDHOSTS
            // option. A copy that carries only options can then rebuild it through
            // getAllowedHosts.
            String[] allowedHostsArray = r.getStringArray(R.array.Branding_Login_AllowedHosts);
            ArrayList<String> allowedHosts = new ArrayList<>(allowedHostsArray.length);
            Collections.addAll(allowedHosts, allowedHostsArray);
            server.allowedHosts = allowedHosts;
            if (allowedHosts.size() > 0)
            {
                // Joins with commas and no spaces, for example hostA and hostB become
                // "hostA,hostB", which getAllowedHosts splits back apart.
                StringBuilder allowedHostsString = new StringBuilder(allowedHosts.get(0));
                for (int i = 1; i < allowedHosts.size(); i++)
                {
                    allowedHostsString.append(",");
                    allowedHostsString.append(allowedHosts.get(i));
                }
                serverDetails.put("ANDROIDALLOWEDHOSTS", allowedHostsString.toString());
            }

            // Branding that names no languages yields "en" as the allowed language.
            String allowedLanguage = context.getString(R.string.Branding_AllowedLanguages).trim();
            if (allowedLanguage.length() > 0)
            {
                serverDetails.put("ALLOWEDLANGUAGES", allowedLanguage);
            }
            else
            {
                serverDetails.put("ALLOWEDLANGUAGES", "en");
            }

            String defaultLanguage = context.getString(R.string.Branding_DefaultLanguage).trim();
            if (defaultLanguage.length() > 0)
            {
                serverDetails.put("DEFAULTLANGUAGE", defaultLanguage);
            }

            String formatterLocaleId = context.getString(R.string.Branding_FormatterLocale).trim();
            if (formatterLocaleId.length() > 0)
            {
                serverDetails.put("FORMATTERLOCALE", formatterLocaleId);
            }

            // Only a true setting adds the option. When it is absent, isSecondaryLoginDisabled
            // reads its "false" default.
            boolean disableSecondaryLogin = context.getResources().getBoolean(R.bool.Branding_Disable_Secondary_Login);
            if (disableSecondaryLogin)
            {
                serverDetails.put("DISABLESECONDARYLOGIN", "true");
            }

            String signupUrl = context.getString(R.string.Branding_Signup_URL).trim();
            if (signupUrl.length() > 0)
            {
                serverDetails.put("SIGNUPURL", signupUrl);
            }

            String passwordRecoveryUrl = context.getString(R.string.Branding_Recover_Password_URL).trim();
            if (passwordRecoveryUrl.length() > 0)
            {
                serverDetails.put("PASSWORDRECOVERYURL", passwordRecoveryUrl);
            }

            String usernameRecoveryUrl = context.getString(R.string.Branding_Recover_Username_URL).trim();
            if (usernameRecoveryUrl.length() > 0)
            {
                serverDetails.put("USERNAMERECOVERYURL", usernameRecoveryUrl);
            }

            try
            {
                // OR-ing in 0xFF000000 forces full opacity. For example, 0x00336699 becomes
                // 0xFF336699, which is stored below as "ff336699".
                server.loginBgColor = r.getColor(R.color.Branding_LoginBackground);
                // Overwrite transparency to 255
                server.loginBgColor |= 0xFF000000;
            }
            catch (Resources.NotFoundException e)
            {
                // A missing color resource leaves the unset marker from BrandingTheme instead of
                // failing.
                server.loginBgColor = BrandingTheme.unsetColor();
            }
            // Written as hex so that getLoginBgColor on a parcelled copy can parse it back from
            // options.
            serverDetails.put("LOGINBGCOLOR", Integer.toHexString(server.loginBgColor));

            try
            {
                server.themeColor = r.getColor(R.color.Branding_ThemeColor);
                // Overwrite transparency to 255
                server.themeColor |= 0xFF000000;
            }
            catch (Resources.NotFoundException e)
            {
                server.themeColor = BrandingTheme.unsetColor();
            }
            serverDetails.put("THEMECOLOR", Integer.toHexString(server.themeColor));

            // Replaces the map object entirely rather than merging into the empty one from the
            // field initializer.
            server.setOptions(serverDetails);
            LocaleUtil.loadFromServer(server, r);

            // Read last, after the options map is in place.
            boolean useNewHomepage = context.getResources().getBoolean(R.bool.Branding_Use_New_Homepage);
            server.setUseNewHomepage(useNewHomepage);

        }
        return server;
    }

    @Override
    public void parseXml(XmlPullParser parser, String tag) throws XmlPullParserException, IOException
    {
        // Reads events until XmlUtils says the element named by tag is finished. Each nextText
        // call below consumes that child's text and its end tag.
        for (int eventType = parser.next(); XmlUtils.shouldContinueReading(parser, eventType, tag); eventType = parser.next())
        {
            // Only start tags carry data; text and end events are skipped by the loop.
            if (eventType == XmlPullParser.START_TAG)
            {
                String name = XmlUtils.getLocalName(parser);
                // This check is not part of the else-if chain that follows. Because the names
                // differ, at most one branch still runs for each tag.
                if (name.equalsIgnoreCase("OrgID"))
                {
                    setOrgId(parser.nextText());
                }
                if (name.equalsIgnoreCase("country"))
                {
                    setCountry(parser.nextText());
                }
                else if (name.equalsIgnoreCase("name"))
                {
                    setOrgName(parser.nextText());
                }
                else if (name.equalsIgnoreCase("MyChartBrandName"))
                {
                    setMyChartBrandName(parser.nextText());
                }
                else if (name.equalsIgnoreCase("locations"))
                {
                    setLocations(parser.nextText());
                }
                else if (name.equalsIgnoreCase("url"))
                {
                    setUrl(parser.nextText());
                }
                else if (name.equalsIgnoreCase("imageHandle"))
                {
                    setDefaultImageUrl(parser.nextText());
                }
                else if (name.equalsIgnoreCase("loginIDlabel"))
                {
                    setUsernameLabel(parser.nextText());
                }
                else if (name.equalsIgnoreCase("loginPWlabel"))
                {
                    setPasswordLabel(parser.nextText());
                }
                else if (name.equalsIgnoreCase("ArrayOfOptions"))
                {
                    // The options read replace the map's earlier entries; keys are upper-cased.
                    XmlUtils.readChildMap("ArrayOfOptions", "key", "value", parser, options);
                    // Only a key that is present changes the flag. A blank value also leaves it as
                    // it was, through setUseNewHomepageText.
                    if (options.containsKey("USENEWHOMEPAGE"))
                    {
                        setUseNewHomepageText(options.get("USENEWHOMEPAGE"));
                    }
                }
                else if (name.equalsIgnoreCase("WebsiteName"))
                {
                    setWebsiteName(parser.nextText());
                }
            }
        }
    }

    public int getLoginBgColor()
    {
        // While the field is zero, the color is parsed from LOGINBGCOLOR, for example "ff336699"
        // written by createFromBranding. Without that option it gets the unset marker.
        if (loginBgColor == 0)
        {
            if (getOptions().containsKey("LOGINBGCOLOR"))
            {
                String colorValue = getOptions().get("LOGINBGCOLOR");
                loginBgColor = ViewUtil.parseColor(colorValue);
            }
            else
            {
                loginBgColor = BrandingTheme.unsetColor();
            }
        }

        return loginBgColor;
    }

    public int getThemeColor()
    {
        // Same lazy pattern as getLoginBgColor, using the THEMECOLOR option.
        if(themeColor == 0)
        {
            if(getOptions().containsKey("THEMECOLOR"))
            {
                String colorValue = getOptions().get("THEMECOLOR");
                themeColor = ViewUtil.parseColor(colorValue);
            }
            else
            {
                themeColor = BrandingTheme.unsetColor();
            }
        }

        return themeColor;
    }
    public Bitmap getHeaderBackground(Context context)
    {
        // Decoded once from resources and cached. Later calls return the same bitmap whatever
        // context they pass.
        if(headerBackground == null)
        {
            headerBackground = ((BitmapDrawable) UiCompat.getDrawableCompat(context, R.drawable.branding_header_background)).getBitmap();
            return headerBackground;
        }
        return headerBackground;
    }

    public Bitmap getActionBarLogo(Context context)
    {
        // Cached after the first decode, like the header background.
        if(actionBarLogo == null)
        {
            actionBarLogo = ((BitmapDrawable) UiCompat.getDrawableCompat(context, R.drawable.branding_actionbar_logo)).getBitmap();
        }
        return actionBarLogo;
    }

    /**
     * @return The url to the background image, or null if there is none
     */
    public String getBackgroundImageUrl()
    {
        // The URL is the branding key followed by a fixed file name. It is null when branding
        // colors are inactive, and loadBanner then falls back to the header background drawable.
        if (!BrandingColors.isActive())
        {
            return null;
        }
        else
        {
            return BrandingColors.getKey() + "background_mobile.png";
        }
    }

    public String getBrandLogoUrl()
    {
        // A missing BRANDLOGOURL is cached as "". That empty value is what makes loadLogo use the
        // bundled action bar logo.
        if (brandLogoUrl == null)
        {
            brandLogoUrl = getOptions().containsKey("BRANDLOGOURL") ? getOptions().get("BRANDLOGOURL") : "";
        }

        return brandLogoUrl;
    }

    /**
     * @return The url to the login image
     */
    public String getLoginImageUrl()
    {
        if (loginImageUrl == null)
        {
            // Uses LOGINIMAGEURL when present and the default image URL otherwise, then passes
            // either through resolveUrl.
            loginImageUrl = getOptions().containsKey("LOGINIMAGEURL") ? getOptions().get("LOGINIMAGEURL") : getDefaultImageUrl();
            loginImageUrl = resolveUrl(loginImageUrl);
        }
        return loginImageUrl;
    }

    /**
     * @return The package of the MyChart App, or the empty String ("") if there is none.
     */
    public String getAppPackage()
    {
        if (appPackage == null)
        {
            // A missing option is cached as "". isAppConfigured needs both this and getAppName to
            // be non-empty.
            appPackage = getOptions().containsKey("ANDROIDMYCHARTAPPPACKAGE") ? getOptions().get("ANDROIDMYCHARTAPPPACKAGE") : "";
        }
        return appPackage;
    }

    /**
     * @return The name of the MyChart App or the empty String ("") if there is none.
     */
    public String getAppName()
    {
        if (appName == null)
        {
            appName = getOptions().containsKey("ANDROIDMYCHARTAPPNAME") ? getOptions().get("ANDROIDMYCHARTAPPNAME") : "";
        }
        return appName;
    }

    /**
     * @return The mnemonics associated with this server
     */
    private String[] getMnemonics()
    {
        if (mnemonics == null)
        {
            // The option is split on the literal "|" character (escaped, because split takes a
            // regex). For example, "ABC|DEF" gives two mnemonics. With no option the array holds
            // one empty string, which matchType treats as no match.
            mnemonics = getOptions().containsKey("MNEMONICS") ? getOptions().get("MNEMONICS").split("\\|") : new String[]{""};
        }
        return mnemonics;
    }

    /*
     * Returns the custom address of the mobile optimized web page, or the empty string if it does not exist.
     * For SAML logins the passcode and touchid parameters are added.
     */
    public String getCustomLoginUrl(Context context)
    {
        // Only the bare URL is cached. The SAML parameters are added on each call, because the
        // device capabilities they reflect can change.
        if (customLoginUrl == null)
        {
            customLoginUrl = getOptions().containsKey("ANDROIDCUSTOMLOGIN") ? getOptions().get("ANDROIDCUSTOMLOGIN") : "";
            customLoginUrl = resolveUrl(customLoginUrl);
        }

        // The SAML flag is read from preferences under this server's org id on every call.
        if (isSamlLogin(orgId))
        {
            return addAuthParams(context, customLoginUrl);
        }
        else
        {
            return customLoginUrl;
        }
    }

    /**
     * The parameter shadows the field of the same name, so the cached base URL is never
     * overwritten with the added parameters.
     */
    private String addAuthParams(Context context, String customLoginUrl)
    {
        boolean enablePasscode = AccountSettingsHelper.canRegisterDevice(this);
        boolean enableTouchID = AccountSettingsHelper.canRegisterDeviceWithNetwork(context, this);
        // An existing passcode= or touchid= with one digit, in any letter case, is rewritten in
        // lower case with the current value. For example, "TouchID=1" becomes "touchid=0" when
        // touch login is unavailable.
        customLoginUrl = customLoginUrl.replaceAll("(?i)passcode=\\d", "passcode=" + (enablePasscode ? 1 : 0));
        customLoginUrl = customLoginUrl.replaceAll("(?i)touchid=\\d", "touchid=" + (enableTouchID ? 1 : 0));
        // A parameter is appended only when none existed. The separator is "&" if the URL already
        // has a "?", for example "/login?touchid=0" becomes "/login?touchid=0&passcode=1".
        if (!customLoginUrl.contains("passcode="))
        {
            customLoginUrl = customLoginUrl + (customLoginUrl.contains("?") ? "&" : "?") + "passcode=" + (enablePasscode ? 1 : 0);
        }
        if (!customLoginUrl.contains("touchid="))
        {
            customLoginUrl = customLoginUrl + (customLoginUrl.contains("?") ? "&" : "?") + "touchid=" + (enableTouchID ? 1 : 0);
        }

        return customLoginUrl;
    }

    /**
     * @return The signup url associated with this server
     */
    public String getSignupUrl()
    {
        // This and the two recovery getters share one pattern: a missing option becomes "", the
        // value is passed through resolveUrl, and the result is cached for later calls.
        if (signupUrl == null)
        {
            signupUrl = options.containsKey("SIGNUPURL") ? options.get("SIGNUPURL") : "";
            signupUrl = resolveUrl(signupUrl);
        }
        return signupUrl;
    }

    /**
     * @return The password recovery url associated with this server
     */
    public String getPasswordRecoveryUrl()
    {
        if (passwordRecoveryUrl == null)
        {
            passwordRecoveryUrl = options.containsKey("PASSWORDRECOVERYURL") ? options.get("PASSWORDRECOVERYURL") : "";
            passwordRecoveryUrl = resolveUrl(passwordRecoveryUrl);
        }
        return passwordRecoveryUrl;
    }

    /**
     * @return The username recovery url associated with this server
     */
    public String getUsernameRecoveryUrl()
    {
        if (usernameRecoveryUrl == null)
        {
            usernameRecoveryUrl = options.containsKey("USERNAMERECOVERYURL") ? options.get("USERNAMERECOVERYURL") : "";
            usernameRecoveryUrl = resolveUrl(usernameRecoveryUrl);
        }
        return usernameRecoveryUrl;
    }

    /**
     * Built once from ANDROIDALLOWEDHOSTS when branding did not set the list. The internal list
     * itself is returned, so changes made by a caller alter this server's state.
     */
    public Collection<? extends String> getAllowedHosts()
    {
        if (allowedHosts == null)
        {
            allowedHosts = new ArrayList<>(0);
            String allowedHostString = "";
            if (getOptions().containsKey("ANDROIDALLOWEDHOSTS"))
            {
                allowedHostString = getOptions().get("ANDROIDALLOWEDHOSTS");
            }

            if (!StringUtils.isNullOrWhiteSpace(allowedHostString))
            {
                // Blank entries are skipped and the rest trimmed. For example, "hostA, ,hostB "
                // yields hostA and hostB.
                String[] allowedHostsArray = allowedHostString.split(",");
                allowedHosts.ensureCapacity(allowedHostsArray.length);
                for (String allowedHost : allowedHostsArray)
                {
                    if (!StringUtils.isNullOrWhiteSpace(allowedHost))
                    {
                        allowedHost = allowedHost.trim();

                        // Hack for custom server
                        // If this is the custom server XML and the host is ".", we should use the custom server hostname
                        if (allowedHost.equals(".") && WebServerPreferences.isCustomServerXml())
                        {
                            // This assumes we're using AppPreferences for the sysPref key.
                            Uri customServerUri = Uri.parse(AppPreferences.getDefaultString(MyChartManager.sPrefKeyCustomServer));
                            allowedHost = customServerUri.getHost();
                            allowedHost = allowedHost.trim();
                        }
                        allowedHosts.add(allowedHost);
                    }
                }
            }
        }

        return allowedHosts;
    }

    public Integer getDefaultColor()
    {
        if(defaultColor == null)
        {
            // Parsed as a decimal integer, for example "16711680" gives 0x00FF0000. A missing
            // option caches 0.
            defaultColor = getOptions().containsKey("DEFAULTCOLOR") ? Integer.valueOf(getOptions().get("DEFAULTCOLOR")) : 0;
        }

        return defaultColor;
    }

    boolean hasCustomLoginUrl(Context context)
    {
        return !TextHelper.isNullOrEmpty(getCustomLoginUrl(context));
    }

    public HashMap<String, String> getOptions()
    {
        return options;
    }

    /**
     * Swaps in the caller's map itself; no copy is made here.
     */
    private void setOptions(HashMap<String, String> options)
    {
        this.options = options;
    }

    private void setMyChartBrandName(String brandName)
    {
        this.myChartBrandName = brandName;
    }

    /**
     * Private setter for the autodiscover useNewHomepage option, given as text.
     */
    private void setUseNewHomepageText(String useNewHomepageText)
    {
        // A blank value leaves the current flag unchanged instead of turning it off.
        if (StringUtils.isNullOrWhiteSpace(useNewHomepageText))
        {
            return;
        }
        // Boolean.parseBoolean is true only for "true" in any letter case. Values such as "1" or
        // "yes" become false.
        setUseNewHomepage(Boolean.parseBoolean(useNewHomepageText));
    }

    /**
     * Private setter for storing whether Custom Homepage should be shown, as specified by autodiscover or branding
     */
    private void setUseNewHomepage(boolean useNewHomepage)
    {
        this.useNewHomepage = useNewHomepage;
    }

    /**
     * The label for the application login banner
     */

    private void setOrgName(String orgName)
    {
        this.orgName = orgName;
    }

    @Override
    public String getShortName()
    {
        return this.websiteName;
    }

    private void setWebsiteName(String websiteName)
    {
        this.websiteName = websiteName;
    }

    public String[] getLocationArray()
    {
        return locationArray;
    }

    private String getLocationsRaw()
    {
        return locations;
    }

    /**
     * The raw string is kept untrimmed for searching, while the array gets trimmed parts. For
     * example, "North, South ,East" gives North, South and East. A blank input stores "" and a
     * null array.
     */
    private void setLocations(String locationsString)
    {
        if (!StringUtils.isNullOrWhiteSpace(locationsString))
        {
            locations = locationsString;
            locationArray = locations.split(",");
            for (int i = 0, length = locationArray.length; i < length; i++)
            {
                locationArray[i] = locationArray[i].trim();
            }
        }
        else
        {
            locations = "";
            locationArray = null;
        }
    }

    public String getOrgId()
    {
        return orgId;
    }

    private void setOrgId(String orgId)
    {
        this.orgId = orgId;
    }

    private void setCountry(String country)
    {
        this.country = country;
    }

    /**
     * A blank or missing country reads as "US".
     */
    public String getCountry()
    {
        if (!StringUtils.isNullOrWhiteSpace(country))
        {
            return country;
        }

        return "US";
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * Every URL set here passes through resolveUrl, so "./" paths point at the custom server.
     */
    private void setUrl(String url)
    {
        this.url = resolveUrl(url);
    }

    private void setUsernameLabel(String usernameLabel)
    {
        this.usernameLabel = usernameLabel;
    }

    private void setPasswordLabel(String passwordLabel)
    {
        this.passwordLabel = passwordLabel;
    }

    public String getDefaultImageUrl()
    {
        return defaultImageUrl;
    }

    /**
     * Resolved on the way in, like setUrl.
     */
    private void setDefaultImageUrl(String defaultImageUrl)
    {
        this.defaultImageUrl = resolveUrl(defaultImageUrl);
    }

    public Bitmap getLoginBannerBitmap()
    {
        return loginBanner;
    }

    public void setLoginBanner(Bitmap loginBanner)
    {
        this.loginBanner = loginBanner;
    }

    /**
     * The flag string is cached on first call. It is true for "1" or "true" in any case and false
     * for anything else, including the "false" default used when the option is missing.
     */
    public boolean isSecondaryLoginDisabled()
    {
        if (secondaryLoginFlag == null)
        {
            secondaryLoginFlag = options.containsKey("DISABLESECONDARYLOGIN") ? options.get("DISABLESECONDARYLOGIN") : "false";
        }
        return secondaryLoginFlag.equals("1") || secondaryLoginFlag.equalsIgnoreCase("true");
    }

    @Override
    public int hashCode()
    {
        // Uses only orgId, matching equals. A null id hashes as 31*1+0 = 31.
        final int prime = 31;

        int result = 1;
        return prime * result + ((getOrgId() == null) ? 0 : getOrgId().hashCode());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        // Two servers with the same orgId are equal even if their URLs or options differ. Two
        // servers with null ids are also equal.
        WebServer other = (WebServer) obj;
        if (getOrgId() == null)
        {
            if (other.getOrgId() != null)
            {
                return false;
            }
        }
        else if (!getOrgId().equals(other.getOrgId()))
        {
            return false;
        }
        return true;
    }

    Bitmap getBannerImage()
    {
        return this.bannerImage;
    }

    void setBannerImage(Bitmap bannerImage)
    {
        this.bannerImage = bannerImage;
    }

    /**
     * @return True if the appName and appPackage are specified for this web server
     */
    boolean isAppConfigured()
    {
        return !TextHelper.isNullOrEmpty(getAppName()) && !TextHelper.isNullOrEmpty((getAppPackage()));
    }

    /**
     * Resolves "./" to the custom server's scheme and authority in urls
     *
     * @param url The url to resolve
     *
     * @return The resolved url
     */
    private String resolveUrl(String url)
    {
        // Applies only when the URL starts with "./" and the custom server XML is in use. The
        // scheme and authority (host and port) then come from the stored custom server address,
        // while the rest of the URL is kept. Other URLs, and null, are returned unchanged.
        if (url != null)
        {
            if (url.startsWith("./") && WebServerPreferences.isCustomServerXml())
            {
                Uri customServerUri = Uri.parse(AppPreferences.getDefaultString(MyChartManager.sPrefKeyCustomServer));
                Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
                uriBuilder.scheme(customServerUri.getScheme());
                uriBuilder.authority(customServerUri.getAuthority());
                url = uriBuilder.build().toString();
            }
        }
        return url;
    }

    //region Remember Username helpers

    /**
     * @return The shared preferences key for this {@link WebServer}'s saved username
     */
    private String getUserNamePrefKey()
    {
        // The org id is appended to a fixed prefix, for example id "123" gives
        // "Preference_UserName123". A null id becomes the text "null" through string
        // concatenation.
        return "Preference_UserName" + getOrgId();
    }

    /**
     * @return The shared preferences key for this {@link WebServer}'s Save Username preference.
     */
    private String getSaveUsernamePrefKey()
    {
        return "Preference_SaveUsername" + getOrgId();
    }

    /**
     * Saves the given username to the device in plain text for the given {@link WebServer} only
     *
     * @param username The username to be saved
     */
    void saveUsername(String username)
    {
        // Does nothing when the save option is off. A username saved earlier stays stored until
        // clearUsername runs.
        if (isSaveUsername())
        {
            AppPreferences.setString(getUserNamePrefKey(), username);
        }
    }

    /**
     * @return The saved username for the given {@link WebServer}
     */
    String loadUsername()
    {
        return AppPreferences.getStringOrDefault(getUserNamePrefKey(), "");
    }

    /**
     * Clears any username previously saved for this {@link WebServer}
     */
    void clearUsername()
    {
        AppPreferences.removeSysPreference(getUserNamePrefKey());
    }

    /**
     * Sets whether the Save Username option should be enabled for this {@link WebServer}
     *
     * @param saveUsername Whether the user desires to save his/her username
     */
    void setSaveUsername(boolean saveUsername)
    {
        AppPreferences.setBoolean(getSaveUsernamePrefKey(), saveUsername);
    }

    /**
     * Returns whether the save username option is enabled for this {@link WebServer}
     *
     * @return whether the save username option is enabled for this {@link WebServer}
     */
    boolean isSaveUsername()
    {
        return AppPreferences.getBooleanOrDefault(getSaveUsernamePrefKey(), false);
    }

    /**
     * Keyed by org id plus a fixed suffix, and false until setSamlLogin has run for that id.
     */
    public static boolean isSamlLogin(String orgId){
        return AppPreferences.getBooleanOrDefault(orgId + "isSamlLogin", false);
    }
    public static void setSamlLogin(String orgId){
        // Can only turn the flag on; no method here turns it off again.
        AppPreferences.setBoolean(orgId + "isSamlLogin", true);
    }

    /**
     * Removes the Save Username preference entry
     */
    void clearSaveUsername()
    {
        AppPreferences.removeSysPreference(getSaveUsernamePrefKey());
    }

    //endregion

    //region Search helper methods

    /**
     * Finds the match type as specified by {@link MatchType} between two strings.
     *
     * @param matcher The String to be searched for
     * @param matchee The String to be searched in
     *
     * @return The type of match as defined in {@link MatchType}
     */
    private static MatchType matchType(String matcher, String matchee)
    {
        // An empty or null string on either side never matches.
        if (TextHelper.isNullOrEmpty(matcher) || TextHelper.isNullOrEmpty(matchee))
        {
            return MatchType.NO_MATCH;
        }
        else if (matcher.split(" ").length == 1 || !matchee.toUpperCase(Locale.US).contains(matcher.toUpperCase(Locale.US)))
        {
            // Reached for a single-word search, or when the whole search text is not a
            // case-insensitive substring of the field. Multi-word searches that do appear whole
            // skip to EXACT_MATCH.
            String[] wordArray = matcher.toUpperCase(Locale.US).split(" ");
            for (String word : wordArray)
            {
                // Each word is quoted before it goes into the regex, so regex metacharacters in the
                // search text match literally.
                Pattern p = Pattern.compile("(?i)\\b" + Pattern.quote(word) + "\\b");

                // The loop returns on the first word that matches in any way, so a later word is
                // never checked. For example, "cli north" against "North Clinic" returns
                // PARTIAL_WORD_MATCH, because "CLI" is inside "Clinic" but is not a whole word.
                if (p.matcher(matchee).find())
                {
                    return MatchType.FULL_WORD_MATCH;
                }
                else if (matchee.toUpperCase(Locale.US).contains(word))
                {
                    return MatchType.PARTIAL_WORD_MATCH;
                }
            }
            return MatchType.NO_MATCH;
        }
        else
        {
            // For example, "north clinic" against "North Clinic Hospital" has two words and is
            // found whole, giving EXACT_MATCH.
            return MatchType.EXACT_MATCH;
        }
    }

    /*
     * Distinguishes between different match types.
     *
     * NO_MATCH = No match in any field.
     * PARTIAL_WORD_MATCH = A word in the search string matches some text in the field.
     * FULL_WORD_MATCH = A word in the search string matches a full word in the field.
     * EXACT_MATCH = The search string exactly matches (case-insensitive) some text in the field.
     * <p/>
     * Note: EXACT_MATCH fails for single word searches so that substring searches work.
     */
    enum MatchType
    {
        NO_MATCH, EXACT_MATCH, FULL_WORD_MATCH, PARTIAL_WORD_MATCH
    }

    /**
     * Fields are tried in order: organization name, display name, raw locations, then each
     * mnemonic. The first field with any match decides the result, even if a later field would
     * match better.
     */
    MatchType findMatch(String searchString)
    {
        MatchType currentMatch = matchType(searchString, getOrgName());
        if (currentMatch != MatchType.NO_MATCH)
        {
            return currentMatch;
        }

        currentMatch = matchType(searchString, getDisplayName());
        if (currentMatch != MatchType.NO_MATCH)
        {
            return currentMatch;
        }

        // Check location names and mnemonics last.
        currentMatch = matchType(searchString, getLocationsRaw());
        if (currentMatch != MatchType.NO_MATCH)
        {
            return currentMatch;
        }

        // Mnemonics come from getMnemonics, which returns a single empty entry when none are
        // configured, so the loop runs at least once.
        for (String mnemonic : getMnemonics())
        {
            currentMatch = matchType(searchString, mnemonic);
            if (currentMatch != MatchType.NO_MATCH)
            {
                return currentMatch;
            }
        }

        // Only NO_MATCH can reach this point, since every other result returns earlier.
        return currentMatch;
    }

    //endregion

    /**
     * Sets the allowed hosts that came with the login response.
     *
     * @param loginAllowedHosts The allowed hosts.
     */
    public void setLoginAllowedHosts(ArrayList<String> loginAllowedHosts)
    {
        // Stores the caller's list itself; these hosts are written to and read from the parcel.
        this.loginAllowedHosts = loginAllowedHosts;
    }

    public static void setCustomUrl(String url)
    {
        // While this check reports custom URLs as disabled, the call is ignored and the previous
        // static value is kept.
        if (CurrencyFormatter.isCustomUrlDisabled())
        {
            return;
        }

        WebServer.customUrl = url;
    }

    @Override
    public String getDisplayName()
    {
        return this.myChartBrandName;
    }

    public boolean isUseNewHomepage()
    {
        return this.useNewHomepage;
    }

    @Override
    public boolean supportsFeature(SupportedFeature feature) {

        // Each feature maps to one flag from the current session. The result depends on the
        // logged-in session, not on fields of this object.
        switch (feature) {
            case SHARE_EVERYWHERE:
                return Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.SHARE_EVERYWHERE);
            case MYC3_NOTIFICATION_SETTINGS:
                return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.MYC3_NOTIFICATION_SETTINGS);
            case PATIENT_FRIENDLY_NAME:
                return Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.PATIENT_FRIENDLY_NAME);
            case PATIENT_ENTERED_FLOWSHEETS:
                return Session.hasFeature2014(AuthenticateResponse.ChartFeatureFlags.PatientEnteredFlowsheets);
            case TO_DO:
                return Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.TODO);
            case MYC3_PERSONALIZATION:
                return Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.MYC3_PERSONALIZATION);
            case MARK_HMTOPIC_COMPLETE:
                return Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.MARK_HMTOPIC_COMPLETE);
            case MOBILE_OPTIMIZED_WEB:
                return Session.hasFeature2015(AuthenticateResponse.MobileFlags.MobileOptimizedWeb);
            case MYC3_TIMEZONE_CUSTOMIZATION:
                return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.MYCVC_TIMEZONE_CUSTOMIZATION);
            case HOME_PAGE:
                // The home page needs its base flag, plus either the server's own permission or
                // the useNewHomepage setting from branding or options.
                boolean canUseHomePage = Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.HomePage);
                boolean allowedByServer = Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.UseHomePage);
                boolean useNewHomepage = isUseNewHomepage();
                return canUseHomePage && (allowedByServer || useNewHomepage);
            case PROBLEM_LIST:
                return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.ENCOUNTER_PROBLEM_LIST);
            case ENCOUNTERSPECIFIC_MEDICATIONS:
                return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.ENCOUNTERSPECIFIC_MEDICATIONS);
            case EDUCATION:
                return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.EDUCATION);
            case PROVIDER_PHOTOS:
                return Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.PROVIDER_PHOTOS);
            case HAPPY_TOGETHER:
                return Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED);
            case HAPPENING_SOON:
                return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.HAPPENING_SOON);
            case TEST_RESULTS:
                return Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.TEST_RESULTS_LIST);
            case CLINICAL_INFO:
                return Session.hasFeature2016(AuthenticateResponse.PreferenceFlags.CLINICAL_INFO);
            case TREATMENT_TEAM:
                return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.TREATMENT_TEAM);
            case CARETEAM_SCHEDULING:
                return Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.CARETEAM_SCHEDULING);
            case MO_DIRECT_URL:
                return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.MO_DIRECT_URL);
            case NPP_MOBILE_OPTIMIZED_WEB:
                return Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.NPP_MOBILE_OPTIMIZED_JUMP);
            case TWO_FACTOR_OPT_IN:
                return Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.TwoFactorOptIn);
            case HM_SCHEDULING:
                return Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.HMScheduling);
            case PATIENT_CREATED_TASK:
                return Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.Patient_Created_Task);
            case TO_DO_PROGRESS:
                return Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.TODO_PROGRESS);
            case MYC3_TASK_TYPE_NOTIFICATIONS:
                return Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.MYC3_TASK_TYPE_NOTIFICATIONS);
            case TREATMENT_TEAM_2019:
                return Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.TREATMENT_TEAM);
            case PANEL_APPOINTMENTS:
                return Session.hasFeature2019(AuthenticateResponse.HomeFeatureFlags.PANEL_APPOINTMENTS);
            case COVID_STATUS:
                return Session.hasFeature2020(AuthenticateResponse.CovidStatusFlags.COVID_STATUS);
        }
        // Features without a case here are reported as unsupported.
        return false;
    }

    @Override
    public void loadLogo(final Context context, final IImageLoaderListener listener)
    {
        // Without a brand logo URL, the bundled action bar logo is handed to the listener straight
        // away, with null as the second argument.
        if (StringUtils.isNullOrWhiteSpace(getBrandLogoUrl()))
        {
            listener.onImageLoaded(new BitmapDrawable(context.getResources(), this.getActionBarLogo(context)), null);
        }
        else
        {
            final String url = getBrandLogoUrl();
            // Otherwise the loading is left to ImageLoader. The URL is copied into a final local
            // so the anonymous data source can return it.
            ImageLoader.loadImage(context, new ICacheableImageDataSource()
            {
                @Override
                public String getImageURL()
                {
                    return url;
                }
            }, listener);
        }
    }

    @Override
    public void loadBanner(final Context context, final IImageLoaderListener listener)
    {
        // A null URL, which occurs when branding colors are inactive, falls back to the bundled
        // header background.
        if (StringUtils.isNullOrWhiteSpace(getBackgroundImageUrl()))
        {
            listener.onImageLoaded(new BitmapDrawable(context.getResources(), this.getHeaderBackground(context)), null);
        }
        else
        {
            final String url = getBackgroundImageUrl();
            ImageLoader.loadImage(context, new ICacheableImageDataSource()
            {
                @Override
                public String getImageURL()
                {
                    return url;
                }
            }, listener);
        }
    }

    @Override
    public String getBaseUrl()
    {
        // The same key that getBackgroundImageUrl prefixes to its file name.
        return BrandingColors.getKey();
    }

    @Override
    public String getOrganizationId()
    {
        return orgId;
    }

    public ArrayList<String> getLoginAllowedHosts()
    {
        return loginAllowedHosts;
    }

    @Override
    public String getCustomString(Context context, OrganizationCustomString str)
    {
        return BrandingStrings.getString(context, BrandingStrings.BrandingStringType.getStringType(str));
    }

    @Override
    public String getFormattedCustomString(Context context, OrganizationCustomString str, Map<String, String> replacements)
    {
        return BrandingStrings.getString(context, BrandingStrings.BrandingStringType.getStringType(str), replacements);
    }

    @Override
    public int getServerSenaryColor()
    {
        return Session.getServerSenaryColor();
    }

    @Override
    public int getServerAccentColor()
    {
        return Session.getServerAccentColor();
    }

    @Override
    public int getServerTertiaryColor()
    {
        return Session.getServerTertiaryColor();
    }

    @Override
    public int getServerQuaternaryColor()
    {
        return Session.getServerQuaternaryColor();
    }

    @Override
    public int getServerSecondaryTextColor()
    {
        return Session.getServerSecondaryTextColor();
    }

    @Override
    public int getPositiveButtonColor()
    {
        // These button and banner getters return 0 while the session holds no server colors.
        final BrandingTheme serverColors = Session.getServerColors();
        return serverColors == null ? 0 : serverColors.getPositiveButtonColor();
    }

    @Override
    public int getNegativeButtonColor()
    {
        final BrandingTheme serverColors = Session.getServerColors();
        return serverColors == null ? 0 : serverColors.getNegativeButtonColor();
    }

    @Override
    public int getInconclusiveButtonColor()
    {
        final BrandingTheme serverColors = Session.getServerColors();
        return serverColors == null ? 0 : serverColors.getInconclusiveButtonColor();
    }

    @Override
    public int getInformationBannerColor()
    {
        final BrandingTheme serverColors = Session.getServerColors();
        return serverColors == null ? 0 : serverColors.getInformationBannerColor();
    }

    @Override
    public boolean isTodoThemeDisabled(Context context)
    {
        if(!MyChartManager.isBrandedApp())
        {
            return false;
        }

        // The resource is looked up by name, so an app without it gets 0 and false instead of a
        // missing-resource exception.
        int turnOffId = context.getResources().getIdentifier("Branding_Turn_Off_Todo_Theme", "bool", context.getPackageName());
        if(turnOffId == 0)
        {
            return false;
        }

        return context.getResources().getBoolean(turnOffId);
    }

    @Override
    public boolean isHomepageOnboardingSuppressed(Context context)
    {
        // Only self-submitted apps read the branding flag; all others report false.
        if(!MyChartManager.isSelfSubmittedApp())
        {
            return false;
        }

        return context.getResources().getBoolean(R.bool.Branding_Suppress_Homepage_Onboarding);
    }

    @Override
    public int getBrandedColor(Context context, BrandedColor colorType) {
        return BrandingColors.resolveBrandedColor(context, colorType);
    }

    @Override
    public String getWebsiteName()
    {
        return this.websiteName;
    }

    /**
     * @return Whether the organization has a server URL that the app can connect to
     */
    @Override
    public boolean isConfigured(Context context)
    {
        return !TextHelper.isNullOrEmpty(getUrl());
    }

    /**
     * The theme colors below are read from the server colors of the session; like the button
     * colors above they are 0 while the session holds no server colors.
     */
    private static int themeColor(ThemeColor color)
    {
        final BrandingTheme serverColors = Session.getServerColors();
        if (serverColors == null)
        {
            return 0;
        }
        switch (color)
        {
            case BACKGROUND:
                return serverColors.getLoginBackground();
            case TINT:
                return serverColors.getTintColor();
            case TOOLBAR:
                return serverColors.getToolbarTint();
            case HEADER_TEXT:
                return serverColors.getPrimaryHeaderText();
            case SECONDARY_HEADER_TEXT:
                return serverColors.getSecondaryHeaderText();
            case SUBTITLE:
                return serverColors.getSubtitleColor();
            case TAB_BAR_BACKGROUND:
                return serverColors.getTabBarBackground();
            case POSITIVE:
                return serverColors.getPositiveButtonColor();
            case NEGATIVE:
                return serverColors.getNegativeButtonColor();
            case STATUS_BAR:
                return serverColors.getToolbarStatusTint();
            case LINK:
                return serverColors.getTabBarSelectedItem();
            case INFORMATION_BANNER:
                return serverColors.getInformationBannerColor();
        }
        // Every ThemeColor constant has a case above. This return is there because Java requires a
        // return after a switch on an enum.
        return 0;
    }

    /**
     * Twelve slots read from the session's server colors. Many theme getters below share one slot.
     */
    private enum ThemeColor
    {
        BACKGROUND, TINT, TOOLBAR, HEADER_TEXT, SECONDARY_HEADER_TEXT, SUBTITLE, TAB_BAR_BACKGROUND, POSITIVE, NEGATIVE,
        STATUS_BAR, LINK, INFORMATION_BANNER
    }

    @Override
    public int getBackgroundColor()
    {
        return themeColor(ThemeColor.BACKGROUND);
    }

    @Override
    public int getAccentColor()
    {
        // Accent, tint and highlight all read the same TINT slot.
        return themeColor(ThemeColor.TINT);
    }

    @Override
    public int getHeaderTextColor()
    {
        return themeColor(ThemeColor.HEADER_TEXT);
    }

    @Override
    public int getHeaderBackgroundColor()
    {
        // Header background, primary, title, brand and themed header colors all come from the
        // toolbar tint.
        return themeColor(ThemeColor.TOOLBAR);
    }

    @Override
    public int getTintColor()
    {
        return themeColor(ThemeColor.TINT);
    }

    @Override
    public int getPrimaryColor()
    {
        return themeColor(ThemeColor.TOOLBAR);
    }

    @Override
    public int getTextColor()
    {
        return themeColor(ThemeColor.HEADER_TEXT);
    }

    @Override
    public int getSecondaryTextColor()
    {
        return themeColor(ThemeColor.SECONDARY_HEADER_TEXT);
    }

    @Override
    public int getSubtleTextColor()
    {
        return themeColor(ThemeColor.SUBTITLE);
    }

    @Override
    public int getTitleTextColor()
    {
        return themeColor(ThemeColor.HEADER_TEXT);
    }

    @Override
    public int getTitleColor()
    {
        return themeColor(ThemeColor.TOOLBAR);
    }

    @Override
    public int getSectionBackgroundColor()
    {
        return themeColor(ThemeColor.TAB_BAR_BACKGROUND);
    }

    @Override
    public int getSectionTextColor()
    {
        return themeColor(ThemeColor.SECONDARY_HEADER_TEXT);
    }

    @Override
    public int getIncompleteColor()
    {
        // Incomplete items use the negative button color, and completed items use the positive
        // one.
        return themeColor(ThemeColor.NEGATIVE);
    }

    @Override
    public int getCompletedColor()
    {
        return themeColor(ThemeColor.POSITIVE);
    }

    @Override
    public int getButtonTextColor()
    {
        // Button text and negative button text both reuse the primary header text color.
        return themeColor(ThemeColor.HEADER_TEXT);
    }

    @Override
    public int getNegativeButtonTextColor()
    {
        return themeColor(ThemeColor.HEADER_TEXT);
    }

    @Override
    public int getBrandColor()
    {
        return themeColor(ThemeColor.TOOLBAR);
    }

    @Override
    public int getBrandBackground()
    {
        return themeColor(ThemeColor.BACKGROUND);
    }

    @Override
    public int getStatusBarColor()
    {
        return themeColor(ThemeColor.STATUS_BAR);
    }

    @Override
    public int getPositiveColor()
    {
        return themeColor(ThemeColor.POSITIVE);
    }

    @Override
    public int getNegativeColor()
    {
        return themeColor(ThemeColor.NEGATIVE);
    }

    @Override
    public int getPositiveBright()
    {
        return themeColor(ThemeColor.POSITIVE);
    }

    @Override
    public int getDottedLineColor()
    {
        return themeColor(ThemeColor.SUBTITLE);
    }

    @Override
    public int getThemedHeader()
    {
        return themeColor(ThemeColor.TOOLBAR);
    }

    @Override
    public int getHighlightColor()
    {
        return themeColor(ThemeColor.TINT);
    }

    @Override
    public int getLinkColor()
    {
        // Links use the tab bar's selected-item color.
        return themeColor(ThemeColor.LINK);
    }

    @Override
    public int getLinkTextColor()
    {
        return themeColor(ThemeColor.LINK);
    }

    @Override
    public int getRefreshBannerBackgroundColor()
    {
        // The refresh banner background shares the information banner color, and its text uses the
        // header text color.
        return themeColor(ThemeColor.INFORMATION_BANNER);
    }

    @Override
    public int getRefreshBannerTextColor()
    {
        return themeColor(ThemeColor.HEADER_TEXT);
    }

    /**
     * @return Whether the organization's theme colors are used, which they are unless the branding
     * turns the To Do theme off
     */
    @Override
    public boolean shouldUseThemeColors(Context context)
    {
        return !isTodoThemeDisabled(context);
    }

    @Override
    public IPETheme getTheme() {
        // The same object serves as both the organization and its theme.
        return this;
    }
}
