/*
 * Shows inline HTML in a WebView with JavaScript on, takes over every link tap and reports image
 * loading back to Java. Each constructor runs setupWebView, which installs a client that routes
 * URLs. Links in the epichttp scheme go to the deep-link manager. Other links go straight to the
 * browser, or, depending on the session server's allowed hosts, to an in-app titled web activity
 * or to a confirmation dialog before the browser. loadData formats the content with the layout
 * direction before loading it.
 */
package epic.mychart.android.library.customviews;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.HtmlUtil;
import com.brivitra.patientengagement.core.utilities.WebUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledWebViewActivity;
import epic.mychart.android.library.customviews.ImagesLoadedListener;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;

/**
 * A WebView that handles link clicks itself and reports when its images have finished loading.
 */
public class InlineWebView extends WebView {
    /**
     * Public so callers can attach it after XML inflation, where the constructors leave it null.
     */
    public ImagesLoadedListener imagesLoadedListener;
    /**
     * False unless the programmatic constructor sets it. When true, links skip the host check and
     * the in-app activity.
     */
    private boolean openLinksInBrowser;

    public InlineWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView();
    }

    public InlineWebView(Context context, ImagesLoadedListener imagesLoadedListener, boolean openLinksInBrowser) {
        super(context);
        this.imagesLoadedListener = imagesLoadedListener;
        this.openLinksInBrowser = openLinksInBrowser;

        setupWebView();
    }

    public InlineWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupWebView();
    }

    private void setupWebView() {
        LocaleUtil.initFromResources(getResources());
        WebSettings webSettings = getSettings();
        // The images-finished marker arrives as a console message, which needs page script to run.
        webSettings.setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is swallowed; returning true keeps the WebView from loading anything
                // itself.
                if (url == null)
                    return true;

                // Links in the app's own scheme are handed to DeepLinkManager and never loaded
                // here.
                if (url.startsWith("epichttp://")) {
                    DeepLinkManager.launchUrlSimple(getContext(), url);
                    return true;
                }

                // If allowing external browser, ignore links in WebView and go externally
                if (openLinksInBrowser) {
                    // Only an Activity context can open the browser; with any other context the
                    // tap does nothing.
                    Context context = getContext();
                    if (context instanceof Activity) {
                        WebUtil.openInBrowser((Activity)context, url);
                    }
                } else {
                    // optionList stays null when Session has no server, and it is passed on as it
                    // is to both WebUtil.shouldOpenExternally and the in-app activity.
                    ArrayList<String> optionList = null;
                    WebServer server = Session.getServer();
                    if (server != null) {
                        // Use the server's option list if we have a server
                        optionList = server.getLoginAllowedHosts();
                    }

                    // URLs that WebUtil does not send outside open in TitledWebViewActivity, which
                    // gets the same host list.
                    if (!WebUtil.shouldOpenExternally(url, optionList)) {
                        // Open requested URL in our WebView activity
                        Intent intent = TitledWebViewActivity.createIntent(getContext(), url, optionList);
                        getContext().startActivity(intent);
                        return true;
                    } else if (url.startsWith("http://") || url.startsWith("https://")) {

                        // Show dialog asking if they want to open in an external web browser
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        // Only http and https links reach this dialog; other external URLs fall
                        // through and are dropped. The message is filled with the URL and the app
                        // name. Yes opens the browser only from an Activity context, and No just
                        // dismisses.
                        builder.setMessage(getContext().getString(R.string.wp_web_gotobrowser, url, getContext()
                                .getResources().getString(R.string.app_name)))
                                .setPositiveButton(R.string.wp_web_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Context context = getContext();
                                        if (context instanceof Activity) {
                                            WebUtil.openInBrowser((Activity)context, url);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.wp_web_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {}
                                });
                        builder.setTitle("");
                        AlertDialog acceptDialog = builder.create();
                        // show throws BadTokenException when the window token is not valid, for
                        // example when the hosting Activity is finishing. The dialog is then
                        // cancelled so the tap does not crash.
                        try {
                            acceptDialog.show();
                        } catch(WindowManager.BadTokenException e) {
                            // The dialog could not be shown; cancel it
                            acceptDialog.cancel();
                        }
                    }
                }

                // Every remaining path also returns true, so a link tap never navigates the inline
                // content away.
                return true;
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Page script signals that images are done by logging this exact text. Returning
                // true consumes the marker, while other messages return false and keep the default
                // console handling.
                if (consoleMessage.message().equals("imagesFinishedLoadingMessage")) {
                    if (imagesLoadedListener != null){
                        imagesLoadedListener.onImagesLoaded();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        // The right-to-left resource flag lets HtmlUtil.formatHtml shape the wrapped HTML for the
        // app's layout direction. The base loadData receives the formatted string, not the raw
        // data.
        boolean isRightToLeft = getContext().getResources().getBoolean(R.bool.wp_is_right_to_left);
        String html = HtmlUtil.formatHtml(getContext(), data, isRightToLeft);
        super.loadData(html, mimeType, encoding);
    }
}
