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
    public void onCreateActivity(Bundle savedInstanceState)
    {
        super.onCreateActivity(savedInstanceState);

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

        // The list stays hidden until onDataChanged shows it, so an empty list is never shown
        // before the data is ready.
        listView.setVisibility(View.GONE);
    }

    /**
     * @return The saved state of the activity.
     */
    @Override
    protected Object getSavedData()
    {
        // The payment list is the only state kept across recreation; restoreData casts it back to
        // the same type.
        return paymentList;
    }

    /**
     * Restores the passed in state to this activiy.
     * @param state The previous state to restore.
     */
    @Override
    protected boolean restoreData(Object state)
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
    protected void initViews()
    {
        setTitle(getString(R.string.wp_billing_recentpaymentstitle));
        findViewById(R.id.RecentPayments_Container).setBackgroundColor(Session.getServerSenaryColor());

        setupList();
    }

    /**
     * Shows the list once the data is available.
     */
    @Override
    protected void onDataChanged()
    {
        listView.setVisibility(View.VISIBLE);
        loaded = true;
    }

    /**
     * @return Whether or not this activity has saved state.
     */
    @Override
    protected boolean hasSavedState()
    {
        // Saved state is reported only after onDataChanged has run at least once.
        return loaded;
    }

    /**
     * @return True if the activity has been initialized.
     */
    @Override
    protected boolean isInitialized()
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
        Intent intentHandleEmail = new Intent(context, RecentPaymentsActivity.class);

        if(payments != null)
        {
            // The key "PaymentList" must match the one read in onCreateActivity.
            intentHandleEmail.putExtra("PaymentList", payments);
        }
        else
        {
            return null;
        }

        return intentHandleEmail;
    }

    @Override
    protected void onPreLoad(Bundle savedInstanceState)
    {
    }

    @Override
    protected void onPostLoad(Bundle savedInstanceState)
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
