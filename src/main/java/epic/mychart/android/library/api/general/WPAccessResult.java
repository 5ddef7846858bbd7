package epic.mychart.android.library.api.general;

/**
 * The result of checking whether a feature can be accessed, with the reason if access is denied.
 */
public enum WPAccessResult {
    /**
     * User is allowed to access this feature.
     */
    ACCESS_ALLOWED,

    /**
     * User is not logged in.
     */
    NOT_AUTHENTICATED,

    /**
     * The server does not support the feature in question.
     */
    MISSING_SERVER_UPDATE,

    /**
     * User does not have the security to access this feature.
     */
    MISSING_SECURITY,

    /**
     * A required app permission has not been granted.
     */
    MISSING_APP_PERMISSION,

    /**
     * User's device is on an operating system version not supported by the feature in question.
     */
    DEVICE_VERSION_NOT_SUPPORTED,

    /**
     * The feature is disabled by a setting.
     */
    FEATURE_SETTING_DISABLED,

    /**
     * The feature is deprecated.
     */
    FEATURE_DEPRECATED,

    /**
     * The component of the feature is not included in the app.
     */
    MISSING_CLIENT_COMPONENT,

    /**
     * An unspecified error has occurred.
     */
    UNKNOWN_ERROR
}
