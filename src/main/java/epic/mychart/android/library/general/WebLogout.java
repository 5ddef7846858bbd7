/*
 * Keeps one static snapshot of web session cookies and later replays them into the shared
 * CookieManager before loading a logout page in an off-screen WebView. saveCookies must run first.
 * It replaces the singleton, so logout, hasCookies and the stored-value accessors act on the
 * latest snapshot and do little when there is none. logout marks the instance as started, so
 * repeated calls only invoke the callback. The WebView client clears that mark on a main-frame
 * load error, and drops the singleton once navigation reaches a default.asp page with
 * action=logout; both paths invoke the callback.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.utilities.TextHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Performs a web logout for a previously saved session.
 *
 * This class stores the session cookies of the last logged out account and replays them when
 * loading the logout url.
 */
public class WebLogout
{
    /**
     * Maps each URL to the raw cookie header string read for it. The session URL's entry may hold
     * null because it is put unconditionally.
     */
    private Map<String, String> cookies = new HashMap<>();
    private String baseUrl;
    /**
     * Read only by notifyCallback on the empty-base-URL path; the WebView client below uses the
     * strong callback parameter instead.
     */
    private WeakReference<LogoutCallback> callbackRef;
    private WebView webView;
    /**
     * Set by logout and cleared only by a failed main-frame load, which lets a later logout retry
     * with the same cookies.
     */
    private boolean logoutStarted = false;
    private String storedValue;

    //Singleton representing last logged out account with session cookies
    private static WebLogout instance;

    private WebLogout(){}

    /**
     * Stores a value on the current instance, if there is one.
     *
     * @param value The value to be stored.
     */
    public static void setStoredValue(String value) {
        if (instance == null) {
            return;
        }

        instance.storeValue(value);
    }

    /**
     * Gets the value stored on the current instance.
     *
     * @return The stored value, or null if there is no instance.
     */
    public static String getStoredValue() {
        if (instance == null) {
            return null;
        }

        return instance.readStoredValue();
    }

    /**
     * Stores the given value and makes it accessible.
     *
     * @param value The value to store.
     */
    private void storeValue(String value) {
        storedValue = value;
    }

    /**
     * Gets the stored value.
     *
     * @return The stored value.
     */
    private String readStoredValue() {
        return storedValue;
    }

    public static void saveCookies(List<String> urls, String sessionCookiesUrl, String baseUrl) {
        // A fresh instance discards earlier cookies, the stored value and the started flag. A
        // logout still running on the old instance is detached, and its failure handler then
        // returns early because instance no longer equals it.
        instance = new WebLogout();
        CookieManager mgr = CookieManager.getInstance();
        instance.cookies.clear();

        for (String url : urls) {
            String cookie = mgr.getCookie(url);
            // URLs without cookies are left out so that performLogout has nothing to replay for
            // them.
            if (cookie == null) {
                continue;
            }

            instance.cookies.put(url, cookie);
        }
        String cookie = mgr.getCookie(sessionCookiesUrl);
        // Stored even when null, so after any saveCookies the map has at least one entry and
        // hasCookies effectively depends on baseUrl.
        instance.cookies.put(sessionCookiesUrl, cookie);
        instance.baseUrl = baseUrl;
    }

    public static void logout(Context context, LogoutCallback callback, boolean modernLogout) {
        // If no logout or logout is already started, simply call back.
        if (instance == null || instance.logoutStarted) {
            if (callback != null) {
                callback.onFinished();
            }
        } else {
            instance.logoutStarted = true;
            instance.performLogout(context, callback, modernLogout);
        }
    }

    public static boolean hasCookies() {
        return (instance != null && !StringUtils.isNullOrEmpty(instance.baseUrl) && instance.cookies.size() > 0);
    }

    private void performLogout(Context context, LogoutCallback callback, boolean modernLogout) {
        if (callback != null) {
            callbackRef = new WeakReference<>(callback);
        }

        // With no base URL there is nothing to load, so the callback is notified at once.
        // logoutStarted stays true, so later logout calls only call back.
        if (StringUtils.isNullOrEmpty(baseUrl)) {
            notifyCallback();
            return;
        }

        CookieManager mgr = CookieManager.getInstance();

        Set<String> cookieUrls = cookies.keySet();
        for (String cookieUrl : cookieUrls) {
            String cookie = cookies.get(cookieUrl);
            if (cookie == null) {
                continue;
            }
            // A cookie header such as "a=1; b=2" is split into "a=1" and " b=2", and each piece is
            // set on its own because setCookie takes one cookie at a time.
            String[] cookieParts = cookie.split(";");
            for (String cookiePart : cookieParts) {
                mgr.setCookie(cookieUrl, cookiePart);
            }
        }

        webView = new WebView(context);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Only a failure of the page itself ends the logout; errors on subresources such
                // as images are ignored.
                if (request.isForMainFrame()) {
                    endFailedLogout();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request.isForMainFrame()) {
                    endFailedLogout();
                }
            }

            private void endFailedLogout() {
                // Ignores errors that arrive after the logout was reset or after a newer
                // saveCookies replaced this instance.
                if (!logoutStarted || instance != WebLogout.this) {
                    return;
                }
                logoutStarted = false;
                if (callback != null) {
                    callback.onFinished();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (isLogoutUrl(request.getUrl())) {
                    if (callback != null) {
                        callback.onFinished();
                    }
                    // Clearing the singleton makes later logout calls just call back and makes
                    // hasCookies return false.
                    instance = null;
                }

                // Returns the default result rather than true, so the WebView still follows the
                // redirect.
                return super.shouldOverrideUrlLoading(view, request);
            }

            private boolean isLogoutUrl(Uri url) {
                String lastPathSegment = url.getLastPathSegment();
                if (TextHelper.isNullOrEmpty(lastPathSegment)) {
                    return false;
                }

                String action = url.getQueryParameter("action");
                // For example, a URL ending in default.asp?action=LOGOUT matches because case is
                // ignored, while default.asp with no action query gives a null action and fails
                // the check.
                return lastPathSegment.equalsIgnoreCase("default.asp") &&
                        "logout".equalsIgnoreCase(action);
            }
        });

        // modernLogout chooses between two paths appended to the saved base URL: baseUrl +
        // "/Home/Logout" or baseUrl + "/Authentication/SAML/Logout".
        String logoutUrl = modernLogout ? baseUrl + "/Home/Logout" :
                baseUrl + "/Authentication/SAML/Logout";

        webView.loadUrl(logoutUrl);
    }

    private void notifyCallback() {
        if (callbackRef != null) {
            LogoutCallback cb = callbackRef.get();
            if (cb != null) {
                cb.onFinished();
            }
        }
    }

    public interface LogoutCallback {
        void onFinished();
    }
}
