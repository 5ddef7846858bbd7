/*
 * Builds a dialog with one row per data source organization. The factories store the list, the
 * title and a mode flag in the fragment arguments, onCreate copies them into fields, and
 * onCreateDialog inflates one row per organization from those fields. In dedup mode a row shows
 * the name and a refresh status line. Otherwise each row shows a connection error message and a
 * visible badge.
 */
package epic.mychart.android.library.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dialog listing the data source organizations with their refresh or connection status.
 */
public class OrganizationInfoDialog extends DialogFragment {

    /**
     * These are filled from the arguments in onCreate, which runs before onCreateDialog. A
     * fragment not built through one of the factories keeps organizations null.
     */
    private List<OrganizationInfo> organizations;
    private String title;
    /**
     * Chooses the row format: true shows refresh status text, false shows an error message with a
     * badge for every organization.
     */
    private boolean dedupDataSource;

    /**
     * Uses the error-row format, because it passes false for dedup.
     */
    public static OrganizationInfoDialog newInstance(List<OrganizationInfo> organizations, String title){
        return newInstanceDedup(organizations, title, false);
    }

    public static OrganizationInfoDialog newInstanceDedup(List<OrganizationInfo> organizations, String title,
                                                          boolean dedupDataSource) {
        OrganizationInfoDialog fragment = new OrganizationInfoDialog();
        Bundle args = new Bundle();
        // The list must be an ArrayList because it is cast here. Keeping it in the arguments
        // Bundle lets the fields be read again when the fragment is recreated.
        args.putParcelableArrayList(ARG_ORGINFO, (ArrayList<OrganizationInfo>) organizations);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_DEDUP_DATA_SOURCE, dedupDataSource);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The factory writes under these keys and onCreate reads under them, so both must use the same
     * values.
     */
    private static final String ARG_ORGINFO = "ARG_ORGINFO";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_DEDUP_DATA_SOURCE = "ARG_DEDUP_DATA_SOURCE";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // The root is null because AlertDialog.Builder.setView supplies the container later.
        View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_fragment, null);

        // Set title.
        TextView titleTxt = (TextView)dialogLayout.findViewById(R.id.wp_community_datasource_title);
        titleTxt.setText(title);

        // Add data sources to list.
        LinearLayout listRoot = (LinearLayout)dialogLayout.findViewById(R.id.wp_community_datasource_listroot);
        // Rows are added in list order. An empty list leaves only the title in the dialog.
        for (OrganizationInfo org : organizations){
            // attachToRoot is false so that listRoot supplies the layout params without the row
            // being added twice. The row is added explicitly at the end of the loop.
            LinearLayout dsView = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_item, listRoot, false);

            ImageView orgLogo = (ImageView)dsView.findViewById(R.id.wp_community_datasource_logo);
            CommunityUtil.loadOrganizationImage(getActivity(), org, orgLogo);
            TextView orgName = (TextView)dsView.findViewById(R.id.wp_community_datasource_name);
            String orgNameStr = org.getOrganizationName();
            Date refreshDate = org.getLastRefreshDate();

            // Dedup rows put the name and the status on two lines of the same TextView and leave
            // the error indicator as the layout has it.
            if (dedupDataSource) {
                String resultMsg = orgNameStr +
                        "\n";

                PEOrganizationInfo.OrganizationLinkType linkType = org.getOrganizationLinkType();

                // Only Dxr-linked organizations report a refresh date. If the date is missing, the
                // row gets the out-of-date text, and every other link type is shown as up to date.
                if (linkType == PEOrganizationInfo.OrganizationLinkType.Dxr) {
                    if (refreshDate != null) {
                        DateUtil.DateStyle style = DateUtil.DateStyle.LONG;
                        String dateString = DateUtil.formatStyled(getActivity(), refreshDate, style);

                        resultMsg += getString(R.string.wp_community_organization_last_refresh_date,
                                dateString);
                    } else {
                        resultMsg += getString(R.string.wp_community_organization_out_of_date_missing);
                    }
                } else {
                    resultMsg += getString(R.string.wp_community_organization_up_to_date);
                }
                orgName.setText(resultMsg);
            } else {
                // Non-dedup rows always show a badge. Which badge and message appear depends only
                // on the link status.
                ImageView refreshIndicator = (ImageView)dsView.findViewById(R.id.wp_community_datasource_error_indicator);
                int refreshImgRes = 0;
                String refreshMsg = "";
                // An inactive account gets the broken-link badge. Any other status falls to the
                // generic connection error.
                if(org.getLinkStatus() == CommunityUtil.CommunityUpdateResult.MissingDataDueToInactiveAccount) {
                    refreshMsg = getString(R.string.wp_community_inactive_account_error, orgNameStr);
                    refreshImgRes = R.drawable.wp_brokenlink_badge;
                }
                else {
                    refreshMsg = getString(R.string.wp_community_generic_connection_error, orgNameStr);
                    refreshImgRes = R.drawable.yield_yellow;
                    // The yield badge is re-anchored to the top edge of the logo instead of the
                    // bottom. This works only because the indicator sits inside a RelativeLayout,
                    // which the cast assumes.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)refreshIndicator.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_TOP, R.id.wp_community_datasource_logo);
                    params.removeRule(RelativeLayout.ALIGN_BOTTOM);
                    refreshIndicator.setLayoutParams(params);
                }

                refreshIndicator.setImageResource(refreshImgRes);
                refreshIndicator.setVisibility(View.VISIBLE);
                orgName.setText(refreshMsg);
            }
            listRoot.addView(dsView);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        // The OK button only dismisses the dialog, and the button index is ignored.
        dialogBuilder.setPositiveButton(R.string.wp_generic_ok, (dialog, which) -> {dismissDialog(dialog,which);});
        dialogBuilder.setView(dialogLayout);

        return dialogBuilder.create();
    }

    private static void dismissDialog(DialogInterface dialog, int which){
        dialog.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments can be absent, for example when the fragment is created directly. In that case
        // the fields keep their defaults.
        Bundle args = getArguments();
        if (args != null) {
            organizations = args.getParcelableArrayList(ARG_ORGINFO);
            title = args.getString(ARG_TITLE);
            dedupDataSource = args.getBoolean(ARG_DEDUP_DATA_SOURCE);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
