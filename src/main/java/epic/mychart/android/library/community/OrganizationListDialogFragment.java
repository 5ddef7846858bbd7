/*
 * Shows a dialog listing organizations, each row with a logo and name, plus a cancel button.
 * `newInstance` stores the list and title in the fragment arguments, and `onCreate` reads them
 * back before `onCreateDialog` builds the rows. Tapping a row passes that row's `OrganizationInfo`
 * to the listener set through `setListener`.
 */
package epic.mychart.android.library.community;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CommunityUtil;

import java.util.ArrayList;
import java.util.List;

public class OrganizationListDialogFragment extends DialogFragment{
    private OnCommunityLinkTappedListener listener;
    private List<OrganizationInfo> organizations;
    private String dialogTitle;

    /**
     * Argument keys shared by `newInstance` when writing and `onCreate` when reading.
     */
    private final static String ARG_ORGINFO = "ARG_ORGINFO";
    private final static String ARG_TITLE = "ARG_TITLE";


    /**
     * The list is cast to `ArrayList`, so callers must pass an `ArrayList`; its `OrganizationInfo`
     * items go into the bundle as parcelables.
     */
    public static OrganizationListDialogFragment newInstance (List<OrganizationInfo> organizationInfos, String title){
        Bundle b = new Bundle();
        b.putParcelableArrayList(ARG_ORGINFO, (ArrayList<OrganizationInfo>) organizationInfos);
        b.putString(ARG_TITLE,title);
        OrganizationListDialogFragment fragment = new OrganizationListDialogFragment();
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Kept only in this field, not in the arguments; with no listener set, row taps do nothing.
     */
    public void setListener (OnCommunityLinkTappedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_fragment, null);
        TextView title = (TextView)dialogView.findViewById(R.id.wp_community_datasource_title);
        title.setText(dialogTitle);

        LinearLayout root = (LinearLayout)dialogView.findViewById(R.id.wp_community_datasource_listroot);
        // One row per organization, in list order; each row is tagged with its index.
        for (int i = 0; i < organizations.size(); i++) {
            LinearLayout orgLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.wp_community_datasource_item, root, false);
            // The tag lets the click handler map the tapped view back to
            // `organizations.get(index)`.
            orgLayout.setTag(i);
            ImageView logo = (ImageView)orgLayout.findViewById(R.id.wp_community_datasource_logo);
            CommunityUtil.loadOrganizationImage(getContext(), organizations.get(i), logo);

            TextView organizationName = (TextView)orgLayout.findViewById(R.id.wp_community_datasource_name);
            organizationName.setText(organizations.get(i).getOrganizationName());

            orgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    if (listener != null) {
                        // Reads the index stored by `setTag` above; it is an `Integer` unboxed to
                        // `int`.
                        int index = (int)v.getTag();
                        listener.onCommunityLinkTapped(organizations.get(index));
                    }
                }
            });

            root.addView(orgLayout);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Cancel only dismisses the dialog; the listener is not called.
        builder.setNegativeButton(R.string.wp_generic_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick (DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(dialogView);
        return builder.create();
    }

    @Override
    public void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields stay null when no arguments were set, for example when the fragment was not
        // created through `newInstance`.
        Bundle bundle = getArguments();
        if(bundle != null){
            organizations = bundle.getParcelableArrayList(ARG_ORGINFO);
            dialogTitle = bundle.getString(ARG_TITLE);
        }
    }

    public interface OnCommunityLinkTappedListener {
        void onCommunityLinkTapped(OrganizationInfo organizationInfo);
    }
}
