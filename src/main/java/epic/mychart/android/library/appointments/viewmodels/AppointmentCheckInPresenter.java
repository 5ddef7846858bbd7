/*
 * Drives one check-in row of the appointment details: a bind method picks text and a button for an
 * appointment, and notifyListener later reports a tap to a CheckInListener. bind sends composite
 * appointments to bindComposite, e-visits to bindEvisit and the rest to bindRegular, while
 * bindStatus serves child rows built by other view models. Every bind method stores the
 * appointment, resets the row with restoreState and hideAction, and returns early when the
 * appointment cannot check in, so a rebind never keeps the previous button. The chosen
 * CheckInState is turned into a button label and icon, or a completed mark, by showState.
 * notifyListener reads the stored appointment, so it only acts after a bind.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.todo.models.EVisit;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.shared.picker.IconLabel;

import java.util.List;

/**
 * View Model that is responsible for checking in an appointment, including multiple/composite
 * appointments, and displaying the title, subtitle, and button for checking in.
 */
public class AppointmentCheckInPresenter extends ActionButtonViewModel implements FutureDetailItemViewModel {

    /**
     * Outcomes the bind methods choose; showState turns each into a button label and icon, except
     * COMPLETE, which marks the action done and sets no label.
     */
    private enum CheckInState {
        BEGIN,
        IN_PROGRESS,
        ADDITIONAL_STEPS,
        COMPLETE,
        NEW_EVISIT_MESSAGE,
        IN_PROGRESS_EVISIT
    }

    /**
     * Receives taps from notifyListener; exactly one of these methods is called per tap, picked
     * from the bound appointment's kind and status.
     */
    public interface CheckInListener {
        void onCheckIn(Appointment appointment);
        void onComplete(Appointment appointment);
        void onInProgress(Appointment appointment);
        void onCompositeTapped(Appointment appointment);
    }

    /**
     * Stays null until setListener receives a CheckInListener; notifyListener does nothing while
     * it is null.
     */
    private CheckInListener listener;
    /**
     * Last appointment a bind method stored; when bindComposite finds a single enabled child it
     * becomes that child, so a tap is then reported for the child rather than the parent.
     */
    private Appointment appointment;

    /**
     * Removes the row's action: without an info label the row shows no button.
     */
    private void hideAction() {
        setInfo(null);
    }

    /**
     * Puts the row back in the button state, so the info label set next shows as its button.
     */
    private void showAction() {
        setButtonState(ButtonState.DISPLAYING_BUTTON);
    }

    /**
     * Anything other than a CheckInListener, null included, is ignored and the earlier listener
     * stays in place.
     */
    @Override
    public void setListener(Object listener) {
        if (listener instanceof CheckInListener) {
            this.listener = (CheckInListener) listener;
        }
    }

    /**
     * The composite check comes first, so an appointment with component appointments is never
     * handled as an e-visit.
     */
    @Override
    public void bind(AppointmentHolder holder) {
        if (holder.appointment.hasComponentAppointments()) {
            bindComposite(holder.appointment);
        } else if (holder.appointment.isEVisit()) {
            bindEvisit(holder.appointment);
        } else {
            bindRegular(holder.appointment);
        }
    }

    /**
     * Summarizes the children that have check-in enabled. Example: three enabled children with one
     * completed give numCompleted 1, which is below 3, so the subtitle is built from 1 and 3 and
     * the continue button shows; all three completed with one needing more steps give the
     * additional steps button instead.
     */
    public void bindComposite(Appointment appointment) {
        this.appointment = appointment;
        restoreState();
        hideAction();
        // Eligibility is tested on the parent here; the children are then filtered by
        // isCheckInEnabled instead.
        if (!isEligible(appointment)) return;
        List<Appointment> eligibleAppointments = ListUtil.filter(appointment.getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
            @Override
            public boolean test(Appointment appointment) {
                return AppointmentDisplayUtil.isCheckInEnabled(appointment);
            }
        });
        // No enabled child leaves the row without a button; exactly one is shown as a plain
        // appointment through bindRegular, which also replaces this.appointment with that child.
        if (eligibleAppointments == null || eligibleAppointments.size() <= 0) {
            return;
        } else if (eligibleAppointments.size() == 1) {
            bindRegular(eligibleAppointments.get(0));
            return;
        }

        int numCompleted = 0;
        boolean hasAdditionalSteps = false;
        boolean hasCompletedCheckin = false;
        // Counts completed children over the filtered eligible ones only, so
        // numCompleted can be compared against eligibleAppointments.size().
        for (Appointment childAppointment: eligibleAppointments) {
            if (childAppointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed) {
                numCompleted++;
                if (childAppointment.areAdditionalStepsRequiredFlag()) {
                    hasAdditionalSteps = true;
                }
                if (AppointmentDisplayUtil.hasCompletedCheckIn(childAppointment)) {
                    hasCompletedCheckin = true;
                }
            }
        }

        // Fewer completions than enabled children means check-in is still open, including the case
        // of none completed.
        if (numCompleted < eligibleAppointments.size()) {
            setPrimaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                @Override
                public String getText(Context context) {
                    return AppointmentDisplayUtil.getCheckInTitle(context, appointment);
                }
            }));

            // Copied into a final local because the count changes inside the loop and the
            // anonymous text source, read later with a Context, can only capture effectively final
            // values.
            final int finalNumCompleted = numCompleted;
            setSecondaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                @Override
                public String getText(Context context) {
                    return context.getString(R.string.wp_appointment_echeckin_composite_number_completed_title,
                            AppointmentDisplayUtil.getCheckInTitle(context, appointment),
                            Integer.toString(finalNumCompleted),
                            Integer.toString(eligibleAppointments.size()));
                }
            }));
            if (numCompleted == 0) {
                //  if nothing is checked in, this should be "Begin Check In".
                showState(CheckInState.BEGIN);
            } else {
                //  if some portions are checked in, this should be "Continue Check In"
                showState(CheckInState.IN_PROGRESS);
            }
        } else {
            setPrimaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                @Override
                public String getText(Context context) {
                    return AppointmentDisplayUtil.getCheckInCompleteTitle(context, appointment);
                }
            }));

            // Additional steps take precedence over the barcode and details messages, even when
            // another child has completed check-in.
            if (hasAdditionalSteps) {
                setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_echeckin_additional_steps_required_message));
                //  if the checkin contains additional steps, offer the button to finish them.
                showState(CheckInState.ADDITIONAL_STEPS);
            } else {
                if (hasCompletedCheckin) {
                    setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_echeckin_complete_scan_barcode_message));
                } else {
                    setSecondaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                        @Override
                        public String getText(Context context) {
                            return AppointmentDisplayUtil.getCheckInCompleteDetails(context, appointment);
                        }
                    }));
                }
                showState(CheckInState.COMPLETE);
            }
        }
    }

    /**
     * Handles a single appointment by its e-check-in status; a status without a case in the switch
     * leaves the row as hideAction left it, with no button.
     */
    public void bindRegular(Appointment appointment) {
        this.appointment = appointment;
        restoreState();
        hideAction();
        if (!isEligible(appointment)) return;

        switch (appointment.getECheckInStatus()) {
            case Completed:
                setPrimaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                    @Override
                    public String getText(Context context) {
                        return AppointmentDisplayUtil.getCheckInCompleteTitle(context, appointment);
                    }
                }));
                // The additional steps flag decides between the steps button and the COMPLETE mark
                // for a completed check-in.
                if (appointment.areAdditionalStepsRequiredFlag()) {
                    setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_echeckin_additional_steps_required_message));
                    showState(CheckInState.ADDITIONAL_STEPS);
                } else {
                    // A completed check-in picks the scan barcode message; otherwise the details
                    // text comes from AppointmentDisplayUtil.
                    if (AppointmentDisplayUtil.hasCompletedCheckIn(appointment)) {
                        setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_echeckin_complete_scan_barcode_message));
                    } else {
                        setSecondaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                            @Override
                            public String getText(Context context) {
                                return AppointmentDisplayUtil.getCheckInCompleteDetails(context, appointment);
                            }
                        }));
                    }
                    showState(CheckInState.COMPLETE);
                }
                break;

            case NotStarted:
            // Both statuses share the check-in title and differ only in the secondary text and the
            // button label.
            case InProgress:
                setPrimaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                    @Override
                    public String getText(Context context) {
                        return AppointmentDisplayUtil.getCheckInTitle(context, appointment);
                    }
                }));
                // NotStarted shows the start label and action through showState.
                if (appointment.getECheckInStatus() == Appointment.ECheckInStatus.NotStarted) {
                    setSecondaryText(new TextProvider.ResourceText(R.string.wp_future_appointment_echeckin_not_started_details_message));
                    showState(CheckInState.BEGIN);
                } else {
                    setSecondaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
                        @Override
                        public String getText(Context context) {
                            return context.getString(R.string.wp_future_appointment_echeckin_in_progress_details_message, AppointmentDisplayUtil.getCheckInTitle(context, appointment));
                        }
                    }));
                    showState(CheckInState.IN_PROGRESS);
                }
                break;
        }
    }

    /**
     * Maps the e-visit status, computed with whether check-in is complete, to a title, a message
     * and a state. READ_MESSAGE shares the new message button, while UNDER_REVIEW, SUBMITTED and
     * DELETED_RESPONSE show the COMPLETE mark; any other status gets the not yet submitted texts
     * and the continue button with the questionnaire icon.
     */
    public void bindEvisit(Appointment appointment) {
        this.appointment = appointment;
        restoreState();
        hideAction();
        if (!isEligible(appointment)) return;

        final EVisit visit = appointment.getEVisitDetails();
        boolean checkInCompleted = appointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed;

        int messageId;
        int titleId;

        switch(visit.getEVisitStatus(checkInCompleted)) {
            case NEW_MESSAGE:
                titleId = R.string.wp_appointment_new_evisit_message_section_title;
                messageId = R.string.wp_appointment_new_evisit_message;
                showState(CheckInState.NEW_EVISIT_MESSAGE);
                break;
            case READ_MESSAGE:
                titleId = R.string.wp_appointment_evisit_under_review_section_title;
                messageId = R.string.wp_appointment_evisit_has_read_response;
                showState(CheckInState.NEW_EVISIT_MESSAGE);
                break;
            case UNDER_REVIEW:
                titleId = R.string.wp_appointment_evisit_under_review_section_title;
                messageId = R.string.wp_appointment_evisit_under_review;
                showState(CheckInState.COMPLETE);
                break;
            case SUBMITTED:
                titleId = R.string.wp_appointment_evisit_submitted_section_title;
                messageId = R.string.wp_appointment_evisit_submitted;
                showState(CheckInState.COMPLETE);
                break;
            case DELETED_RESPONSE:
                titleId = R.string.wp_appointment_evisit_under_review_section_title;
                messageId = R.string.wp_appointment_evisit_has_deleted_response;
                showState(CheckInState.COMPLETE);
                break;
            default:
                titleId = R.string.wp_appointment_evisit_not_yet_submitted_section_title;
                messageId = R.string.wp_appointment_evisit_not_yet_submitted;
                showState(CheckInState.IN_PROGRESS_EVISIT);
                break;
        }

        // Both strings take the branded e-visit title as their format argument, resolved only when
        // the text is read with a Context; the ids are copied to finals so the anonymous sources
        // can capture them.
        final int finalMessageId = messageId;
        setSecondaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                return context.getString(finalMessageId, BrandingStrings.getString(context,
                        BrandingStrings.BrandingStringType.EVisitTitle));
            }
        }));

        final int finalTitleId = titleId;
        setPrimaryText(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                return context.getString(finalTitleId, BrandingStrings.getString(context,
                        BrandingStrings.BrandingStringType.EVisitTitle));
            }
        }));
    }

    /**
     * Compact form for child rows: the visit type is the primary text, no secondary text is set,
     * and the status alone picks the state.
     */
    public void bindStatus(Appointment appointment) {
        this.appointment = appointment;
        restoreState();
        hideAction();
        if (!isEligible(appointment)) return;
        setPrimaryText(appointment.getVisitType());

        switch(appointment.getECheckInStatus()) {
            case Completed:
                showState(CheckInState.COMPLETE);
                break;

            case NotStarted:
                showState(CheckInState.BEGIN);
                break;

            case InProgress:
                showState(CheckInState.IN_PROGRESS);
                break;
        }
    }

    /**
     * Same test as isEligible, for callers that hold an AppointmentHolder.
     */
    public static boolean isEligibleWrapper(AppointmentHolder holder) {
        return isEligible(holder.appointment);
    }

    /**
     * Decides whether any bind method shows content; every bind method returns right after
     * hideAction when this is false.
     */
    public static boolean isEligible(Appointment appointment) {
        return AppointmentDisplayUtil.canCheckIn(appointment);
    }

    /**
     * Checks run in order: a composite always gets onCompositeTapped; an e-visit goes to
     * onInProgress only once it has any response; otherwise a completed check-in gets onComplete
     * and everything else onCheckIn. Example: an e-visit with no response and a Completed status
     * reaches onComplete.
     */
    public void notifyListener() {
        if (this.appointment == null || listener == null) return;

        if (appointment.hasComponentAppointments()) {
            listener.onCompositeTapped(appointment);
        } else if (appointment.isEVisit() && appointment.getEVisitDetails().hasAnyResponse()) {
            listener.onInProgress(appointment);
        } else if (appointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed) {
            listener.onComplete(appointment);
        } else {
            listener.onCheckIn(appointment);
        }
    }

    /**
     * Every state but COMPLETE calls showAction before setInfo so the new label shows as a button;
     * COMPLETE calls markActionComplete and sets no label.
     */
    private void showState(CheckInState state) {
        switch (state) {
            case BEGIN:
                showAction();
                setInfo(new IconLabel(new TextProvider.ResourceText(R.string.wp_future_appointment_start_echeckin_button_title), R.drawable.wp_icon_check_in_online));
                break;
            case IN_PROGRESS:
                showAction();
                setInfo(new IconLabel(new TextProvider.ResourceText(R.string.wp_future_appointment_echeckin_continue_button_title), R.drawable.wp_icon_check_in_online));
                break;
            case ADDITIONAL_STEPS:
                showAction();
                setInfo(new IconLabel(new TextProvider.ResourceText(R.string
                        .wp_future_appointment_echeckin_additional_steps_required_button_title), R.drawable.wp_icon_more_info));
                break;
            case NEW_EVISIT_MESSAGE:
                showAction();
                setInfo(new IconLabel(new TextProvider.ResourceText(R.string
                        .wp_future_appointment_evisit_new_message_button_title), R.drawable.wp_inbox_messages));
                break;
            case IN_PROGRESS_EVISIT:
                showAction();
                setInfo(new IconLabel(new TextProvider.ResourceText(R.string
                        .wp_future_appointment_echeckin_continue_button_title), R.drawable.wp_icon_questionnaire));
                break;
            case COMPLETE:
                markActionComplete();
                break;
        }
    }
}
