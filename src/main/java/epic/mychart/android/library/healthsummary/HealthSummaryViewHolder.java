package epic.mychart.android.library.healthsummary;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.OrganizationInfoDialog;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.List;

/**A ViewHolder for a single Immunization item in a bound RecyclerView.*/
public class HealthSummaryViewHolder extends RecyclerView.ViewHolder {
    /**
     * Every view below is looked up once here and reused on each bind, so a recycled holder must
     * reset every field it changed before.
     */
    private TextView titleView, subtitleView;
    private ImageView iconView;
    private ImageView externalDataIcon;
    private TextView externalDataText;

    public HealthSummaryViewHolder(View view) {
        super(view);

        titleView = view.findViewById(R.id.wp_title_view);
        subtitleView = view.findViewById(R.id.wp_subtitle_view);
        iconView = view.findViewById(R.id.wp_health_summary_icon);
        externalDataIcon = view.findViewById(R.id.wp_external_data_icon);
        externalDataText = view.findViewById(R.id.wp_external_data_text);
    }

    /**
     * Binds the TextViews inside this ViewHolder to Strings.
     *
     * @param title The String to bind to the title.
     * @param subtitle The String to bind to the subtitle. If null or empty, this
     *                 TextView is hidden from view.
     */
    public void bindTitleAndSubtitle(String title, String subtitle) {
        titleView.setText(title);
        subtitleView.setText(subtitle);

        if (!TextHelper.isNullOrEmpty(subtitle)) {
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the icon to the given drawable resource, or hides it when the resource is 0.
     *
     * Doesn't do anything if the organization doesn't have provider photos.
     *
     * @param priorityValue the drawable resource to show, or 0 for none.
     */
    public void setHealthSummaryIcon(int priorityValue) {
        // When the organization lacks provider photos the icon is left in whatever state the
        // layout or an earlier bind set, and a missing icon view is tolerated rather than failing.
        if (!Session.hasProviderPhotos() || iconView == null) {
            return;
        }

        //Now that priorityValue represents the correct drawable, set it
        if (priorityValue != 0) {
            iconView.setImageResource(priorityValue);
            iconView.setVisibility(View.VISIBLE);
        } else {
            //If the priority is 0, it's not needed, so don't show anything
            iconView.setVisibility(View.GONE);
        }
    }

    /**
     * This method binds an external datasource to this immunization
     * @param organizationLabel The name shown in the external data label
     * @param isExternal If the datasource is an attached external datasource
     * @param organizations The organization object info so we can show the contributing source
     * @param title The value passed on to the organization info dialog
     * @param context The context needeed for the onClick function
     */
    public void bindExternalData(String organizationLabel, boolean isExternal, List<OrganizationInfo> organizations, String title, final Context context) {
        if (!isExternal) {
            // The description is cleared as well as the views hidden, so a recycled row does not
            // announce an outside-organization label for an item that has none.
            externalDataIcon.setContentDescription("");
            externalDataText.setVisibility(View.GONE);
            externalDataIcon.setVisibility(View.GONE);
            return;
        }
        // The label string resource must contain one format placeholder for the name;
        // String.format raises an exception on a mismatched placeholder type.
        String labelText = String.format(context.getString(R.string.wp_community_datasource_from), organizationLabel);
        externalDataText.setText(labelText);
        externalDataText.setVisibility(View.VISIBLE);
        externalDataIcon.setImageResource(R.drawable.wp_external_data);
        externalDataIcon.setVisibility(View.VISIBLE);
        externalDataIcon.setContentDescription(context.getString(R.string.wp_community_outside_organization_label));

        //Set onClick to show the contributing source
        externalDataIcon.setOnClickListener(view -> showOrganizationInfoFromIcon(organizations, title, context, view));
        //also set the text for onClick
        externalDataText.setOnClickListener(view -> showOrganizationInfoFromText(organizations, title, context, view));
    }


    /**
     * The context must be a FragmentActivity, or the cast throws ClassCastException when the icon
     * is tapped.
     */
    private static void showOrganizationInfoFromIcon(List organizations, String title, Context context, View view) {
        //Create the dialog
        OrganizationInfoDialog dialog = OrganizationInfoDialog.newInstanceDedup(organizations, title, true);

        //Display the dialog
        FragmentManager manager =
                ((FragmentActivity) context).getSupportFragmentManager();
        dialog.show(manager, "OrganizationInfoPopup");
    }

    /**
     * Same behavior as the icon handler; both use the same fragment tag, so either tap shows the
     * same dialog.
     */
    private static void showOrganizationInfoFromText(List organizations, String title, Context context, View view) {
        //Create the dialog
        OrganizationInfoDialog dialog = OrganizationInfoDialog.newInstanceDedup(organizations, title, true);

        //Display the dialog
        FragmentManager manager =
                ((FragmentActivity) context).getSupportFragmentManager();
        dialog.show(manager, "OrganizationInfoPopup");
    }
}
