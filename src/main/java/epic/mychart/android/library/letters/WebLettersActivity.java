/*
 * Shows the Letters web page and uses the most recently loaded URL to tell the letters list, which
 * has no id parameter, from a single letter, which has one. onPageLoaded stores that URL in
 * currentUrl, and both private URL checks read it. Loading a single letter refreshes the account's
 * alerts. Back steps through web history before closing the screen.
 */
package epic.mychart.android.library.letters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

/**
 * Provides a web view to the Letters page on the MyChart website. Users can tap
 * links in the Letters page to view individual letters.
 */
public class WebLettersActivity extends JavaScriptWebViewActivity {

	/**
	 * Stays empty until the first page loads, so both URL checks return false before then.
	 */
	private String currentUrl = "";

	@Override
	public void onBackPressed() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPageLoaded(WebView view, String url) {
		// Stored first, because the checks below read this field.
		currentUrl = url;

		// Refresh the account's alerts when a specific letter is opened
		if (launchLoginFlow()) {
			AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess());
		}

		super.onPageLoaded(view, url);
	}

	@Override
	protected void readIntentExtras(Intent intent) {
		title = SpringboardFeature.LETTERS.getName(this);
		loadingContainer = findViewById(R.id.Loading_Container);
		menuType = MENU_CLOSE;
		loadWebPage("Letters", null, true);
	}

	@Override
	protected void initWebView() {
		setTitle(title);
	}

	@Override
	protected void refreshOptionsState() {
		optionsEnabled = webView.canGoBack();
		invalidateMenu();
	}

	@Override
	protected boolean isInternalPage(String url) {
		// The base class decides only on the letters list or a single letter; on any other page
		// every URL counts as internal.
		if (handleBackPressed() || launchLoginFlow()) {
			return super.isInternalPage(url);
		}
		else {
			return true;
		}
	}

	public static Intent createIntent(Context context, BaseAlert alert) {
		Intent ret;

		// Determine if the feature is enabled
		int iPatient = alert.getPatientIndex();
		// Returns null when the alert's patient has none of the Letters flags, so callers must
		// handle null.
		if (Session.hasAnyFlagForIndex(SpringboardFeature.LETTERS.getSecurityPointStrings(), iPatient)) {
			ret = new Intent(context, WebLettersActivity.class);
		}
		else {
			ret = null;
		}

		return ret;
	}

	private boolean handleBackPressed() {
		Uri uri = Uri.parse(currentUrl);
		String path = uri.getLastPathSegment();
		String mode = uri.getQueryParameter("mode");
		String id = uri.getQueryParameter("id");

		// Comparisons ignore case, so inside.asp?mode=LETTERS matches, but adding &id=7 makes this
		// false.
		return "inside.asp".equalsIgnoreCase(path) && "letters".equalsIgnoreCase(mode) && TextHelper.isNullOrEmpty(id);
	}

	private boolean launchLoginFlow() {
		Uri uri = Uri.parse(currentUrl);
		String path = uri.getLastPathSegment();
		String mode = uri.getQueryParameter("mode");
		String id = uri.getQueryParameter("id");

		// Same test as handleBackPressed, but requires a non-empty id.
		return "inside.asp".equalsIgnoreCase(path) && "letters".equalsIgnoreCase(mode) && !TextHelper.isNullOrEmpty(
				id);
	}
}
