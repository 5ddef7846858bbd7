/*
 * Fetches the user's coverages and shows them as cards that open CoverageDetailsActivity. The flow
 * runs loadData, then fetchCoverages, then displayData; with exactly one coverage it instead
 * fetches that coverage's ID card, opens its details with the card HTML and finishes. The coverage
 * list and card survive recreation as a retained InsuranceState, while saveState and restoreState
 * keep nothing in the bundle.
 */
package epic.mychart.android.library.insurance;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to display a list of all user's insurance coverage.
 */
public class InsuranceActivity extends TitledMyChartActivity {
    private List<CoverageInfo> coverages;
    private CoverageHtmlParser coverageCard;

    /**
     * Set once a fetch finishes; isDataLoaded also accepts restored, so retained data counts as
     * loaded without a new fetch.
     */
    private boolean coveragesFetched;
    private boolean restored;
    /**
     * Set at the end of displayData and reported by isLoadingData.
     */
    private boolean populated;

    private View loadingView;
    private View rootView;
    private View containerView;
    private TextView noCoveragesView;
    private LinearLayout coveragesList;

    private void fetchCoverages() {
        InsuranceService.fetchCoverages(new InsuranceService.CoveragesCallback() {
            @Override
            public void onCoveragesLoaded(CoverageListParser parser) {
                // A response without a Coverages element leaves the list unset; it is treated
                // as empty.
                coverages = parser.getCoverages();
                if (coverages == null) {
                    coverages = new ArrayList<>();
                }
                coveragesFetched = true;

                // Exactly one coverage skips the list. For example, size 1 leads to a card fetch,
                // while size 0 or 2 shows the empty message or the list.
                if (coverages.size() == 1) {
                    fetchCoverageCard();
                } else {
                    displayData();
                }
            }

            @Override
            public void onError(ServiceResult result) {
                handleServiceError(result, true);
            }
        });
    }

    /**
     * Requires coverages to hold at least one entry; it is only called from the size-one branch.
     */
    private void fetchCoverageCard() {
        InsuranceService.fetchIdCard(coverages.get(0).getCoverageId(), new InsuranceService.IdCardCallback() {
            @Override
            public void onIdCardLoaded(CoverageHtmlParser parser) {
                coverageCard = parser;
                openCoverageDetails(coverages.get(0), coverageCard);
                // Closing this activity after starting the details means back navigation from the
                // details does not return to a one-item list.
                finish();
            }

            @Override
            public void onError(ServiceResult result) {
                handleServiceError(result, true);
            }
        });
    }

    @Override
    protected void loadData() {
        fetchCoverages();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_ins_insurance;
    }

    @Override
    protected void saveState(final Bundle outState) {
    }

    @Override
    protected void restoreState(final Bundle savedInstanceState) {
    }

    /**
     * Bundles both fields for the next instance; either may still be null if no fetch has
     * finished.
     */
    @Override
    protected Object getRetainedData() {
        InsuranceState data = new InsuranceState();
        data.coverages = coverages;
        data.coverageCard = coverageCard;
        return data;
    }

    @Override
    protected boolean restoreRetainedData(final Object data) {
        // restored is never reset, so once true it stays true; null data leaves it unchanged.
        if (data != null) {
            InsuranceState state = (InsuranceState)data;

            coverages = state.coverages;
            coverageCard = state.coverageCard;
            restored = true;
        }

        return restored;
    }

    @Override
    protected void setupViews() {
        setTitle(SpringboardFeature.INSURANCE_LEGACY.getName(this));
        rootView = findViewById(R.id.wp_insuranceRoot);
        rootView.setBackgroundColor(Session.getServerSenaryColor());

        containerView = findViewById(R.id.wp_insurance_container);
        containerView.setBackgroundColor(Session.getServerSenaryColor());

        noCoveragesView = (TextView) findViewById(R.id.wp_noCoveragesView);
        coveragesList = (LinearLayout) findViewById(R.id.wp_coveragesList);

        loadingView = findViewById(R.id.wp_loading_dialog);
        loadingView.setBackgroundColor(Session.getServerSenaryColor());
    }

    @Override
    protected void displayData() {
        loadingView.setVisibility(View.GONE);
        // Expects coverages to be set; fetchCoverages turns a missing list into an empty one
        // before calling here.
        if (coverages.isEmpty()) {
            noCoveragesView.setVisibility(View.VISIBLE);
        } else {
            containerView.setVisibility(View.VISIBLE);
            populateCoverages();
        }

        populated = true;
    }

    private void populateCoverages() {
        LayoutInflater inflater = getLayoutInflater();

        for (final CoverageInfo coverage : coverages) {
            // Inflated without attaching, so that coveragesList supplies the layout parameters,
            // then added by addView at the end of the loop.
            CardView card = (CardView)inflater.inflate(R.layout.wp_ins_coverage_row, coveragesList, false);

            TextView nameView = (TextView)card.findViewById(R.id.wp_coverageName);
            nameView.setText(coverage.getDisplayName());

            TextView idView = (TextView)card.findViewById(R.id.wp_memberNumber);
            idView.setText(String.format(getString(R.string.wp_insurance_memberId), coverage.getMemberId()));

            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ViewUtil.animateHighlight(view);
                    // A tap on a list card passes no card, so the details activity gets no card
                    // extra.
                    openCoverageDetails(coverage, null);
                }
            });

            coveragesList.addView(card);
        }
    }

    private void openCoverageDetails(CoverageInfo coverage, CoverageHtmlParser coverageCard) {
        Intent intent = new Intent(this, CoverageDetailsActivity.class);
        intent.putExtra("epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID", coverage.getCoverageId());

        // The card extra is written only when the HTML was fetched, which happens only on the
        // single-coverage path.
        if (coverageCard != null) {
            intent.putExtra("epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID_CARD", coverageCard.getHtmlString());
        }

        startActivity(intent);
    }

    @Override
    protected boolean isLoadingData() {
        return populated;
    }

    @Override
    protected boolean isDataLoaded() {
        return coveragesFetched || restored;
    }

    /**
     * Carries the coverage list and fetched card across recreation through getRetainedData and
     * restoreRetainedData.
     */
    private class InsuranceState {
        private List<CoverageInfo> coverages;
        private CoverageHtmlParser coverageCard;
    }
}
