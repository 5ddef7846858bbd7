/*
 * Builds the license agreement as HTML from string resources, shows it in a web view and records
 * when the user accepts it. setupViews does all the work: it inflates the layout, renders
 * buildHtml(true) through TextHelper.wrapInHtml into the web view, and wires the accept button to
 * return RESULT_OK, store a preference flag and close. A branded app that is not using a custom
 * server XML also gets its status bar and action bar tinted. The other lifecycle hooks are empty
 * or report that nothing is loaded or retained.
 */
package epic.mychart.android.library.prelogin;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.BrandingTheme;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.ViewUtil;

/**
 * Shows the end user license agreement and records its acceptance.
 */
public class EulaActivity extends PreLoginMyChartActivity {
    /**
     * Nothing is retained, so there is nothing to restore; setupViews rebuilds the page from
     * resources each time it runs.
     */
    @Override
    protected boolean restoreRetainedData(Object savedData) {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected void restoreState(Bundle outState) {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void setupViews() {
        // The layout must be set before the findViewById lookups below, or they return null and
        // their guarded blocks are skipped.
        setContentView(R.layout.wp_eula);

        WebView webView = (WebView)findViewById(R.id.EULA_Text);
        // If the layout has no such web view, the text is skipped, but the accept button below can
        // still record acceptance.
        if (webView != null)
        {
            // Load the EULA into the web view.
            final boolean shouldAddHeaderFooter = true;
            String htmlString = buildHtml(shouldAddHeaderFooter);
            // The fragment from buildHtml, including its style block, goes through wrapInHtml with
            // the application context before it is loaded.
            htmlString = TextHelper.wrapInHtml(getApplicationContext(), htmlString);

            // A null base URL and history URL load the string as standalone content, and declaring
            // UTF-8 keeps non-ASCII resource text intact.
            webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null);
        }

        View acceptButton = findViewById(R.id.EULA_Accept);
        if (acceptButton != null)
        {
            acceptButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The result is set before finish() so the caller receives RESULT_OK. Leaving
                    // the screen any other way stores nothing under this key.
                    setResult(RESULT_OK);
                    AppPreferences.setBoolean("Preference_EULAAccepted_01", true);
                    finish();
                }
            });
        }

        // Tinting applies only to a branded app without a custom server XML, and otherwise the
        // theme's own colors remain.
        if (MyChartManager.isBrandedApp() && !WebServerPreferences.isCustomServerXml())
        {
            BrandingTheme branding = new BrandingTheme(this, WebServer.createFromBranding(this));
            ViewUtil.setStatusBarColor(this, branding.getToolbarStatusTint());

            ActionBar actionBar = getSupportActionBar();
            // getSupportActionBar returns null when the theme has no action bar, and then only the
            // status bar is tinted.
            if (actionBar != null)
            {
                actionBar.setBackgroundDrawable(new ColorDrawable(branding.getToolbarTint()));
            }
        }
    }

    @Override
    protected boolean isDataLoaded() {
        // Both loading flags are false and loadData and displayData are empty, because all content
        // is set up synchronously in setupViews.
        return false;
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    @Override
    protected void displayData() {

    }

    /**
     * With setFormatting false the output is plain text. For example, the h2 open and close are
     * both "\n", so section 1 becomes "\n" plus its title plus "\n", and each paragraph is its
     * text plus "\n". With true, the style block comes first and the tags wrap each item.
     */
    private String buildHtml(boolean setFormatting)
    {
        StringBuilder sb = new StringBuilder();
        String paragraph = "";
        String pCloseTag = "\n";
        String h2 = "\n";
        String h2CloseTag = "\n";
        String h1 = "";
        String h1CloseTag = "\n";

        if (setFormatting)
        {
            paragraph = "<p>";
            pCloseTag = "</p>\n";
            h2 = "<h2>";
            h2CloseTag = "</h2>\n";
            // The style block sizes h1 at 1.4em, so the
            // title heading is the largest on the page.
            h1 = "<h1>";
            h1CloseTag = "</h1>\n";
            // This style block is appended before any content. It removes the bottom margins of
            // headings, underlines h2 at normal weight, and shrinks paragraphs to 0.9em with no
            // top margin.
            sb.append("<style>\nh1, h2 { margin-bottom:0px; }\nh2 { margin-top:25px; text-decoration:underline; font-weight:normal; }\np { margin-top:0px; font-size:0.9em; }\nh1 { font-size:1.4em; }\nh2 { font-size:1.1em; }\n</style>\n");
        }

        //header
        appendHeading(sb, R.string.eula_00, h1, h1CloseTag);
        // The call order is the page order: title, two intro paragraphs, then sections 1 to 14.
        // Adding a section needs new string resources and matching calls here.
        appendParagraph(sb, R.string.eula_00p01, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_00p02, paragraph, pCloseTag);
        //1
        appendHeading(sb, R.string.eula_01, h2, h2CloseTag);
        appendParagraph(sb, R.string.eula_01p01, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_01p02, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_01p03, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_01p04, paragraph, pCloseTag);
        //2
        appendHeading(sb, R.string.eula_02, h2, h2CloseTag);
        appendParagraph(sb, R.string.eula_02p01, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_02p02, paragraph, pCloseTag);
        //3
        appendHeading(sb, R.string.eula_03, h2, h2CloseTag);
        appendParagraph(sb, R.string.eula_03p01, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_03p02, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_03p03, paragraph, pCloseTag);
        //4
        appendHeading(sb, R.string.eula_04, h2, h2CloseTag);
        appendParagraph(sb, R.string.eula_04p01, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_04p02, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_04p03, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_04p04, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_04p05, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_04p06, paragraph, pCloseTag);

        //5
        appendHeading(sb, R.string.eula_05, h2, h2CloseTag);
        appendParagraph(sb, R.string.eula_05p01, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_05p02, paragraph, pCloseTag);

        //6
        appendHeading(sb, R.string.eula_06, h2, h2CloseTag);
        appendParagraph(sb, R.string.eula_06p01, paragraph, pCloseTag);

        //7
        appendHeading(sb, R.string.eula_07, h2, h2CloseTag);
        appendParagraph(sb, R.string.eula_07p01, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_07p02, paragraph, pCloseTag);

        //8
        appendHeading(sb, R.string.eula_08, h2, h2CloseTag);
        appendParagraph(sb, R.string.eula_08p01, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_08p02, paragraph, pCloseTag);

        //9
        appendHeading(sb, R.string.eula_09, h2, h2CloseTag);
        appendParagraph(sb, R.string.eula_09p01, paragraph, pCloseTag);

        //10
        appendHeading(sb, R.string.eula_10, h2, h2CloseTag);
        appendParagraph(sb, R.string.eula_10p01, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_10p02, paragraph, pCloseTag);

        //11
        appendHeading(sb, R.string.eula_11, h2, h2CloseTag);
        appendParagraph(sb, R.string.eula_11p01, paragraph, pCloseTag);
        appendParagraph(sb, R.string.eula_11p02, paragraph, pCloseTag);

        //12
        appendHeading(sb, R.string.eula_12, h2, h2CloseTag);
        appendParagraph(sb, R.string.eula_12p01, paragraph, pCloseTag);

        //13
        appendHeading(sb, R.string.eula_13, h2, h2CloseTag);
        appendParagraph(sb, R.string.eula_13p01, paragraph, pCloseTag);

        //14
        appendHeading(sb, R.string.eula_14, h2, h2CloseTag);
        appendParagraph(sb, R.string.eula_14p01, paragraph, pCloseTag);
        return sb.toString();
    }

    /**
     * getString throws if the id does not exist. The resource text is not escaped, so any markup
     * in it is rendered by the web view.
     */
    private void appendParagraph(StringBuilder sb, int resourceId, String openTag, String closeTag)
    {
        sb.append(openTag);
        sb.append(getString(resourceId));
        sb.append(closeTag);
    }

    /**
     * Same steps as appendParagraph, and the caller chooses h1 or h2 through the tags it passes
     * in.
     */
    private void appendHeading(StringBuilder sb, int resourceId, String openTag, String closeTag)
    {
        sb.append(openTag);
        sb.append(getString(resourceId));
        sb.append(closeTag);
    }
}
