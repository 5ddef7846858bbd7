package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

/**
 * Activity for displaying Billing Statements as a PDF.
 */
public class BillingStatementPdfActivity extends TitledMyChartActivity implements BillingStatementFragment.OnStatementReadyListener {

    private Statement statement;

    BillingStatementFragment pdfFragment;

    /**
     * Creates an intent for launching a {@link BillingStatementPdfActivity}.
     * @param statement The Statement to display.
     */
    public static Intent createIntent(Context context, Statement statement) {
        Intent intent = new Intent(context, BillingStatementPdfActivity.class);
        // A null statement is not added to the intent, so onCreate reads null and the
        // fragment receives null.
        if (statement != null) {
            intent.putExtra("epic.mychart.android.library.customactivities.WPPdfDisplayActivity#billingStatement", statement);
        }
        return intent;
    }

    //region MyChartActivity overrides
    @Override
    protected int getLayoutId() {
        return R.layout.wp_activity_frame;
    }

    @Override
    protected void onCreate(Bundle args) {
        super.onCreate(args);
        if (getIntent() != null) {
            statement = getIntent().getParcelableExtra("epic.mychart.android.library.customactivities.WPPdfDisplayActivity#billingStatement");
        }
    }

    @Override
    protected void setupViews() {
        // Create and add the statement fragment only once
        if (pdfFragment == null) {
            pdfFragment = BillingStatementFragment.newInstance(statement);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.wp_frame, pdfFragment);
            transaction.commit();
        }
    }

    @Override
    protected void loadData() {
        // no op
    }

    @Override
    protected void displayData() {
        // no op
    }

    @Override
    protected boolean isDataLoaded() {
        return false;
    }

    @Override
    protected boolean isLoadingData() {
        return false;
    }

    @Override
    protected boolean restoreRetainedData(Object obj) {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected void saveState(Bundle outState) {
        // no op
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // no op
    }

    //endregion

    private BillingRequests.StatementViewedCallback listener = new BillingRequests.StatementViewedCallback() {
        @Override // StatementViewedCallback
        public void onViewed() {
            // Result code 1 marks that the statement was viewed. On failure the default result is
            // left in place.
            setResult(1);
        }

        @Override
        public void onFailed() {
        }
    };

    @Override
    public void onStatementReady() {
        markStatementViewed();
    }

    private void markStatementViewed() {
        BillingRequests.markStatementViewed(statement, listener);
    }
}
