/*
 * Immutable model for one quick link: the action to run, the colour int that QuickLinkButton uses
 * to tint its circle, and the colour int it uses to tint the loaded icon.
 */
package com.brivitra.patientengagement.homepage.menu.quicklink;

import com.brivitra.patientengagement.homepage.menu.ActionRequest;

/**
 * A simple model class keeps track of the Quick Link item data.
 */
public class QuickLinkItem {
    private ActionRequest menuItem;
    private int backgroundColor;
    private int iconTint;

    public QuickLinkItem(ActionRequest menuItem, int backgroundColor, int iconTint) {
        this.menuItem = menuItem;
        this.backgroundColor = backgroundColor;
        this.iconTint = iconTint;
    }

    public ActionRequest getMenuItem() {
        return menuItem;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getIconTint() {
        return iconTint;
    }

}
