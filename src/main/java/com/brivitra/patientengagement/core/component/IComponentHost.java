/*
 * Declares what a host screen offers the components it shows: fragment navigation with or without
 * shared-element transitions, title and progress display, resource messages and web service error
 * handling.
 */
package com.brivitra.patientengagement.core.component;

import android.util.Pair;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

public interface IComponentHost {
    void navigateTo(final Fragment fragmentToReplace, final NavigationType navigationType);
    /**
     * Each pair links a shared view to its transition name.
     */
    void navigateWithTransitions(final Fragment fragmentToReplace, final NavigationType navigationType,
                                 final Pair<View, String>[] sharedElements);
    void setComponentTitle(final String title);
    boolean handleWebServiceError(final WebServiceFailedException webServiceFailedException);
    void setProgressVisible(final boolean isVisible);
    boolean isWebServiceErrorHandled(final WebServiceFailedException e);
    /**
     * Takes a resource id, not the message text itself.
     */
    void showMessageResource(final int resourceId);
}
