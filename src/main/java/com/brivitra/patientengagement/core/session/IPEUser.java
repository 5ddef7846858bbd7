package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

/**
 * Interface representing a user with access to user specific details
 */
public interface IPEUser extends IPEPerson {
    //region public methods

    /**
     * Returns the role of the user.
     * @return The role of the user of type String.
     */
    String getRole();

    /**
     * Returns the session ID of the user.
     * @return The session ID of type String.
     */
    String getSessionId();

    /**
     * Returns the username of the user.
     * @return The username of type String.
     */
    String getUsername();

    /**
     * Returns whether the user is a proxy user.
     * @return true when the user is a proxy user; otherwise false.
     */
    boolean isProxyUser();

    /**
     * Returns the patient associated with the user.
     * @return The patient of type IPEPatient, or null if the user has none.
     */
    IPEPatient getPatient();

    /**
     * Returns whether the user has the specified permission.
     * @param permissionName The name of the permission to evaluate.
     * @return true if the user is authorized for the permission; otherwise false.
     */
    boolean isAuthorizedFor(String permissionName);

    /**
     * Returns the token associated with the specified token type.
     * @param tokenType The type of token being sought
     * @return The token value of type String, or null if no value is assigned.
     */
    String getToken(TokenType tokenType);

    /**
     * Sets the value of the specified token type.
     * @param token The value of the token to be set
     * @param tokenType The type of the token to be set.
     */
    void setToken(String token, TokenType tokenType);

    /**
     * @return The locale tag the user's web requests are answered in, sent as the X-Epic-Locale header.
     */
    String getLocale();

    /**
     * @return The ID of the device the user signed in on, sent as the X-Epic-DeviceID header.
     */
    String getDeviceId();

    /**
     * @return The name of the app the user signed in with, sent with two-factor requests.
     */
    String getAppName();

    /**
     * @return true if the user's web session must not be kept alive in the background.
     */
    boolean isKeepAliveDisabled();
    //endregion
}
