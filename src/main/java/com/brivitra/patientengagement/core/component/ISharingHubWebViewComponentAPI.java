package com.brivitra.patientengagement.core.component;

import android.content.Context;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * API for the component registered under SharingHubWebView; it returns its page as a
 * MyChartWebViewFragment.
 */
public interface ISharingHubWebViewComponentAPI extends IComponentAPI {

    /** Inflates the fragment for the Sharing Hub link specified
     * @param context The context to display the fragment
     * @param patientContext The patient context from which to initialize the web view
     * @return The fragment containing a MyChartWebView
     */
    MyChartWebViewFragment getSharingHubFragment(Context context, PatientContext patientContext);
}
