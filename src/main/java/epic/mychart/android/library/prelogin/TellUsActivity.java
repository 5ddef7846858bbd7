/*
 * Opens a full-screen WebView with JavaScript enabled. It loads the provider request page for the
 * device's language, built from a fixed base path plus the default locale's tag.
 */
package epic.mychart.android.library.prelogin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Locale;

/**
 * Shows the provider request web page.
 */
@SuppressLint("SetJavaScriptEnabled")
public class TellUsActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The locale tag is read each time the activity is created, so the page follows the
        // device's current language.
        String fullPath = "https://portal.example/app/web/" + LocaleUtil.localeToTag(Locale.getDefault())
                + "/ProviderRequest";
        webView.loadUrl(fullPath);
        setContentView(webView);
    }
}
