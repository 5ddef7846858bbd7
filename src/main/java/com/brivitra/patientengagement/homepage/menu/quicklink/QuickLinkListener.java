package com.brivitra.patientengagement.homepage.menu.quicklink;

import com.brivitra.patientengagement.homepage.HomePageMenuHandler;

/**
 * Listener for quick link selections and for changes of the bottom of the quick links' content.
 */
public interface QuickLinkListener extends HomePageMenuHandler {
    /**
     * Called with the lowest start-frame bottom among the buttons whenever it changes.
     */
    void onContentBottomChanged(float contentBottom);
}
