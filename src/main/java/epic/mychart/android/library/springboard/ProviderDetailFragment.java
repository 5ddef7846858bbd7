/*
 * Shows a provider in a dialog whose body is a ProviderDetailView, with an OK button that only
 * closes it. onCreate reads the provider from the arguments set by newInstance, and onCreateDialog
 * builds the view with it. The view reports message and schedule taps back through this fragment's
 * listener methods, which start the matching screen and then dismiss the dialog.
 */
package epic.mychart.android.library.springboard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.careteam.R;

import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.sharedmodel.Provider;

/**
 * Fragment to view and interact with a provider.
 */
public class ProviderDetailFragment extends DialogFragment implements ProviderDetailView.OnProviderActionListener {

    private static final String ARG_PROVIDER = ".springboard.WPProviderDetailFragment#ARG_PROVIDER";
    
    public static ProviderDetailFragment newInstance(Provider p) {
        ProviderDetailFragment fragment = new ProviderDetailFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PROVIDER, p);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    private Provider provider;
    
    /**
     * In the fragment lifecycle, onCreate runs before onCreateDialog, so provider has already been
     * read from the arguments here.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build dialog and view.
        ProviderDetailView detailView = new ProviderDetailView(getContext(), provider, true, true);
        detailView.setListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setView(detailView.getView());

        return builder.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            provider = args.getParcelable(ARG_PROVIDER);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onMessageClicked(Provider provider) {
        // The provider's own organization is passed to the compose screen, and the dialog closes
        // once the activity has been started.
        startActivity(ComposeActivity.createProviderIntent(getContext(), provider, provider.getOrganization()));
        dismiss();
    }

    @Override
    public void onScheduleClicked(Provider provider) {
        // Scheduling follows the same pattern as messaging: start the care team scheduling screen
        // for this provider, then close the dialog.
        startActivity(WebSchedulingActivity.createCareTeamIntent(getContext(), provider));
        dismiss();
    }
}
