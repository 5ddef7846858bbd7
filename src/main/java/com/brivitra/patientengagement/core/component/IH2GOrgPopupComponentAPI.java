package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import java.util.List;

/**
 * API for the organization picker dialog, registered under HappyTogetherOrgPopup.
 */
public interface IH2GOrgPopupComponentAPI extends IComponentAPI {
    /**
     * Returns the organization popup dialog
     * @param organizations      The list of potential organizations
     * @param shareTitle         The title to display above the organization list
     * @return The DialogFragment
     */
    DialogFragment getOrgPopupDialog(final List<PEOrganizationInfo> organizations, String shareTitle);

    /**
     * Returns the organization popup dialog
     * @param organizations The list of potential organizations
     * @param shareTitle The title to display above the organization list
     * @param isAutoProceedAllowed Whether the organization selection may be skipped automatically
     * @return The DialogFragment
     */
    DialogFragment getOrgPopupDialogWithOptions(List<PEOrganizationInfo> organizations, String shareTitle, boolean isAutoProceedAllowed);
}
