package epic.mychart.android.library.billing;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertCache;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customviews.CustomButton;
import epic.mychart.android.library.customviews.CustomSpinner;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.medications.MedicationDisplay;
import epic.mychart.android.library.medications.MedicationFinder;
import epic.mychart.android.library.medications.Pharmacy;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that handles payment under either accounts, statement, or appointment billing account items from the
 * appointment details activity, and handles refill request payments.
 */
public class BillPaymentActivity extends TitledMyChartActivity implements AdapterView.OnItemSelectedListener
{
    //region Properties

    private static final BigDecimal MAX_AMOUNT = new BigDecimal(1000000000); // 1 billion max amount.

    private BillingUtil.PaymentType paymentContext; //Context action for what type of payment is being made
    private List<String> refillMedications;
    private Pharmacy pharmacy;
    private boolean isOtherAmount = false; //If the user has entered a custom payment amount.
    private BigDecimal paymentAmount;
    private CreditCardSpinnerAdapter cardsAdapter;
    private PaymentAmountAdapter amountAdapter;
    private Appointment appointment; // The parent appointment for a visit payment.
    private BillSummary billSummary; // The bill associated with the payment
    private BigDecimal refillAmount; // The refill amount due
    private boolean dataLoaded;
    private boolean viewReady;
    private ArrayList<Category> categories; //All possible payment types for this bill.
    private int selectedCardIndex = -1; //Currently select card
    private String securityCode; //Entered cvv/security code
    private int savedCardCount; //The number of stored cards
    private CreditCard selectedCard;
    private InputMethodManager inputMethodManager;
    private CreditCardsAndSettings creditCardsAndSettings; //Settings for the user, and available credit cards

    private List<PaymentAmount> amountOptions;
    private CustomButton makePaymentButton;

    private View creditCardCard;
    private CustomSpinner cardsSpinner;

    private CustomSpinner amountSpinner;
    private LinearLayout sectionContainer;
    private TextView titleView;
    private EditText amountInput;
    private String amountErrorMessage;
    private boolean amountConfirmed = false; // True if the user has given explicit confirmation of payment amount
    private AlertDialog confirmDialog;
    private EditText cvvInput;
    private View cvvCard; //Card for entering a cvv when one is required by master setting, or stored card selection
    private View amountLabel;
    private View loadingView;
    private String previousAmountText = "";

    //endregion

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_bil_credit_card_payment;
    }

    //region View Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The payment type travels as an enum ordinal, so reordering BillingUtil.PaymentType
            // breaks any caller that put the int. A missing key reads as 0, the first constant.
            paymentContext = BillingUtil.PaymentType.values()[extras.getInt("PaymentContext")];

            // Extract the specific object associated with the payment type
            switch (paymentContext) {
                case BILL_PAYMENT:
                    billSummary = extras.getParcelable("SelectBill");
                    break;
                case VISIT_PAYMENT:
                    appointment = extras.getParcelable("SelectedAppt");
                    break;
                case RX_REFILL:
                    refillMedications = extras.getStringArrayList("RefillMedicationInformation");
                    // Only the RX_REFILL path gets the card state from the caller. For the other
                    // types creditCardsAndSettings stays null here, and loadData then
                    // fetches it from the server.
                    refillAmount = (BigDecimal) extras.getSerializable("RefillPaymentInformation");
                    pharmacy = extras.getParcelable("SelectedPharmacy");
                    creditCardsAndSettings = extras.getParcelable("CreditCardsAndSettings");
                    selectedCardIndex = extras.getInt("SelectedCardIndex");
                    savedCardCount = extras.getInt("SavedCardCount");
                    securityCode = extras.getString("SecurityCode");
                    break;
                default:
            }
        }
        inputMethodManager = (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void setupViews()
    {
        loadingView = getLayoutInflater().
                inflate(R.layout.wp_loading_dialog, findViewById(R.id.wp_billpayment_rootparent))
                .findViewById(R.id.Loading_Container);

        // Set the background for elements not inside the ScrollView - ScrollView background is different
        findViewById(R.id.wp_billpayment_rootparent).setBackgroundColor(Session.getServerSenaryColor());

        // Set the cvv card
        cvvCard = findViewById(R.id.wp_billpayment_cvvcard);
        View cvvLabel = cvvCard.findViewById(R.id.wp_billpayment_txtcvvlabel);
        cvvInput = cvvCard.findViewById(R.id.wp_billpayment_txtcvv);

        creditCardCard = findViewById(R.id.wp_billpayment_creditcardcard);
        cardsSpinner = creditCardCard.findViewById(R.id.wp_billpayment_cardsspinner);

        makePaymentButton = findViewById(R.id.wp_billpayment_makepaymentbutton);
        makePaymentButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Make the payment
                if (!isAmountExceedingDue() || amountConfirmed) {
                    if (validatePaymentInput()) {
                        // Hand payment details back to starting activity for RX Refills
                        if (paymentContext == BillingUtil.PaymentType.RX_REFILL) {
                            // The original launch intent is reused as the result, so the caller
                            // gets back the extras it sent plus the updated card selection.
                            Intent intent = getIntent();
                            intent.putExtra("CreditCardsAndSettings", creditCardsAndSettings);
                            intent.putExtra("SelectedCardIndex", selectedCardIndex);
                            intent.putExtra("SavedCardCount", savedCardCount);

                            // Indices at or beyond savedCardCount are cards added in this session.
                            // Their security code was entered with the card, so it replaces the
                            // one typed into the cvv field.
                            if (selectedCardIndex >= savedCardCount &&
                                    selectedCardIndex < creditCardsAndSettings.getCards().size()) {
                                securityCode = creditCardsAndSettings.getCards().get(selectedCardIndex).getSecurityCode();
                            }

                            intent.putExtra("SecurityCode", securityCode);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else {
                            // Show the confirmation dialog
                            showConfirmationDialog();
                            if (confirmDialog != null) {
                                confirmDialog.show();
                            }
                        }
                    }
                }
            }
        });

        // Register the on item selected listener for the cards spinner
        cardsSpinner.setOnItemSelectedEvenIfUnchangedListener(this);

        cvvLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cvvInput.requestFocus();
                inputMethodManager.showSoftInput(cvvInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            }
        });

        PasswordTransformationMethod passwordTransformationMethod = PasswordTransformationMethod.getInstance();
        cvvInput.setTransformationMethod(passwordTransformationMethod);
    }

    @Override
    protected boolean isLoadingData()
    {
        return viewReady;
    }

    @Override
    protected boolean isDataLoaded()
    {
        return dataLoaded;
    }

    @Override
    protected Object getRetainedData()
    {
        return null;
    }

    @Override
    protected void saveState(Bundle outState)
    {
        // Only card state and the other-amount flag survive recreation. The entered amount text,
        // confirmation state and typed cvv are not saved here.
        outState.putParcelable(".billing.BillPaymentActivity#_cardsAndSettings", creditCardsAndSettings);
        outState.putBoolean(".billing.BillPaymentActivity#_isOtherAmount", isOtherAmount);
        outState.putInt(".billing.BillPaymentActivity#_selectedCardIndex", selectedCardIndex);
        outState.putInt(".billing.BillPaymentActivity#_savedCardCount", savedCardCount);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        creditCardsAndSettings = savedInstanceState.getParcelable(".billing.BillPaymentActivity#_cardsAndSettings");
        isOtherAmount = savedInstanceState.getBoolean(".billing.BillPaymentActivity#_isOtherAmount");
        selectedCardIndex = savedInstanceState.getInt(".billing.BillPaymentActivity#_selectedCardIndex");
        savedCardCount = savedInstanceState.getInt(".billing.BillPaymentActivity#_savedCardCount");
    }
    
    //endregion

    //region UI Events

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        View addView = cardsSpinner.getSelectedView();
        //If  the last row then show the activity to add a new card.
        if (position == creditCardsAndSettings.getCards().size()) {
            onAddCardButtonClick(addView);
        } 
        //The index is not the add a new card option, so it is a stored card
        else {
            selectedCardIndex = position;
            cardsAdapter.setSelectedIndex(position);
        }
        
        updateCvvVisibility();
        setMakePaymentEnabled(canSubmitPayment());
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
    }

    public void onAddCardButtonClick(View view)
    {
        Intent intent = new Intent(this, AddNewCardActivity.class);
        intent.putExtra("DisplayCVV", creditCardsAndSettings.getRequireSecurityCode());
        // Launch the activity to add a new card.
        intent.putExtra("AllowedSavingCard", creditCardsAndSettings.getAllowSavingCards());
        intent.putParcelableArrayListExtra("AllowedCardBrands", creditCardsAndSettings.getBrands());
        
        // Request code 1. onActivityResult does not check the request code, so any result that
        // carries data is treated as a newly added card.
        startActivityForResult(intent, 1);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // Check if new card was added
        if (data != null) {
            // A non-null result is assumed to carry extras with the "newCard" parcelable.
            CreditCard addedCard = data.getExtras().getParcelable("newCard");
            // For an empty list the add-card button is swapped for the spinner, since the spinner
            // was hidden while there were no cards.
            if (creditCardsAndSettings.getCards().size() == 0) {
                creditCardsAndSettings.getCards().add(0, addedCard);
                cardsSpinner.setVisibility(View.VISIBLE);
                cardsSpinner.setSelection(0, true);
                findViewById(R.id.wp_billpayment_addnewcardbutton).setVisibility(View.GONE);
                selectedCardIndex = 0;
            } else {
                // A new card is appended after the saved ones, so its index is at least
                // savedCardCount. The cvv logic relies on that to tell new cards from stored ones.
                creditCardsAndSettings.getCards().add(creditCardsAndSettings.getCards().size(), addedCard);
                cardsSpinner.setSelection(creditCardsAndSettings.getCards().size() - 1, true);
                selectedCardIndex = creditCardsAndSettings.getCards().size() - 1;
            }
            cardsAdapter.setSelectedIndex(selectedCardIndex);
            cardsAdapter.notifyDataSetChanged();

        } else if (creditCardsAndSettings.getCards().size() > 0) {
            cardsSpinner.setSelection(selectedCardIndex, true);
            cardsAdapter.notifyDataSetChanged();
        } else if (paymentContext == BillingUtil.PaymentType.RX_REFILL) {
            finish();
        }

        updateCvvVisibility();
        setMakePaymentEnabled(canSubmitPayment());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // The dropdown spinner requires a little assistance to figure out that the Dialog was dismissed.
        super.onWindowFocusChanged(hasFocus);
        // The custom spinner does not get a close callback when its dropdown dialog is dismissed.
        // Regaining window focus while a click is pending is used as that signal.
        if (amountSpinner != null && amountSpinner.isClickPending() && hasFocus)
        {
            amountSpinner.onDropdownClosed();
        }
    }

    /**
     * Handles removing edit text focus, and the associated keyboard for the input EditText
     */
    public void removeFocus(View view)
    {
        if (getCurrentFocus() != null) {
            // Remove focus from the views that require it.
            if (getCurrentFocus().getId() == R.id.wp_billpayment_txtpaymentamount) {
                amountInput.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

            } else if (getCurrentFocus().getId() == R.id.wp_billpayment_txtcvv) {
                cvvInput.clearFocus();
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    //endregion

    private void setupPaymentSection()
    {
        sectionContainer = findViewById(R.id.wp_billpayment_sectioncontainer);

        switch (paymentContext) {
            case BILL_PAYMENT:
                setupBillSection();
                break;
            case VISIT_PAYMENT:
                setupCopaySection();
                break;
            case RX_REFILL:
                setupRefillSection();
                break;
            default:
        }

        makePaymentButton.setVisibility(View.VISIBLE);

        // If security code/cvv validation is enabled
        if (creditCardsAndSettings.getRequireSecurityCode()) {
            cvvInput.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    setMakePaymentEnabled(canSubmitPayment());
                }
            });
        }
    }

    private void setupBillSection()
    {
        // Set up references
        Account account = billSummary.getAccount();
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout accountPaymentView =
                (LinearLayout) inflater.inflate(R.layout.wp_bil_pay_layout, sectionContainer, false);
        setTitle(getString(R.string.wp_billing_billpaymenttitle));
        amountInput = accountPaymentView.findViewById(R.id.wp_billpayment_txtpaymentamount);
        
        // Give the basic bill/account information
        titleView = accountPaymentView.findViewById(R.id.wp_billpayment_title);
        titleView.setText(account.getPatientName());
        
        TextView serviceAreaView = accountPaymentView.findViewById(R.id.wp_billpayment_servicearea);
        serviceAreaView.setText(account.getServiceAreaName());
        serviceAreaView.setTextColor(Session.getServerTertiaryColor());
        
        TextView accountNumberView = accountPaymentView.findViewById(R.id.wp_billpayment_accountnumber);
        accountNumberView.setText(getString(R.string.wp_billing_accountnumber,
                account.getAccountId()));
        
        // Set the bill type label
        int billTypeResourceId = BillingUtil.getAccountTypeStringRes(billSummary.getBillingAccountType());
        TextView billTypeLabel = accountPaymentView.findViewById(R.id.wp_billpayment_accounttype);

        if (billTypeResourceId != 0) {
            billTypeLabel.setText(billTypeResourceId);
            billTypeLabel.setTextColor(Session.getServerTertiaryColor());
        }
        else {
            billTypeLabel.setVisibility(View.GONE);
        }
        
        // Set payment amount options
        View billingCard = accountPaymentView.findViewById(R.id.wp_billpayment_billingcard);
        billingCard.setVisibility(View.VISIBLE);
        amountLabel = accountPaymentView.findViewById(R.id.wp_billpayment_amounttopaylabel);
        amountLabel.setVisibility(View.VISIBLE);

        amountOptions = buildAmountOptions();
        amountAdapter = new PaymentAmountAdapter(amountOptions, this);
        amountSpinner = accountPaymentView.findViewById(R.id.wp_billpayment_paymentamountselection);

        amountSpinner.setAdapter(amountAdapter);
        // The list always ends with the other-amount option. A size of 1 means the bill offered no
        // preset amounts, so only free entry is possible.
        if (amountOptions.size() > 1) {
            // Show the payment options spinner
            amountSpinner.setVisibility(View.VISIBLE);
            if (isOtherAmount) {
                showOtherAmountField();
            }
            amountSpinner.setSpinnerEventsListener(new CustomSpinner.SpinnerEventsListener()
            {
                @Override
                public void onPopupWindowOpened()
                {
                    amountLabel.setVisibility(View.GONE);
                }

                @Override
                public void onPopupWindowClosed()
                {
                    amountLabel.setVisibility(View.VISIBLE);
                }
            });
            // This overwrites a restored isOtherAmount right after it is used. The spinner's
            // initial selection then sets the flag again through the item-selected listener.
            isOtherAmount = false;
        } else {
            // Only one option, "other" from this function. Show the amount input by default
            amountSpinner.setVisibility(View.GONE);
            isOtherAmount = true;
            showOtherAmountField();
        }

        setupBillListeners();

        sectionContainer.addView(accountPaymentView);
    }

    /**
     * Sets up the listeners for the bill payment input fields
     */
    private void setupBillListeners()
    {
        // Manually trigger the spinner to allow keyboard interaction with the input field
        amountLabel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Either show the drop down to select or keep on typing
                if (amountSpinner.isShown()) {
                    amountSpinner.requestFocus();
                    amountSpinner.performClick();
                } else {
                    amountInput.requestFocus();
                    inputMethodManager.showSoftInput(amountInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                }

            }
        });

        amountSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The other-amount option is always last, as built by buildAmountOptions.
                if (position == amountOptions.size() - 1) { // Other amount selected
                    isOtherAmount = true;
                    // Show the input field and hide the dropdowns
                    amountSpinner.setVisibility(View.GONE);
                    showOtherAmountField();

                    // Display the keyboard so the user can easily start typing
                    inputMethodManager.toggleSoftInput(android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT, 0);

                } else {
                    isOtherAmount = false;
                    amountInput.setVisibility(View.GONE);
                }
                setMakePaymentEnabled(canSubmitPayment());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // no-op
            }
        });

        // Set a listener for the amount entered to format it
        amountInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) 
            {
                // Reformatting calls setText, which would fire this watcher again. Comparing
                // against the last formatted text, together with detaching the watcher, stops the
                // loop.
                if (!s.toString().equals(previousAmountText)) {
                    // This is used to reformat the text in the field without an infinite loop
                    amountInput.removeTextChangedListener(this); // Remove the watcher for now

                    // The entered text is always normalized through parseEnteredAmount, so the
                    // field shows digits shifted in as cents, e.g. typing 1,2,3 shows 0.01, 0.12,
                    // 1.23.
                    String text = CurrencyFormatter.format(parseEnteredAmount());
                    previousAmountText = text;
                    amountInput.setText(text);
                    // setText moves the cursor to the start, so it is put back at the end for the
                    // next typed digit.
                    amountInput.setSelection(text.length()); // Set the cursor to the end

                    amountInput.addTextChangedListener(this); // Add the watcher again
                }
                setMakePaymentEnabled(canSubmitPayment());
            }
        });
        
        // Set field focus listener to validate and hide the input field when focus is lost
        amountInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus) {
                    // Reset the view when the input field has no value or is 0
                    if (amountInput.getText().toString().length() > 0 &&
                            parseEnteredAmount().compareTo(BigDecimal.ZERO) <= 0) {

                        // Create an empty string just so that the text isn't removed if $0 was entered
                        amountAdapter.setEmptyAmountText("");
                        amountAdapter.notifyDataSetChanged();
                        amountInput.getText().clear();
                        amountInput.setError(null);
                        // Falls back to the first option, the amount due. The spinner is only
                        // shown again when it has real options to choose from.
                        amountSpinner.setSelection(0);
                        if (amountOptions.size() > 1) {
                            amountInput.setVisibility(View.GONE);
                            amountSpinner.setVisibility(View.VISIBLE);
                        }
                        // If the amount was valid or valid and confirmed, then hide the input field and update
                        // the spinner text
                    } else if (validateAmountField(amountInput) &&
                            (!isAmountExceedingDue() || amountConfirmed)) {

                        amountAdapter.setEmptyAmountText(amountInput.getText().toString());
                        amountAdapter.notifyDataSetChanged();
                        amountInput.setError(null);
                        amountInput.setVisibility(View.GONE);
                        amountSpinner.setVisibility(View.VISIBLE);
                    }
                    setMakePaymentEnabled(canSubmitPayment());
                }
            }
        });

        // Remove input focus when the "done" key is pressed
        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    amountInput.clearFocus();
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Returning false lets the system do its default handling of the done action as
                // well.
                return handled;
            }
        });
    }

    private void setupCopaySection()
    {
        // Get references to views
        LayoutInflater copayLayoutInflater = getLayoutInflater();
        
        // Set the title.
        setTitle(getString(R.string.wp_billing_copaypaymenttitle));
        
        // Inflate the copay layout and add it to the main layout.
        LinearLayout copayView = (LinearLayout) copayLayoutInflater.inflate(R.layout.wp_bil_copay_layout, sectionContainer, false);
        
        // Populate the copay title with the visit type and date
        titleView = copayView.findViewById(R.id.wp_billpayment_copaytitle);
        titleView.setText(getString(R.string.wp_billing_copaytitle,
                appointment.getVisitType().getText(this),
                DateUtil.formatWithStyle(this,
                        appointment.getDateTime(),
                        DateUtil.DateStyle.DATETIME,
                        appointment.getTimeZone())));
        titleView.setTextColor(Session.getServerTertiaryColor());

        // Visit provider
        TextView providerView = copayView.findViewById(R.id.wp_billpayment_copayprovider);
        if (appointment.getPrimaryProvider() != null) {
            providerView.setText(appointment.getPrimaryProvider().getName());
        }
        providerView.setTextColor(Session.getServerAccentColor());

        // Visit department
        TextView departmentView = copayView.findViewById(R.id.wp_billpayment_copaydepartment);
        Department department = appointment.getPrimaryDepartment();
        if (department != null) {
            departmentView.setText(department.getName());
        }

        // Total copay due
        View copayCard = copayView.findViewById(R.id.wp_billpayment_copaycard);
        ((TextView) copayCard.findViewById(R.id.wp_billpayment_copayamount)).setText(CurrencyFormatter.format(appointment.getCopay().getAmount()));

        // Add the view to its parent
        sectionContainer.addView(copayView);
    }

    private void setupRefillSection()
    {
        // Get references to views
        LayoutInflater refillLayoutInflater = getLayoutInflater();

        setTitle(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.RxRefillBillingPaymentTitle ));

        LinearLayout refillView = (LinearLayout) refillLayoutInflater
                .inflate(R.layout.wp_bil_refill_layout, sectionContainer, false);

        // Set the medication name/title
        titleView = refillView.findViewById(R.id.wp_billpayment_medtitle);
        TextView medicationDescriptionView = refillView.findViewById(R.id.wp_billpayment_meddescription);

        if (refillMedications != null && refillMedications.size() > 0) {
            // For several medications the title shows only their count, and the description view
            // stays in its default state.
            if (refillMedications.size() > 1) {
                titleView.setText(getString(R.string.wp_billing_medrefillpaymenttitle,
                        String.valueOf(refillMedications.size())));
            } else {
                Medication medication = MedicationFinder.findMatching(refillMedications.get(0), Session.getMedications());
                titleView.setText(MedicationDisplay.getDisplayName(medication, this));

                String description = MedicationDisplay.getSubtext(medication, this);
                if (!StringUtils.isNullOrEmpty(description)) {
                    medicationDescriptionView.setTextColor(Session.getServerTertiaryColor());
                    // A description is shown only when there is one. Otherwise the view is removed
                    // so no empty line is left.
                    medicationDescriptionView.setText(description);
                } else {
                    medicationDescriptionView.setVisibility(View.GONE);
                }
            }
        }
        titleView.setTextColor(Session.getServerTertiaryColor());
        titleView.setVisibility(View.VISIBLE);
        // Set refill amount due
        if (refillAmount != null) {
            ((TextView) refillView.findViewById(R.id.wp_billpayment_refillamountdue)).setText(CurrencyFormatter.format(refillAmount));
        }
        sectionContainer.addView(refillView);
        makePaymentButton.setText(getString(R.string.wp_billing_medrefillpaymentselectionButton));
    }


    @Override
    public void loadData()
    {
        // A refill launch arrives with cards already loaded, so no request is made. A recreated
        // activity also has them from the saved state.
        if (creditCardsAndSettings == null) {
            fetchStoredCards();
        }
        else {
            initCardsAdapter();
            dataLoaded = true;
            displayData();
        }
    }

    @Override
    protected boolean restoreRetainedData(Object o)
    {
        return false;
    }

    /**
     * Updates the view after the credit card and settings information has been loaded
     * Either the select credit card spinner is displayed, or button to add a card if none have been saved yet
     */
    @Override
    protected void displayData()
    {
        loadingView.setVisibility(View.GONE);
        creditCardCard.setVisibility(View.VISIBLE);

        cardsSpinner.setAdapter(cardsAdapter);
        if (creditCardsAndSettings.getCards().size() > 0) {
            cardsSpinner.setVisibility(View.VISIBLE);

            if (selectedCardIndex > -1) {
                cardsAdapter.setSelectedIndex(selectedCardIndex);
                cardsSpinner.setSelection(selectedCardIndex, true);
            }
            cardsAdapter.notifyDataSetChanged();

            // The cvv is asked for only on stored cards, index below savedCardCount. New cards
            // carry their own code.
            if (creditCardsAndSettings.getRequireSecurityCode() &&
                        selectedCardIndex < savedCardCount) {
                cvvCard.setVisibility(View.VISIBLE);
                // If there is already a cvv saved from the RX Refill window then show that.
                if (!StringUtils.isNullOrEmpty(securityCode)) {
                    cvvInput.setText(securityCode);
                }
            } else {
                cvvCard.setVisibility(View.GONE);
            }
        } else {
            cardsSpinner.setVisibility(View.GONE);
            findViewById(R.id.wp_billpayment_addnewcardbutton).setVisibility(View.VISIBLE);
            // List the allowed credit card brands for the user to select from
            showCardBrandIcons();
        }

        setMakePaymentEnabled(canSubmitPayment());

        viewReady = true;
    }

    private void initCardsAdapter()
    {
        cardsAdapter = new CreditCardSpinnerAdapter(creditCardsAndSettings.getCards(), this);
        categories = creditCardsAndSettings.getBrands();

        // Set up the rest of the view with payment options after cards data has been loaded
        setupPaymentSection();
    }
    
    private void setMakePaymentEnabled(boolean enabled)
    {
        makePaymentButton.setPseudoEnabled(enabled);
    }

    /**
     * Shows/Hides the cvv text field and text if it is a card from the server or a newly entered one
     */
    private void updateCvvVisibility()
    {
        // The savedCardCount > 0 check keeps index 0 from counting as stored when no cards were
        // saved on the server. Showing the card also clears any cvv typed earlier, so every card
        // change needs a new entry.
        if (selectedCardIndex < savedCardCount &&
                creditCardsAndSettings.getRequireSecurityCode() &&
                savedCardCount > 0) {
            cvvCard.setVisibility(View.VISIBLE);
            cvvInput.setText("");
        } else {
            cvvCard.setVisibility(View.GONE);
        }
    }

    /**
     * Checks, without showing errors, whether all payment fields allow a payment to be submitted
     */
    private boolean canSubmitPayment()
    {
        if (!isAmountSelectionValid()) {
            return false;
        }
        if (!validateCardSelected(false)) {
            return false;
        }
        // isShown also considers ancestor visibility, so the cvv is only required while its card
        // is actually displayed.
        return !cvvCard.isShown() || validateCvv(false);
    }

    /**
     * @return true if a usable payment amount is selected or entered
     */
    private boolean isAmountSelectionValid()
    {
        if (paymentContext == BillingUtil.PaymentType.BILL_PAYMENT) {
            if (!isOtherAmount) {
                // When a preset amount is chosen, any selected item counts as valid, including a
                // zero amount due.
                return amountSpinner.getSelectedItem() != null;
            }
            // A free-entry amount must be positive. If it is over the limit it must also have been
            // confirmed.
            return parseEnteredAmount().compareTo(BigDecimal.ZERO) > 0 && (!isAmountExceedingDue() || amountConfirmed);
        }
        return true;
    }

    /**
     * Validates all payment fields for the appropriate workflow
     */
    private boolean validatePaymentInput()
    {
        // Non-bill payments skip amount validation because their amount is fixed by the copay or
        // refill.
        boolean valid = false;
        if (paymentContext == BillingUtil.PaymentType.BILL_PAYMENT) {
            if (validateAmountField(amountInput)) {
                valid = validateCardSelected(true);
                if (valid) {
                    if (creditCardsAndSettings.getRequireSecurityCode() && selectedCardIndex < savedCardCount) {
                        valid = validateCvv(true);
                    }
                }
            }
        } else {
            if (creditCardsAndSettings.getRequireSecurityCode()) {
                // CVV is required, but no card selected, show selection error msg
                if (validateCardSelected(true)) {
                    // CVV is required and stored card selected, check to see if cvv is valid
                    if (selectedCardIndex < savedCardCount) {
                        valid = validateCvv(true);
                    } else {
                        valid = true;
                    }
                }
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     *
     * @return An array of applicable payment amount options from the Bill
     */
    private List<PaymentAmount> buildAmountOptions()
    {
        List<PaymentAmount> amounts = new ArrayList<>();

        // First extract the available amounts from the bill
        BigDecimal amountDue = billSummary.getEffectiveAmount();
        // The amount due is always the first option, which the focus-loss reset falls back to.
        amounts.add(new PaymentAmount(getString(R.string.wp_billing_amountdueselectionlabel), amountDue));

        // The outstanding balance is offered only when it is positive and differs from the amount
        // due, so the same figure never appears twice.
        if (billSummary.hasPositiveAmount() && !billSummary.hasMatchingAmounts()) {
            BigDecimal outstandingBalance = billSummary.getAmount();
            amounts.add(new PaymentAmount(getString(R.string.wp_billing_outstandingbalancelabelsetencecase), outstandingBalance));
        }

        // Grab the statement balance if available
        Statement statement = billSummary.getRecentStatement();

        // Ensure the statement has a balance and it is below the bill's balance
        if (statement != null && statement.hasBalance() && billSummary.hasPositiveAmount()) {
            BigDecimal balance = statement.getBalance();
            // A statement balance is offered only when it is strictly less than the outstanding
            // balance.
            if (balance.compareTo(billSummary.getAmount()) < 0) {
                amounts.add(new PaymentAmount(getString(R.string.wp_billing_statementbalancelabel), balance));
            }
        }

        // Create the other amount option as the last object in the adapter
        amounts.add(new PaymentAmount(getString(R.string.wp_billing_otheramountlabel)));

        return amounts;
    }

    /**
     * Initializes the amount due input field
     */
    private void showOtherAmountField()
    {
        // Any change of entered amount needs a fresh over-limit confirmation.
        amountConfirmed = false; // A newly shown amount has not been confirmed yet
        amountInput.setVisibility(View.VISIBLE);
        // Allow editing by default
        amountInput.setText(CurrencyFormatter.format(parseEnteredAmount()));
        // Set the cursor to be at the end
        amountInput.setSelection(amountInput.getText().length());
        // Request focus for when the auto-hiding keyboard is displayed
        amountInput.requestFocus();
    }

    /**
     * @return The BigDecimal value of the entered value in the amount input
     */
    private BigDecimal parseEnteredAmount()
    {
        BigDecimal value;
        try {
            String amountText = amountInput.getText().toString().replaceAll("\\D", "");
            // Every non-digit, the decimal point included, is stripped and the result is read as
            // cents: "$12.34" gives 1234, scaled to 12.34. Typing "5" gives 0.05, so entry fills
            // from the right.
            value = new BigDecimal(amountText).scaleByPowerOfTen(-2);
        } catch (Exception e) {
            // Empty text after stripping (no digits at all) makes the BigDecimal constructor
            // throw, so an empty or symbol-only field reads as zero rather than failing.
            value = BigDecimal.ZERO;
        }
        return value;
    }

    private boolean validateCardSelected(boolean showError)
    {
        boolean cardSelectionGood = false;
        // The adapter count includes the add-card row, so a count above 1 means at least one real
        // card exists.
        if (cardsAdapter.getCount() > 1 && cardsSpinner != null && selectedCardIndex > -1) {
            cardSelectionGood = true;// Card selected
        } else {
            if (showError) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setMessage(getString(R.string.wp_billing_billpaymentnocreditcarderror));
                alertBuilder.setCancelable(false);
                alertBuilder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // NO-OP
                    }
                });
                alertBuilder.show();
            }
        }
        return cardSelectionGood;
    }

    /**
     * Validates an Amount field. Will ensure a valid amount value was entered, that it is greater than zero, and
     * will display whether or not the user wants to confirm a value higher than what is due (if applicable).
     *
     * @param amountField - The EditText view to validate
     * @return true if the amount is valid, false if not
     */
    private boolean validateAmountField(EditText amountField)
    {
        // Check amount is entered and is > 0
        if (isOtherAmount) {
            if (amountField.getText().toString().length() > 0) {
                try {
                    BigDecimal amount = parseEnteredAmount();
                    if (amount.compareTo(BigDecimal.ZERO) > 0) {

                        if (isAmountExceedingDue()) {

                            // The upper bound is only checked once the amount already exceeds what
                            // is due, so it never rejects an amount within the limit.
                            if (amount.compareTo(MAX_AMOUNT) > 0) {
                                amountField.setError(getString(R.string.wp_billing_billpaymentamounterrorupperbound,
                                        CurrencyFormatter.format(MAX_AMOUNT)));
                                return false;
                            }

                            // Returns true while the confirmation dialog is open. The click
                            // handler still blocks payment until amountConfirmed is set.
                            if (!amountConfirmed) {
                                showAmountErrorDialog();
                                // The user chooses whether to correct their payment amount or confirm it
                                return true;
                            }
                        }
                    } else {
                        amountField.setError(getString(R.string.wp_billing_billpaymentinvalidamounterror));
                        return false;
                    }
                } catch (NumberFormatException nfe) {
                    amountField.setError(getString(R.string.wp_billing_billpaymentinvalidamounterror));
                    return false;
                }
            } else {
                amountField.setError(getString(R.string.wp_billing_billpaymentnoamounterror));
                return false;
            }
        }

        // Valid amount
        return true;
    }

    private boolean validateCvv(boolean showError)
    {
        if (cvvInput.getText().toString().length() > 0) {
            // Any non-empty code is accepted; the length and digits are not checked here. The
            // typed value is kept in securityCode for a refill hand-back.
            securityCode = cvvInput.getText().toString();
            return true;
        } else {
            if (showError) {
                cvvInput.setError(getString(R.string.wp_billing_billpaymentnocvverror));
                ((ScrollView) findViewById(R.id.wp_billpayment_scrollview)).fullScroll(ScrollView.FOCUS_DOWN);
                cvvInput.requestFocus();
            }
            securityCode = "";
            return false;
        }
    }

    /**
     * Create an alert dialog to verify the payment selection.
     */
    private void showConfirmationDialog()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        switch (paymentContext) {
            case BILL_PAYMENT:
                if (!isOtherAmount) {
                    // A preset amount is read from the selected spinner item. The entered text is
                    // ignored in this case.
                    paymentAmount = ((PaymentAmount) amountSpinner.getSelectedItem()).getAmount();
                } else {
                    paymentAmount = parseEnteredAmount();
                    if (paymentAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        showWarning(R.string.wp_billing_billpaymentinvalidamounterror);
                        return;
                    }
                }
                break;
            case VISIT_PAYMENT:
                paymentAmount = appointment.getCopay().getAmount();
                break;
            default:
        }

        String amount = CurrencyFormatter.format(paymentAmount);
        // The spinner position maps directly to the card index. It is never the add-card row,
        // since choosing that row opens the add screen instead.
        selectedCard = cardsAdapter.getCard(cardsSpinner.getSelectedItemPosition());
        String cardInfo = getString(R.string.wp_billing_confirmpaymentpopupheader,
                amount,
                getString(BillingUtil.getCardBrandStringRes(selectedCard.getBrand().getIdString())),
                selectedCard.getLastFourDigits());

        alertBuilder.setMessage(cardInfo);
        alertBuilder.setCancelable(false);

        alertBuilder.setTitle(getString(R.string.wp_billing_confirmpaymentpopuptitle));

        // When the confirm button is selected
        alertBuilder.setPositiveButton(R.string.wp_billing_confirmpaymentpopupbtn, new AlertDialog.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int id)
            {
                // Disable the button so that it can't be selected while processing the request
                setMakePaymentEnabled(false);
                if (getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                // Set up the service task that sends the payment request
                ServiceTask<String> serviceTask = new ServiceTask<>(BillPaymentActivity.this,
                        getString(R.string.wp_billing_processingpayment),
                        new ServiceCallback<String>()
                        {
                            @Override
                            public void onSuccess(String response)
                            {
                                PaymentResponse paymentResponse =
                                        (PaymentResponse) XmlUtils.parseObject(response, "PaymentResponse", PaymentResponse.class);

                                // A decline is reported as a successful service call, so it is
                                // handled here rather than in onFailure.
                                if (paymentResponse.getResultCode() == PaymentResponse.ResultCode.Declined) {
                                    setMakePaymentEnabled(canSubmitPayment());
                                    showWarning(R.string.wp_billing_paymentdeclined);
                                } else {
                                    handlePaymentResponse(paymentResponse);
                                }
                            }

                            @Override
                            public void onFailure(ServiceResult errors)
                            {
                                setMakePaymentEnabled(canSubmitPayment());
                                handleServiceError(errors, true);
                            }
                        });
                String requestXml = buildPaymentRequest();
                serviceTask.setShowLoading(true);
                serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2012_Service);
                switch (paymentContext) {
                    case BILL_PAYMENT:
                        // Bill payments are posted with index -1, while copays use the local
                        // user's index.
                        serviceTask.post("billing/makebillpayment", requestXml, -1);
                        break;
                    default:
                        serviceTask.post("billing/makepayment", requestXml, Session.getLocalUserIndex());
                        break;

                }
            }
        });

        // When the cancel button is selected then close the dialog
        alertBuilder.setNegativeButton(R.string.wp_billing_confirmpaymentpopupcancel, new AlertDialog.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int id)
            {
                // no-op
            }
        });

        // Assign the builder to the modal dialog
        confirmDialog = alertBuilder.create();
    }

    /**
     * Builds the server request based upon the case of Bill Payment or Visit Payment
     * @return request string to be sent to the server for the nessecary payment type
     */
    public String buildPaymentRequest()
    {
        PaymentRequest request;
        BillPayment billPayment;
        CreditCard card = cardsAdapter.getCard(cardsSpinner.getSelectedItemPosition());

        String requestString = "";

        switch (paymentContext) {
            case BILL_PAYMENT:
                billPayment = new BillPayment();
                //Set the amount that is being paid.
                billPayment.setAmount(paymentAmount);
                //Use the entered security code for a stored card, and the card's own code for a new card.
                if (selectedCardIndex < savedCardCount) {
                    billPayment.setCvv(cvvInput.getText().toString());
                } else {
                    billPayment.setCvv(card.getSecurityCode());
                }
                //Set the billing account id.
                billPayment.setAccountId(billSummary.getAccount().getAccountId());
                //Set the payment workflow, based upon the bill type.
                switch (billSummary.getBillingAccountType()) {
                    case PB:
                        billPayment.setWorkflow(BillPayment.BillingWorkflow.ProfessionalBill);
                        break;
                    case HB:
                        billPayment.setWorkflow(BillPayment.BillingWorkflow.HospitalBill);
                        break;
                    case SBO:
                        billPayment.setWorkflow(BillPayment.BillingWorkflow.SBO);
                        break;
                }


                //Is it a stored card, or new card
                if (card.getCardId() == -1) {
                    billPayment.setCreditCard(card);
                    //If this is master is set to store the card, and they selected to store the card.
                    billPayment.setStoreCard(card.isStoreCard());
                } else {
                    billPayment.setCardId(card.getCardId());
                    //Set to false so we don't over-write the same card.
                    billPayment.setStoreCard(false);
                }


                requestString = billPayment.buildRequest();

                break;


            case VISIT_PAYMENT:
                request = new PaymentRequest();
                //Set the amount that is being paid.
                request.setAmount(appointment.getCopay().getAmount());
                //Set the appointment ContactID
                request.setAppointmentContactId(appointment.getAppointmentDate());
                request.setWorkflow(BillPayment.BillingWorkflow.Copay);

                //Is it a stored card, or new card
                if (card.getCardId() == -1) {
                    request.setCreditCard(card);
                    //If this is master is set to store the card, and they selected to store the card.
                    request.setStoreCard(card.isStoreCard());
                    request.setCvv(card.getSecurityCode());
                } else {
                    request.setCardId(card.getCardId());
                    //Set to false so we don't over-write the same card.
                    request.setStoreCard(false);

                    request.setCvv(cvvInput.getText().toString());

                }

                requestString = request.toRequestXml();

                break;
            default:

        }


        return requestString;
    }

    /**
     * Handles a payment that was not declined by starting the payment confirmation activity
     * and setting the result for the calling activity.
     */
    private void handlePaymentResponse(PaymentResponse response)
    {
        Intent i = new Intent(BillPaymentActivity.this, PaymentConfirmationActivity.class);
        i.putExtra("CreditCard", selectedCard);
        i.putExtra("ConfirmationDetails", response);

        // Send to the confirmation window the payment context to deal with that windows views accordingly.
        if (paymentContext == BillingUtil.PaymentType.BILL_PAYMENT) {
            i.putExtra("PaymentContext", BillingUtil.PaymentType.BILL_PAYMENT.ordinal());
            i.putExtra("SelectBill", billSummary);

            // Refresh account item
            AlertCache.getInstance().refreshAccount(this, Session.getCurrentPatientAccess());
        } else if (paymentContext == BillingUtil.PaymentType.VISIT_PAYMENT) {
            i.putExtra("PaymentContext", BillingUtil.PaymentType.VISIT_PAYMENT.ordinal());
            i.putExtra("SelectedAppt", appointment);
        }

        //Start the next activity
        startActivity(i);

        if (paymentContext == BillingUtil.PaymentType.VISIT_PAYMENT){
            Intent intent = new Intent();
            intent.putExtra("CopayPaymentMade",true);
            // Custom result codes 100 and 101 let the caller tell a copay payment from an account
            // payment.
            setResult(100,intent);
        }else if (paymentContext == BillingUtil.PaymentType.BILL_PAYMENT) {
            Intent intent = new Intent();
            intent.putExtra("AccountPaymentMade", true);
            setResult(101, intent);
        }else if (paymentContext == BillingUtil.PaymentType.RX_REFILL){
            Intent intent = new Intent();
            intent.putExtra("Success",1);
            setResult(Activity.RESULT_OK,intent);
        }

        //Finish this activity
        finish();
    }

    /**
     * Determine if the entered amount is greater than the amount due
     * @return true if the entered amount exceeds the allowed limit for a bill payment
     */
    private boolean isAmountExceedingDue()
    {
        // Only bill payments have the amount exceeding limitation
        if (paymentContext != BillingUtil.PaymentType.BILL_PAYMENT) {
            return false;
        }

        boolean amountExceedingDue = false;
        // The selected amount limit (payment plan amount due or balance)
        BigDecimal limitAmount;

        // Check if amount is over the amount due.
        if ((billSummary.getPaymentPlan() != null) &&
                billSummary.getPaymentPlan().getAmountDue()
                        .compareTo(billSummary.getAmount()) > 0) {
            // Create an error message for the user
            amountErrorMessage = getString(R.string.wp_billing_billpaymentamounterrorwithamountdue,
                    CurrencyFormatter.format(billSummary.getPaymentPlan().getAmountDue()));
            limitAmount = billSummary.getPaymentPlan().getAmountDue();


        } else {
            limitAmount = billSummary.getAmount();
            // Create an error message for the user
            if (limitAmount.compareTo(BigDecimal.ZERO) > 0) {
                amountErrorMessage = getString(R.string.wp_billing_billpaymentamounterrorwithoutstandingbalancevalue,
                        CurrencyFormatter.format(billSummary.getAmount()));
            } else {
                // Just give the simpler error message
                amountErrorMessage = getString(R.string.wp_billing_billpaymentamounterror);
            }
        }

        if (parseEnteredAmount().compareTo(limitAmount) > 0) {
            amountExceedingDue = true;
        }

        return amountExceedingDue;
    }

    /**
     * Display all of the applicable credit card brands
     */
    private void showCardBrandIcons()
    {
        for (Category category : categories) {
            // Brand ids with no icon map to 0. findViewById(0) finds no view, so those brands are
            // skipped.
            ImageView iv = findViewById(CardBrand.getView((int) category.getNumericId()));
            if (iv != null) {
                iv.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showAmountErrorDialog()
    {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(amountErrorMessage);
        alertBuilder.setTitle(R.string.wp_billing_billpaymentamounterrortitle);

        alertBuilder.setNegativeButton(R.string.wp_billing_billpaymentamountdeny, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int id)
            {
                // The User did not want to pay that high of an amount and will correct.
                amountConfirmed = false;
                amountInput.requestFocus();
                inputMethodManager.toggleSoftInput(android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT, 0);
            }
        });

        // The confirm label shows the formatted amount as it is at the moment the dialog is built.
        alertBuilder.setPositiveButton(getString(R.string.wp_billing_billpaymentamountconfirm, amountInput.getText().toString()),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id)
                    {
                        // The user confirms the amount they see as the amount they want to pay
                        amountConfirmed = true;
                        removeFocus(amountInput);
                    }
                }
        );
        alertBuilder.show();
    }

    /**
     * Enum used to pass in the proper view id to load the CardBrand icon when it should be displayed
     * for selection in the UI
     */
    public enum CardBrand
    {
        /**
         * These values must match the numeric brand ids the server sends, and getView maps them to
         * icon ids.
         */
        VISA(1),
        MASTERCARD(2),
        AMERICAN_EXPRESS(3),
        DISCOVER(4),
        DINNER_CLUB(5);

        private int value;

        CardBrand(int brandValue)
        {
            this.value = brandValue;
        }

        public static int getView(int brandValue)
        {
            switch (brandValue) {
                case 1:
                    return R.id.wp_allowedcardbrand_visa;
                case 2:
                    return R.id.wp_allowedcardbrand_mastercard;
                case 3:
                    return R.id.wp_allowedcardbrand_americanexpress;
                case 4:
                    return R.id.wp_allowedcardbrand_discover;
                case 5:
                    return R.id.wp_allowedcardbrand_dinersclub;
                default:
                    return 0;
            }
        }

        public int getValue()
        {
            return value;
        }
    }

    //region ServiceCalls

    private void fetchStoredCards()
    {
        //Set up the task
        ServiceTask<String> serviceTask = new ServiceTask<>(this, new ServiceCallback<String>()
        {
            @Override
            public void onSuccess(String response)
            {
                creditCardsAndSettings =
                        XmlUtils.parseObject(response, "StoredCardsAndSettingsResponse", CreditCardsAndSettings.class);

                ArrayList<CreditCard> cardsList = creditCardsAndSettings.getCards();
                // Only the cards returned by the server count as saved. The count is fixed here,
                // and cards added later land at or beyond it.
                savedCardCount = cardsList.size();
                if (cardsList.size() > 0) {
                    // Select the first stored card on the list
                    selectedCardIndex = 0;

                    if (creditCardsAndSettings.getRequireSecurityCode()) {
                        cvvCard.setVisibility(View.VISIBLE);
                    }
                }

                //Create the adapter with the data, and set the spinner
                initCardsAdapter();
                dataLoaded = true;
                displayData();
            }

            @Override
            public void onFailure(ServiceResult errors)
            {
                // Let the base activity handle the failure
                handleServiceError(errors, true);
            }
        });

        //If a proxy, then use the local user.
        serviceTask.setShowLoading(false);
        serviceTask.setService(ServiceTask.ServiceVersion.MyChart_2012_Service);
        // A proxy paying a bill posts with index -1. Other proxy contexts use the local user's
        // index.
        if (Session.isCurrentProxy()) {
            if (Session.isUserProxy() && paymentContext == BillingUtil.PaymentType.BILL_PAYMENT) {
                serviceTask.post("billing/storedcards", buildStoredCardsRequest(), -1);
            } else {
                //User is logged in as a proxy.
                serviceTask.post("billing/storedcards", buildStoredCardsRequest(), Session.getLocalUserIndex());
            }
        } else {
            serviceTask.post("billing/storedcards", buildStoredCardsRequest(), -1);
        }
    }

    private String buildStoredCardsRequest()
    {
        StringBuilder s = new StringBuilder();
        s.append(XmlUtils.openTagWithNamespace("StoredCardsAndSettingsRequest", ServiceTask.ServiceVersion.MyChart_2012_Service));

        switch (paymentContext) {
            case BILL_PAYMENT:
                s.append(XmlUtils.formatElement("BillingAccountID", billSummary.getAccount().getAccountId()));
                break;
            case VISIT_PAYMENT:
                s.append(XmlUtils.formatElement("AppointmentDAT", appointment.getAppointmentDate()));
                break;
            case RX_REFILL:
                s.append(XmlUtils.formatElement("PharmacyID", pharmacy.getId()));
                break;
            default:
                break;
        }

        // The workflow is sent as the ordinal of BillPayment.BillingWorkflow, so that enum's order
        // must match what the server expects.
        s.append(XmlUtils.formatElement("Workflow",Integer.toString(getBillTypeCode())));

        s.append("</StoredCardsAndSettingsRequest>");

        return s.toString();
    }

    private int getBillTypeCode()
    {
        // Stays 0, the first workflow ordinal, for an unmatched payment type or account type.
        int workflow = 0;

        switch (paymentContext) {
            case BILL_PAYMENT:
                switch (billSummary.getBillingAccountType()) {
                    case PB:
                        workflow = BillPayment.BillingWorkflow.ProfessionalBill.ordinal();
                        break;
                    case HB:
                        workflow = BillPayment.BillingWorkflow.HospitalBill.ordinal();
                        break;
                    case SBO:
                        workflow = BillPayment.BillingWorkflow.SBO.ordinal();
                        break;
                }
                break;
            case VISIT_PAYMENT:
                workflow = BillPayment.BillingWorkflow.Copay.ordinal();
                break;
            case RX_REFILL:
                workflow = BillPayment.BillingWorkflow.MedRefill.ordinal();
                break;
            default:
                break;
        }
        return workflow;
    }

    //endregion
}
