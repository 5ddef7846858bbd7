/*
 * Shows the receipt screen after a payment. onCreate reads the payment response, the card and a
 * payment-type ordinal from the intent extras, plus data for that type: a bill, an appointment, or
 * refill details together with the session's medication list. setupViews fills the section for
 * that type through one of three bind methods and picks the success message, replacing it when the
 * response reports a posting failure. It then shows the amount, authorization code, today's date
 * and card details. In refill mode, Done and finish both lead to the medications screen, and no
 * state is saved across recreation.
 */
package epic.mychart.android.library.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.medications.MedicationDisplay;
import epic.mychart.android.library.medications.MedicationFinder;
import epic.mychart.android.library.medications.MedicationRefillResponse;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.UiCompat;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * An activity that shows after a payment is processed
 */
public class PaymentConfirmationActivity extends TitledMyChartActivity {
    private BillingUtil.PaymentType paymentContext; // Can be BILL_PAYMENT, VISIT_PAYMENT, RX_REFILL, etc...

    /**
     * Only the fields for the current paymentContext are filled in onCreate and the others stay
     * null, so each bind method must run only for its own context.
     */
    private Appointment appointment;
    private BillSummary billSummary;
    private MedicationRefillResponse refillResponse;
    private ArrayList<Medication> refillMedications;
    private CreditCard creditCard;
    private PaymentResponse paymentResponse;
    /**
     * Refill authorization amount parsed from a string extra; in RX_REFILL it is shown instead of
     * the response's amount.
     */
    private BigDecimal refillAmount;

    private TextView successMessageView;

    /**
     * displayed is set by displayData and readyToShow by loadData; isLoadingData and isDataLoaded
     * return them.
     */
    private boolean displayed;
    private boolean readyToShow;

    @Override
    protected int getLayoutId() {
        return R.layout.wp_bil_payment_confirmation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            paymentResponse = bundle.getParcelable("ConfirmationDetails");
            creditCard = bundle.getParcelable("CreditCard");

            // The type travels as an ordinal, so values()[n] maps 0 to the first declared
            // PaymentType; a missing key reads as 0, and an index past the last value throws
            // ArrayIndexOutOfBoundsException.
            int context = bundle.getInt("PaymentContext");
            paymentContext = BillingUtil.PaymentType.values()[context];

            switch (paymentContext) {
                case BILL_PAYMENT:
                    billSummary = bundle.getParcelable("SelectBill");
                    break;
                case VISIT_PAYMENT:
                    appointment  = bundle.getParcelable("SelectedAppt");
                    break;
                case RX_REFILL:
                    // Refill medications come from the session, not the intent;
                    // bindRefillMedications looks up the response's medications in this list by
                    // id.
                    refillMedications = Session.getMedications();
                    refillResponse = bundle.getParcelable("RefillPaymentResponse");
                    // BigDecimal keeps the exact decimal string, e.g. "12.50" stays 12.50 with its
                    // two places; a null or malformed extra throws here.
                    refillAmount = new BigDecimal(bundle.getString("RefillAuthAmount"));
                    break;
            }
        }
    }

    @Override
    protected void loadData() {
        readyToShow = true;
    }

    @Override
    protected void setupViews() {
        this.setTitle(getString(R.string.wp_billing_paymentconfirmationtitle));

        findViewById(R.id.PaymentConfirmation_Root).setBackgroundColor(Session.getServerSenaryColor());

        // Default message for bill payments; visit and refill cases swap in their own
        // authorization messages, and a posting failure below overrides all three.
        int messageStrId = R.string.wp_billing_paymentconfirmationmessage;
        switch (paymentContext) {
            case BILL_PAYMENT:
                bindBillSummary();
                break;
            case VISIT_PAYMENT:
                bindVisitCopay();
                messageStrId = R.string.wp_billing_paymentconfirmationcopayauthmessage;
                break;
            case RX_REFILL:
                bindRefillMedications();
                messageStrId = R.string.wp_billing_paymentconfirmationrefillauthmessage;
                break;
            default:
                break;
        }

        successMessageView = (TextView) findViewById(R.id.PaymentConfirmation_SuccessMessage);
        // Checked after the switch so the posting-failure message wins over any context message
        // and shows in the alarm colour; a failed card save keeps the normal message and only
        // reveals an extra notice.
        if (paymentResponse.getResultCode() == PaymentResponse.ResultCode.SuccessButFailedToPostToCache) {
            messageStrId = R.string.wp_billing_paymentpostingfailed;
            successMessageView.setTextColor(UiCompat.getColorCompat(getResources(), R.color.wp_alarm_textcolor));
        }
        else if (paymentResponse.getResultCode() == PaymentResponse.ResultCode.SuccessButFailedToSaveCreditCard) {
            findViewById(R.id.PaymentConfirmation_SaveCardFailed).setVisibility(View.VISIBLE);
        }
        successMessageView.setText(getString(messageStrId));
        successMessageView.setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.PaymentConfirmation_TableTitle)).setTextColor(Session.getServerAccentColor());
        ((TextView) findViewById(R.id.PaymentConfirmation_CardDetailsTitle)).setTextColor(Session.getServerAccentColor());
        // Refills show the locally parsed authorization amount; other contexts format the
        // response's amount string.
        if (paymentContext == BillingUtil.PaymentType.RX_REFILL) {
            ((TextView) findViewById(R.id.PaymentConfirmation_Amount)).setText(CurrencyFormatter.format(refillAmount));
        }
        else {
            ((TextView) findViewById(R.id.PaymentConfirmation_Amount)).setText(CurrencyFormatter.formatCurrencyString(paymentResponse.getAmount()));
        }
        ((TextView) findViewById(R.id.PaymentConfirmation_Code)).setText(paymentResponse.getAuthorizationCode());
        // The date shown is when this screen is set up, not a date taken from the response.
        Date today = new Date();
        ((TextView) findViewById(R.id.PaymentConfirmation_Date)).setText(DateUtil.formatStyled(getBaseContext(), today, DateUtil.DateStyle.DATE));

        Button doneButton = (Button) findViewById(R.id.PaymentConfirmation_doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In refill mode Done only starts the medications screen, relying on CLEAR_TOP to
                // close this activity when that screen is already lower in the task.
                if (paymentContext == BillingUtil.PaymentType.RX_REFILL) {
                    openMedicationsScreen();
                } else {
                    finish();
                }
            }
        });

        ImageView cardTypeImage = (ImageView) findViewById(R.id.PaymentConfirmation_CardBrand);
        TextView cardTitle = (TextView) findViewById(R.id.PaymentConfirmation_CardTitle);
        TextView cardLastFour = (TextView) findViewById(R.id.PaymentConfirmation_CardLast4Digits);
        TextView cardExpiration = (TextView) findViewById(R.id.PaymentConfirmation_CardExpirationDate);
        ImageView cardCheckmark = (ImageView) findViewById(R.id.PaymentConfirmation_CardCheckmark);

        cardTitle.setText(creditCard.getBrand().getName());

        // At least two integer digits pads the month, so "3" parses to 3 and formats as "03"; a
        // non-numeric month throws NumberFormatException.
        NumberFormat cardFormat = LocaleUtil.getNumberFormat();
        cardFormat.setMinimumIntegerDigits(2);
        String cardExpDate = getString(R.string.wp_billing_creditcardexpirationdate, cardFormat.format(Integer.parseInt(creditCard.getExpirationMonth())), creditCard.getExpirationYear());
        cardExpiration.setText(cardExpDate);
        cardCheckmark.setColorFilter(Session.getServerAccentColor());
        cardExpiration.setVisibility(View.VISIBLE);
        cardLastFour.setVisibility(View.VISIBLE);
        cardCheckmark.setVisibility(View.VISIBLE);

        // Hidden when there are no digits, rather than showing the format string with a blank
        // value.
        if (StringUtils.isNullOrEmpty(creditCard.getLastFourDigits())) {
            cardLastFour.setVisibility(View.GONE);
        }
        else {
            cardLastFour.setText(getString(R.string.wp_billing_creditcardlastfour, creditCard.getLastFourDigits()));
        }

        // The brand id string must be numeric; a result of 0 means no drawable, and the image
        // keeps the visibility the layout gives it.
        int drawableId = BillingUtil.getCardTypeDrawable(Integer.parseInt(creditCard.getBrand().getIdString()));
        if ( drawableId != 0){
            cardTypeImage.setVisibility(View.VISIBLE);
            cardTypeImage.setImageResource(drawableId);
        }

    }

    /**
     * With CLEAR_TOP, if the medications screen is already in the task, it comes forward and every
     * activity above it is closed.
     */
    private void openMedicationsScreen() {
        Intent intent = new Intent(this, MedicationsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void bindBillSummary() {
        Account account = billSummary.getAccount();
        ((TextView) findViewById(R.id.PaymentConfirmation_Title)).setText(account.getPatientName());
        findViewById(R.id.PaymentConfirmation_Title).setVisibility(View.VISIBLE);

        TextView serviceArea = (TextView) findViewById(R.id.PaymentConfirmation_ServiceArea);
        serviceArea.setText(account.getServiceAreaName());
        serviceArea.setTextColor(Session.getServerAccentColor());
        serviceArea.setVisibility(View.VISIBLE);

        TextView accountNum = (TextView) findViewById(R.id.PaymentConfirmation_AccountNumber);
        accountNum.setText(getString(R.string.wp_billing_accountnumber, account.getAccountId()));
        accountNum.setVisibility(View.VISIBLE);

        // A result of 0 means there is no label for this account type, and the type view is left
        // as the layout has it.
        int resId = BillingUtil.getAccountTypeStringRes(billSummary.getBillingAccountType());
        if (resId != 0) {
            TextView accountType = (TextView)findViewById(R.id.PaymentConfirmation_AccountType);
            accountType.setText(resId);
            accountType.setTextColor(Session.getServerAccentColor());
            accountType.setVisibility(View.VISIBLE);
        }
    }

    private void bindVisitCopay() {
        TextView serviceArea = (TextView) findViewById(R.id.PaymentConfirmation_ServiceArea);
        // The header fills wp_billing_copaytitle's two placeholders with the visit type text and
        // the appointment's formatted date and time.
        serviceArea.setText(getString(R.string.wp_billing_copaytitle, appointment.getVisitType().getText(this), DateUtil.formatStyled(this, appointment.getDateTime(), DateUtil.DateStyle.DATETIME)));
        serviceArea.setTextColor(Session.getServerAccentColor());
        serviceArea.setVisibility(View.VISIBLE);

        TextView provider = (TextView) findViewById(R.id.PaymentConfirmation_CopayProvider);
        // Provider and department may be absent; their views are still made visible, holding
        // whatever text the layout gives them.
        if (appointment.getPrimaryProvider() != null) {
            provider.setText(appointment.getPrimaryProvider().getName());
        }
        provider.setTextColor(Session.getServerAccentColor());
        provider.setVisibility(View.VISIBLE);

        TextView department = (TextView) findViewById(R.id.PaymentConfirmation_CopayDepartment);
        Department dept = appointment.getPrimaryDepartment();
        if (dept != null) {
            department.setText(dept.getName());
        }
        department.setVisibility(View.VISIBLE);
    }

    /**
     * display the medications that this is being paid for.
     */
    private void bindRefillMedications(){
        TableRow currentRow;
        TableLayout medicationsTable = (TableLayout)findViewById(R.id.PaymentConfirmation_MedicationsTable);
        medicationsTable.setVisibility(View.VISIBLE);

        LayoutInflater inflater = getLayoutInflater();
        ArrayList<Medication> requestMeds = refillResponse.getRefilledMedications();
        // Refilled medications get a label row and then one row each; an empty list adds nothing,
        // not even the label.
        if (requestMeds.size() > 0) {
            currentRow = (TableRow) inflater.inflate(R.layout.wp_med_refill_meds_row, medicationsTable, false);
            View labelView = inflater.inflate(R.layout.wp_med_refill_meds_label, currentRow, false);
            TextView refillLabelView = (TextView) labelView.findViewById(R.id.PaymentConfirmation_RefillMedsLabel);
            refillLabelView.setTextColor(Session.getServerAccentColor());
            refillLabelView.setText(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.RxRefillBillingMedicationLabel));
            currentRow.addView(labelView);
            medicationsTable.addView(currentRow);

            for (Medication medication : requestMeds) {
                // Each response entry is looked up by id in the session list, and the display name
                // and subtext come from the matched medication.
                Medication matchedMed = MedicationFinder.findMatching(medication.getId(), refillMedications);
                currentRow = (TableRow) inflater.inflate(R.layout.wp_med_name_row, medicationsTable, false);
                TextView medName = (TextView) currentRow.findViewById(R.id.confirmation_medname);
                TextView medCommonName = (TextView) currentRow.findViewById(R.id.confirmation_medcommonname);

                medName.setText(MedicationDisplay.getDisplayName(matchedMed, this));
                // Subtext comes from MedicationDisplay here, while the renewal rows below build
                // theirs from the common name.
                String commonName = MedicationDisplay.getSubtext(matchedMed, this);
                if (!StringUtils.isNullOrEmpty(commonName)) {
                    medCommonName.setVisibility(View.VISIBLE);
                    medCommonName.setText(commonName);
                } else {
                    medCommonName.setVisibility(View.GONE);
                }

                medicationsTable.addView(currentRow);
            }
        }

        // these medications will be renewed
        requestMeds = refillResponse.getRarMedications();
        // Same structure as the refill block above, using the renewal label and layouts.
        if (requestMeds.size() > 0){
            currentRow = (TableRow) inflater.inflate(R.layout.wp_med_renew_meds_row, medicationsTable, false);
            View renewLabelView = inflater.inflate(R.layout.wp_med_renew_meds_label, currentRow, false);
            TextView renewLabelTextView = (TextView) renewLabelView.findViewById(R.id.PaymentConfirmation_RenewMedsLabel);
            renewLabelTextView.setTextColor(Session.getServerAccentColor());
            renewLabelTextView.setText(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.RxRefillBillingRenewLabel));
            currentRow.addView(renewLabelView);
            medicationsTable.addView(currentRow);

            for (Medication medication : requestMeds){
                Medication matchedMed = MedicationFinder.findMatching(medication.getId(), refillMedications);
                currentRow = (TableRow) inflater.inflate(R.layout.wp_med_name_row, medicationsTable, false);
                TextView medName = (TextView) currentRow.findViewById(R.id.confirmation_medname);
                TextView medCommonName = (TextView) currentRow.findViewById(R.id.confirmation_medcommonname);

                medName.setText(MedicationDisplay.getDisplayName(matchedMed, this));
                // Renewal rows wrap the common name in a string resource; a null or empty name
                // hides the line.
                if (!StringUtils.isNullOrEmpty(matchedMed.getCommonName())){
                    medCommonName.setVisibility(View.VISIBLE);
                    medCommonName.setText(getString(R.string.wp_medicationrefill_medcommonname, matchedMed.getCommonName()));
                } else {
                    medCommonName.setVisibility(View.GONE);
                }

                medicationsTable.addView(currentRow);
            }
        }
    }

    /**
     * Back navigation also ends up here, so in refill mode closing the screen starts the
     * medications screen just before super.finish closes this one.
     */
    @Override
    public void finish() {
        // if payment made from within a refill request process, navigate back to MedicationsActivity
        if(paymentContext == BillingUtil.PaymentType.RX_REFILL){
            openMedicationsScreen();
        }

        super.finish();
    }

    /**
     * No state is saved or restored; after recreation the fields are rebuilt from the intent
     * extras in onCreate.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Do nothing.
    }

    @Override
    protected void saveState(Bundle savedInstanceState) {
        // Do nothing.
    }

    /**
     * No object is retained, so restoreRetainedData below has nothing to restore and returns
     * false.
     */
    @Override
    protected Object getRetainedData() {
        return null;
    }

    @Override
    protected void displayData() {
        // Only records that displayData has run; isLoadingData returns this flag.
        displayed = true;
    }

    @Override
    protected boolean restoreRetainedData(Object item) {
        return false;
    }

    @Override
    protected boolean isLoadingData() {
        // Returns the flag set by displayData.
        return displayed;
    }

    @Override
    protected boolean isDataLoaded() {
        // True once loadData has run; nothing is fetched, since all data comes from the intent.
        return readyToShow;
    }
}
