package com.brivitra.patientengagement.core.mychartweb;

import java.util.HashSet;
import java.util.Set;

/**
 * A manager for the white list of cookie names used with the MyChart web site.
 */
public class CookieWhiteListManager {

    /**
     * Created eagerly when the class loads, so every caller shares one white list for the life of
     * the process.
     */
    private static final CookieWhiteListManager instance = new CookieWhiteListManager();

    /**
     * A set, so adding a name twice keeps one entry and removing an absent name does nothing. It
     * is not synchronized.
     */
    private final Set<String> cookies = new HashSet<>();

    /**
     * Get the singleton instance of this class.
     * @return The singleton instance of this class.
     */
    public static CookieWhiteListManager getInstance() {
        return instance;
    }

    private CookieWhiteListManager() {
    }

    /**
     * Add an additional cookie name to the white list of cookies.
     * @param cookie The name of the cookie to add to the white list.
     */
    public void addCookie(String cookie) {
        cookies.add(cookie);
    }

    /**
     * Remove a cookie name from the white list of cookies.
     * @param cookie The name of the cookie to remove.
     */
    public void removeCookie(String cookie) {
        cookies.remove(cookie);
    }

    /**
     * Remove all cookies from the white list of cookies.
     */
    public void clearCookies() {
        cookies.clear();
    }

    /**
     * Get all the cookie names in the white list of cookies.
     * @return A copy of all the cookie names in the white list of cookies.
     */
    public Set<String> getCookies() {
        // Callers get a snapshot; changing the returned set leaves the white list untouched.
        return new HashSet<>(cookies);
    }

}
