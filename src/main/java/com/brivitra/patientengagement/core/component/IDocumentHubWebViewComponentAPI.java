package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * API for the component registered under DocumentHubWebView; it returns its page as a
 * MyChartWebViewFragment.
 */
public interface IDocumentHubWebViewComponentAPI extends IComponentAPI {
    /** Inflates the fragment for the Document Hub link specified
     * @param context The context to display the fragment
     * @param patientContext The patient context from which to initialize the web view
     * @return The fragment containing a MyChartWebView
     */
    MyChartWebViewFragment getDocumentHubFragment(Context context, PatientContext patientContext);
}
