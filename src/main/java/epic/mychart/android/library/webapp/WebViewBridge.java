/*
 * Lets JavaScript in a WebView report back to the app. Page script calls the @JavascriptInterface
 * methods, which forward results to the element and URI path callbacks set from Java, close the
 * hosting activity, change its orientation or read the download flag. Both callbacks are optional;
 * with none set, a report is dropped. The context must be an Activity for the closing and
 * orientation methods, since both cast it.
 */
package epic.mychart.android.library.webapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Java bridge to be used as the JavaScript Interface for a WebView
 */
public class WebViewBridge {

    /**
     * Callback for whether an HTML element exists within a webpage
     */
    public interface ElementCallback {
        void onFound();
        void onNotFound();
    }

    /**
     * Used to query a web view for its URL path.
     */
    public interface UriPathCallback {
        void onPath(String path);
        void onEmpty();
    }

    private final Context context;
    private ElementCallback elementCallback = null;
    private UriPathCallback uriPathCallback = null;
    /**
     * Only changed from Java through setDownloadEnabled; page script can read it through
     * webViewDownloadEnabled but cannot set it.
     */
    private boolean downloadEnabled = false;

    public WebViewBridge(Context context){
        this.context = context;
    }

    @JavascriptInterface
    public void findElement(String result) {
        // Treats the strings "false", "0", "null" and "" as not found. Any other text, such as "1"
        // or "true", counts as found.
        if (result.equals("false") || result.equals("0")
                || result.equals("null") || result.equals("")) {
            if (elementCallback != null) {
                elementCallback.onNotFound();
            }
        }
        else
        {
            if (elementCallback != null) {
                elementCallback.onFound();
            }
        }
    }

    @JavascriptInterface
    public void getUriPath(String uri) {
        if (StringUtils.isNullOrEmpty(uri)) {
            if (uriPathCallback != null) {
                uriPathCallback.onEmpty();
            }
        }
        else {
            if (uriPathCallback != null) {
                uriPathCallback.onPath(uri);
            }
        }
    }

    @JavascriptInterface
    public void closeWindow() {
        // Same as closeWindow(String) with no toast.
        closeWindow(null);
    }

    @JavascriptInterface
    public void closeWindow(String closeText) {
        // A null or empty text finishes the activity without showing a toast.
        if (!TextHelper.isNullOrEmpty(closeText)) {
            Toast.makeText(context, closeText, Toast.LENGTH_SHORT).show();
        }

        ((Activity) context).finish();
    }

    @JavascriptInterface
    public void setOrientation(String orientation) {
        // Does nothing when ActivityUtil.isOrientationLocked reports true, leaving the current
        // orientation as it is.
        if (ActivityUtil.isOrientationLocked(context)) return;

        // Matching is exact and case-sensitive, so "Landscape" or any other value falls to the
        // default and clears the requested orientation.
        switch (orientation) {
            case "landscape":
                ((Activity) context).setRequestedOrientation(ActivityInfo
                        .SCREEN_ORIENTATION_USER_LANDSCAPE);
                break;
            case "portrait":
                ((Activity) context).setRequestedOrientation(ActivityInfo
                        .SCREEN_ORIENTATION_USER_PORTRAIT);
                break;
            default:
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    @JavascriptInterface
    public boolean webViewDownloadEnabled() {
        return downloadEnabled;
    }

    public void setDownloadEnabled(boolean enabled) {
        downloadEnabled = enabled;
    }

    public void setElementCallback(ElementCallback callback) {
        elementCallback = callback;
    }

    public void setUriPathCallback(UriPathCallback uriPathCallback) {
        this.uriPathCallback = uriPathCallback;
    }
}
