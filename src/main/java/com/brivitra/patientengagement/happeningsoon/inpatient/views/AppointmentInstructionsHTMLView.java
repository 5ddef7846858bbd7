package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.HtmlUtil;

/**
 * Simple view that displays a webview and loads the HTML for event instructions.
 */
public class AppointmentInstructionsHTMLView extends LinearLayout {
    WebView webView;
    EncounterContext encounterContext;

    public AppointmentInstructionsHTMLView(Context context) {
        super(context);
    }

    public void loadHtml(String html, EncounterContext encounterContext) {
        this.encounterContext = encounterContext;
        // The WebView is created once and reused on later loads.
        if (webView == null) {
            initWebView();
        }

        boolean isLayoutRtl = (getResources() != null) &&
                (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        // The prepared html, with direction and styling applied, is what gets loaded.
        html = HtmlUtil.prepareHtml(getContext(), html, isLayoutRtl);

        // Loading with a base URL passes the data through as-is, not URL-encoded.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private void initWebView() {
        WebView webView = new WebView(getContext());
        this.addView(webView);
        this.webView = webView;
        // WRAP_CONTENT height with scrollbars off lets the list, not the WebView, do the
        // scrolling.
        webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.getSettings().setSupportZoom(false);
        // Returning true cancels every link tap inside the instructions, so links never open.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Block navigation away from the instructions
                return true;
            }
        });
    }
}
