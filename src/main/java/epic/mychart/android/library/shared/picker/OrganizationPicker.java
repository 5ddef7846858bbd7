/*
 * Backs an organization selector section: the current selection and whether any organizations
 * exist are held in change observables that views can watch, while the organization list and a
 * default label stay plain fields. createChoice packages the default label with the list into a
 * Choice only when both are present, so callers must handle a null result.
 */
package epic.mychart.android.library.shared.picker;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.appointments.viewmodels.SectionItem;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

public class OrganizationPicker implements SectionItem {

    private final PEChangeObservable<TextProvider> selectedItem = new PEChangeObservable<>(null);
    private List<OrganizationInfo> organizations;
    private TextProvider defaultItem;
    private final PEChangeObservable<Boolean> hasOrganizations = new PEChangeObservable<>(null);

    /**
     * With no list, hasOrganizations starts as false and createChoice returns null.
     */
    public OrganizationPicker(TextProvider selectedItem) {
        this(selectedItem, null, null);
    }

    public OrganizationPicker(TextProvider selectedItem, List<OrganizationInfo> organizations, TextProvider defaultItem) {
        this.organizations = organizations;
        this.defaultItem = defaultItem;
        setSelectedItem(selectedItem);
        // An empty list counts the same as a null one and gives false.
        setHasOrganizations(organizations != null && organizations.size() > 0);
    }

    public Choice createChoice() {
        // Null is returned when the list is null or empty or no default label exists, so a Choice
        // built here always has a label and a non-empty list.
        if (organizations == null || organizations.size() == 0 || defaultItem == null) {
            return null;
        }
        return new Choice(defaultItem, organizations);
    }

    public void setSelectedItem(TextProvider item) {
        selectedItem.setValue(item);
    }

    public PEChangeObservable<TextProvider> getSelectedItem() {
        return selectedItem;
    }

    public void setHasOrganizations(Boolean hasOrganizations) {
        this.hasOrganizations.setValue(hasOrganizations);
    }

    public PEChangeObservable<Boolean> getHasOrganizations() {
        return hasOrganizations;
    }

    public static class Choice {
        private TextProvider item;
        private List<OrganizationInfo> organizations;

        public Choice(TextProvider item, List<OrganizationInfo> organizations) {
            this.item = item;
            this.organizations = organizations;
        }

        /**
         * Expects a non-null label, which createChoice guarantees.
         */
        public String getText(Context context) {
            return item.getText(context);
        }

        public List<OrganizationInfo> getOrganizations() {
            return this.organizations;
        }
    }

}
