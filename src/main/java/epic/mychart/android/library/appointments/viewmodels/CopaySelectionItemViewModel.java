/*
 * Turns an appointment's copay data into the text and button of one action row, and reports a tap
 * to a listener together with the payment route to use. A plain appointment goes through
 * loadAppointmentWithMode, which picks the paid, authorized or unpaid branch. An appointment with
 * component appointments goes through loadCompositeAppointment, which totals the actionable
 * components with CopaySummary and either delegates to the single one or shows combined amounts.
 * Static checks decide visibility from session feature flags, e-check-in state and the amounts.
 * notifyListener repeats the composite or single decision, then either reports a selection or asks
 * for the composite dialog.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Copay;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.billing.BillingUtil;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.shared.picker.IconLabel;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CopaySelectionItemViewModel extends ActionButtonViewModel implements FutureDetailItemViewModel {

    /**
     * getPaymentMode picks MOBILE_OPTIMIZED when the external billing page feature and
     * mobile-optimized web are both on. Otherwise it picks CONFIRM_NATIVE when the copay asks the
     * patient, and NATIVE when it does not.
     */
    public enum PaymentMode {
        MOBILE_OPTIMIZED,
        CONFIRM_NATIVE,
        NATIVE
    }
    /**
     * The appointment loaded last, read by notifyListener. In the single-component composite case
     * this ends up as the component, not the parent.
     */
    private Appointment appointment;
    /**
     * Stays null unless setListener receives a CopaySelectionListener; while null, notifyListener
     * does nothing.
     */
    private CopaySelectionListener listener;

    public CopaySelectionItemViewModel() {
        super();
    }

    public CopaySelectionItemViewModel(Appointment a) {
        loadAppointmentWithMode(a, TitleMode.VISIT_TITLE);
    }

    @Override
    public void setListener(Object listener) {
        // Objects of any other type are ignored and the previous listener is kept.
        if (listener instanceof CopaySelectionListener) {
            this.listener = (CopaySelectionListener)listener;
        }
    }

    @Override
    public void bind(AppointmentHolder a) {
        // Composite appointments go to the summary path. Plain ones use VISIT_AGNOSTIC, so only
        // the amounts are shown with no visit title.
        if (a.appointment.hasComponentAppointments()) {
            loadCompositeAppointment(a.appointment);
        }
        else {
            loadAppointmentWithMode(a.appointment, TitleMode.VISIT_AGNOSTIC);
        }
    }

    public void loadCompositeAppointment(Appointment a) {
        // Stored before the visibility check, so the field holds the composite even when the row
        // shows nothing.
        appointment = a;
        // Reset live data.
        reset();
        // These calls run before the early return, so a hidden row is still left reset and not
        // loading.
        finishLoading();

        if (!hasPayableCopay(a)) {
            // Do not show anything.
            return;
        }

        // Summarize Copay info
        CopaySummary copaySummary = new CopaySummary(a);
        // With exactly one actionable component, loadAppointmentWithMode replaces appointment with
        // that component. A later tap then takes notifyListener's single-appointment path.
        if (copaySummary.getAppointments().size() == 1) {
            // If only one appointment has a copay, delegate to the single appointment title.
            loadAppointmentWithMode(copaySummary.getAppointments().get(0), TitleMode.VISIT_TITLE_WITH_COPAY_CONTEXT);
        }
        else {
            // Totals across all actionable components, as computed by CopaySummary.
            String dueAmountDisplay = CurrencyFormatter.format(copaySummary.getDueAmount());
            String paidAmountDisplay = CurrencyFormatter.format(copaySummary.getPaidAmount());

            int buttonIconId;
            // The pay icon depends on whether the locale is the US.
            if (LocaleUtil.isUsaLocale()) {
                buttonIconId = R.drawable.wp_icon_pay_copay;
            } else {
                buttonIconId = R.drawable.wp_icon_pay_copay_world;
            }

            IconLabel payButton = new IconLabel(new TextProvider.ResourceText(R.string.wp_future_appointment_pay_copay_button_title), buttonIconId);
            IconLabel detailsButton = new IconLabel(new TextProvider.ResourceText(R.string.wp_generic_button_title_more_details), R.drawable.wp_icon_more_info);
            // Payment due
            if (copaySummary.getDueCount() > 0) {
                restoreState();
                setPrimaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_payment_amount_due_title, dueAmountDisplay));
                setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_copay_paid_details, paidAmountDisplay));
                if(copaySummary.isPayable()) {
                    setInfo(payButton);
                } else {
                    setInfo(detailsButton);
                }
            }
            // All Paid or Authorized
            else if (copaySummary.getPrepaidCount() > 0 && copaySummary.getAuthorizedCount() > 0) {
                setPrimaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_payment_made_title, paidAmountDisplay));
                setInfo(detailsButton);
            }
            else if (copaySummary.getPrepaidCount() > 0) {
                setPrimaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_payment_made_title, paidAmountDisplay));
                markActionComplete();
            }
            else if (copaySummary.getAuthorizedCount() > 0) {
                setPrimaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_payment_made_title, paidAmountDisplay));
                setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_copay_authorized_detail_message));
                markActionComplete();
            }
            else {
                // No copay summary to display.
                restoreState();
            }
        }
    }

    /**
     * Loads the item for the provided appointment. This does NOT traverse any hierarchical appointment.
     * That is, if the provided appointment has a composite structure, this method does NOT
     * search for copays on the component appointments.
     * @param mode determines how this action should be titled.
     *             If the provided appointment has no copay, this setting has no affect.
     */
    public void loadAppointmentWithMode(Appointment a, TitleMode mode) {
        // The field is updated even when the checks below hide the row.
        appointment = a;
        // Reset live data.
        reset();
        finishLoading();

        Copay copay = appointment.getCopay();
        // The rules in isCopayActionable decide visibility; when it returns false the row keeps
        // the state set by reset.
        if (!isCopayActionable(appointment)
                || copay == null) {
            // This appointment should not show copay info.
            return;
        }

        // Paid takes precedence over authorized; a copay that is neither is treated as unpaid.
        if (copay.isPaid()) {
            addPaidCopayItems(appointment, copay, mode);

        }
        else if(copay.isAuthorized()) {
            addAuthorizedCopayItems(appointment, copay, mode);

        }
        else { // Copay is Unpaid.
            addUnpaidCopayItems(appointment, copay, mode);
        }
    }

    /**
     * No button is set here. The amount line exists only when amountPaid is non-null; otherwise
     * the text is null, which in VISIT_AGNOSTIC mode leaves the primary text null.
     */
    private void addPaidCopayItems(final Appointment appointment, Copay copay, TitleMode mode) {
        // Payment made.
        markActionComplete();
        BigDecimal amountPaid = copay.getAmountPaid();
        final TextProvider paidAmountText;
        if (amountPaid != null) {
            String amountPaidDisplay = CurrencyFormatter.format(amountPaid);
            paidAmountText = new TextProvider.ResourceText(R.string.wp_future_appointment_payment_made_title, amountPaidDisplay);
        } else {
            paidAmountText = null;
        }

        if (mode == TitleMode.VISIT_TITLE) {
            // Visit Type as Main Title
            setPrimaryText(appointment.getVisitType());
            setSecondaryText(paidAmountText);
        }
        else if (mode == TitleMode.VISIT_TITLE_WITH_COPAY_CONTEXT) {
            // Deferred until a Context exists, because getVisitTypeName needs one.
            setPrimaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                @Override
                public String getText(Context context) {
                    return context.getString(R.string.wp_appointment_payment_title_with_visit_title, appointment.getVisitTypeName(context));
                }
            }));
            setSecondaryText(paidAmountText);
        }
        else {
            // No visit type.
            setPrimaryText(paidAmountText);
        }
    }

    /**
     * Marks the action complete like the paid path, and adds a fixed authorized message under the
     * amount.
     */
    private void addAuthorizedCopayItems(final Appointment appointment, Copay copay, TitleMode mode) {
        // Payment made.
        markActionComplete();

        // Surface the amount paid if the external billing page is enabled, otherwise the copay amount
        String amountAuthorizedDisplay = "";
        BigDecimal amountPaid = copay.getAmountPaid();
        BigDecimal amount = copay.getAmount();
        // With the external billing feature on and a positive amountPaid, amountPaid is shown.
        // Otherwise a positive copay amount is shown, else nothing. For example, feature off,
        // amount 25 and amountPaid 0 show 25.
        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.EXTERNALBILLINGPAGE)
                && isPositiveAmount(amountPaid)) {
            amountAuthorizedDisplay = CurrencyFormatter.format(amountPaid);
        }
        else if (isPositiveAmount(amount)) {
            amountAuthorizedDisplay = CurrencyFormatter.format(amount);
        }
        final TextProvider amountAuthorizedText;
        if (!StringUtils.isNullOrEmpty(amountAuthorizedDisplay)) {
            amountAuthorizedText = new TextProvider.ResourceText(R.string.wp_future_appointment_payment_made_title, amountAuthorizedDisplay);
        }
        else {
            amountAuthorizedText = null;
        }

        final TextProvider detailText = new TextProvider.ResourceText(R.string.wp_future_appointment_copay_authorized_detail_message);
        // Both title modes share the same combined secondary text; they differ only in the primary
        // title.
        if (mode == TitleMode.VISIT_TITLE || mode == TitleMode.VISIT_TITLE_WITH_COPAY_CONTEXT) {
            if (mode == TitleMode.VISIT_TITLE) {
                setPrimaryText(appointment.getVisitType());
            }
            else {
                setPrimaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                    @Override
                    public String getText(Context context) {
                        return context.getString(R.string.wp_appointment_payment_title_with_visit_title, appointment.getVisitTypeName(context));
                    }
                }));
            }
            // Visit title with detail text, which includes amount if amount is available
            setSecondaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                // Joins the amount line and the authorized message, adding a newline only when
                // both are non-empty.
                @Override
                public String getText(Context context) {
                    String detailDisplay = "";

                    if (amountAuthorizedText != null) {
                        final String amountDisplay = amountAuthorizedText.getText(context);
                        if (!com.brivitra.patientengagement.core.utilities.StringUtils.isNullOrEmpty(amountDisplay)) {
                            detailDisplay += amountDisplay;
                        }
                    }

                    final String detailDisplayText = detailText.getText(context);
                    if (!com.brivitra.patientengagement.core.utilities.StringUtils.isNullOrEmpty(detailDisplayText)) {
                        if (!com.brivitra.patientengagement.core.utilities.StringUtils.isNullOrEmpty(detailDisplay)) {
                            detailDisplay += "\n";
                        }
                        detailDisplay += detailDisplayText;
                    }

                    return detailDisplay;
                }
            }));
        } else {
            // No visit title, surface amount if available
            setPrimaryText(amountAuthorizedText);
            // Without a visit title, the amount (possibly null) becomes primary and the authorized
            // message secondary.
            setSecondaryText(detailText);
        }
    }

    /**
     * Unlike the paid and authorized paths, this calls restoreState rather than
     * markActionComplete.
     */
    private void addUnpaidCopayItems(final Appointment appointment, Copay copay, TitleMode mode) {
        // Payment due.
        restoreState();

        final TextProvider amountDueText;
        final TextProvider detailText;

        // A positive prepay amount takes precedence over the copay amount for the due text.
        BigDecimal prepayAmount = copay.getPrepayAmount();
        if (isPositiveAmount(prepayAmount)) {
            // A positive discount turns the due line into a styled CharSequence that shows the
            // original price struck through.
            final BigDecimal discountedAmount = copay.getAmountDiscountedRaw();
            if (isPositiveAmount(discountedAmount)) {
                // Show discounted amount separately
                amountDueText = new TextProvider.CharSequenceText(new TextProvider.CharSequenceText.CharSequenceSource() {
                    @Override
                    public CharSequence getCharSequence(Context context) {
                        // The original price is the prepay plus the discount. For example, prepay
                        // 40 and discount 10 give an original of 50, so the line shows 40 with 50
                        // struck through.
                        final BigDecimal originalAmount = prepayAmount.add(discountedAmount);
                        final String originalAmountDisplay = CurrencyFormatter.format(originalAmount);
                        final String firstAmountDisplay = CurrencyFormatter.format(prepayAmount);
                        final String originalAmountText = context.getString(R.string.wp_future_appointment_copay_original_price_string, originalAmountDisplay);
                        final String noStrikeText = context.getString(R.string.wp_future_appointment_copay_main_details_message_string, firstAmountDisplay, originalAmountText);
                        // indexOf locates the original-price phrase, to colour it in the secondary
                        // text colour, and the formatted number inside it, to strike through just
                        // that number.
                        final int originalAmountStart = noStrikeText.indexOf(originalAmountText);
                        final int originalPriceStart = noStrikeText.indexOf(originalAmountDisplay);
                        // Strikethrough the original price to denote that it was discounted.
                        Spannable line = new SpannableString(noStrikeText);
                        line.setSpan(new ForegroundColorSpan(UiUtil.getColorFromAttribute(context, android.R.attr.textColorSecondary)), originalAmountStart, originalAmountStart + originalAmountText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        line.setSpan(new StrikethroughSpan(), originalPriceStart, originalPriceStart + originalAmountDisplay.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return line;
                    }
                });
                // The detail line includes the appointment date, formatted in date-only style.
                detailText = new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                    @Override
                    public String getText(Context context) {
                        return context.getString(R.string.wp_future_appointment_copay_unpaid_details_message_string, DateUtil.formatStyled(context, appointment.getDateTime(), DateUtil.DateStyle.DATE));
                    }
                });
            }
            else {
                // Prepay without a discount shows only the prepay-due title and has no detail
                // line.
                String prepayAmountDisplay = CurrencyFormatter.format(prepayAmount);
                if (StringUtils.isNullOrEmpty(prepayAmountDisplay)) {
                    detailText = null;
                    amountDueText = null;
                }
                else {
                    amountDueText = new TextProvider.ResourceText(R.string.wp_future_appointment_prepay_amount_due_title, prepayAmountDisplay);
                    detailText = null;
                }
            }
        }
        else if (isPositiveAmount(copay.getAmount())) {
            final String copayAmountDisplay = CurrencyFormatter.format(copay.getAmount());
            amountDueText = new TextProvider.ResourceText(R.string.wp_futureappointment_prep_copay_topic, copayAmountDisplay);
            detailText = null;
        }
        else {
            // No Pre-pay or Copay amount.
            detailText = null;
            amountDueText = null;
        }

        // Final payment detail text; only shown for a payable copay and replaced in the case of telemedicine
        TextProvider paymentDetailText = null;

        // Only a payable copay gets the pay button and any detail line. A telemedicine visit
        // replaces the detail with its own message; a copay that is not payable drops the detail.
        if (isPayableCopay(copay)) {
            // Pay button
            if (appointment.isTelemedicine()) {
                // Display instructions to complete payment on desktop before a telemedicine visit.
                // These instructions take precedence over and normal payment instructions for the copay.
                paymentDetailText = new TextProvider.ResourceText(R.string.wp_future_appointment_copay_details_message_telemedicine);
            } else {
                paymentDetailText = detailText;
            }

            int buttonIconId;
            if (LocaleUtil.isUsaLocale()) {
                buttonIconId = R.drawable.wp_icon_pay_copay;
            } else {
                buttonIconId = R.drawable.wp_icon_pay_copay_world;
            }
            setInfo(new IconLabel(new TextProvider.ResourceText(R.string.wp_future_appointment_pay_copay_button_title), buttonIconId));
        }

        if (mode == TitleMode.VISIT_TITLE || mode == TitleMode.VISIT_TITLE_WITH_COPAY_CONTEXT) {
            if (mode == TitleMode.VISIT_TITLE) {
                // Visit Type as Main Title
                setPrimaryText(appointment.getVisitType());
            }
            else { // Copay context title
                // The copay-context title uses the prepay wording when a positive prepay exists,
                // and the copay wording otherwise.
                if(isPositiveAmount(copay.getPrepayAmount())) {
                    setPrimaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                        @Override
                        public String getText(Context context) {
                            return context.getString(R.string.wp_appointment_prepay_title_with_visit_title, appointment.getVisitTypeName(context));
                        }
                    }));
                } else {
                    setPrimaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                        @Override
                        public String getText(Context context) {
                            return context.getString(R.string.wp_appointment_copay_title_with_visit_title, appointment.getVisitTypeName(context));
                        }
                    }));
                }
            }
            // Copied into final locals so the anonymous source below can capture them.
            final TextProvider finalDueTextProvider = amountDueText;
            final TextProvider finalDetailTextProvider = paymentDetailText;

            // Built as a CharSequence so the strikethrough spans survive. Both parts present gives
            // due, newline, detail; one part alone gives just that part; neither gives null.
            setSecondaryText(new TextProvider.CharSequenceText(new TextProvider.CharSequenceText.CharSequenceSource() {
                @Override
                public CharSequence getCharSequence(Context context) {
                    CharSequence dueAmount;
                    if (finalDueTextProvider == null) {
                        dueAmount = null;
                    } else {
                        dueAmount = finalDueTextProvider.getCharSequence(context);
                    }
                    CharSequence detailText;
                    if (finalDetailTextProvider == null) {
                        detailText = null;
                    } else {
                        detailText = finalDetailTextProvider.getCharSequence(context);
                    }

                    boolean hasDueText = !StringUtils.isNullOrEmpty(dueAmount);
                    boolean hasDetailText = !StringUtils.isNullOrEmpty(detailText);

                    if (hasDueText && hasDetailText) {
                        return TextUtils.concat(dueAmount, "\n", detailText);
                    }
                    else if (hasDueText) {
                        return dueAmount;
                    }
                    else if (hasDetailText) {
                        return detailText;
                    }
                    // Hide the secondary text.
                    return null;
                }
            }));
        }
        else {
            // No visit details; surface amounts.
            setPrimaryText(amountDueText);
            // Without visit details the due text is primary and the payment detail secondary;
            // either may be null.
            setSecondaryText(paymentDetailText);
        }
    }

    /**
     * Copay item will only show if holding an appointment, with composite structure or not, with an actionable copay.
     * @return True if copay info should show for the held appointment.
     */
    public static boolean shouldShowCopay(AppointmentHolder a) {
        // Composite appointments look only at their components; the parent's own copay is not
        // checked.
        if (a.appointment.hasComponentAppointments()) {
            return hasPayableCopay(a.appointment);
        }
        return isCopayActionable(a.appointment);
    }

    /**
     * @return True if the appointment should display copay info.
     * This must be a non-canceled appointment with a copay that is paid or awaiting payment.
     */
    public static boolean isCopayActionable(Appointment appointment) {
        // Do not display copay options for canceled appointments.
        if (appointment.isExternalOrg()) {
            // Appointments for which isExternalOrg is true never show copay info.
            return false;
        }

        Copay copay = appointment.getCopay();
        if(copay == null) {
            return false;
        }

        // With the mobile-optimized external billing page enabled,
        // the copay summary is available to the patient if any amount is present.
        if(Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.EXTERNALBILLINGPAGE)
                && WebLoginHelper.isMobileOptimizedWebEnabled()) {
            // On the mobile-optimized billing path any positive amount shows the item, which skips
            // the e-check-in and prepay rules below. For example, a prepay of 30 alone gives true
            // here but false on the other path.
            return isPositiveAmount(copay.getAmount())
                    || isPositiveAmount(copay.getAmountPaid())
                    || isPositiveAmount(copay.getPrepayAmount());
        }
        else if (AppointmentDisplayUtil.isCheckInEnabled(appointment) &&
                    appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed) {
            // Do not show copay items before e-check-in is completed.
            return false;
        }

        // Do not show any copay options when a pre-pay amount is present.
        if (isPositiveAmount(copay.getPrepayAmount())) {
            // Off that path, the item is hidden until e-check-in completes (when check-in is
            // enabled), and whenever a positive prepay exists.
            return false;
        }
        // Otherwise a positive copay amount or amount paid is enough to show the item.
        return isPositiveAmount(copay.getAmount()) || isPositiveAmount(copay.getAmountPaid());
    }

    /**
     * Determines whether the provided appointment represents a hierarchical structure and any of its member
     * appointments have a payable copay in a pending or paid state.
     * @return True if the appointment and a member appointment should display copay info.
     */
    public static boolean hasPayableCopay(Appointment a) {
        // Do not show copay options for canceled appointment structures.
        if (a.isExternalOrg()) {
            return false;
        }
        // Checks only the direct components and stops at the first actionable one.
        for (Appointment component: a.getComponentAppointments()) {
            if (isCopayActionable(component)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when the row is tapped; without both an appointment and a listener nothing happens.
     */
    public void notifyListener() {
        if (appointment == null || listener == null) {
            return;
        }

        if(appointment.hasComponentAppointments()) {
            CopaySummary copaySummary = new CopaySummary(appointment);
            // One actionable component is reported directly, and only when its copay is payable.
            if (copaySummary.getAppointments().size() == 1) {
                Appointment targetAppointment = copaySummary.getAppointments().get(0);
                Copay copay = targetAppointment.getCopay();
                if (copay != null && isPayableCopay(copay)) {
                    listener.onCopaySelected(targetAppointment, getPaymentMode(copay));
                }
            }
            else if (copaySummary.getAppointments().size() > 1) {
                listener.launchCompositeCopaySelectionDialog(appointment);
            }
        }
        else if (appointment.getCopay() != null && isPayableCopay(appointment.getCopay())){
            listener.onCopaySelected(appointment, getPaymentMode(appointment.getCopay()));
        }
    }

    private CopaySelectionItemViewModel.PaymentMode getPaymentMode(Copay copay) {
        if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.EXTERNALBILLINGPAGE)
                && WebLoginHelper.isMobileOptimizedWebEnabled()) {
            return PaymentMode.MOBILE_OPTIMIZED;
        }
        else {
            return copay.isAskPatient() ? PaymentMode.CONFIRM_NATIVE : PaymentMode.NATIVE;
        }
    }

    private static boolean isPayableCopay(Copay copay) {
        // If native billing is enabled then the user should never be able to make
        // payments in-app.
        if (BillingUtil.isNativeBillingEnabled()) {
            return false;
        }

        // Whether the user is allowed to pay the copay.
        boolean enablePayment = copay.isEnablePayment();
        // Whether copay payment is enabled for the current session.
        boolean flagEnabled = Session.hasCurrentFlag("COPAYPAY");

        // Both the copay's own enable flag and the session's COPAYPAY flag must be set.
        return enablePayment && flagEnabled;
    }

    /**
     * @return True if the provided value is non-null and greater than zero.
     */
    private static boolean isPositiveAmount(BigDecimal value) {
        if (value == null) {
            return false;
        }
        // compareTo ignores scale, so 0.00 counts as not positive, just like 0.
        return value.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Implemented by the dialog view model to receive row selections and composite requests.
     */
    public interface CopaySelectionListener {
        // Handle the CopaySelectionListener object created for the item when appointment has copays and is selected.
        void onCopaySelected(Appointment appointment, PaymentMode mode);
        void launchCompositeCopaySelectionDialog(Appointment a);
    }

    /**
     * Chosen by the caller to control whether and how the visit appears in the title.
     */
    private enum TitleMode {
        /**
         * Do not display appointment title content; display only copay information.
         */
        VISIT_AGNOSTIC,
        /**
         * Display visit type as the primary title.
         * Display copay information as secondary title.
         */
        VISIT_TITLE,
        /**
         * Display the visit type with copay context as the primary title.
         * Display copay information as the secondary title.
         */
        VISIT_TITLE_WITH_COPAY_CONTEXT
    }

    /**
     * Counts and totals over the actionable components of a composite appointment. A non-composite
     * appointment gives an empty summary with zero totals.
     */
    public static class CopaySummary {
        /**
         * Holds only the components that passed isCopayActionable, in their original order.
         */
        private List<Appointment> appointments = new ArrayList<>();
        private BigDecimal dueAmount = new BigDecimal(0);
        private BigDecimal paidAmount = new BigDecimal(0);

        private int prepaidCount = 0;
        private int authorizedCount = 0;
        private int dueCount = 0;
        /**
         * True when at least one summarized copay passes isPayableCopay, whatever its payment
         * state.
         */
        private boolean payable = false;

        public CopaySummary(Appointment a) {
            if (!a.hasComponentAppointments()) {
                return;
            }

            // Keeps the components whose copay is actionable; a null result from the filter leaves
            // the list empty.
            List<Appointment> payableAppointments = ListUtil.filter(a.getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
                @Override
                public boolean test(Appointment listItem) {
                    return isCopayActionable(listItem);
                }
            });
            if (payableAppointments != null) {
                appointments.addAll(payableAppointments);
            }

            for(Appointment appointment : appointments) {
                Copay copay = appointment.getCopay();
                if (copay == null) {
                    continue;
                }

                // Paid copays add to prepaidCount and add their non-null amountPaid to the paid
                // total.
                if (copay.isPaid()) {
                    ++prepaidCount;

                    BigDecimal singleAmount = copay.getAmountPaid();
                    if (singleAmount != null) {
                        paidAmount = paidAmount.add(singleAmount);
                    }

                } else if (copay.isAuthorized()) {
                    ++authorizedCount;

                    // Authorized copays add amountPaid when the external billing feature is on,
                    // and the copay amount otherwise. Unlike the row text, a zero value is still
                    // added.
                    if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.EXTERNALBILLINGPAGE)) {
                        if (copay.getAmountPaid() != null) {
                            paidAmount = paidAmount.add(copay.getAmountPaid());
                        }
                    }
                    else if (copay.getAmount() != null) {
                        paidAmount = paidAmount.add(copay.getAmount());
                    }

                } else {
                    // Due copays add the prepay amount if it is positive, else the copay amount. A
                    // positive partial payment also counts as paid; for example, prepay 40, amount
                    // 20 and amountPaid 5 give due 40 and paid 5.
                    ++dueCount;

                    if(isPositiveAmount(copay.getPrepayAmount())) {
                        dueAmount = dueAmount.add(copay.getPrepayAmount());
                    }
                    else if (isPositiveAmount(copay.getAmount())) {
                        dueAmount = dueAmount.add(copay.getAmount());
                    }

                    if (isPositiveAmount(copay.getAmountPaid())) {
                        paidAmount = paidAmount.add(copay.getAmountPaid());
                    }
                }

                if (isPayableCopay(copay)) {
                    payable = true;
                }
            }
        }

        /**
         * Returns the internal list itself, not a copy.
         */
        public List<Appointment> getAppointments() {
            return appointments;
        }

        public BigDecimal getDueAmount() {
            return dueAmount;
        }

        public BigDecimal getPaidAmount() {
            return paidAmount;
        }

        public int getPrepaidCount() { return prepaidCount; }

        public int getAuthorizedCount() { return authorizedCount; }

        public int getDueCount() { return dueCount; }

        public boolean isPayable() { return payable; }
    }
}
