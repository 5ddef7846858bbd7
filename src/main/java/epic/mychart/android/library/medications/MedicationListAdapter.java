/*
 * Binds each medication in the list to a medication card, showing its display name, subtext,
 * refill line, warnings and instructions, with most text chosen by MedicationDisplay.
 * bindViewHolder decides, for each medication, whether the refill line comes from the refill
 * action text or from the refill count. It also decides whether a warning block replaces the plain
 * instructions. createViewHolder looks up the card's views and styles the refill button. The proxy
 * state is read from the Session once at construction and reused for every row, and tapping the
 * refill button stores the whole list in the Session before opening the refill screen.
 */
package epic.mychart.android.library.medications;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.BaseViewHolderAdapter;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.Date;
import java.util.List;

/**
 * A {@link BaseViewHolderAdapter} which displays the contents of a list of medications.
 */
class MedicationListAdapter extends BaseViewHolderAdapter<Medication> {

    /**
     * Kept so the click handler can hand the full list to the Session, not just the tapped
     * medication.
     */
    private List<Medication> medications;
    private final boolean readOnly;
    /**
     * Set only in the constructor, so a change of patient access after the adapter is built is not
     * seen by rows bound later.
     */
    private PatientAccess patientAccess;
    /**
     * Together with readOnly, the proxy state and isRefillable, decides whether the refill button
     * is shown.
     */
    private final boolean refillEnabled;

    /**
     * Constructs a MedicationListAdapter.
     *
     * @param medications           The list of medications to be displayed.
     * @param refillEnabled         A boolean flag indicating whether or not medication refill is enabled.
     * @param readOnly              Whether or not the medication is read-only
     */
    MedicationListAdapter(Context context, List<Medication> medications, boolean refillEnabled, boolean readOnly) {
        super(context, R.layout.wp_med_card, medications);
        this.refillEnabled = refillEnabled;
        this.medications = medications;
        this.patientAccess = Session.getCurrentPatientAccess();
        this.readOnly = readOnly;
    }

    @Override
    protected void bindViewHolder(int position, final Medication medication, Object viewHolder, final Context context) {
        MedicationViewHolder holder = (MedicationViewHolder)viewHolder;
        // The listener is replaced on every bind, so a recycled card always opens the refill
        // screen for the medication it currently shows.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list goes into the Session before the activity starts, and the tapped
                // medication travels as the SelectMedication extra.
                Session.setMedications(medications);
                Intent intent = new Intent(context,MedRefillListActivity.class);
                intent.putExtra("SelectMedication", medication);
                context.startActivity(intent);
            }
        });

        // Set the primary medication text
        holder.nameText.setText(MedicationDisplay.getDisplayName(medication, context));

        // True only when the medication is not a pending entry and its start date is later than
        // now; a start date of tomorrow sets it, while a null start date leaves it false.
        boolean isActiveOrder = false;
        final boolean isPendingEntry = medication.isPendingEntry();
        if (!isPendingEntry && medication.getStartDate() != null) {
            Date futureStartDate = medication.getStartDate();
            isActiveOrder = futureStartDate.after(new Date());
        }

        // An empty subtext hides the dosage line rather than leaving a blank gap.
        String subtext = MedicationDisplay.getSubtext(medication, this.context);
        if(!TextHelper.isNullOrEmpty(subtext)) {
            holder.dosageText.setText(subtext);
            holder.dosageText.setVisibility(View.VISIBLE);
        } else{
            holder.dosageText.setVisibility(View.GONE);
        }
        /*
        * If it is a proxy patient, refill text, if any, will be displayed as normal text.
        * if readOnly mode, we need to show Refill text and set the refill color to the secondary text color
        * */
        if ((patientAccess != null && patientAccess.isProxy()) || readOnly || !MedicationDisplay.bindActionText(holder.refillText, medication, false, context, readOnly)) {
            // Reached when the viewer is a proxy, the list is read-only, or bindActionText
            // produced no text. Because || short-circuits, bindActionText runs only for non-proxy,
            // non-read-only rows, so readOnly is always false when it is passed there.
            String refillText = MedicationDisplay.getRefillText(medication,this.context);
            if(!TextHelper.isNullOrEmpty(refillText)){
                holder.refillText.setText(refillText);
                // Proxy and read-only rows copy the dosage line's current color so the refill line
                // reads as plain text. Otherwise zero refills, or an expired prescription with a
                // date, get the notification color, the same test as
                // MedicationDisplay.shouldHighlightRefillText.
                if ((patientAccess != null && patientAccess.isProxy()) || readOnly) {
                    holder.refillText.setTextColor(holder.dosageText.getCurrentTextColor());
                } else if (MedicationDisplay.hasZeroRefills(medication) || (medication.isExpired() && medication.getExpirationDate() != null)) {
                    holder.refillText.setTextColor(UiCompat.getColorFromContext(this.context, R.color.wp_notification));
                } else {
                    holder.refillText.setTextColor(UiCompat.getColorFromContext(this.context, R.color.wp_refilltextcolor));
                }
                holder.refillText.setVisibility(View.VISIBLE);
            }
            else{
                holder.refillText.setVisibility(View.GONE);
            }
        } else {
            // bindActionText has already set the text and its color, so only visibility is left to
            // set.
            holder.refillText.setVisibility(View.VISIBLE);
        }

        // Reset on each bind so a recycled card does not keep instruction text from an earlier
        // medication.
        holder.instructionText.setVisibility(View.GONE);
        // Priority runs pending update, then future start, then possible duplicate alone. In the
        // first two cases a duplicate warning is appended after a blank line.
        if (medication.hasPendingUpdate() || isActiveOrder || medication.isPossibleDuplicate()) {
            StringBuilder subtextBuilder = new StringBuilder();
            String instruction;

            holder.infoIcon.setImageResource(R.drawable.wp_icon_warning);
            holder.infoIcon.setVisibility(View.VISIBLE);
            // A duplicate-only row gets an empty description, because getStatusDescription covers
            // only the pending and future-start cases.
            holder.infoIcon.setContentDescription(getStatusDescription(isActiveOrder, medication.hasPendingUpdate(), medication.getStartDate()));
            holder.instructionText.setVisibility(View.VISIBLE);

            // Rows with a pending update or future start hide the refill button whatever the
            // refill settings are.
            if (medication.hasPendingUpdate()) {
                //There is a pending edit for this medication
                holder.actionButton.setVisibility(View.GONE);
                subtextBuilder.append(context.getString(R.string.wp_medicationbody_pendUpdateWarning));
                if (medication.isPossibleDuplicate()) {
                    subtextBuilder.append("\n\n").append(context.getString(R.string.wp_medicationbody_possibleduplicate_warning));
                }
            } else if (isActiveOrder) {
                //This medication has a future start date
                holder.actionButton.setVisibility(View.GONE);
                subtextBuilder.append(context.getString(R.string.wp_medicationbody_futureStartDateWarning,
                        DateUtil.formatStyled(context, medication.getStartDate(), DateUtil.DateStyle.LONG)));
                if (medication.isPossibleDuplicate()) {
                    subtextBuilder.append("\n\n").append(context.getString(R.string.wp_medicationbody_possibleduplicate_warning));
                }
            } else if (medication.isPossibleDuplicate()) {
                //There is a possible duplicate for this medication
                subtextBuilder.append(context.getString(R.string.wp_medicationbody_possibleduplicate_warning));
                // Only the duplicate-only case appends the instructions after this blank line. The
                // trim below drops the trailing break when there are no instructions.
                subtextBuilder.append("\n\n");

                // Show the refill button only if refills are enabled, the medication can be refilled,
                // and the user is neither a proxy nor in read-only mode
                if(refillEnabled && medication.isRefillable() && (patientAccess == null || !patientAccess.isProxy()) && !readOnly) {
                    holder.actionButton.setVisibility(View.VISIBLE);
                } else {
                    holder.actionButton.setVisibility(View.GONE);
                }

                instruction = MedicationDisplay.getInstructions(medication, this.getContext());
                if (!TextHelper.isNullOrEmpty(instruction)) {
                    subtextBuilder.append(instruction);
                }
            }

            holder.instructionText.setText(subtextBuilder.toString().trim());
        } else {
            // With no warning, the instructions are set through CurrencyFormatter and the warning
            // icon is hidden.
            String instruction = MedicationDisplay.getInstructions(medication, this.getContext());
            CurrencyFormatter.setText(holder.instructionText, instruction);
            holder.infoIcon.setVisibility(View.GONE);
            // Show the refill button only if refills are enabled, the medication can be refilled,
            // and the user is neither a proxy nor in read-only mode
            if(refillEnabled && medication.isRefillable() && (patientAccess == null || !patientAccess.isProxy()) && !readOnly) {
                holder.actionButton.setVisibility(View.VISIBLE);
            } else {
                holder.actionButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected Object createViewHolder(View standardView) {
        // A holder already stored as the view's tag is reused, and the lookups and button styling
        // below run only when there is none. This method does not store the tag itself.
        MedicationViewHolder holder = (MedicationViewHolder)standardView.getTag();
        if(holder == null) {
            holder = new MedicationViewHolder();
            holder.infoIcon = (ImageView)standardView.findViewById(R.id.wp_medicationitem_infoicon);
            holder.nameText = (TextView)standardView.findViewById(R.id.wp_medicationitem_mednametext);
            holder.dosageText = (TextView)standardView.findViewById(R.id.wp_medicationitem_meddosagetext);
            holder.refillText = (TextView)standardView.findViewById(R.id.wp_medicationitem_medrefilltext);
            holder.instructionText = (TextView)standardView.findViewById(R.id.wp_medicationitem_instructiontext);
            holder.actionButton = standardView.findViewById(R.id.wp_medicationitem_button);
            //Sets the button's text color to the accent color and tints the button icon.
            TextView buttonText = (TextView)holder.actionButton.findViewById(R.id.wp_medicationitem_buttontext);
            // The button label takes the server accent color and branded text, and its icon
            // drawable is tinted with the brand.
            buttonText.setTextColor(Session.getServerAccentColor());
            buttonText.setText(BrandingStrings.getString(buttonText.getContext(),
                    BrandingStrings.BrandingStringType.RxRefillButtonDescriptionSingle));
            ImageView icon = (ImageView) holder.actionButton.findViewById(R.id.wp_medicationitem_buttonicon);
            ViewUtil.tintDrawableWithBrand(icon.getDrawable());
        }
        return holder;
    }

    /**
     * Pending wins over future start; with neither, the empty string is returned.
     */
    private String getStatusDescription(boolean isFutureStartDate, boolean isPending, Date futureStartDate)
    {
        String statusString = "";

        if(isPending)
        {
            statusString = context.getString(R.string.wp_medications_pendinghhupatecondesc);
        }
        else if(isFutureStartDate)
        {
            statusString = context.getString(R.string.wp_medications_futurestartdatecondesc, DateUtil.formatStyled(context, futureStartDate, DateUtil.DateStyle.LONG));
        }

        return statusString;
    }

    /**
     * A view holder which holds references to views within the standard medication card.
     */
    private class MedicationViewHolder {
        ImageView infoIcon;
        TextView nameText;
        TextView dosageText;
        TextView instructionText;
        TextView refillText;
        View actionButton;
    }
}
