package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.utilities.Session;

import java.util.ArrayList;

/**
 * Displays a list of the recent payments passed in through the intent.
 */
public class RecentPaymentsActivity extends TitledMyChartActivity
{
    private ArrayList<RecentPayment> paymentList;
    private ListView listView;
    private boolean loaded, dataLoaded, initialized;

    /**
     * Reads the payment list passed in the intent extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            paymentList =  extras.getParcelableArrayList("PaymentList");
        }

        // Set even when no extras were given, in which case paymentList stays null and is passed
        // as is to the adapter.
        initialized = true;
    }

    /**
     * The layout used by this activity.
     * @return The layout used by this activity.
     */
    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_bil_recent_payments;
    }

    /**
     * Sets up the list view and the adapter.
     */
    private void setupList()
    {
        RecentPaymentListAdapter adapter = new RecentPaymentListAdapter(this, R.layout.wp_bil_recent_payment_list_item, paymentList);

        // Find the list view
        listView = (ListView) findViewById(R.id.RecentPayments_HeaderList);

        // Set the adapter
        listView.setAdapter(adapter);

        // The list stays hidden until displayData shows it, so an empty list is never shown
        // before the data is ready.
        listView.setVisibility(View.GONE);
    }

    /**
     * @return The data kept over a configuration change.
     */
    @Override
    protected Object getRetainedData()
    {
        // The payment list is the only data kept across recreation; restoreRetainedData casts it back to
        // the same type.
        return paymentList;
    }

    /**
     * Restores the passed in state to this activiy.
     * @param state The previous state to restore.
     */
    @Override
    protected boolean restoreRetainedData(Object state)
    {
        // A null state leaves dataLoaded unchanged, so it is false unless a previous restore
        // succeeded.
        if (state != null)
        {
            paymentList = (ArrayList<RecentPayment>)state;
            dataLoaded = true;
        }

        return dataLoaded;
    }

    /**
     * Initializes the UI elements in the activity.
     */
    @Override
    protected void setupViews()
    {
        setTitle(getString(R.string.wp_billing_recentpaymentstitle));
        findViewById(R.id.RecentPayments_Container).setBackgroundColor(Session.getServerSenaryColor());

        setupList();
    }

    /**
     * Shows the list once the data is available.
     */
    @Override
    protected void displayData()
    {
        listView.setVisibility(View.VISIBLE);
        loaded = true;
    }

    /**
     * @return Whether the list has been shown.
     */
    @Override
    protected boolean isLoadingData()
    {
        // True only after displayData has run at least once.
        return loaded;
    }

    /**
     * @return True once the payments have been read from the intent.
     */
    @Override
    protected boolean isDataLoaded()
    {
        return initialized;
    }

    /**
     * Creates an intent for the payments activity.
     * @param context Android context.
     * @param payments List of payments to display.
     * @return The constructed intent, or null if no payments were given.
     */
    public static Intent createIntent(Context context, ArrayList<RecentPayment> payments)
    {
        // Returns null rather than an intent with no list, so callers must check the result before
        // starting it.
        Intent intent = new Intent(context, RecentPaymentsActivity.class);

        if(payments != null)
        {
            // The key "PaymentList" must match the one read in onCreate.
            intent.putExtra("PaymentList", payments);
        }
        else
        {
            return null;
        }

        return intent;
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
    }

    @Override
    protected void saveState(Bundle savedInstanceState)
    {
    }

    /**
     * No data needs to be loaded; the payments come from the intent.
     */
    @Override
    protected void loadData()
    {
    }
}
