/*
 * Shows the patient's care team as a scrolling row of provider tiles, each sized from the screen
 * width, animated in turn and opening a provider detail dialog when tapped. newInstance copies the
 * providers and the failed organizations into the arguments; onCreate copies them into the two
 * fields, which onCreateView then reads to build the tiles and, when the H2G_ENABLED feature flag
 * is set, the error icon whose popup lists the failed organizations.
 */
package epic.mychart.android.library.springboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.dialogs.OrganizationInfoDialog;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fragment that shows the patient's care team
 */

public class PatientCareTeamFragment extends MyChartFragment {

    /**
     * Both lists are final and filled only from the arguments in onCreate; onCreate skips the copy
     * when careTeam already holds providers, so a repeated onCreate on the same instance adds no
     * duplicates.
     */
    private final ArrayList<Provider> careTeam = new ArrayList<>(4);
    private final List<OrganizationInfo> failedOrgs = new ArrayList<>();

    /**
     * Both collections are copied into ArrayLists because putParcelableArrayList takes an
     * ArrayList; neither argument may be null, since the ArrayList copy constructor throws on
     * null.
     */
    public static PatientCareTeamFragment newInstance(Collection<Provider> careTeam, List<OrganizationInfo> failedOrgs) {
        PatientCareTeamFragment fragment = new PatientCareTeamFragment();

        Bundle args = new Bundle();
        ArrayList<Provider> providers = new ArrayList<>(careTeam);
        ArrayList<OrganizationInfo> orgs = new ArrayList<>(failedOrgs);
        args.putParcelableArrayList(".springboard.WPPatientCareTeamFragment#_careTeam", providers);
        args.putParcelableArrayList(".springboard.WPPatientCareTeamFragment#_failedOrgs", orgs);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (careTeam.isEmpty()) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                List<Provider> bundleProviders = bundle.getParcelableArrayList(".springboard.WPPatientCareTeamFragment#_careTeam");
                List<OrganizationInfo> bundleOrgs = bundle.getParcelableArrayList(".springboard.WPPatientCareTeamFragment#_failedOrgs");

                // newInstance always stores this key, so the list is expected to be present here.
                careTeam.addAll(bundleProviders);

                // Cleared first so a refill after an empty care team does not repeat organizations
                // from an earlier onCreate.
                failedOrgs.clear();
                if (bundleOrgs != null && bundleOrgs.size() > 0) {
                    failedOrgs.addAll(bundleOrgs);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When not logged in no view is created.
        if (!CurrencyFormatter.isLoggedIn()) {
            return null;
        }

        View root = inflater.inflate(R.layout.wp_spr_patient_providers_fragment, container, false);
        final LinearLayout providersRoot = (LinearLayout) root.findViewById(R.id.wp_fragment_pt_providers_root);

        final HorizontalScrollView providersScroll = (HorizontalScrollView) root.findViewById(R.id.wp_fragment_pt_providers_scroll);

        TextView titleView = (TextView) root.findViewById(R.id.wp_fragment_pt_providers_title);
        titleView.setTextColor(Session.getServerQuaternaryColor());
        titleView.setBackgroundColor(Session.getServerSenaryColor());

        // Only a set feature flag leads to the error icon, and showH2gErrorIcon also requires at
        // least one failed organization.
        if(Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)) {
            showH2gErrorIcon(root);
        }

        // Compute how wide each item should be from the screen width, the minimum item width and the number of items
        float minWidth = getResources().getDimension(R.dimen.wp_fragment_careteam_itemminwidth);
        float size = ViewUtil.computeItemSize(getResources().getDisplayMetrics().widthPixels, minWidth, careTeam.size(), false);
        // Rounding gives each tile the same whole pixel width.
        size = Math.round(size);

        int i = 0;
        for (final Provider p : careTeam) {
            // Inflating with providersRoot as root but not attaching gives the item layout
            // parameters from that parent, so its width can be set below before addView.
            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.wp_spr_patient_providers_item_fragment, providersRoot, false);

            // Size the item to the computed width
            item.getLayoutParams().width = (int) size;

            ProviderImageView photoView = (ProviderImageView) item.findViewById(R.id.wp_fragment_pt_providers_photo);
            photoView.loadImage(p, p.getName());

            TextView nameView = (TextView) item.findViewById(R.id.wp_fragment_pt_providers_name);
            nameView.setText(p.getName());

            ImageView externalBadgeView = (ImageView) item.findViewById(R.id.wp_fragment_provider_external_data_badge);
            // The badge is only ever made visible here; otherwise it keeps the visibility given in
            // the layout.
            if(p.isPrimaryOrganizationEnabled()) {
                externalBadgeView.setVisibility(View.VISIBLE);
            }

            // create animations for the photo and name
            long durationMS = getResources().getInteger(R.integer.wp_main_animationduration);

            Animation boopAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_boop);
            // Start offsets grow by 50 ms per tile: tile 0 starts at once, tile 3 after 150 ms, so
            // tiles appear one after another in list order.
            boopAnimation.setStartOffset(i * 50);
            // An overshoot interpolator with tension 2.0 carries the animation past its end value
            // before it settles back.
            boopAnimation.setInterpolator(new OvershootInterpolator(2.0f));

            Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_fade_in);
            fadeAnimation.setStartOffset(i * 50);
            fadeAnimation.setDuration(durationMS);

            Animation nameAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_appear);
            nameAnimation.setDuration(durationMS);
            nameAnimation.setStartOffset(i * 50);

            // Passing false lets each animation keep its own interpolator, so the overshoot stays
            // on the boop and the fade uses its own timing.
            AnimationSet set = new AnimationSet(false);
            set.addAnimation(boopAnimation);
            set.addAnimation(fadeAnimation);

            photoView.setAnimation(set);
            nameView.setAnimation(nameAnimation);


            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // p is a final loop variable, so each tile's listener opens the detail for its
                    // own provider.
                    ProviderDetailFragment.newInstance(p).show(getFragmentManager(), ".springboard.WPPatientCareTeamFragment#providerDetailFragment");
                }
            });

            providersRoot.addView(item);
            i++;
        }

        return root;
    }

    /**
     *
     * Show an icon for a H2G error and wire up the popup.
     * This icon will only be shown if we have an h2g error list to show the failures for.
     * A list of these failed orgs are shown on clicking the icon.
     *
     * @param view : The owner view
     */
    private void showH2gErrorIcon(View view){
        ImageView h2gIcon = (ImageView) view.findViewById(R.id.wp_pt_providers_h2g_error_icon);
        // The tint is applied even when the icon stays hidden because there are no failed
        // organizations.
        h2gIcon.setColorFilter(Session.getServerQuaternaryColor());
        if (failedOrgs != null && failedOrgs.size() > 0) {
            h2gIcon.setVisibility(View.VISIBLE);
            // The click handler is wired only when the icon is shown.
            h2gIcon.setOnClickListener(this::showOrganizationInfoPopup);
        }
    }

    /**
     * Creates and launches a org info pop up dialog when an information icon is clicked.
     * @param v The view that triggered the showing of the information
     */
    private void showOrganizationInfoPopup(View v) {
        String message = getString(R.string.wp_community_ct_popup_title);
        // The dialog receives the fragment's own failedOrgs list and a title string from
        // resources.
        OrganizationInfoDialog organizationInfoDialog = OrganizationInfoDialog.newInstance(failedOrgs, message);
        organizationInfoDialog.show(getActivity().getSupportFragmentManager(), "OrganizationInfoPopup");
    }
}
