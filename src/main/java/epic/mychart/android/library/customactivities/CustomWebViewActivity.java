package epic.mychart.android.library.customactivities;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Set;

/**
 * A web page screen with a given title, opened from a page flow of another web view.
 */
public class CustomWebViewActivity extends TitledWebViewActivity
{
    /**
     * Each key carries the class name so it cannot clash with extras that other screens put into
     * the same intent.
     */
    private static final String EXTRA_URL = ".customactivities.CustomWebViewActivity#EXTRA_URL";
    private static final String EXTRA_ALLOWED_HOSTS = ".customactivities.CustomWebViewActivity#EXTRA_ALLOWED_HOSTS";
    private static final String EXTRA_TITLE = ".customactivities.CustomWebViewActivity#EXTRA_TITLE";
    private static final String EXTRA_IS_EXTERNAL = ".customactivities.CustomWebViewActivity#EXTRA_IS_EXTERNAL";

    /**
     * Creates an intent that shows the given page.
     *
     * @param context      The context to start from.
     * @param url          The page to show.
     * @param allowedHosts The hosts whose pages stay in the web view.
     * @param title        The screen title.
     * @param isExternal   Whether the page belongs to an external organization; such a screen
     *                     offers a close option.
     */
    public static Intent createIntent(Context context, String url, Set<String> allowedHosts, String title, boolean isExternal)
    {
        Intent intent = new Intent(context, CustomWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // A Set cannot go into an intent, so the hosts are copied into an ArrayList. A null set
        // stays null.
        intent.putStringArrayListExtra(EXTRA_ALLOWED_HOSTS, allowedHosts == null ? null : new ArrayList<>(allowedHosts));
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_IS_EXTERNAL, isExternal);
        return intent;
    }

    @Override
    protected void readIntentExtras(Intent intent)
    {
        baseUrl = intent.getStringExtra(EXTRA_URL);
        allowedHosts = intent.getStringArrayListExtra(EXTRA_ALLOWED_HOSTS);
        title = intent.getStringExtra(EXTRA_TITLE);
        // A missing flag reads as false, so such a screen shows no close option.
        menuType = intent.getBooleanExtra(EXTRA_IS_EXTERNAL, false) ? MENU_CLOSE : MENU_NONE;
    }
}
