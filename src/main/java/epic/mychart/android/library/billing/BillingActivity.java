package epic.mychart.android.library.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

/**
 * Activity that contains billing accounts and whether or not they have new information
 */
public class BillingActivity extends TitledMyChartActivity implements AdapterView.OnItemClickListener {

    // flags that allow Billing Accounts list
    final static Set<String> billingSecurityPoints = Collections.unmodifiableSet(SpringboardFeature.BILLING_ACCOUNTS_LIST.getSecurityPointStrings());
    private boolean summaryLoaded;
    private boolean hasRestoredSummary;
    private BillingListAdapter summaryAdapter;
    private View loadingContainer;
    private ListView accountsList;
    private LinearLayout paperlessSignupView;
    private BillingAccountsSummary summary = new BillingAccountsSummary();
    private boolean listShown;

    // Request codes: 1 = bill details, 2 = bill payment, 3 = paperless signup
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is bill details. A payment or a read statement changes server state, so the
        // list is reloaded. Otherwise only the paperless status is applied.
        if (requestCode == 1) {
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    if (extras.getBoolean("AccountPaymentMade") || extras.getBoolean("StatementRead")) {
                        //A local change occurred that we won't know about without waiting for a refresh, so refresh.
                        refreshAccounts();
                    } else {
                        //Update anything it wants that has changed
                        applyPaperlessStatus(extras);
                    }
                }
            }
        } else if (requestCode == 2) {
            // Only result code 101 with the payment flag set triggers a reload.
            if (resultCode == 101 && data != null) {
                Bundle extras = data.getExtras();
                if (extras != null && extras.getBoolean("AccountPaymentMade")) {
                    refreshAccounts();
                }
            }
        } else if (requestCode == 3) {
            if (data != null) {
                Bundle extras = data.getExtras();
                // Paperless status is applied only on result code 100 with a success flag.
                if (resultCode == 100 && extras != null && extras.getBoolean("PaperlessUpdateSuccess")) {
                    applyPaperlessStatus(extras);
                }
            }
        }
    }

    private void applyPaperlessStatus(Bundle bundle) {
        // Any failure, such as a missing bundle key, is ignored and the current status is kept.
        try {
            SignUpStatus newStatus = SignUpStatus.getEnum(bundle.getString("PaperlessStatus"));
            // The view is redrawn only when the status actually changes.
            if (newStatus != summary.getPaperlessStatus()) {
                summary.setPaperlessStatus(newStatus);
                updatePaperlessSignup(newStatus);
            }
        } catch (Exception e) {
            // Nothing as the message does not exist
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns listId reference, so the correct view is established.
     *
     * @return Id of the layout resource shown in this activity.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.wp_bil_accounts;
    }

    /**
     * Refreshes the list of accounts by restarting web service call
     */
    public void refreshAccounts() {
        // Shows loading and empties the adapter before the reload repopulates it through
        // displayData. This assumes displayData has already created summaryAdapter.
        loadingContainer.setVisibility(View.VISIBLE);

        // reset summary adapter
        summaryAdapter.clear();
        summaryAdapter.notifyDataSetChanged();

        loadData();
    }

    @Override
    public void loadData() {
        // start a refresh action
        ServiceTask<BillingAccountsSummary> task = new ServiceTask<>(this, new ServiceCallback<BillingAccountsSummary>() {
            @Override
            public void onSuccess(BillingAccountsSummary result) {
                summary = result;
                summaryLoaded = true;
                displayData();
            }

            @Override
            public void onFailure(ServiceResult error) {
                handleServiceError(error, true);
            }
        });
        // The activity shows its own loadingContainer instead of the task's loading UI.
        task.setShowLoading(false);
        task.setService(ServiceTask.ServiceVersion.MyChart_2012_Service);
        task.getObject("billing/billsandstatements", null, BillingAccountsSummary.class, "BillsAndStatementsSummary", -1);
    }

    @Override
    protected Object getRetainedData() {
        // The summary is retained so restoreRetainedData can restore it without a new service call.
        return summary;
    }

    /**
     * Restores the summary from retained state.
     *
     * @param data The retained summary, or null.
     * @return True if a summary has been restored.
     */
    @Override
    protected boolean restoreRetainedData(Object data) {
        // A non-null retained summary marks the data as loaded, which skips the fetch.
        if (data != null) {
            summary = (BillingAccountsSummary) data;
            hasRestoredSummary = true;
        }

        return hasRestoredSummary;
    }

    @Override
    protected void setupViews() {

        // Loading container, for smoother loading.
        loadingContainer = getLayoutInflater().inflate(R.layout.wp_loading_dialog, (ViewGroup) findViewById(R.id.BillingAccount_Root)).findViewById(R.id.Loading_Container);

        // Title
        setTitle(SpringboardFeature.BILLING_ACCOUNTS_LIST.getName(this));

        // Bill accounts list.
        findViewById(R.id.BillingAccount_Root).setBackgroundColor(Session.getServerSenaryColor());

        paperlessSignupView = (LinearLayout) findViewById(R.id.BillingAccounts_PaperlessSignup);

        // Accounts list
        accountsList = (ListView) findViewById(R.id.BillingAccounts_AccountsHeaderList);
        accountsList.setOnItemClickListener(this);
        accountsList.setItemsCanFocus(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        openBillAtPosition(i);
    }

    private void openBillAtPosition(int position) {
        BillSummary selectedBill = summaryAdapter.getItem(position);
        startBillDetailsActivity(selectedBill);
    }

    /**
     * Starts a BillDetailsActivity with the bill as an extra
     */
    private void startBillDetailsActivity(BillSummary selectedBill) {
        Intent billDetailsIntent = new Intent(this, BillingDetailsActivity.class);
        billDetailsIntent.putExtra("SelectBill", selectedBill);
        // getPaperlessStatus() is dereferenced here, so a summary with a null paperless status
        // would fail at this point.
        billDetailsIntent.putExtra("PaperlessStatus", summary.getPaperlessStatus().getID());
        billDetailsIntent.putExtra("PaperlessAllowCancel", summary.getAllowCancelPaperless());
        startActivityForResult(billDetailsIntent, 1);
    }

    /**
     * Start the bill payment activity for single-bill payment
     */
    public void startBillPaymentActivity(View v) {
        ViewUtil.animateHighlight(v);

        BillSummary bill = (BillSummary) v.getTag();

        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.EXTERNALBILLINGPAGE) && WebLoginHelper.isMobileOptimizedWebEnabled()) {
            startActivityForResult(WebBillPaymentActivity.createBillPaymentIntent(this, bill), 2);
        } else {
            Intent billPayment = new Intent(this, epic.mychart.android.library.billing.BillPaymentActivity.class);
            billPayment.putExtra("PaymentContext", BillingUtil.PaymentType.BILL_PAYMENT.ordinal());
            billPayment.putExtra("SelectBill", bill);
            startActivityForResult(billPayment, 2);
        }
    }

    /**
     * Updates the activity views to reflect the data passed in as parameters
     */
    @Override
    protected void displayData() {
        // Release loading container
        loadingContainer.setVisibility(View.GONE);

        if (summary.getBills() != null) {

            ArrayList<BillSummary> bills = summary.getBills().getObjects();

            // An empty or missing list shows the empty-state view instead of the list.
            if (bills != null && bills.size() > 0) {
                // Determine whether to open details view directly.
                // Check security points and if there is only one account.
                boolean openDetailsDirectly = false;
                // With exactly one account, the list is skipped when the patient has the detail
                // flag matching that account's type.
                if (bills.size() == 1) {
                    // Switching on a null account type throws, so a single bill with an unknown
                    // type fails here.
                    switch (bills.get(0).getBillingAccountType()) {
                        case PB:
                            openDetailsDirectly = Session.hasPatientFlag("ACCOUNTDETAILS", Session.getPatient());
                            break;
                        case HB:
                            openDetailsDirectly = Session.hasPatientFlag("HBACCOUNTDETAILS", Session.getPatient());
                            break;
                        case SBO:
                            openDetailsDirectly = Session.hasPatientFlag("SBOACCOUNTDETAILS", Session.getPatient());
                            break;
                    }
                }

                if (openDetailsDirectly) {
                    startBillDetailsActivity(bills.get(0));
                    // A zero-animation transition followed by finish makes the details screen
                    // appear to open directly from the caller.
                    overridePendingTransition(0, 0);
                    finish();
                    return;
                }

                // Create bill adapter
                summaryAdapter = new BillingListAdapter(this, bills);

                // Set list and show
                accountsList.setAdapter(summaryAdapter);

                updatePaperlessSignup(summary.getPaperlessStatus());

                listShown = true;
            } else {
                findViewById(R.id.BillingAccounts_Empty).setVisibility(View.VISIBLE);
                accountsList.setVisibility(View.GONE);
            }
        }
    }

    private void updatePaperlessSignup(SignUpStatus status) {
        // Hidden first, then shown only for Declined or NoResponse, so any other status hides the
        // signup prompt.
        paperlessSignupView.setVisibility(View.GONE);
        if (status == SignUpStatus.Declined || status == SignUpStatus.NoResponse) {
            paperlessSignupView.setVisibility(View.VISIBLE);
            paperlessSignupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent paperlessSignup = new Intent(BillingActivity.this, PaperlessSignupActivity.class);
                    BillingActivity.this.startActivityForResult(paperlessSignup, 3);
                }
            });
        }
    }

    /**
     * Returns true once the list of accounts is shown.
     */
    @Override
    protected boolean isLoadingData() {
        // Stays false when the list never shows, for example when there are no bills or the
        // details screen was opened directly.
        return listShown;
    }

    /**
     * Returns true if data is loaded.  Value is false if the view is not yet ready.
     */
    @Override
    protected boolean isDataLoaded() {
        return hasRestoredSummary || summaryLoaded;
    }

    /**
     * Returns an intent to the billing accounts list, or null if the patient lacks the required security points.
     *
     * @param context      Context to start the drill down activity
     * @param patientIndex Index of the patient whose security points are checked
     * @return An intent to this activity, or null
     */
    static Intent createIntent(Context context, int patientIndex) {

        // Returns null when the patient at this index has none of the billing list security
        // points, so callers must check before starting the activity.
        boolean hasFlag = Session.hasAnyFlagForIndex(billingSecurityPoints, patientIndex);
        if (!hasFlag) {
            return null;
        }

        return new Intent(context, BillingActivity.class);
    }

    @Override
    protected void saveState(Bundle outState) {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }
}
