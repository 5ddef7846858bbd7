package epic.mychart.android.library.documentcenter;

import android.content.Intent;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * Opens the document center page in the shared JavaScript web view, titled with the document
 * center's springboard name.
 */
public class WebDocumentCenterActivity extends JavaScriptWebViewActivity
{
    @Override
    protected void readIntentExtras(Intent intent)
    {
        menuType = MENU_CLOSE;
        // The title is the document center's springboard name, resolved with this activity.
        title = SpringboardFeature.DOCUMENT_CENTER.getName(this);
        loadingContainer = findViewById(R.id.Loading_Container);

        // The route is the feature's customization string, "documentcenter".
        loadWebPage(SpringboardFeature.DOCUMENT_CENTER.customizeFeatureString(), null, true);
    }

    @Override
    protected void initWebView()
    {
        // Only the title is set here, from the value readIntentExtras stored.
        setTitle(title);
    }
}
