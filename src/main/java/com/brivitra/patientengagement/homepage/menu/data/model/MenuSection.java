package com.brivitra.patientengagement.homepage.menu.data.model;

import com.brivitra.patientengagement.homepage.HomePageMenuItems;
import com.brivitra.patientengagement.homepage.menu.views.MenuHeaderView;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class that represents a titled section of menu shortcuts
 */

public class MenuSection implements MenuHeaderView.HeaderItem {
    @SerializedName("Items") private MenuShortcut[] items;
    @SerializedName("Id") private String id;
    @SerializedName("Name") private String name;

    public MenuSection () { }

    public MenuShortcut[] getItems() { return items; }

    @Override
    public CharSequence getTitle() { return name; }

    public void applyFilter(List<String> supportedApplications) {
        // Replaces items in place with a new filtered array, so filtering again can only shrink
        // it.
        items = MenuSection.filterShortcuts(supportedApplications, items);
    }

    /**
     * Filters a list of shortcuts for a set of supported applications.
     * @param supportedApplications The application identifiers this client supports
     * @param inputShortcuts The shortcuts to filter
     * @return The shortcuts available for one of the supported applications
     */
    public static MenuShortcut[] filterShortcuts(List<String> supportedApplications, MenuShortcut[] inputShortcuts) {
        List<MenuShortcut> filteredShortcuts = new ArrayList<>();
        // A null input array throws; callers in the repository skip null shortcut arrays but not
        // null section items.
        for (MenuShortcut item : inputShortcuts) {
            if (item != null && item.isAvailableFor(supportedApplications)) {
                filteredShortcuts.add(item);
            }
        }

        // Convert the list to an array
        MenuShortcut[] result = new MenuShortcut[filteredShortcuts.size()];
        for (int i = 0; i < filteredShortcuts.size(); i++) {
            result[i] = filteredShortcuts.get(i);
        }
        return result;
    }

    public static MenuSection createInternalSection () {
        // The item comes from HomePageMenuItems and gets "MYCHART" as its only application, so it
        // passes the default filter.
        MenuShortcut internalItem = new MenuShortcut(HomePageMenuItems.createRegionMonitoringItem());

        MenuSection section = new MenuSection();
        section.id = "internal";
        section.name = "Epic Internal Tools";
        section.items = new MenuShortcut[] {
                internalItem
        };
        return section;
    }
}
