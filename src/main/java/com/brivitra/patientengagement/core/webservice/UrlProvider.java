package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.annotation.UrlType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Process-wide singleton holding the application's default base URL for each {@link UrlType}.
 * Web requests use it when neither their encounter, patient nor user supplies a URL.
 */
public class UrlProvider {

    private static UrlProvider instance;

    /**
     * EnumMap rejects a null key on put; a null URL stored for a type reads the same as none set.
     */
    private final Map<UrlType, String> urls = new EnumMap<>(UrlType.class);

    private UrlProvider() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances holding different URLs.
     */
    public static synchronized UrlProvider getInstance() {
        if (instance == null) {
            instance = new UrlProvider();
        }
        return instance;
    }

    /**
     * Sets the base URL used for the given type.
     * @param urlType The kind of URL.
     * @param url The base URL.
     */
    public synchronized void setUrl(UrlType urlType, String url) {
        urls.put(urlType, url);
    }

    /**
     * @param urlType The kind of URL.
     * @return The base URL set for the type, or null when none has been set.
     */
    public synchronized String getUrl(UrlType urlType) {
        return urls.get(urlType);
    }

    /**
     * @param urlType The kind of URL.
     * @return The application's default base URL for the type, the one set through {@link #setUrl}.
     */
    public String getDefaultUrl(UrlType urlType) {
        // Not synchronized itself; getUrl takes the lock.
        return getUrl(urlType);
    }
}
