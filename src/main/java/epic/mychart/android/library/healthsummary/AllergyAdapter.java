/*
 * Supplies the allergy-specific pieces that BaseHealthSummaryAdapter asks for: the row name, a
 * note built from the reactions, the type icon, and the organization label and external flag.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;

import java.util.List;

public class AllergyAdapter extends BaseHealthSummaryAdapter<Allergy> {
    public AllergyAdapter(Context context, List<Allergy> items) {
        super(context, items);
    }

    @Override
    protected String getName(Allergy allergy) {
        return allergy.getName();
    }

    @Override
    protected String getNoteText(Allergy allergy) {
        // Joins the reactions with the branded primary list separator, placed only between items;
        // for reactions Hives and Rash the note is Hives, the separator, then Rash. An empty list
        // gives an empty string.
        String reactions = "";
        if (allergy.getReactions().size() > 0) {
            StringBuilder reactionsStringBuilder = new StringBuilder();
            for (int i = 0; i < allergy.getReactions().size(); i++) {
                reactionsStringBuilder.append(allergy.getReactions().get(i));
                if (i < allergy.getReactions().size() - 1) {
                    reactionsStringBuilder.append(BrandingStrings.getString(context,
                            BrandingStrings.BrandingStringType.ListSeparatorPrimary));
                }
            }
            reactions = reactionsStringBuilder.toString();
        }
        return reactions;
    }

    @Override
    protected int getPriority(Allergy allergy) {
        // The priority handed to the base adapter is the type's icon drawable resource.
        return allergy.getAllergyType().iconResource();
    }

    @Override
    protected List<OrganizationInfo> getOrganizations(Allergy allergy) {
        return allergy.getOrganizations();
    }

    @Override
    protected boolean isExternal(Allergy allergy) {
        return allergy.isFirstOrganizationExternal();
    }

    @Override
    protected String getOrganizationLabel(Allergy allergy) {
        // Exactly one organization shows its name; any other count, including zero, goes into the
        // multiple-organization string, so two organizations give that string formatted with 2.
        if (allergy.getOrganizations().size() == 1) {
            return allergy.getOrganizations().get(0).getOrganizationName();
        } else {
            return String.format(context.getString(R.string.wp_community_datasource_multiple_organization),
                    String.valueOf(allergy.getOrganizations().size()));
        }
    }
}
