package epic.mychart.android.library.healthsummary;

import android.view.View;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.List;

/**
 * A {@link BaseHealthSummaryFragment} for displaying {@link HealthIssue}s. It includes a RecyclerView
 * which displays the data, and when needed an empty message.
 */

public class HealthIssuesFragment extends BaseHealthSummaryFragment<HealthIssue> {

    /**
     * A StringID for the empty message to be displayed by the health issues fragment.
     */
    @Override
    int getEmptyMessageId() {
        return R.string.wp_healthissues_empty;
    }

    /**
     * Creates an adapter to be used for displaying the data in a RecyclerView by the health issues
     * fragment.
     */
    @Override
    BaseHealthSummaryAdapter<HealthIssue> createAdapter() {
        return new HealthIssueAdapter(getContext(), getItems());
    }

    /**
     * Loads the health issues to be displayed by the BaseHealthSummaryFragment in a RecyclerView.
     */
    @Override
    void loadData() {
        // The fragment sets its own state only from this callback, so items stay null until the
        // request succeeds.
        HealthSummaryRequests.getCurrentHealthIssues(new HealthSummaryRequests.CurrentHealthIssuesCallback() {
            @Override
            public void onSuccess(List<HealthIssue> healthIssues, List<OrganizationInfo> organizations, boolean communityEnabled) {
                // The item class must be set before showContent, which reads it when updating the
                // community banner and building labels.
                setItems(healthIssues);
                setCommunityEnabled(communityEnabled);
                setOrganizations(organizations);
                setItemClass(HealthIssue.class);
                showContent();
            }

            @Override
            public void onFailure(ServiceResult errorMessages) {
                // On failure the spinner is left showing and items stay null, so becoming visible
                // again retries the load.
                View view = getView();
                // The response can arrive after the view is destroyed; the null check avoids
                // showing a snackbar with no view.
                if (view != null) {
                    ViewUtil.showServerErrorSnackbar(view);
                }
            }
        });
    }
}
