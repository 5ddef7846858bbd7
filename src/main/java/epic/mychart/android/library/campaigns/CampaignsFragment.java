/*
 * Hosts one CampaignCardFragment per campaign as child fragments and audits each card as seen once
 * it first shows on screen. The cards come from the arguments. onViewCreated adds a child for each
 * card under a tag built from the patient index and campaign ID, reusing any child the fragment
 * manager already restored. viewedCampaignIds records which cards were audited. It survives
 * configuration changes through preserveViewedCampaigns and saved state, and is reset on other
 * resumes. As every card's listener, this fragment animates out and removes a dismissed card, and
 * removes itself when an action completes.
 */
package epic.mychart.android.library.campaigns;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import epic.mychart.android.library.R;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A Fragment which holds CampaignCardFragments.
 */
public class CampaignsFragment extends MyChartFragment implements CampaignCardFragment.CampaignCardFragmentListener {
    /**
     * Called after the last card has been removed. It is set through setListener, not onAttach.
     */
    public interface AllCampaignsDismissedListener {
        void onAllCampaignsDismissed();
    }

    /**
     * Argument key for the PatientAccess. Its index is part of every child fragment tag.
     */
    private static final String KEY_PATIENT = ".springboard.WPPatientFragment#_patient";
    /**
     * Saved-state keys for the preserve flag and the list of audited IDs.
     */
    private static final String KEY_PRESERVE_CAMPAIGNS_VIEWED = ".springboard.WPPatientFragment#PRESERVE_CAMPAIGNS_ALREADY_VIEWED";
    private static final String KEY_CAMPAIGNS_VIEWED = ".springboard.WPPatientFragment#CAMPAIGNS_ALREADY_VIEWED";
    private static final String ARG_CAMPAIGNS = ".springboard.WPPatientCampaignsFragment#campaigns";

    private PatientAccess patientAccess;
    /**
     * Starts from the arguments and shrinks as cards are dismissed.
     */
    private ArrayList<CampaignCard> campaigns = new ArrayList<>();
    /**
     * Campaign IDs already audited as CARDSEEN. auditVisibleCampaigns skips them.
     */
    private ArrayList<String> viewedCampaignIds = new ArrayList<>();
    /**
     * True only when the last pause was for a configuration change. It tells onResume to keep
     * viewedCampaignIds, so a rotation does not audit the same cards again.
     */
    private boolean preserveViewedCampaigns = false;
    private View view;
    private AllCampaignsDismissedListener listener;

    public static CampaignsFragment newInstance(PatientAccess patient, Collection<CampaignCard> campaigns) {
        CampaignsFragment fragment = new CampaignsFragment();

        Bundle args = new Bundle();
        // Copied into an ArrayList because putParcelableArrayList requires one.
        args.putParcelableArrayList(ARG_CAMPAIGNS, new ArrayList<>(campaigns));
        args.putParcelable(KEY_PATIENT, patient);
        fragment.setArguments(args);

        return fragment;
    }

    //region Lifecycle Functions
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // The list is filled only while it is empty, so cards are never added twice.
        if (campaigns.isEmpty() && arguments != null) {
            ArrayList<CampaignCard> cards = arguments.getParcelableArrayList(ARG_CAMPAIGNS);
            campaigns.addAll(cards);
        }

        patientAccess = arguments.getParcelable(KEY_PATIENT);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Outside a configuration change, every resume starts with no cards marked as seen, so
        // visible cards are audited again.
        if (!preserveViewedCampaigns) {
            viewedCampaignIds = new ArrayList<>();
        }

        // Auditing waits for the next global layout so the card views have on-screen positions.
        // The listener removes itself so it runs only once per resume.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                auditVisibleCampaigns();

                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public void setListener(AllCampaignsDismissedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // isChangingConfigurations is true when the activity is being torn down to be re-created,
        // for example on rotation.
        if (getActivity().isChangingConfigurations()) {
            preserveViewedCampaigns = true;
        } else{
            preserveViewedCampaigns = false;
        }
    }
    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field so onResume can attach its layout listener to it.
        view = inflater.inflate(R.layout.wp_spr_patient_campaigns_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView fragmentTitle = view.findViewById(R.id.wp_fragment_patient_campaigns_title);

        // Apply the theme colors to the title header.
        fragmentTitle.setTextColor(Session.getServerQuaternaryColor());
        fragmentTitle.setBackgroundColor(Session.getServerSenaryColor());

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        for (CampaignCard card : campaigns) {
            // The tag is a prefix, then the patient index, then the campaign ID. For example,
            // index 2 with ID "77" ends in "campaignFragment277". auditVisibleCampaigns builds the
            // same tag, so the two must change together.
            String fragTag = ".springboard.WPPatientFragment#_campaignFragment" + patientAccess.getIndex() + card.getCampaignId();
            CampaignCardFragment fragment = (CampaignCardFragment) fm.findFragmentByTag(fragTag);

            // After re-creation the fragment manager may already hold this child under the tag. A
            // new one is created only when it is missing.
            if (fragment == null) {
                fragment = CampaignCardFragment.newInstance(card);
            }

            if (!fragment.isAdded()) {
                ft.add(R.id.wp_fragment_pt_campaigns_list, fragment, fragTag);
            }
        }

        // Commits only when at least one child was added.
        if (!ft.isEmpty()) {
            ft.commit();
        }
    }

    @Override
    public void onCardDismissed(final CampaignCardFragment campaignCard) {
        if (campaignCard == null) {
            return;
        }
        final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.wp_disappear);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                FragmentManager fm = getChildFragmentManager();
                // Counted before the removal is committed, so a size of 1 means this card is the
                // last child.
                boolean reportAllDismissed = fm.getFragments().size() == 1;
                FragmentTransaction ft = fm.beginTransaction();

                ft.remove(campaignCard);
                ft.commit();

                CampaignCard campaign = campaignCard.getCampaign();
                // The card is removed from the list and from the saved arguments so neither a
                // re-created view nor a re-created fragment shows it again.
                campaigns.remove(campaign);
                // The same card is also removed from the arguments' list. campaigns was filled
                // from that list, so the two can hold different instances, and remove relies on
                // CampaignCard equality.
                getArguments().getParcelableArrayList(ARG_CAMPAIGNS).remove(campaign);

                if (viewedCampaignIds.contains(campaign.getCampaignId())) {
                    viewedCampaignIds.remove(campaign.getCampaignId());
                }

                if (reportAllDismissed) {
                    listener.onAllCampaignsDismissed();
                }

                // When this function happens, any visible cards need to be audited
                // The delay lets the layout settle after the removal so cards that slid into view
                // are audited; nothing runs once the last card is gone.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skipped once the last card is gone, because no cards remain to audit.
                        if (!reportAllDismissed) {
                            auditVisibleCampaigns();
                        }
                    }
                }, 100);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Every cleanup step waits for onAnimationEnd.
        campaignCard.getView().startAnimation(animation);
    }

    @Override
    public void onActionCompleted() {
        // Hide the entire campaigns fragment
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Returns early when every card is already counted as seen. Otherwise each unaudited card's
     * child is looked up by tag; if visible, it is audited and its ID recorded. For example, with
     * three cards, one seen, the second visible and the third off screen, only the second is
     * audited now.
     */
    public void auditVisibleCampaigns() {
        // Equal sizes are taken to mean every card has been audited.
        if (viewedCampaignIds.size() == campaigns.size()) {
            return;
        }

        FragmentManager fm = getChildFragmentManager();
        for (CampaignCard card : campaigns) {
            if (!viewedCampaignIds.contains(card.getCampaignId())) {
                String tag = ".springboard.WPPatientFragment#_campaignFragment" + patientAccess.getIndex() + card.getCampaignId();
                CampaignCardFragment fragment = (CampaignCardFragment) fm.findFragmentByTag(tag);

                if (fragment != null && fragment.isVisibleOnScreen()) {
                    Log.i("MyChart", "Auditing Campaign " + card.getTitle() + " [" + card.getCampaignId() + "] as viewed.");
                    CampaignService.auditCampaign(card.getCampaignId(), CampaignService.AuditAction.CARDSEEN);
                    viewedCampaignIds.add(card.getCampaignId());
                }
            }
        }
    }

    //region Lifecycle functions
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putBoolean(KEY_PRESERVE_CAMPAIGNS_VIEWED, preserveViewedCampaigns);
            // Saved so a re-created fragment can restore the flag and the seen IDs together.
            outState.putStringArrayList(KEY_CAMPAIGNS_VIEWED, viewedCampaignIds);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // Restored after onCreate and before onResume runs, so onResume sees the saved flag.
            preserveViewedCampaigns = savedInstanceState.getBoolean(KEY_PRESERVE_CAMPAIGNS_VIEWED);
            viewedCampaignIds = savedInstanceState.getStringArrayList(KEY_CAMPAIGNS_VIEWED);
        }
    }
    //endregion
}
