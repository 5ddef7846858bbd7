/*
 * Shows one insurance coverage in a one-page view pager, taking the coverage ID and the optional
 * ID-card HTML from intent extras. When the activity is recreated, the ID comes back through the
 * saved-state bundle and the card HTML through retained data. displayData builds the pager from
 * whichever values are set.
 */
package epic.mychart.android.library.insurance;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.springboard.SpringboardFeature;

/**
 * An activity containing a view pager for the details of an insurance coverage.
 */
public class CoverageDetailsActivity extends TitledMyChartActivity {
    private String coverageId;
    private String coverageIdCard;

    private boolean loaded;

    @Override
    protected int getLayoutId() {
        return R.layout.wp_ins_coverage_details;
    }

    @Override
    protected void loadData() {
        Intent intent = getIntent();
        // These extra keys must match the ones InsuranceActivity writes. The card extra is absent
        // when details are opened from the coverage list, leaving coverageIdCard null.
        coverageId = intent.getStringExtra("epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID");
        coverageIdCard = intent.getStringExtra("epic.mychart.android.library.insurance.EXTRA_COVERAGE_ID_CARD");

        displayData();
    }

    @Override
    protected void saveState(final Bundle outState) {
        // Only the ID goes in the bundle; the card HTML travels through getRetainedData instead.
        outState.putString("coverageId", coverageId);
    }

    @Override
    protected void restoreState(final Bundle savedInstanceState) {
        coverageId = savedInstanceState.getString("coverageId");
    }

    @Override
    protected Object getRetainedData() {
        return coverageIdCard;
    }

    @Override
    protected boolean restoreRetainedData(final Object data) {
        // Returns true only when a card string was retained, so a null card counts as nothing
        // restored.
        boolean restored = false;
        if (data != null) {
            coverageIdCard = (String)data;
            restored = true;
        }

        return restored;
    }

    @Override
    protected void setupViews() {
        setTitle(SpringboardFeature.INSURANCE_LEGACY.getName(this));
    }


    @Override
    protected void displayData() {
        CoveragePagerAdapter adapter = new CoveragePagerAdapter(getSupportFragmentManager(),
                coverageId, coverageIdCard);
        ViewPager pager = (ViewPager)findViewById(R.id.wp_coverageDetailsPager);
        pager.setAdapter(adapter);
        // isLoadingData reports this flag, which is set only after the adapter is attached.
        loaded = true;
    }

    @Override
    protected boolean isLoadingData() {
        return loaded;
    }

    @Override
    protected boolean isDataLoaded() {
        // Counts as loaded once coverageId is non-null, whether it came from the intent or from
        // the restored bundle.
        return coverageId != null;
    }
}
