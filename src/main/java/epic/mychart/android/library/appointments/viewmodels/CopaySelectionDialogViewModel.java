/*
 * Builds the dialog section that lists the component appointments of a composite appointment that
 * have a copay to act on, with one selectable row per appointment, and passes a row's selection on
 * as an event. bind summarizes the component copays with CopaySummary and creates one
 * CopaySelectionItemViewModel per summarized appointment, with this object as its listener. It
 * then publishes a new SectionState that holds the rows, a subtitle with the due and paid totals,
 * and a title. When a row reports a tap, onCopaySelected wraps the appointment and payment mode
 * and fires them on selectionEvents.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEEventInfoObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DebugLogger;

import java.util.ArrayList;
import java.util.List;

public class CopaySelectionDialogViewModel extends AppointmentSectionViewModel<CopaySelectionItemViewModel> implements CopaySelectionItemViewModel.CopaySelectionListener {

    /**
     * Fires one AppointmentActionInfo per row selection, each from onCopaySelected.
     */
    public final PEEventInfoObservable<AppointmentDetailViewModel.AppointmentActionInfo> selectionEvents = new PEEventInfoObservable<>();

    @Override
    public void onCopaySelected(Appointment appointment, CopaySelectionItemViewModel.PaymentMode mode) {
        selectionEvents.fireEvent(new AppointmentDetailViewModel.AppointmentActionInfo(appointment, mode));
    }

    /**
     * Called from a row's notifyListener only when that row's appointment has component
     * appointments of its own. This method only logs.
     */
    @Override
    public void launchCompositeCopaySelectionDialog(Appointment a) {
        // No-op.
        // No hierarchical structure should be present for member appointments of a hierarchy.
        // This callback is meant to allow dialog clients such as vertical panels to navigate the user towards
        // a sub-dialog.
        DebugLogger.getInstance().log("launchCompositeCopaySelectionDialog should never get called in CopaySelectionDialogViewModel. We may have a panel appointment containing another panel appointment.");
    }

    @Override
    public void bind(Appointment a) {
        // A plain appointment leaves state untouched, so any earlier section value stays.
        if (!a.hasComponentAppointments()) {
            // No-op
            return;
        }

        // Summarize Copay info
        final CopaySelectionItemViewModel.CopaySummary copaySummary = new CopaySelectionItemViewModel.CopaySummary(a);
        // When no component is actionable, no state is published at all.
        if (copaySummary.getAppointments().size() == 0) {
            // Hide item.
            return;
        }

        // Display copay info for each subitem.
        SectionState<CopaySelectionItemViewModel> newState = new SectionState<>();
        newState.setCollapsed(false);

        List<CopaySelectionItemViewModel> appointmentCopayRows = new ArrayList<>();
        for (Appointment appointment : copaySummary.getAppointments()) {
            // The Appointment constructor loads in VISIT_TITLE mode, so each row shows its visit
            // type as the title and the copay details below it.
            CopaySelectionItemViewModel copaySelectionItemViewModel = new CopaySelectionItemViewModel(appointment);
            // Registering this object routes each row's tap into onCopaySelected here.
            copaySelectionItemViewModel.setListener(this);
            appointmentCopayRows.add(copaySelectionItemViewModel);

        }
        newState.setRows(appointmentCopayRows);

        // Surface the total amounts and summarized configuration as the group subtitle.
        final String dueText = CurrencyFormatter.format(copaySummary.getDueAmount());
        final String paidText = CurrencyFormatter.format(copaySummary.getPaidAmount());
        // Resolved later with a Context because string resources need one; the due line and the
        // paid line are joined by a newline.
        TextProvider amountsText = new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                String totalDueDisplay = context.getString(R.string.wp_composite_appointment_total_payment_due, dueText);
                String totalPaidDisplay = context.getString(R.string.wp_composite_appointment_total_payment_paid, paidText);
                return totalDueDisplay + "\n" + totalPaidDisplay;
            }
        });
        newState.setSubtitle(amountsText);

        // Title
        final TextProvider copayTitle = new TextProvider.ResourceText(R.string.wp_appointment_payment_name);
        newState.setTitle(copayTitle);
        // Set last, so observers see the fully built section in a single update.
        state.setValue(newState);
    }


}
