/*
 * Shows screening details in a JavaScript web view. readIntentExtras takes the window title from
 * the "type" parameter and loads the "screeningdetails" page with all intent parameters.
 * initWebView then applies that stored title, and the back action walks the web history before
 * leaving.
 */
package epic.mychart.android.library.screenings;

import android.app.Activity;
import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.healthsummary.Screening;
import epic.mychart.android.library.webapp.Parameter;

import java.util.List;

public class WebScreeningsActivity extends JavaScriptWebViewActivity
{
    @Override
    protected void readIntentExtras(Intent intent)
    {
        menuType = MENU_CLOSE;
        loadingContainer = findViewById(R.id.Loading_Container);
        title = "";
        if (intent != null)
        {
            List<Parameter> extras = intent.getParcelableArrayListExtra("ExtraParameters");
            // Every parameter is checked, so if several are named "type", the last one decides the
            // title.
            for (Parameter param : extras)
            {
                if (param != null && "type".equals(param.getName()))
                {
                    title = getTitleForType(Integer.parseInt(param.getValue()));
                }
            }

            // All parameters are forwarded to the page, including "type".
            loadWebPage("screeningdetails", extras,true);
        }
    }

    @Override
    protected void logoutAndExit()
    {
        // The OK result is set before the base logout runs.
        setResult(Activity.RESULT_OK);
        super.logoutAndExit();
    }

    @Override
    protected void initWebView()
    {
        setTitle(title);
    }

    /**
     * Goes back within the web view history if possible, otherwise leaves the page.
     */
    @Override
    protected void goBackOrPrevious()
    {
        if (webView.canGoBack())
        {
            webView.goBack();
            // Clears the pending-back flag once the web view has handled the back press.
            backPending.set(false);
        }
        else
        {
            closePopups();
        }
    }

    private String getTitleForType(int type)
    {
        Screening.ScreeningType myType = Screening.ScreeningType.getEnum(type);
        switch (myType)
        {
            case TB:
                return getString(R.string.wp_screening_title_tb);
            case Immunizations:
                return getString(R.string.wp_screening_title_immhx);
            // Any other screening type leaves the title empty.
            default:
                return "";
        }
    }
}
