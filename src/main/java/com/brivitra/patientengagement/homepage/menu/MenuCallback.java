package com.brivitra.patientengagement.homepage.menu;

import com.brivitra.patientengagement.homepage.HomePageMenuHandler;

/**
 * Defines a handler that can handle events that bubble up from the menu, such as menu item clicks
 */
public interface MenuCallback extends HomePageMenuHandler {

    /**
     * Called when the menu is cancelled, such as when the user presses the cancel button
     */
    void onCancel();
}
