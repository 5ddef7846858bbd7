package com.brivitra.patientengagement.core.mychartweb;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A manager for additional HTTP header fields as key-value pairs.
 */
public class HttpHeaderFieldsManager {

    /**
     * One shared header map for the process. It is not synchronized.
     */
    private static final HttpHeaderFieldsManager instance = new HttpHeaderFieldsManager();

    private final Map<String, String> headers = new HashMap<>();

    /**
     * Get the singleton instance of this class.
     * @return The singleton instance of this class.
     */
    public static HttpHeaderFieldsManager getInstance() {
        return instance;
    }

    private HttpHeaderFieldsManager() {
    }

    /**
     * Add an HTTP header key-value pair.
     *
     * @param key   The HTTP header field key, not null or empty, like "accept".
     * @param value The HTTP header field value, not null or empty, like "application/json".
     * @return      True if the header field was added, false if there was an issue.
     */
    public boolean addHeader(String key, String value) {
        // Empty keys and values are refused before the allow check. A failed add leaves any
        // existing entry untouched.
        if (StringUtils.isNullOrEmpty(key) || StringUtils.isNullOrEmpty(value)) {
            return false;
        }
        if (isAllowedHeader(key)) {
            // Keys are stored as given. Keys that differ only in case are separate entries, and
            // removeHeader must match the exact case.
            headers.put(key, value);
            return true;
        }
        return false;
    }

    /**
     * Remove an HTTP header key-value pair.
     * @param key The HTTP header field key.
     */
    public void removeHeader(String key) {
        if (!StringUtils.isNullOrEmpty(key)) {
            headers.remove(key);
        }
    }

    /**
     * Remove all HTTP header key-value pairs.
     */
    public void clearHeaders() {
        headers.clear();
    }

    /**
     * Get all the configured HTTP header key-value pairs.
     * @return A copy of all the configured HTTP header key-value pairs.
     */
    public Map<String, String> getHeaders() {
        // A copy, so editing the result does not change the configured headers.
        return new HashMap<>(headers);
    }

    /**
     * Whether the header field key/name is allowed to be set or not. Keys starting with
     * "x-epic" or "epic" and the user agent are not allowed.
     *
     * @param key The HTTP header field key.
     * @return True if the header field key is allowed, false if not.
     */
    public boolean isAllowedHeader(String key) {
        if (StringUtils.isNullOrEmpty(key)) {
            return false;
        }
        // Matching ignores case and surrounding spaces, so " X-Epic-Foo" and "User-Agent" are both
        // rejected.
        String lowKey = key.toLowerCase(Locale.US).trim();
        return (
                !lowKey.startsWith("x-epic") &&
                !lowKey.startsWith("epic") &&
                !lowKey.equals("user-agent")
        );
    }

}
