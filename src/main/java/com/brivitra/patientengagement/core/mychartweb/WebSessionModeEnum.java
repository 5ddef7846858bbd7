package com.brivitra.patientengagement.core.mychartweb;

import java.util.HashMap;
import java.util.Map;

/**
 * Each constant pairs the mode sent in the request with the final path segments that mark a
 * finished redirect; only KEEP_ALIVE and KEEP_ALIVE_ASP may reuse a cached direct URL.
 */
enum WebSessionModeEnum
{
    /**
     * INIT_MODE and KEEP_ALIVE share the mode string "keepalive", so any cache entry one writes
     * under that key is seen by the other.
     */
    INIT_MODE("keepalive", new String[] {"inside.asp", "keepalive"}, false, "communityCookieCheck.asp"),
    LOGOUT("logout", new String[] {"default.asp"}, false, "bye.asp"),
    KEEP_ALIVE("keepalive", new String[] {"keepalive"}, true),
    KEEP_ALIVE_ASP("keepaliveasp", new String[] {"keepalive.asp"}, true),;

    /**
     * Direct urls cached by mode.
     */
    private static Map<String, String> _cachedDirectUrls = new HashMap<>();

    private final String _mode;
    private final String[] _lastPathSegments;
    private final String[] _ignorePathSegments;
    private final boolean _canCacheDirectUrl;

    /**
     * Constructs the enum with the various properties.
     *
     * @param mode The mode passed in the request.
     * @param lastPathSegments This holds the last segments of the possible redirect url.
     * @param canCacheDirectUrl Determines whether the URL can be cached and reused.
     * @param ignorePathSegments This is for ignoring last segments.
     */
    WebSessionModeEnum(String mode, String[] lastPathSegments, boolean canCacheDirectUrl, String... ignorePathSegments)
    {
        this._mode = mode;
        this._lastPathSegments = lastPathSegments;
        this._canCacheDirectUrl = canCacheDirectUrl;
        this._ignorePathSegments = ignorePathSegments;
    }

    /**
     * @return The mode to pass over in the request.
     */
    public String getMode()
    {
        return _mode;
    }

    /**
     * @return The last path segments to check against for final url in order to handle response.
     */
    public String[] getLastPathSegments()
    {
        return _lastPathSegments;
    }

    /**
     * @return The last path segments to ignore
     */
    public String[] getIgnorePathSegments()
    {
        return _ignorePathSegments;
    }

    /**
     * Clears cached Urls.
     */
    public static void clearCachedDirectUrls()
    {
        _cachedDirectUrls.clear();
    }

    /**
     * @return True if this object has a direct cached URL else false.
     */
    public boolean hasCachedDirectUrl()
    {
        // The cache is keyed by mode string, not by constant, so this flag is what keeps INIT_MODE
        // from reading a URL cached for KEEP_ALIVE.
        return _canCacheDirectUrl && _cachedDirectUrls.containsKey(_mode);

    }

    /**
     * @return The cached direct url object.
     */
    public String getCachedRedirectURL()
    {
        if (!hasCachedDirectUrl())
        {
            return null;
        }
        return _cachedDirectUrls.get(_mode);
    }

    /**
     * Adds to cached Url list.
     *
     * @param url the url to cache.
     */
    public void cacheDirectUrl(String url)
    {
        // Stores unconditionally, even for modes that cannot cache; hasCachedDirectUrl filters on
        // read. A later call for the same mode replaces the earlier URL.
        _cachedDirectUrls.put(_mode, url);
    }
}
