package com.brivitra.patientengagement.core.mychartweb;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;

/**
 * Manager classes can be used to augment display and navigation of MyChartWebViewFragment
 */
public class MyChartWebViewFragmentManager {
    private Bundle extras;

    /**
     * Lazily creates an empty Bundle so callers can add extras without a null check; a null passed
     * to setExtras is replaced on the next call.
     */
    public Bundle getExtras() {
        if (extras == null) {
            extras = new Bundle();
        }
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    /**
     * Triggers the closing of the specified MyChartWebViewFragment
     *
     * @param fragment      fragment to close
     */
    public void closeFragment(MyChartWebViewFragment fragment) {
        fragment.close();
    }

    /**
     * Shows a toast with a generic server error message and closes the fragment
     *
     * @param fragment      active fragment
     */
    public void showServerError(MyChartWebViewFragment fragment) {
        Toast.makeText(fragment.getContext(), R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
        fragment.close();
    }

    /**
     * Passes epichttp deep links to the deep link component, otherwise checks the uri for a workflow result
     *
     * @param fragment      active MyChartWebViewFragment
     * @param uri           uri to parse
     * @return true if this manager handles the uri
     */
    public boolean handleUri(MyChartWebViewFragment fragment, Uri uri, boolean isLandingPage) {
        if (uri.toString().startsWith("epichttp://")) {
            IDeepLinkComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IDeepLinkComponentAPI.class);
            if (api != null) {
                api.handleDeepLink(fragment.getContext(), null, uri.toString(), null);
                // A handled deep link skips the workflow check entirely. When no deep link API is
                // registered, the uri is still checked for a workflow result.
                return true;
            }
        }

        // Workflow results never claim the uri, so the fragment keeps loading it after the
        // callbacks run.
        handleWorkflowUri(fragment, uri);
        return false;
    }

    /**
     * Shows the loading indicator when a url has been navigated to
     *
     * @param fragment      active MyChartWebViewFragment
     * @param strUrl        uri that has been navigated to
     */
    public void onNavigated(MyChartWebViewFragment fragment, String strUrl) {
        fragment.showLoading();
    }

    /**
     * Updates the menu visibility and hides the loading indicator
     *
     * @param fragment      active MyChartWebViewFragment
     */
    public void refreshFragment(MyChartWebViewFragment fragment) {
        fragment.updateMenuVisibility();
        fragment.hideLoading();
    }

    /**
     * Called when a uri with the moworkflow query parameter set to "complete" is handled
     */
    protected void onWorkflowComplete(MyChartWebViewFragment fragment) {

    }

    private void handleWorkflowUri(MyChartWebViewFragment fragment, Uri uri) {
        // getQueryParameter throws on opaque uris such as "mailto:x", so those are skipped.
        if (uri.isOpaque()) {
            return;
        }
        String workflow = uri.getQueryParameter("moworkflow");
        // The two values are exclusive, so at most one callback fires. Matching ignores case, so
        // "COMPLETE" also triggers completion.
        if ("complete".equalsIgnoreCase(workflow)) {
            onWorkflowComplete(fragment);
        }
        if ("completeandclose".equalsIgnoreCase(workflow)) {
            onWorkflowCloseRequested(fragment);
        }
    }

    /**
     * Called when a uri with the moworkflow query parameter set to "completeandclose" is handled
     * Override this to prevent the fragment from closing itself
     */
    protected void onWorkflowCloseRequested(MyChartWebViewFragment fragment) {
        fragment.close();
    }

    public void onFragmentShown(MyChartWebViewFragment fragment) {

    }

    public void onFragmentHidden(MyChartWebViewFragment fragment) {

    }

    public void onFragmentResumed(MyChartWebViewFragment fragment) {

    }


}
