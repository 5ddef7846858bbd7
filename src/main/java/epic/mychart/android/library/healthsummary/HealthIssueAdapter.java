package epic.mychart.android.library.healthsummary;

import android.content.Context;

import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

/**
 * A {@link BaseHealthSummaryAdapter} for use with {@link HealthIssue}s. It is responsible for
 * binding {@link HealthIssue}s to RecyclerView items.
 */
public class HealthIssueAdapter extends BaseHealthSummaryAdapter<HealthIssue> {

    /**
     * Creates a HealthIssues adapter.
     *
     * @param context The context in which the adapter is running.
     * @param items   The items to be displayed by the adapter.
     */
    public HealthIssueAdapter(@NonNull Context context, @NonNull List<HealthIssue> items) {
        super(context, items);
    }

    /**
     * Generates the text to be used for the HealthIssue's name from a given HealthIssue.
     *
     * @param healthIssue The HealthIssue from which to generate the text.
     * @return The text to be used for the name of the given HealthIssue.
     */
    @Override
    @NonNull
    protected String getName(@NonNull HealthIssue healthIssue) {
        return healthIssue.getName();
    }

    /**
     * Generates the text to be used for the note section of a cell from a given HealthIssue.
     *
     * @param healthIssue The HealthIssue from which to generate the text.
     * @return The text to be used for the note section of a cell from the given HealthIssue.
     */
    @Override
    @NonNull
    protected String getNoteText(@NonNull HealthIssue healthIssue) {
        // Stays empty when the issue has no date, so the note line shows nothing rather than a
        // label with a blank date.
        String noteSectionText = "";
        if (healthIssue.getDate() != null) {
            String formattedDate = DateUtil.formatDate(context, healthIssue.getDate());
            noteSectionText = context.getResources().getString(R.string.wp_healthissues_notedlabel, formattedDate);
        }
        return noteSectionText;
    }

    /**
     * Uses the organization's name when there is only one, otherwise the number of organizations.
     */
    protected String getOrganizationLabel(@NonNull HealthIssue healthIssue) {
        String label;
        // Exactly one organization shows its name; zero or several show a count, so an empty list
        // reads as "0" organizations.
        if (healthIssue.getOrganizations().size() == 1) {
            label = healthIssue.getOrganizations().get(0).getOrganizationName();
        }
        else {
            String organizationCount = String.valueOf(healthIssue.getOrganizations().size());
            // The count is passed as a string, so the resource's format placeholder must accept a
            // string argument.
            label = String.format(context.getString(R.string.wp_community_datasource_multiple_organization), organizationCount);
        }
        return label;
    }

    /**
     * Generates whether the given HealthIssue comes from an external organization.
     *
     * @param healthIssue The HealthIssue from which to generate the text.
     * @return True if health issue is external
     */
    protected boolean isExternal(@NonNull HealthIssue healthIssue) {
        // Comes straight from whether the first organization is external; no other
        // field of the issue is consulted.
        return healthIssue.isFirstOrganizationExternal();
    }

    /**
     * Overrides the base default of null, so health issue cells always pass their organization
     * list on to the view holder.
     */
    protected List<OrganizationInfo> getOrganizations(@NonNull HealthIssue healthIssue) {
        return healthIssue.getOrganizations();
    }
}
