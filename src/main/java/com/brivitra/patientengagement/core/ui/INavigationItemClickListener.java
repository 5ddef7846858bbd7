package com.brivitra.patientengagement.core.ui;

/**
 * Receives taps on the items of a {@link BottomNavigationView}.
 */
public interface INavigationItemClickListener {
    /**
     * @param itemID The ID of the tapped navigation item.
     */
    void onNavigationItemClicked(int itemID);
}
