/*
 * Shows one billing account's details: a header, a pay card with the outstanding balance,
 * paperless billing, recent statements and recent payments. onCreate reads the selected bill
 * summary and paperless state from the intent extras, and setupViews inflates a loading layout.
 * loadData requests the bill detail, and its callback stores the detail and calls displayData,
 * which hides the loader and binds every card from the shared billSummary, billDetail and
 * paperless fields. Clicks open payment (request code 1), statements (2), payment history or
 * paperless signup (3); onActivityResult applies those results and sets flags on resultIntent,
 * which finish returns to the caller.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ParcelableContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.util.Arrays;
import java.util.HashSet;

/**
 * An activity displaying the detailed view of a billing account. This page gives access to pay for a balance,
 *   view recent statements and payments, and view the account details.
 */
public class BillingDetailsActivity extends TitledMyChartActivity implements View.OnClickListener {
    /**
     * Taken from the bill summary in onCreate; the header reads its patient name, service area and
     * account number from it.
     */
    private Account account;
    /**
     * Passed in under the "SelectBill" extra; it supplies the account id and account type for the
     * detail request and is forwarded to the payment screens.
     */
    private BillSummary billSummary;
    /**
     * Set by the detail callback and null until the first fetch succeeds; bindPayCard checks for
     * null, but the statement and payment binders read it directly.
     */
    private BillDetail billDetail;
    /**
     * Returned by isDataLoaded; it becomes true only after a fetched detail has been displayed.
     */
    private boolean detailsLoaded;
    /**
     * Set at the end of displayData and returned by isLoadingData.
     */
    private boolean contentReady;
    /**
     * Read from the "PaperlessAllowCancel" extra; when false, a signed-up account gets no cancel
     * button.
     */
    private boolean paperlessAllowCancel;
    /**
     * Null when getEnum throws while reading the extra, in which case bindPaperlessCard binds
     * nothing.
     */
    private SignUpStatus paperlessStatus;
    // Keeping track of paperless status change if paperless signup/cancel is successful
    private boolean paperlessUpdated;
    /**
     * accentColor, disabledColor and iconSize are resolved once in onCreate and used to tint card
     * icons: the accent colour for actions that can be opened, and the disabled colour for cards
     * with nothing to open.
     */
    private int accentColor;
    private int disabledColor;
    private int iconSize;

    /**
     * The launching intent, reused as the result; onActivityResult adds flags to it and finish
     * returns it with RESULT_OK.
     */
    private Intent resultIntent;

    /**
     * Loading container inflated in setupViews; displayData hides it.
     */
    private View loadingView;

    //region Lifecycle
    @Override
    protected int getLayoutId() {
        return R.layout.wp_bil_account_details;
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        // Without extras, billSummary and account stay null and the paperless status stays unset.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            billSummary = extras.getParcelable("SelectBill");
            if (billSummary != null) {
                account = billSummary.getAccount();
            }
            try {
                // If getEnum throws, the status falls back to null so the paperless card is left
                // unbound rather than failing the screen.
                paperlessStatus = SignUpStatus.getEnum(extras.getString("PaperlessStatus"));
            }
            catch (Exception ex) {
                paperlessStatus = null;
            }
            paperlessAllowCancel = extras.getBoolean("PaperlessAllowCancel");
        }
        accentColor = Session.getServerAccentColor();
        disabledColor = UiUtil.getColorFromAttribute(this, R.attr.wpTextColorDisabled);
        iconSize = (int) this.getResources().getDimension(R.dimen.wp_textview_icon_size);
    }
    //endregion

    //region Processor Handling
    private BillingRequests.BillDetailCallback detailCallback = new BillingRequests.BillDetailCallback() {
        @Override // BillDetailCallback
        public void onSuccess(BillDetail billDetail) {
            // The detail is stored before displayData runs because the pay, statement and payment
            // cards all read this field.
            BillingDetailsActivity.this.billDetail = billDetail;
            displayData();
            // Set only after the views are bound, so isDataLoaded reports true only once the
            // detail has been displayed.
            detailsLoaded = true;
        }

        @Override // BillDetailCallback
        public void onError(ServiceResult result) {
            // Errors are handed to the inherited handleServiceError; billDetail and detailsLoaded
            // keep their previous values.
            handleServiceError(result, true);
        }
    };

    /**
     * Requests the detail for the summary's account id, with the account type sent as its enum
     * ordinal; forceReload is false for the first load and true after a payment.
     */
    private void loadBillDetails(boolean forceReload) {
        BillingRequests.fetchBillDetails(detailCallback,
                                         forceReload,
                                         billSummary.getAccount().getAccountId(),
                                         billSummary.getBillingAccountType().ordinal());
    }
    
    @Override
    protected void loadData() {
        loadBillDetails(false);
    }
    //endregion

    //region Setup
    @Override
    protected void setupViews() {
        // Reusing the launching intent means the result extras are added alongside the original
        // extras.
        resultIntent = getIntent();
        LayoutInflater inflater = getLayoutInflater();
        View loaderContainer = findViewById(R.id.wp_billingaccountdetails_container);
        // The loading layout is inflated into the details container and stays visible until
        // displayData hides it.
        View containerView = inflater.inflate(R.layout.wp_loading_dialog, (ViewGroup) loaderContainer);
        loadingView = containerView.findViewById(R.id.Loading_Container);

        setTitle(SpringboardFeature.BILLING_ACCOUNTS_LIST.getName(this));

        findViewById(R.id.wp_billingaccountdetails_container).setBackgroundColor(Session.getServerSenaryColor());
    }

    /**
     * Binds the header; account must be non-null, which holds only when the intent carried a bill
     * summary.
     */
    private void bindAccountHeader() {
        TextView title = (TextView)findViewById(R.id.wp_billingaccountdetails_title);
        title.setText(this.account.getPatientName());
        TextView serviceArea = (TextView)findViewById(R.id.wp_billingaccountdetails_servicearea);
        serviceArea.setText(this.account.getServiceAreaName());
        serviceArea.setTextColor(Session.getServerTertiaryColor());
        int accountTypeString = BillingUtil.getAccountTypeStringRes(billSummary.getBillingAccountType());
        TextView accountType = (TextView)findViewById(R.id.wp_billingaccountdetails_accounttype);
        accountType.setTextColor(Session.getServerTertiaryColor());
        // A resource id of 0 means there is no label for this account type, so the field is hidden
        // rather than shown empty.
        if (accountTypeString != 0) {
            accountType.setText(accountTypeString);
        }
        else {
            accountType.setVisibility(View.GONE);
        }
        String accountNumberText = BillingUtil.getAccountNumberText(this.getBaseContext(), account);
        TextView accountNumber = (TextView)findViewById(R.id.wp_billingaccountdetails_accountnumber);
        accountNumber.setText(accountNumberText);
    }

    /**
     * Binds the pay card and the outstanding-balance card.
     */
    private void bindPayCard() {
        if (billDetail == null) return;
        BillDetail detail = billDetail;
        View payCard = findViewById(R.id.wp_billingaccountdetails_paycard);
        // The pay card is shown only when the summary accepts payment; it shows the effective
        // amount, while the outstanding card below shows the plain amount. Both the card and its
        // button frame send clicks to onClick.
        if (billSummary.getAcceptPayment()) {
            TextView balance = (TextView)payCard.findViewById(R.id.wp_billingaccountdetails_payamount);
            balance.setText(CurrencyFormatter.format(detail.getEffectiveAmount()));
            balance.setTextColor(BillingUtil.getAccountSummaryColor(this, detail));
            TextView balanceText = (TextView)payCard.findViewById(R.id.wp_billingaccountdetails_paytext);
            balanceText.setText(BillingUtil.getAccountSummaryText(this.getBaseContext(), detail));
            // The pay icon variant depends on whether the locale is US.
            int payDrawableId = LocaleUtil.isUsaLocale() ? R.drawable.wp_icon_pay_copay : R.drawable.wp_icon_pay_copay_world;
            TextView payButtonText = (TextView)payCard.findViewById(R.id.BillingAccountDetails_PayButtonText);
            ViewUtil.setIconDrawable(BillingDetailsActivity.this, payButtonText, payDrawableId, iconSize, accentColor);
            payCard.setOnClickListener(this);
            payCard.findViewById(R.id.wp_billingaccountdetails_paybuttonframe).setOnClickListener(this);
            payCard.setVisibility(View.VISIBLE);
        }
        else {
            payCard.setVisibility(View.GONE);
        }
        // The outstanding card is shown whether or not payment is accepted.
        findViewById(R.id.wp_billingaccountdetails_outstandingcard).setVisibility(View.VISIBLE);
        TextView outstandingBalance = (TextView)findViewById(R.id.wp_billingaccountdetails_outstandingamount);
        outstandingBalance.setText(CurrencyFormatter.format(detail.getAmount()));
    }

    /**
     * Binds the statement card; it reads billDetail without a null check, so it must run only
     * after the detail has loaded.
     */
    private void bindStatementCard() {
        ParcelableContainer<Statement> statements = billDetail.getStatements();
        View statementCard = findViewById(R.id.wp_billingaccountdetails_statementcard);
        TextView regularBalance = (TextView)statementCard.findViewById(R.id.wp_billingaccountdetails_statementamount);
        TextView statementText = (TextView)statementCard.findViewById(R.id.wp_billingaccountdetails_statementtext);
        View statementButton = statementCard.findViewById(R.id.wp_billingaccountdetails_statementbuttonframe);
        TextView statementButtonText = statementCard.findViewById(R.id.BillingAccountDetails_StatementButtonText);

        if (billDetail.getRecentStatementsEnabled()) {
            statementCard.setVisibility(View.VISIBLE);
            regularBalance.setVisibility(View.VISIBLE);
            // With no statements, the card shows the no-amount text. It stays clickable only when
            // unviewable statements exist, so that onClick can show a warning; otherwise the card
            // and button are disabled. The icon takes the disabled colour in both cases.
            if (statements == null  || statements.getObjects().size() <= 0) {
                regularBalance.setText(R.string.wp_billing_accountsummarynoamount);
                regularBalance.setTextColor(UiCompat.getColorFromContext(this, R.color.wp_general_dark_text_color));
                if (billDetail.getUnviewableStatementsAvailable()) {
                    statementText.setText(R.string.wp_billing_accountdetailswebstatements);
                    statementButton.setOnClickListener(this);
                    statementCard.setOnClickListener(this);
                }
                else {
                    statementCard.setEnabled(false);
                    statementButton.setEnabled(false);
                    statementText.setText(R.string.wp_billing_accountdetailsnostatements);
                }
                ViewUtil.setIconDrawable(this, statementButtonText, R.drawable.wp_icon_statements, iconSize, disabledColor);
            }
            else {
                statementButton.setEnabled(true);
                statementCard.setEnabled(true);
                // Element 0 of the statement list supplies the balance and date shown.
                regularBalance.setText(CurrencyFormatter.format(statements.getObjects().get(0).getBalance()));
                statementButton.setOnClickListener(this);
                statementCard.setOnClickListener(this);
                statementText.setText(getString(R.string.wp_billing_accountlaststatementdate, DateUtil.formatStyled(getBaseContext(), statements.getObjects().get(0).getDate(), DateUtil.DateStyle.DATE)));
                ViewUtil.setIconDrawable(this, statementButtonText, R.drawable.wp_icon_statements, iconSize, accentColor);
            }
        }
        else {
            statementCard.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the recent-payments card; it ends up visible only when the session has the
     * ACCOUNTRECENTPAYMENTS flag, and the flag check replaces the unconditional visibility set at
     * the top.
     */
    private void bindPastPaymentCard() {
        View pastPaymentCard = findViewById(R.id.wp_billingaccountdetails_pastpaymentcard);
        pastPaymentCard.setVisibility(View.VISIBLE);
        TextView balance = (TextView) pastPaymentCard.findViewById(R.id.wp_billingaccountdetails_pastpaymentamount);
        TextView balanceText = (TextView) pastPaymentCard.findViewById(R.id.wp_billingaccountdetails_pastpaymenttext);
        View payButtonFrame = pastPaymentCard.findViewById(R.id.wp_billingaccountdetails_pastpaymentbuttonframe);
        TextView payButtonText = pastPaymentCard.findViewById(R.id.wp_billingaccountdetails_pastpaymentbuttontext);

        if (Session.hasCurrentFlag("ACCOUNTRECENTPAYMENTS")) {
            ParcelableContainer<RecentPayment> payments = billDetail.getRecentPayments();
            pastPaymentCard.setVisibility(View.VISIBLE);
            int payHistoryIcon = LocaleUtil.isUsaLocale() ? R.drawable.wp_icon_payments : R.drawable.wp_icon_payments_world;
            // With no payments, the card and button are disabled, the icon takes the disabled
            // colour, and no click listener is attached in this branch.
            if (payments == null || payments.getObjects().size() <= 0) {
                balance.setText(R.string.wp_billing_accountsummarynoamount);
                balance.setTextColor(UiCompat.getColorFromContext(this, R.color.wp_general_dark_text_color));
                balanceText.setText(R.string.wp_billing_accountdetailsnorecentpayments);
                ViewUtil.setIconDrawable(this, payButtonText, payHistoryIcon, iconSize, disabledColor);
                payButtonFrame.setEnabled(false);
                pastPaymentCard.setEnabled(false);
            }
            else {
                payButtonFrame.setEnabled(true);
                pastPaymentCard.setEnabled(true);
                balance.setVisibility(View.VISIBLE);
                // Element 0 of the payment list supplies the amount and date shown.
                balance.setText(CurrencyFormatter.format(payments.getObjects().get(0).getAmount()));
                balanceText.setText(getString(R.string.wp_billing_accountlastrecentpayment, DateUtil.formatStyled(getBaseContext(), payments.getObjects().get(0).getDate(), DateUtil.DateStyle.DATE)));
                ViewUtil.setIconDrawable(this, payButtonText, payHistoryIcon, iconSize, accentColor);
                payButtonFrame.setOnClickListener(this);
                pastPaymentCard.setOnClickListener(this);
            }
        }
        else {
            pastPaymentCard.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the paperless card from paperlessStatus and paperlessAllowCancel; displayData calls
     * it, and onActivityResult calls it again after the signup screen reports a change.
     */
    private void bindPaperlessCard() {
        // Only display if the paperless status enumerator was initialized
        if (paperlessStatus != null) {
            View paperlessView = findViewById(R.id.wp_billingaccountdetails_paperlesscard);
            TextView paperlessTitle = (TextView)paperlessView.findViewById(R.id.wp_paperlessbilling_title);
            TextView paperlessText = (TextView)paperlessView.findViewById(R.id.wp_paperlessbilling_text);
            TextView paperlessButton = paperlessView.findViewById(R.id.wp_paperlessbutton_text);
            paperlessButton.setTextColor(accentColor);
            // A status not listed here changes no text or visibility, but the click listeners
            // below are still attached.
            switch (paperlessStatus) {
                case NoResponse:
                case Declined:
                    // Offer signing up for paperless billing
                    paperlessView.setVisibility(View.VISIBLE);
                    paperlessTitle.setVisibility(View.VISIBLE);
                    paperlessTitle.setText(R.string.wp_paperlessbilling_buttonlabel);
                    paperlessText.setVisibility(View.VISIBLE);
                    paperlessText.setText(R.string.wp_billing_accountdetailspaperlesssignup);
                    paperlessButton.setText(R.string.wp_paperlessbilling_signup_button);
                    ViewUtil.setIconDrawable(this, paperlessButton, R.drawable.wp_icon_paperless, iconSize, accentColor);
                    paperlessButton.setVisibility(View.VISIBLE);
                    break;
                case SignedUp:
                    // Paperless Billing Description To Display
                    paperlessView.setVisibility(View.VISIBLE);
                    paperlessTitle.setVisibility(View.VISIBLE);
                    paperlessTitle.setText(R.string.wp_billing_accountdetailspaperlesstitle);
                    paperlessText.setVisibility(View.VISIBLE);
                    paperlessText.setText(R.string.wp_billing_accountdetailspaperlesscancel);
                    // A signed-up account shows the cancel button only when the launcher allowed
                    // cancelling.
                    if (paperlessAllowCancel) {
                        paperlessButton.setText(R.string.wp_paperlessbilling_cancel_button);
                        ViewUtil.setIconDrawable(this, paperlessButton, R.drawable.wp_icon_cancel, iconSize, accentColor);
                        paperlessButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        paperlessButton.setVisibility(View.GONE);
                    }
                    break;
            }

            // Setting onClickListener for displayed view
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    paperlessClick(view);
                }
            };

            // The card and the button frame share one listener, so either one opens the signup
            // screen.
            paperlessView.setOnClickListener(clickListener);
            findViewById(R.id.wp_paperlessbutton_frame).setOnClickListener(clickListener);
        }
    }

    public void paperlessClick(View button) {
        Intent signupActivity = new Intent(this, PaperlessSignupActivity.class);
        // Request code 3 routes the signup result to the paperless branch of onActivityResult.
        startActivityForResult(signupActivity, 3);
    }

    /**
     * Dispatches by view id: each section's card and its button frame lead to the same action, and
     * any id matches at most one of the three checks.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Clicked Pay Button in Pay Card
        if (viewId == R.id.wp_billingaccountdetails_paybuttonframe
                || viewId == R.id.wp_billingaccountdetails_paycard) {
            // The web payment page is used only when both the external billing page feature and
            // mobile web are enabled; otherwise the native payment screen receives the summary.
            // Both use request code 1, so onActivityResult treats their results alike.
            if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.EXTERNALBILLINGPAGE)
                    && WebLoginHelper.isMobileOptimizedWebEnabled()) {
                Intent intent = WebBillPaymentActivity.createBillPaymentIntent(this, this.billSummary);
                startActivityForResult(intent, 1);
            } else {
                Intent paymentActivity = new Intent(this, BillPaymentActivity.class);
                paymentActivity.putExtra("SelectBill", this.billSummary);
                startActivityForResult(paymentActivity, 1);
            }
        }

        // Clicked Button in Recent Payment Card
        if (viewId == R.id.wp_billingaccountdetails_pastpaymentbuttonframe
                || viewId == R.id.wp_billingaccountdetails_pastpaymentcard) {
            // Passes the full recent payment list to the history screen.
            Intent recentPayments = RecentPaymentsActivity.createIntent(this, billDetail.getRecentPayments().getObjects());
            startActivity(recentPayments);
        }

        // Clicked Statement Button In Statement Card
        if (viewId == R.id.wp_billingaccountdetails_statementbuttonframe
                || viewId == R.id.wp_billingaccountdetails_statementcard) {
            ParcelableContainer<Statement> recentStatements = billDetail.getStatements();
            // Opens the statement list when statements exist; if there are none but unviewable
            // statements are available, a warning is shown instead.
            if (recentStatements != null && recentStatements.getObjects().size() > 0) {
                openStatement();
            }
            else if (billDetail.getUnviewableStatementsAvailable()) {
                showWarning(R.string.wp_billing_accountdetailsunviewstatavailable);
            }
        }
    }

    /**
     * Request code 2 brings back the ids of the statements that were read on the statement screen.
     */
    private void openStatement() {
        Intent intent = RecentStatementActivity.createIntent(this,
                                                             billDetail.getStatements().getObjects(),
                                                             billDetail.getUnviewableStatementsAvailable());
        startActivityForResult(intent, 2);
    }

    /**
     * Hides the loader, then binds the header and pay card before the paperless, statement and
     * payment cards.
     */
    @Override
    protected void displayData() {
        loadingView.setVisibility(View.GONE);

        bindAccountHeader();
        bindPayCard();
        bindPaperlessCard();
        bindStatementCard();
        bindPastPaymentCard();
        contentReady = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 101 from either payment screen means a payment was made: the result is
        // flagged, account alerts are refreshed, and the detail is fetched again with forceReload,
        // whose callback redisplays the cards.
        if (requestCode == 1 && resultCode == 101) {
            resultIntent.putExtra("AccountPaymentMade", true);
            AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess());
            loadBillDetails(true);
            displayData();
        }
        // A paperless result is applied only when the signup screen reports success;
        // paperlessUpdated then makes finish return the new status. If reading the status throws,
        // the previous status and card stay as they were.
        if (requestCode == 3 && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null && extras.getBoolean("PaperlessUpdateSuccess")) {
                try {
                    paperlessStatus = SignUpStatus.getEnum(extras.getString("PaperlessStatus"));
                    paperlessUpdated = true;
                    bindPaperlessCard();
                }
                catch (Exception ex) {
                }
            }
        }
        // The statement screen returns the read ids under "readIDs". Any id flags StatementRead on
        // the result and refreshes alerts, and statements whose bill number matches are marked
        // viewed locally. Duplicates collapse in the set, so ids {A, A} give a size of 1.
        if (requestCode == 2 && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String[] ids = extras.getStringArray("readIDs");
                HashSet<String> idSet = new HashSet<>();
                idSet.addAll(Arrays.asList(ids));
                if (idSet.size() > 0) {
                    resultIntent.putExtra("StatementRead", true);
                    AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess());
                }
                if (billDetail != null && billDetail.getStatements() != null) {
                    for (Statement statement : billDetail.getStatements().getObjects()) {
                        if (idSet.contains(statement.getBillNumber())) {
                            statement.setViewed(true);
                        }
                    }
                }
                // Badges are refreshed whenever the result carried extras, even when no id was
                // read.
                ActivityUtil.refreshBadges(this);
            }
        }
    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    /**
     * Always returns RESULT_OK with the result intent; the paperless status id is added only after
     * a successful update.
     */
    @Override
    public void finish() {
        if (paperlessUpdated) {
            resultIntent.putExtra("PaperlessStatus", paperlessStatus.getID());
        }
        setResult(RESULT_OK, resultIntent);
        super.finish();
    }
    //endregion

    //region MyChartActivity Overrides
    @Override
    protected boolean isLoadingData() {
        // Returns contentReady, which is true once displayData has bound the cards.
        return contentReady;
    }

    @Override
    protected boolean isDataLoaded() {
        return detailsLoaded;
    }

    @Override
    protected boolean restoreRetainedData(Object obj) {
        return false;
    }

    @Override
    protected Object getRetainedData() {
        return null;
    }
    //endregion
}
