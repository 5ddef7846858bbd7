package epic.mychart.android.library.testresults.listeners;

import android.view.View;

/**
 * Callbacks from a section header; what a section string holds and when each call fires are left
 * to the implementer and caller.
 */
public interface SectionHeaderListener {
    /**
     * Called when a section has been selected.
     *
     * @param selected The section that has been selected.
     */
    void onSectionSelected(String selected);

    /**
     * Called when a section's header button has been tapped.
     *
     * @param button The button that has been tapped.
     */
    void onSectionHeaderTapped(View button);

    /**
     * Called when the list of sections has been updated.
     */
    void onSectionsUpdated();
}
