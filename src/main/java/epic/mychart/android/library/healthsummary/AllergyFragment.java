/*
 * Fills the allergies page of the health summary: loadData requests allergies and, on success,
 * hands the items, organizations and community flag to the base fragment before showing content;
 * createAdapter wraps the loaded items in an AllergyAdapter.
 */
package epic.mychart.android.library.healthsummary;

import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.List;

public class AllergyFragment extends BaseHealthSummaryFragment<Allergy> {
    @Override
    void loadData() {
        HealthSummaryRequests.getAllergies(new HealthSummaryRequests.AllergiesCallback() {
            @Override
            public void onSuccess(List<Allergy> allergies, List<OrganizationInfo> organizations, boolean communityEnabled) {
                // All state is set before showContent so the page draws with this response's items
                // and organizations.
                setItems(allergies);
                setCommunityEnabled(communityEnabled);
                setOrganizations(organizations);
                setItemClass(Allergy.class);
                showContent();
            }

            @Override
            public void onFailure(ServiceResult result) {
                View view = getView();
                // The view can be gone by the time the request fails, so the snackbar is shown
                // only when it exists.
                if (view != null) {
                    ViewUtil.showServerErrorSnackbar(view);
                }
            }

        });
    }

    @Override
    int getEmptyMessageId() {
        return R.string.wp_allergies_empty;
    }

    @Override
    BaseHealthSummaryAdapter<Allergy> createAdapter() {
        return new AllergyAdapter(getContext(), getItems());
    }
}
