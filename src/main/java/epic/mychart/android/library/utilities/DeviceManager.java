/*
 * Keeps per-device and per-server sign-in state in app preferences: a generated device ID, the
 * saved username, token, passcode, passcode attempt count, access token expiry, fingerprint flag,
 * default person and alert flags. Most keys are built by putting a server org ID, and sometimes a
 * username, in front of a fixed suffix. Overloads that take no server read the org ID from the
 * current Session. Username, token, passcode and expiry are encrypted with one keystore alias
 * before being written and decrypted on read, and either direction yields an empty string if it
 * throws. Saving or clearing a passcode, and turning fingerprint on or off, refresh all accounts
 * in the alert cache.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.os.Build;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.accountsettings.Device;
import epic.mychart.android.library.alerts.AlertCache;

import java.util.UUID;

/**
 * Utility class for interacting with device specific information.
 */
public final class DeviceManager
{
    private static final String NO_ALERT_KEY = "epic.mychart.utilities.ThisDevice#noalert";
    private static final String DEFAULT_PERSON_KEY = "epic.mychart.utilities.ThisDevice#default_person";
    private static final String ID_KEY = "epic.mychart.android.library.utilities.ThisDevice#id";
    private static final String PASSCODE_KEY = "epic.mychart.utilities.ThisDevice#passcode";
    private static final String PASSCODE_ATTEMPT_KEY = "epic.mychart.utilities.ThisDevice#passcode_attempts";
    private static final String TOKEN_KEY = "epic.mychart.utilities.ThisDevice#token";
    private static final String ACCESS_TOKEN_EXPIRY_KEY = "ATAndExpire";
    private static final String DEVICE_USERNAME_KEY = "epic.mychart.android.library.utilities.ThisDevice#username";
    private static final String ENCRYPTION_TOKEN_KEY_ALIAS = "MyChart_TokenKey";
    private static final String FINGERPRINT_KEY = "epic.mychart.utilities.ThisDevice#fingerprint";
    private static final String NEW_FEATURE_ALERT = "epic.mychart.utilities.ThisDevice#new_feature_alerts";

    /**
     * Built once when the class loads, so the device ID is read or generated on first use of any
     * member; because getDeviceName returns the description, the name and description passed here
     * are the same string.
     */
    private static final Device device = new Device(getOrCreateDeviceId(), getDeviceName(), getDeviceDescription());

    public static Device getDevice()
    {
        return device;
    }

    public static String getDeviceName()
    {
        return DeviceManager.getDeviceDescription();
    }

    public static String getDeviceDescription()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive and keeps the manufacturer from appearing twice:
        // manufacturer "acme" with model "acme X1" gives "acme X1", while model "X1" gives "Acme
        // X1".
        if (model.startsWith(manufacturer))
        {
            return model;
        }
        else
        {
            return TextHelper.capitalizeFirst(manufacturer) + " " + model;
        }
    }

    /**
     * Synchronized so that two first calls cannot each generate and save a different ID; the ID is
     * stored under one key for the whole install, not per server.
     */
    public static synchronized String getOrCreateDeviceId()
    {
        String deviceId = AppPreferences.getStringOrDefault(ID_KEY, "");
        // An empty stored value counts as no ID, so a random UUID is made and persisted, and later
        // calls return that same value.
        if (deviceId.length() == 0)
        {
            deviceId = UUID.randomUUID().toString();
            AppPreferences.setString(ID_KEY, deviceId);
        }
        return deviceId;
    }

    public static void setNoAlert(String username)
    {
        setNoAlert(username, Session.getServer().getOrgId());
    }

    public static void setNoAlert(String username, String server)
    {
        // The key joins server, username and suffix with no separator, so server "ORG1" and user
        // "user1" give "ORG1user1" followed by the suffix.
        AppPreferences.setBoolean(server + username + NO_ALERT_KEY, true);
    }

    public static boolean isNoAlert(String username)
    {
        return isNoAlert(username, Session.getServer().getOrgId());
    }

    public static boolean isNoAlert(String username, String server)
    {
        return AppPreferences.getBooleanOrDefault(server + username + NO_ALERT_KEY, false);
    }

    public static void setDefaultPerson(String username, String proxyId)
    {
        setDefaultPerson(username, proxyId, Session.getServer().getOrgId());
    }

    public static void setDefaultPerson(String username, String proxyId, String server)
    {
        // A null or empty proxy ID deletes the entry instead of storing an empty value, so
        // getDefaultPerson then reports no default.
        if(StringUtils.isNullOrEmpty(proxyId))
        {
            AppPreferences.removeSysKey(server + username + DEFAULT_PERSON_KEY);
        }
        else
        {
            AppPreferences.setString(server + username + DEFAULT_PERSON_KEY, proxyId);
        }
    }

    public static String getDefaultPerson(String username)
    {
        return getDefaultPerson(username, Session.getServer().getOrgId());
    }

    public static String getDefaultPerson(String username, String server)
    {
        String key = server + username + DEFAULT_PERSON_KEY;
        String proxyId = AppPreferences.getStringOrDefault(key, null);

        // Missing and empty values both come back as null, so callers never receive an empty
        // string.
        if (!StringUtils.isNullOrEmpty(proxyId))
        {
            return proxyId;
        }

        return null;
    }

    public static void clearUserCredentials(Context context)
    {
        clearUserCredentials(context, Session.getServer().getOrgId());
    }

    /**
     * Fingerprint state is read before anything is removed. The passcode and its attempt count are
     * cleared in every case, but the username and token stay when fingerprint sign-in is on.
     * Clearing the passcode also refreshes the alert cache.
     */
    public static void clearUserCredentials(Context context, String server)
    {
        //Don't clear the username & token if fingerprint login is enabled.
        if(!isFingerprintEnabled(server))
        {
            clearUsername(server);
            clearToken(server);
        }
        clearPasscode(context, server);
        clearPasscodeAttempts(server);
    }

    public static void clearUserSession(Context context)
    {
        clearUserSession(context, Session.getServer().getOrgId());
    }

    /**
     * Username and token survive while a passcode is saved. Fingerprint is turned off in every
     * case, and the keys under both the existing and the current keystore alias for the server are
     * deleted.
     */
    public static void clearUserSession(Context context, String server)
    {
        //Don't clear the username & token if Passcode is enabled.
        if(!hasPasscode(server))
        {
            clearUsername(server);
            clearToken(server);
        }

        disableFingerprint(context, server);
        KeystoreCrypto.deleteKey(KeystoreCrypto.getExistingKeyAlias(server));
        KeystoreCrypto.deleteKey(KeystoreCrypto.getKeyAlias(server));
    }

    public static String getUsername()
    {
        return getUsername(Session.getServer().getOrgId());
    }

    public static void setUsername(String username)
    {
        setUsername(username, Session.getServer().getOrgId());
    }

    public static void setUsername(String username, String server)
    {
        // Null or empty usernames are ignored, so this cannot erase a saved username;
        // clearUsername does that.
        if(!TextHelper.isNullOrEmpty(username))
        {
            AppPreferences.setString(server + DEVICE_USERNAME_KEY, encryptToken(username));
        }
    }

    public static void clearUsername(String server)
    {
        AppPreferences.removeSysPreference(server + DEVICE_USERNAME_KEY);
    }

    public static String getPasscode()
    {
        return getPasscode(Session.getServer().getOrgId());
    }

    /**
     * Returns empty when nothing is stored, and a value that fails to decrypt also yields empty,
     * which makes hasPasscode report false.
     */
    public static String getPasscode(String server)
    {
        String encryptedText = AppPreferences.getStringOrDefault(server + PASSCODE_KEY, "");
        if (encryptedText.length() == 0)
        {
            return "";
        }

        return decryptToken(encryptedText);
    }

    public static String getUsername(String server)
    {
        String encryptedText = AppPreferences.getStringOrDefault(server + DEVICE_USERNAME_KEY, "");
        if (encryptedText.length() == 0)
        {
            return "";
        }

        return decryptToken(encryptedText);
    }

    public static void setPasscode(Context context, String passcode)
    {
        setPasscode(context, passcode, Session.getServer().getOrgId());
    }

    public static void setPasscode(Context context, String passcode, String server)
    {
        // Only a non-empty passcode is saved, and only then is the alert cache refreshed, whereas
        // clearPasscode refreshes it every time.
        if(!TextHelper.isNullOrEmpty(passcode))
        {
            AppPreferences.setString(server + PASSCODE_KEY, encryptToken(passcode));
            AlertCache.getInstance().refreshAllAccounts(context);
        }
    }

    public static void clearPasscode(Context context, String server)
    {
        AppPreferences.removeSysPreference(server + PASSCODE_KEY);
        AlertCache.getInstance().refreshAllAccounts(context);
    }

    public static boolean hasPasscodeForCurrent()
    {
        return hasPasscode(Session.getServer().getOrgId());
    }

    public static boolean hasPasscode(String server)
    {
        // Decides by decrypting the stored passcode, not just by checking that a stored value
        // exists.
        return !TextHelper.isNullOrEmpty(getPasscode(server));
    }

    public static int getPasscodeAttempts(String server)
    {
        // Reads 0 when no count is stored, including after clearPasscodeAttempts.
        return AppPreferences.getIntOrDefault(server + PASSCODE_ATTEMPT_KEY, 0);
    }

    public static void setPasscodeAttempts(int attemptCount, String server)
    {
        // Overwrites the stored count; any incrementing is up to the caller.
        AppPreferences.setInt(server + PASSCODE_ATTEMPT_KEY, attemptCount);
    }

    public static void clearPasscodeAttempts(String server)
    {
        AppPreferences.removeSysPreference(server + PASSCODE_ATTEMPT_KEY);
    }

    /**
     * @param server
     *        server associated with the Access Token Expiry
     * @return The decrypted access token expiry for the specified server, or an empty string if none is stored.
     */
    public static String getAccessTokenExpiry(String server)
    {
        // This suffix has no package-style prefix, so server "ORG1" reads key "ORG1ATAndExpire".
        String encrypted_text = AppPreferences.getStringOrDefault(server + ACCESS_TOKEN_EXPIRY_KEY, "");
        if (encrypted_text.isEmpty())
        {
            return "";
        }
        return decryptToken(encrypted_text);
    }

    /**
     * @param server
     *        server associated with the Access Token Expiry
     * @param expiry
     *        the access token's expiry
     */
    public static void setAccessTokenExpiry(String server, String expiry)
    {
        // A null or empty expiry is skipped and leaves any earlier value in place;
        // clearAccessTokenExpiry removes it.
        if (!StringUtils.isNullOrEmpty(expiry))
        {
            AppPreferences.setString(server + ACCESS_TOKEN_EXPIRY_KEY, encryptToken(expiry));
        }
    }

    /**
     * @param server
     *        server associated with the Access Token Expiry
     */
    public static void clearAccessTokenExpiry(String server)
    {
        AppPreferences.removeSysPreference(server + ACCESS_TOKEN_EXPIRY_KEY);
    }

    public static String getToken()
    {
        return getToken(Session.getServer().getOrgId());
    }

    public static String getToken(String server)
    {
        String encrypted_text = AppPreferences.getStringOrDefault(server + TOKEN_KEY, "");
        if (encrypted_text.length() == 0)
        {
            return "";
        }
        return decryptToken(encrypted_text);
    }

    public static void setToken(String token)
    {
        setToken(token, Session.getServer().getOrgId());
    }

    public static void setToken(String token, String server)
    {
        // Empty tokens are ignored. If encryption throws, the stored text is empty, and getToken
        // then reads that as no token.
        if(!StringUtils.isNullOrEmpty(token))
        {
            AppPreferences.setString(server + TOKEN_KEY, encryptToken(token));
        }
    }

    public static void clearToken(String server)
    {
        AppPreferences.removeSysPreference(server + TOKEN_KEY);
    }

    //region Fingerprints

    public static boolean isFingerprintEnabled()
    {
        return isFingerprintEnabled(Session.getServer().getOrgId());
    }

    public static boolean isFingerprintEnabled(String server)
    {
        return AppPreferences.getBooleanOrDefault(server + FINGERPRINT_KEY, false);
    }

    public static void enableFingerprint(Context context)
    {
        enableFingerprint(context, Session.getServer().getOrgId());
    }

    public static void enableFingerprint(Context context, String server)
    {
        // Disabling removes the key instead of storing false; both states read back as false
        // through isFingerprintEnabled.
        AppPreferences.setBoolean(server + FINGERPRINT_KEY, true);
        AlertCache.getInstance().refreshAllAccounts(context);
    }

    public static void disableFingerprint(Context context, String server)
    {
        AppPreferences.removeSysPreference(server + FINGERPRINT_KEY);
        AlertCache.getInstance().refreshAllAccounts(context);
    }

    //endregion

    public static boolean hasSeenNewFeatureAlert(String feature)
    {
        // Unlike the other keys, the feature name comes before the org ID, and the current Session
        // server is used every time, so the flag is per feature and per server.
        return AppPreferences.getBooleanOrDefault(NEW_FEATURE_ALERT + feature + Session.getServer().getOrgId(), false);
    }

    public static void setNewFeatureAlertSeen(String feature)
    {
        if(!TextHelper.isNullOrEmpty(feature))
        {
            AppPreferences.setBoolean(NEW_FEATURE_ALERT + feature + Session.getServer().getOrgId(), true);
        }
    }

    private static String encryptToken(String token)
    {
        // Every encrypted preference in this class goes through this single alias, not a
        // per-server one.
        return encryptWithKey(ENCRYPTION_TOKEN_KEY_ALIAS, token);
    }

    private static String encryptWithKey(String keyAlias, String plaintext)
    {
        String encodedEncryptedText = "";
        try
        {
            byte[] encrypted_bytes;

            // The text is encoded as UTF-8 before encryption, and the cipher bytes are then turned
            // into a storable string. An exception is printed and swallowed, leaving the empty
            // result.
            encrypted_bytes = KeystoreCrypto.encrypt(keyAlias, plaintext.getBytes("UTF-8"));
            encodedEncryptedText = CurrencyFormatter.toEncodedString(encrypted_bytes, encrypted_bytes.length);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return encodedEncryptedText;
    }

    private static String decryptToken(String encrypted)
    {
        return decryptWithKey(ENCRYPTION_TOKEN_KEY_ALIAS, encrypted);
    }

    /**
     * Reverses encryptWithKey: it decodes the stored string to bytes, decrypts them under the
     * alias, and reads the result as UTF-8. Any exception returns an empty string.
     */
    private static String decryptWithKey(String keyAlias, String encrypted)
    {
        String decodedDecryptedText = "";
        try
        {
            byte[] encrypted_bytes = CurrencyFormatter.decodeBytes(encrypted);
            byte[] decrypted_bytes;

            decrypted_bytes = KeystoreCrypto.decrypt(keyAlias, encrypted_bytes);
            decodedDecryptedText = new String(decrypted_bytes, "UTF-8");

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return decodedDecryptedText;
    }

    public static boolean isInitialSetupDone()
    {
        // Reads false until setInitialSetupDone stores a value.
        return AppPreferences.getBooleanOrDefault(CurrencyFormatter.getInitialSetupKey(), false);
    }

    public static void setInitialSetupDone(Boolean isSignedIn)
    {
        AppPreferences.setBoolean(CurrencyFormatter.getInitialSetupKey(), isSignedIn);
    }
}
