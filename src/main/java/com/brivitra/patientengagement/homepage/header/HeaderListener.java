package com.brivitra.patientengagement.homepage.header;

import android.view.View;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * Receives the events of the home page header: the person switcher opening and closing over the
 * page content, and a new person being chosen in it.
 */
public interface HeaderListener {

    /**
     * Asked before the person switcher opens; the page hides what would cover it.
     *
     * @return true when the page is ready and the switcher may open.
     */
    boolean prepareForProxySelection();

    /**
     * Called once the person switcher is open over the page.
     */
    void onProxySelectionShown();

    /**
     * Called when the person switcher closes, so the page can show its content again.
     */
    void show();

    /**
     * Called when a different person was chosen and the page content is about to change.
     */
    void refresh();

    /**
     * Called with the person chosen in the switcher.
     */
    void onPersonSwitched(IPEPerson selectedPerson);

    /**
     * Called when the page under the header has been shown again after the switcher closed.
     */
    void onPageShown();

    /**
     * @return The view holding the page content, which the switcher blurs behind itself.
     */
    View getContentView();
}
