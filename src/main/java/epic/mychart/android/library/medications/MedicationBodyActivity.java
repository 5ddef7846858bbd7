/*
 * Shows the detail screen for one medication passed in the launching intent. onCreate reads the
 * medication and the refill flags, supplies a non-external OrganizationInfo when none is set, and
 * records an audit entry. setupViews finds the views and hands off to showMedication, which reads
 * the medication stored by onCreate. showMedication fills the origin, refill, pharmacy and status
 * sections in a fixed order, and the last step can hide the pharmacy section and append warning
 * cards. Tapping the refill button opens the refill list with this medication preselected.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.AuditEntry;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.SpringboardFeature;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.Date;

/**
 * The detail view for a medication.
 */
public class MedicationBodyActivity extends TitledMyChartActivity
{
    /**
     * Holds "approved on", "approved by" or "documented by" text, set by showApprovedDate or by
     * the patient-reported case in showMedicationStatus.
     */
    private TextView prescribedDateView;
    private ProviderImageView prescriberImage;
    /**
     * The medication shown on this screen, and the object handed to the refill list under
     * "SelectMedication". The show methods take a parameter of the same name, but setupViews
     * passes this field, so both refer to the same object.
     */
    private Medication medication;
    private LinearLayout warningsHolder;
    private TextView refillsView;
    /**
     * True only when the session allows refills and has the MEDSREFILL flag, and onCreate then
     * clears it for external medications when H2G is on. It limits whether bindActionText may show
     * an action and whether the refills frame is shown.
     */
    private boolean isRefillEnabled;
    /**
     * Comes from an intent extra. When true, the refill button is still shown but disabled, and
     * the flag is also passed on to bindActionText.
     */
    private boolean isAdmittedForRefill;
    /**
     * Chooses the community wording for the duplicate warning and, together with an external
     * origin, turns refills off.
     */
    private boolean isH2gEnabled;
    /**
     * Can be hidden by showPharmacy and again by showMedicationStatus. Nothing in this class makes
     * it visible again.
     */
    private View pharmacyLayout;
    /**
     * Pixel size shared by the call, directions and refill icons.
     */
    private int iconSize;
    /**
     * This view and externalDataIcon are visible only for medications whose OrganizationInfo is
     * external.
     */
    private TextView receivedFromView;
    private ImageView externalDataIcon;

    public static Intent createIntent(Context context, String fhirResourceId, int type)
    {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The extras and the "Medication" parcelable must be present. Every later step
        // dereferences medication without a null check, so a missing extra fails here or in
        // setupViews.
        medication = getIntent().getExtras().getParcelable("Medication");
        // Both the session permission and the MEDSREFILL flag are required. The value can still be
        // turned off below for external medications.
        isRefillEnabled = Session.allowsRxRefill() && Session.hasCurrentFlag("MEDSREFILL");
        // getBoolean returns false when the key is absent, so a caller that omits the extra gets
        // an enabled button.
        isAdmittedForRefill = getIntent().getExtras().getBoolean(".medications.MedicationBodyActivity#isAdmittedForMedRefill");
        isH2gEnabled = Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED);

        // A default info marked as not external lets the isExternal calls here, in showMedication
        // and in showRefillSection run without null checks. setExternal takes a string, so false
        // is passed as its text form.
        if(medication.getOrganizationInfo() == null)
        {
            OrganizationInfo info = new OrganizationInfo();
            info.setExternal(String.valueOf(false));
            medication.setOrganizationInfo(info);
        }

        //refills not allowed while in the community
        if(isH2gEnabled && medication.getOrganizationInfo().isExternal())
        {
            isRefillEnabled = false;
        }

        //Record the request to view medication details
        AuditEntry.AuditAction action = AuditEntry.AuditAction.Get;
        // One Get audit of the medication details is recorded each time onCreate runs, including
        // when the activity is recreated.
        AuditEntry entry = new AuditEntry(AuditEntry.AuditType.Medication, action, "medication details");
        CurrencyFormatter.recordAudit(entry);
        // getDimension returns a float in pixels, and the cast truncates it, so 24.75 becomes 24.
        iconSize = (int)getResources().getDimension(R.dimen.wp_textview_icon_size);
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_med_medication_body;
    }

    @Override
    protected void setupViews()
    {
        // Set the title.
        setTitle(SpringboardFeature.MEDICATIONS_LIST.getName(this));

        // Set the background color for this activity.
        View pageContainer = findViewById(R.id.wp_medicationbody_container);
        pageContainer.setBackgroundColor(Session.getServerSenaryColor());
        // Warning cards built by createWarningView are appended here by showMedicationStatus.
        warningsHolder = (LinearLayout)findViewById(R.id.wp_medicationbody_warningsholder);

        prescribedDateView = (TextView)findViewById(R.id.wp_medicationbody_prescribeddate);
        prescriberImage = (ProviderImageView)findViewById(R.id.wp_medicationbody_prescriberimage);

        refillsView = (TextView)findViewById(R.id.wp_medicationbody_refills);
        pharmacyLayout = findViewById(R.id.wp_medicationbody_pharmacylayout);
        receivedFromView = (TextView)findViewById(R.id.wp_medication_received_from);
        externalDataIcon = (ImageView) findViewById(R.id.wp_external_data_icon);

        // Show the data for this medication.
        showMedication(medication);
    }

    /**
     * Nothing is fetched here. The medication comes from the intent in onCreate, so these
     * load and state hooks do no work.
     */
    @Override
    protected boolean isLoadingData()
    {
        return false;
    }

    @Override
    protected boolean isDataLoaded()
    {
        return false;
    }

    @Override
    public void displayData()
    {
    }

    @Override
    protected void loadData()
    {

    }

    @Override
    protected void saveState(Bundle bundle)
    {
    }

    @Override
    protected void restoreState(Bundle bundle)
    {
    }

    @Override
    protected Object getRetainedData()
    {
        return null;
    }

    @Override
    protected boolean restoreRetainedData(Object data)
    {
        return false;
    }

    /**
     * Show the specified medication.
     *
     * @param medication The medication.
     */
    private void showMedication(Medication medication)
    {
        // Show the product name (and double check the text color).
        TextView productNameView = (TextView)findViewById(R.id.wp_medicationbody_productname);
        String productName = MedicationDisplay.getDisplayName(medication, this);
        productNameView.setText(productName);
        productNameView.setTextColor(Session.getServerTertiaryColor());

        // Show the common name if present; otherwise hide it.
        String commonName = MedicationDisplay.getSubtext(medication, this);
        TextView commonNameView = (TextView)findViewById(R.id.wp_medicationbody_commonname);
        // A null or empty subtext removes the view with GONE, so no blank line takes up space.
        if (!StringUtils.isNullOrEmpty(commonName))
        {
            commonNameView.setText(commonName);
        }
        else
        {
            commonNameView.setVisibility(View.GONE);
        }

        // Show the prescription number.
        TextView prescriptionNumberView = (TextView)findViewById(R.id.wp_medicationbody_prescriptionnumber);
        CurrencyFormatter.setLabeledText(prescriptionNumberView,
                medication.getPrescriptionNumber(),
                getString(R.string.wp_medicationbody_rxlabel, medication.getPrescriptionNumber()));

        // onCreate already guaranteed this OrganizationInfo is non-null. Keep the order of
        // the calls below, because showMedicationStatus runs last and can hide views that
        // showPharmacy made visible.
        showReceivedFrom(this.medication.getOrganizationInfo());
        // Show the refills section.
        showRefillSection(medication);

        // Show the pharmacy.
        showPharmacy(medication);

        // Show approved date and prescriber
        showMedicationStatus(medication);
    }

    /**
     * Shows the text information about this medication's place of origin.
     *
     * @param organizationInfo The OrganizationInfo with details of origin of this medication
     */
    private void showReceivedFrom(OrganizationInfo organizationInfo)
    {
        // onCreate always supplies an OrganizationInfo, but with null this returns and leaves both
        // views as they are.
        if (organizationInfo == null)
        {
            return;
        }
        // Both branches set visibility explicitly, so the result does not depend on the starting
        // state of the views.
        if (organizationInfo.isExternal())
        {
            receivedFromView.setText(organizationInfo.getOrganizationName());
            receivedFromView.setVisibility(View.VISIBLE);
            externalDataIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            receivedFromView.setVisibility(View.GONE);
            externalDataIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the prescribed date and prescriber for this medication.
     *
     * @param approvedOn The Date on which this medication was approved.
     */
    private void showApprovedDate(Date approvedOn)
    {
        // With a date, the long-styled date and the prescriber name both go into approved_on_date.
        // Without one, only the name goes into approved_by. Either way the prescriber image is
        // refreshed afterwards.
        if (approvedOn != null)
        {
            prescribedDateView.setText(getString(R.string.wp_medicationbody_approved_on_date, DateUtil.formatStyled(this, approvedOn, DateUtil.DateStyle.LONG), medication.getPrescriberName()));
        }
        else
        {
            prescribedDateView.setText(getString(R.string.wp_medicationbody_approved_by, medication.getPrescriberName()));
        }
        showPrescriber(prescriberImage);
    }

    /**
     * Called when the user clicks one of the "Refill" buttons.
     *
     * @param view The refill button.
     */
    public void onRefillButtonClick(View view)
    {
        // Animate the whole row.
        ViewUtil.animateHighlight(view);

        applyPatientInfo();
    }

    /**
     * Shows the refills section.
     *
     * @param medication The medication.
     */
    private void showRefillSection(Medication medication)
    {
        View refillsContainer = findViewById(R.id.wp_medicationbody_refilltextcontainer);

        TextView subtextView = (TextView)findViewById(R.id.wp_medicationbody_refills_subtext);

        // The refill text counts as present only when it is neither null nor empty.
        String refillText = MedicationDisplay.getRefillText(medication, this);
        boolean hasRefillText = !StringUtils.isNullOrEmpty(refillText);

        // An action may be bound only when there is no refill text and refills are enabled. The
        // boolean result is taken as whether refillsView now has refill content.
        boolean hasRefills = MedicationDisplay.bindActionText(refillsView, medication, !hasRefillText && isRefillEnabled, this, isAdmittedForRefill);

        // Refill text always keeps the section visible, because hasRefills is forced to true. If
        // bindActionText already filled refillsView, the text goes to the subtext line. Otherwise
        // it takes refillsView itself. For example, with nothing bound and a refill requested with
        // a non-null request, refillsView shows the text in the notification colour.
        if(hasRefillText)
        {
            if(hasRefills)
            {
                subtextView.setVisibility(View.VISIBLE);
                subtextView.setText(refillText);
            }
            else
            {
                refillsView.setText(refillText);
                if(MedicationDisplay.shouldHighlightRefillText(medication) || (medication.isRefillRequested() && medication.getRefillRequest() != null))
                {
                    refillsView.setTextColor(UiCompat.getColorFromContext(this, R.color.wp_notification));
                }
                else
                {
                    refillsView.setTextColor(UiCompat.getColorFromContext(this, R.color.wp_refilltextcolor));
                }
            }

            hasRefills = true;
        }

        // Determine whether to show the refill section.
        if (hasRefills)
        {
            View refillsFrame = findViewById(R.id.wp_medicationbody_refillsframe);
            TextView refillButtonText = (TextView)findViewById(R.id.wp_medicationbody_refillbutton_text);
            refillButtonText.setTextColor(Session.getServerAccentColor());
            // If medication refills are disabled, then hide the refills frame.
            if (!this.isRefillEnabled || this.medication.getOrganizationInfo().isExternal())
            {
                refillsFrame.setVisibility(View.GONE);
            }
            else
            {
                // A null PatientAccess is treated as not being a proxy.
                PatientAccess patientAccess = Session.getCurrentPatientAccess();
                if ((patientAccess != null && patientAccess.isProxy()) || isAdmittedForRefill || !medication.isRefillable())
                {
                    refillButtonText.setText(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.RxRefillButtonTextDisabled));
                    ViewUtil.setIconDrawable(this, refillButtonText, R.drawable.wp_icon_refresh_alt, iconSize, UiCompat.getColorFromContext(this, R.color.wp_text_disabled));
                    refillsFrame.setEnabled(false);
                    refillButtonText.setEnabled(false);
                }
                else
                {
                    refillButtonText.setText(BrandingStrings.getString(this, BrandingStrings.BrandingStringType.RxRefillButtonTextEnabled));
                    ViewUtil.setIconDrawable(this, refillButtonText, R.drawable.wp_icon_refresh_alt, iconSize, Session.getServerAccentColor());
                    refillsFrame.setEnabled(true);
                    refillButtonText.setEnabled(true);
                }
            }
        }
        else
        {
            // Hidden only when there is no refill text and bindActionText reported nothing.
            refillsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the refill list with this medication selected.
     */
    private void applyPatientInfo()
    {
        // Start the MedRefillListActivity.
        Intent intent = new Intent(this, MedRefillListActivity.class);

        // Pass some stuff along.
        intent.putExtra("SelectMedication", medication);

        startActivity(intent);
    }

    /**
     * Show the prescriber name and image.
     *
     * @param prescriberItemImage The prescriber image.
     **/
    private void showPrescriber(ProviderImageView prescriberItemImage)
    {
        // When the medication cannot supply an image, the view is removed with GONE. Otherwise
        // loadImage also receives the prescriber name.
        if(ProviderImageView.canLoadImage(medication))
        {
            //show a prescriber image
            prescriberItemImage.setVisibility(View.VISIBLE);
            prescriberItemImage.loadImage(medication, medication.getPrescriberName());
        }
        else
        {
            prescriberItemImage.setVisibility(View.GONE);
        }
    }

    /**
     * Show the specified pharmacy information.
     *
     * @param medication The medication to display its pharmacy.
     */
    private void showPharmacy(Medication medication)
    {
        // A pharmacy that is null hides the whole pharmacy layout.
        Pharmacy pharmacy = medication.getPharmacy();
        if(pharmacy != null)
        {
            // Show the pharmacy name (or hide it if there isn't one).
            TextView pharmacyNameView = (TextView)findViewById(R.id.wp_medicationbody_pharmacyname);
            CurrencyFormatter.setTextOrHide(pharmacyNameView, pharmacy.getName());
            //Pharmacy Call button/text link
            final TextView pharmacyPhoneView = (TextView)findViewById(R.id.wp_medicationbody_pharmacyphone);
            final View pharmacyPhoneButton = findViewById(R.id.wp_medicationbody_pharmacycallbutton);

            TextView pharmacyCallTextView = (TextView)pharmacyPhoneButton.findViewById(R.id.wp_medicationbody_pharmacycalltext);
            // The same number is captured for both the text link and the call button, so both dial
            // it. A null or empty phone removes both.
            final String phone = pharmacy.getPhone();
            if(!StringUtils.isNullOrEmpty(phone))
            {
                ViewUtil.setIconDrawable(this, pharmacyCallTextView, R.drawable.wp_icon_call, iconSize, Session.getServerAccentColor());
                pharmacyPhoneView.setText(phone);
                pharmacyPhoneView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ViewUtil.animateHighlight(v);
                        CurrencyFormatter.dialPhone(MedicationBodyActivity.this, phone);
                    }
                });
                pharmacyPhoneButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ViewUtil.animateHighlight(v);
                        CurrencyFormatter.dialPhone(MedicationBodyActivity.this, phone);
                    }
                });
            }
            else
            {
                pharmacyPhoneView.setVisibility(View.GONE);
                pharmacyPhoneButton.setVisibility(View.GONE);
            }

            //Pharmacy Address Directions button/text link
            final TextView pharmacyDirectionView = (TextView)findViewById(R.id.wp_medicationBody_pharmacydirection);
            final View pharmacyDirectionButton = findViewById(R.id.wp_medicationbody_pharmacydirectionbutton);
            TextView pharmacyDirectionTextView = (TextView)pharmacyDirectionButton.findViewById(R.id.wp_medicationbody_pharmacydirectiontext);
            // The displayed address has its carriage returns removed. The map listeners call
            // pharmacy.getAddress() again and pass the unmodified string.
            final String address = pharmacy.getAddress();
            if(!StringUtils.isNullOrEmpty(address))
            {
                ViewUtil.setIconDrawable(this, pharmacyDirectionTextView, R.drawable.wp_icon_directions, iconSize, Session.getServerAccentColor());
                pharmacyDirectionView.setText(TextHelper.removeCarriageReturns(address));
                pharmacyDirectionView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ViewUtil.animateHighlight(v);
                        CurrencyFormatter.openMap(MedicationBodyActivity.this, pharmacy.getAddress(), "for pharmacy", v);
                    }
                });
                pharmacyDirectionButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ViewUtil.animateHighlight(v);
                        CurrencyFormatter.openMap(MedicationBodyActivity.this, pharmacy.getAddress(), "for pharmacy", v);
                    }
                });
            }
            else
            {
                pharmacyDirectionView.setVisibility(View.GONE);
                pharmacyDirectionButton.setVisibility(View.GONE);
            }

            // Hide the pharmacy section if they don't have a pharmacy on file.
            if (StringUtils.isNullOrEmpty(pharmacy.getName()) && pharmacyDirectionView.getVisibility() == View.GONE && pharmacyPhoneView.getVisibility() == View.GONE)
            {
                pharmacyLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            pharmacyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the status information of this medication
     *
     * @param medication The medication to display status information for
     */
    private void showMedicationStatus(Medication medication)
    {
        LayoutInflater inflater = getLayoutInflater();
        View instructionsCard = findViewById(R.id.wp_medicationbody_instructionscard);
        View priorAuthHelp = findViewById(R.id.wp_medicationbody_priorauthhelp);

        // Hide the pharmacy section and add a warning if the medication is pending update
        if (medication.hasPendingUpdate())
        {
            pharmacyLayout.setVisibility(View.GONE);
            instructionsCard.setVisibility(View.GONE);

            // Hide Approved On and Prescribed By sections
            findViewById(R.id.wp_medicationbody_prescribercard).setVisibility(View.GONE);

            // Show pending update warning
            View pendUpdateWarningView = createWarningView(inflater, getString(R.string.wp_medicationbody_pendUpdateWarning), getString(R.string.wp_medicationbody_pendUpdateHelp));
            warningsHolder.addView(pendUpdateWarningView);
        }
        else
        {
            // Pharmacy hidden, future warning shown if start date exists and is after now
            if (!medication.hasStarted() && medication.getStartDate() != null && medication.getStartDate().after(new Date()))
            {
                pharmacyLayout.setVisibility(View.GONE);
                View futureWarningView = createWarningView(inflater, getString(R.string.wp_medicationbody_futureStartDateWarning, DateUtil.formatStyled(this, medication.getStartDate(), DateUtil.DateStyle.LONG)), null);
                warningsHolder.addView(futureWarningView);
            }

            // Show the instructions.
            TextView instructionsView = (TextView)findViewById(R.id.wp_medicationbody_instructions);
            // The instructions card is looked up by id again here, although instructionsCard
            // already refers to it.
            CurrencyFormatter.setInstructionsText(findViewById(R.id.wp_medicationbody_instructionscard), instructionsView, MedicationDisplay.getInstructions(medication, this));
            // This only ever sets the help visible. Otherwise it keeps whatever visibility it
            // already had.
            if (medication.needsPriorAuthorization())
            {
                priorAuthHelp.setVisibility(View.VISIBLE);
            }

            // A missing approved date stays null, and showApprovedDate turns that into the
            // name-only text.
            Date approvedOn = null;
            if (medication.getApprovedDate() != null)
            {
                approvedOn = medication.getApprovedDate();
            }

            // Show prescriber information
            if (medication.getReportSource() != null)
            {
                // Patient-reported medications say "documented by" and show no approved date. Any
                // other source, or no source at all, goes through showApprovedDate.
                switch (medication.getReportSource())
                {
                    case kWPMedReportedPatient:
                        prescribedDateView.setText(getString(R.string.wp_medicationbody_documented_by, medication.getPrescriberName()));
                        showPrescriber(prescriberImage);
                        break;
                    default:
                        showApprovedDate(approvedOn);
                        break;
                }
            }
            else
            {
                showApprovedDate(approvedOn);
            }
        }

        // Show warning for possible duplicate
        if (medication.isPossibleDuplicate())
        {
            View duplicateWarningView = createWarningView(inflater, getString(isH2gEnabled? R.string.wp_medicationbody_community_possibleduplicate_warning: R.string.wp_medicationbody_possibleduplicate_warning), getString(R.string.wp_medicationbody_possibleduplicate_explanation));
            warningsHolder.addView(duplicateWarningView);
        }
    }

    /**
     * Creates a warning for the medication
     *
     * @param inflater The inflater to inflate the warning from
     * @param warning The warning to be displayed
     * @param helpText The help text that should pop up on click
     *
     * @return The inflated warning
     */
    private View createWarningView(LayoutInflater inflater, String warning, final String helpText)
    {
        // The view is inflated against warningsHolder so it takes that parent's layout params, but
        // with attachToRoot false, so the caller adds it.
        CardView warningCard = (CardView) inflater.inflate(R.layout.wp_med_body_warnings, warningsHolder, false);
        TextView warningText = warningCard.findViewById(R.id.wp_medicationbody_warningtext);
        // With help text, the warning is followed by two spaces and the help icon replaces the
        // last one. For example, "Warning" becomes "Warning  " of length 9, and the span covers
        // index 8 to 9. Tapping the card shows the help text in a dialog.
        if (!StringUtils.isNullOrEmpty(helpText))
        {
            SpannableStringBuilder b = new SpannableStringBuilder();
            Drawable helpDrawable = UiCompat.getDrawableCompat(this, R.drawable.wp_icon_help);
            int smallHelpIconSize = getResources().getDimensionPixelSize(R.dimen.wp_general_row_icon_small_size);
            // ImageSpan draws the drawable at its bounds, so a square of the small row icon size
            // is set before tinting.
            helpDrawable.setBounds(0, 0, smallHelpIconSize, smallHelpIconSize);
            ViewUtil.tintDrawableColor(helpDrawable, UiCompat.getColorFromContext(this, R.color.wp_text_tertiary));
            ImageSpan helpIcon = new ImageSpan(helpDrawable, DynamicDrawableSpan.ALIGN_BASELINE);
            b.append(warning);
            b.append("  ");
            b.setSpan(helpIcon, b.length() - 1, b.length(), 0);
            warningText.setText(b);

            warningCard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    DialogHelper.showMessage(MedicationBodyActivity.this, helpText);
                }
            });
        }
        else
        {
            // Without help text the card gets plain text and no click handler.
            warningText.setText(warning);
        }

        return warningCard;
    }


}
