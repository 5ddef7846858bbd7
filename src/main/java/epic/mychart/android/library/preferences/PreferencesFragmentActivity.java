package epic.mychart.android.library.preferences;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.BrandingTheme;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.prelogin.WebServerPreferences;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * A class to show the application preferences.
 */
public class PreferencesFragmentActivity extends AppCompatActivity {
    /**
     * Styles the action bar and status bar before the preferences fragment is attached; logged-in
     * users get session colors, branded pre-login apps get branding colors, and any other case
     * keeps the default theme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (CurrencyFormatter.isLoggedIn()) {
            // Set the action bar background color.
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                //paints the entire area of the action bar (including behind the notification tray)
                actionBar.setBackgroundDrawable(ViewUtil.createPrimaryBackground(this));
            }
            //changes the color of the notification tray
            ViewUtil.setStatusBarColor(this, Session.getServerSecondaryColor());
        } else if (MyChartManager.isBrandedApp() && !WebServerPreferences.isCustomServerXml()) {
            // Branding colors apply only when no custom server XML is in use, so the theme comes
            // from the branded server definition.
            BrandingTheme brandingTheme = new BrandingTheme(this, WebServer.createFromBranding(this));

            // Set the status bar.
            ViewUtil.setStatusBarColor(this, brandingTheme.getToolbarStatusTint());

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                //paints the entire area of the action bar (including behind the notification tray)
                actionBar.setBackgroundDrawable(new ColorDrawable(brandingTheme.getToolbarTint()));
            }
        }

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
    }
}
