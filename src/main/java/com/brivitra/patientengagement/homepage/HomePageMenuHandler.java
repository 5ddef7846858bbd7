/*
 * Receives home page menu selections and link taps for a person, and also inherits the feed card
 * action callback.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.menu.ActionRequest;

public interface HomePageMenuHandler extends FeedItemActionListener {
    void handleMenuItem(Context context, IPEPerson person, ActionRequest menuItem);
    void handleLink(Context context, IPEPerson person, String url, String title);
}
