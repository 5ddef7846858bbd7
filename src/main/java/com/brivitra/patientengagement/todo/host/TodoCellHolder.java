/*
 * Fills one row of the to-do list from whatever item object the list hands it. The constructor
 * looks up only the views that the given cell layout type carries, and `bind` resets shared
 * colours and visibility before dispatching on the item's runtime class. The type-specific binders
 * cover appointments, health advisories, task instances, future-task summaries, date headers and
 * footers, and medication buckets and groups. They share helpers that fill the stacked text lines,
 * the time-of-day icon, the watermark, the status area and the two action buttons. Clicks on
 * either action button or on the whole cell reach an `ActionCallback` together with the holder's
 * adapter position.
 */
package com.brivitra.patientengagement.todo.host;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.MutableInt;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Appointment;
import com.brivitra.patientengagement.todo.models.FlowsheetRow;
import com.brivitra.patientengagement.todo.models.HeaderItem;
import com.brivitra.patientengagement.todo.models.HealthAdvisory;
import com.brivitra.patientengagement.todo.models.Medication;
import com.brivitra.patientengagement.todo.models.MedsBucketTask;
import com.brivitra.patientengagement.todo.models.MedsGroupTask;
import com.brivitra.patientengagement.todo.models.NotificationGroup;
import com.brivitra.patientengagement.todo.models.Task;
import com.brivitra.patientengagement.todo.models.TaskDueInfo;
import com.brivitra.patientengagement.todo.models.TaskInstance;
import com.brivitra.patientengagement.todo.models.TaskPlaceholder;
import com.brivitra.patientengagement.todo.util.TimeOfDayStyle;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.util.List;

/**
 * A single cell in the ToDo list. Its views are looked up according to the cell type, such as
 * tasks with actions, progress cells, health advisories, headers and footers.
 */
public class TodoCellHolder extends TaskViewHolder<Object> implements View.OnClickListener {
    /**
     * The inflated cell itself. Each `bind` strips and then maybe re-adds its click listener, so
     * only some item kinds make the whole cell tappable.
     */
    private View rootView;
    /**
     * The buttons and labels are looked up only for the action cell types, and only for the slots
     * asked for in `bindActionViews`. Otherwise they stay null, which is why most uses go through
     * null-checking helpers.
     */
    private Button firstActionButton;
    private Button secondActionButton;
    private TextView firstActionLabel;
    private TextView secondActionLabel;

    /**
     * These are five stacked text lines looked up by `bindMainViews`. The fifth is hidden on every
     * bind and shown again only for a medication task whose `isDueToday()` is true.
     */
    private TextView mainText;
    private TextView secondText;
    private TextView thirdText;
    private TextView fourthText;
    private TextView fifthText;
    /**
     * This may be null, in which case `onClick` ignores every click.
     */
    private ActionCallback callback;

    /**
     * Supplies display text, location text and the organisation feature checks that decide which
     * actions and tap targets appear.
     */
    private PatientContext patientContext;

    /**
     * This is looked up only for the NONE, ONE and STATUS_COMPLETED cell types. `bind` hides it
     * each time, and `bindAppointment` shows it again.
     */
    private ImageView backgroundImage;
    private ImageView statusImage;
    private ProgressBar statusSpinner;
    /**
     * For CELL_FUTURE this field holds the future-tasks container. For the status cell types it
     * holds the status view container instead.
     */
    private View statusContainer;
    private TextView statusText;
    private ImageView watermarkImage;

    private TextView headerText;
    private TextView footerText;
    private TextView progressText;
    private TextView unitText;
    private ImageView secondTextImage;
    private ImageView thirdTextImage;

    /**
     * Set only for CELL_FUTURE layouts and written only by `bindFutureTask`.
     */
    private TextView futureTaskText;

    /**
     * This is the root view's id, captured at construction. `onClick` compares a clicked view's id
     * against it to recognise a tap on the whole cell, so the root's id must differ from the two
     * button ids.
     */
    private final int viewId;

    public TodoCellHolder(View view, ToDoListAdapter.CellType cellType, ActionCallback callback,
                          PatientContext patientContext) {
        super(view);
        this.viewId = view.getId();

        this.rootView = view;

        // Each layout type binds a different subset of fields, and every field not looked up here
        // stays null. CELL_ACTION_TWO, for example, wires both buttons but no background image.
        // CELL_MEDS_BUCKET gets only the status container, and its status image and text are
        // looked up later in `bindMedsBucket`.
        switch (cellType) {
            case CELL_ACTION_NONE:
                bindMainViews(view);
                backgroundImage = view.findViewById(R.id.wp_task_appointment_background);
                break;
            case CELL_ACTION_ONE:
                backgroundImage = view.findViewById(R.id.wp_task_appointment_background);
                bindMainViews(view);
                // Only the second action slot is looked up and given a listener here, so
                // `firstActionButton` and `firstActionLabel` remain null for this cell type.
                bindActionViews(view, false, true);
                break;
            case CELL_ACTION_TWO:
                bindMainViews(view);
                bindActionViews(view, true, true);

                break;
            case CELL_ACTION_PROGRESS:
                bindMainViews(view);
                bindProgressViews(view);
                break;
            case CELL_FUTURE:
                // The future-task summary reuses the `statusContainer` field for its own
                // container. Nothing else from the main text lines is looked up.
                statusContainer = view.findViewById(R.id.futureTasksContainer);
                futureTaskText = view.findViewById(R.id.futureTaskText);
                break;
            case CELL_HEADER:
                headerText = view.findViewById(R.id.wp_header_text);
                break;
            case CELL_FOOTER:
                footerText = view.findViewById(R.id.wp_footer_text);
                break;
            case CELL_MEDS_BUCKET:
                statusContainer = view.findViewById(R.id.statusViewContainer);
                bindMainViews(view);
                break;
            case CELL_STATUS_COMPLETED:
                backgroundImage = view.findViewById(R.id.wp_task_appointment_background);
                statusImage = view.findViewById(R.id.statusImage);
                statusSpinner = view.findViewById(R.id.statusImageSpinner);
                statusText = view.findViewById(R.id.statusText);
                statusContainer = view.findViewById(R.id.statusViewContainer);
                bindMainViews(view);
                // Completed-status cells keep a second action button so that an undo action can
                // still be offered next to the status icon.
                bindActionViews(view, false, true);
                break;
            case CELL_ACTION_PROGRESS_COMPLETED:
                statusImage = view.findViewById(R.id.statusImage);
                statusSpinner = view.findViewById(R.id.statusImageSpinner);
                statusText = view.findViewById(R.id.statusText);
                statusContainer = view.findViewById(R.id.statusViewContainer);
                bindMainViews(view);
                bindProgressViews(view);
                break;
        }

        // The listeners attached above read `callback` only at click time, so assigning it after
        // the lookups is enough.
        this.callback = callback;
        this.patientContext = patientContext;
    }

    /**
     * Tolerates a null view, because `findViewById` returns null when a layout lacks the requested
     * id.
     */
    private void attachClickListener(View view) {
        if (view != null)
            view.setOnClickListener(this);
    }

    /**
     * Any id absent from the inflated layout leaves its field null. The later binders rely on the
     * matching layouts actually containing these ids.
     */
    private void bindMainViews(View view) {
        mainText = view.findViewById(R.id.mainText);
        secondText = view.findViewById(R.id.secondText);
        thirdText = view.findViewById(R.id.thirdText);
        fourthText = view.findViewById(R.id.fourthText);
        fifthText = view.findViewById(R.id.fifthText);
        secondTextImage = view.findViewById(R.id.secondTextImage);
        thirdTextImage = view.findViewById(R.id.thirdTextImage);
        watermarkImage = view.findViewById(R.id.watermarkImageView);
    }

    private void bindProgressViews(View view) {
        progressText = view.findViewById(R.id.progressText);
        unitText = view.findViewById(R.id.unitText);
    }

    /**
     * The flags choose which of the two slots to look up. Only looked-up buttons get this holder
     * as their click listener, so `onClick` can only ever see the buttons that were bound here.
     */
    private void bindActionViews(View view, boolean attachFirst, boolean attachSecond) {
        if (attachFirst) {
            firstActionButton = view.findViewById(R.id.firstActionButton);
            attachClickListener(firstActionButton);
            firstActionLabel = view.findViewById(R.id.firstActionLabel);
        }
        if (attachSecond) {
            secondActionButton = view.findViewById(R.id.secondActionButton);
            attachClickListener(secondActionButton);
            secondActionLabel = view.findViewById(R.id.secondActionLabel);
        }
    }


    @Override
    public void bind(Object object, HeaderItem dayHeader) {
        // A null item leaves the holder exactly as its previous bind left it.
        if(object == null) return;

        // Holders are recycled, so the cell-wide listener is cleared before every bind. Clickable
        // is also reset explicitly, because removing the listener alone does not make an Android
        // view non-clickable again.
        rootView.setOnClickListener(null);
        rootView.setClickable(false);

        // Restores the default colours, because the non-actionable branches of the task binders
        // repaint these lines grey and a recycled holder would otherwise keep that grey.
        if (mainText != null) mainText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        if (secondText != null) secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
        if (thirdText != null) thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
        if (fifthText != null) fifthText.setVisibility(View.GONE);

        // Optional decorations start hidden, and each binder re-shows only the ones it needs.
        if (backgroundImage != null) backgroundImage.setVisibility(View.GONE);
        if (secondTextImage != null) secondTextImage.setVisibility(View.GONE);
        if (thirdTextImage != null) thirdTextImage.setVisibility(View.GONE);

        // Appointments, health advisories, future-task summaries and medication buckets always
        // make the whole cell tappable. Task instances do so only conditionally. Headers, footers,
        // placeholders and medication groups leave the cell not clickable.
        if (object instanceof Appointment) {
            attachClickListener(rootView);
            this.bindAppointment((Appointment)object);
        } else if (object instanceof HealthAdvisory) {
            attachClickListener(rootView);
            this.bindHealthAdvisory((HealthAdvisory)object);
        } else if (object instanceof TaskPlaceholder) {

        } else if (object instanceof TaskInstance) {
            TaskInstance task = (TaskInstance)object;
            this.bindTaskInstance(task);

            // A task instance is bound first and only then possibly made tappable. That happens
            // for education or questionnaire tasks that are actionable now, or for flowsheet tasks
            // that are actionable now when the organisation exists and offers
            // `PATIENT_ENTERED_FLOWSHEETS`.
            if (task.isActionableNow() && ((task.getTaskInfo().getTaskType() == Task.TaskType.EDUCATION) || (task.getTaskInfo().getTaskType() == Task.TaskType.QUESTIONNAIRE)))
                attachClickListener(rootView);
            else if(task.getTaskInfo().getTaskType() == Task.TaskType.FLOWSHEET && task.isActionableNow() && patientContext.getOrganization() != null &&
                    patientContext.getOrganization().isFeatureAvailable(SupportedFeature.PATIENT_ENTERED_FLOWSHEETS))
                attachClickListener(rootView);

        } else if (object instanceof TaskDueInfo) {
            attachClickListener(rootView);
            this.bindFutureTask((TaskDueInfo)object);
        } else if (object instanceof DateItem) {
            // `DateItem` and `DateSectionItem` are not imported, so they resolve from this same
            // package.
            DateItem dateItem = (DateItem)object;
            this.bindHeader(dateItem);
        } else if (object instanceof DateSectionItem) {
            DateSectionItem dateSection = (DateSectionItem)object;
            this.bindFooter(dateSection);
        } else if (object instanceof MedsBucketTask) {
            attachClickListener(rootView);
            bindMedsBucket((MedsBucketTask)object);
        } else if (object instanceof MedsGroupTask) {
            MedsGroupTask medsGroup = (MedsGroupTask)object;
            this.bindMedsGroup(medsGroup);
        }
    }

    private void bindAppointment(Appointment appointment) {
        // Passing zero as the drawable id makes `setWatermark` clear the watermark, so
        // appointments never show one.
        this.setHighlight(false);
        this.setWatermark(0, 0);
        mainText.setText(TodoHelper.getTaskDisplayText(appointment, itemView.getContext(), patientContext));
        mainText.setVisibility(View.VISIBLE);

        // The helper's time text is kept as-is for non-standard appointments. For standard ones it
        // is replaced by a TBD string for surgery or an unset time. Otherwise it is wrapped in a
        // join-time format (telemedicine) or an arrival-time format when only arrival is shown,
        // and in a start-time format in every other case.
        CharSequence secondTextCharSequence = TodoHelper.AppointmentText.getAppointmentTimeText(itemView.getContext(), appointment);
        if (TodoHelper.AppointmentText.isStandardAppointment(appointment)){
            if (appointment.isSurgery() || appointment.isTimeTbd()){
                secondTextCharSequence = itemView.getContext().getString(R.string.wp_futureappointment_time_tbd);
            }
            else {
                if (appointment.showsOnlyArrivalTime()) {
                    if (appointment.isTelemedicine()) {
                        secondTextCharSequence = itemView.getContext().getString(R.string.wp_futureappointment_show_join_time, secondTextCharSequence);
                    } else {
                        secondTextCharSequence = itemView.getContext().getString(R.string.wp_futureappointment_show_arrival_time, secondTextCharSequence);
                    }
                } else {
                    secondTextCharSequence = itemView.getContext().getString(R.string.wp_futureappointment_show_start_time, secondTextCharSequence);
                }
            }
        }

        this.setSecondText(secondTextCharSequence, false, false, false);
        // `setThirdText` also hides the fourth line, so an appointment never shows the fourth text
        // line.
        this.setThirdText(TodoHelper.AppointmentText.getAppointmentLocation(patientContext, appointment), false, false);


        // The appointment background starts with the light tint. Only the COMPLETED branch below
        // re-tints it green.
        Drawable drawable = itemView.getContext().getDrawable(R.drawable.wp_companion_appointment_background);
        Drawable tintedDrawable = TodoHelper.DrawableTinter.tintDrawable(drawable,
                itemView.getContext().getResources().getColor(R.color.wp_todo_watermark_lighttintcolor));

        switch (appointment.getStatus()) {
            case NOT_STARTED:
            case IN_PROGRESS:
                // An appointment with an e-visit gets the questionnaire icon, and any other
                // not-started or in-progress appointment gets the online check-in icon. Both use
                // an empty title and share the same accessibility description.
                if (appointment.hasEVisit())
                    this.setActionButton(secondActionButton, R.drawable.wp_icon_questionnaire, "",
                            R.color.wp_button_positive);
                else
                    this.setActionButton(secondActionButton, R.drawable.wp_icon_check_in_online, "",
                            R.color.wp_button_positive);

                // This is checked because cell layouts without a second action slot leave this
                // field null.
                if(secondActionButton != null)
                    secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_appointment_echeckin));

                break;
            case COMPLETED:
                this.hideView(secondActionButton);

                tintedDrawable = TodoHelper.DrawableTinter.tintDrawable(drawable,
                        itemView.getContext().getResources().getColor(R.color.wp_todo_appointment_greentintcolor));

                // An empty status string makes `showStatus` hide the status text. The last
                // non-zero colour id repaints the whole cell with the completed colour, overriding
                // the earlier `setHighlight(false)`.
                this.showStatus(R.drawable.wp_icon_completed_task, R.color.wp_Transparent, "",
                        R.color.wp_button_positive, R.color.wp_todo_completed_task_color, false);
                break;
            default:
                // Any other status shows neither status icon, spinner nor action button, but the
                // tinted background is still applied below.
                this.hideView(statusImage);
                this.hideView(statusSpinner);
                this.hideView(secondActionButton);
        }

        // This is not null-checked, so appointments depend on a layout that carries the background
        // image view.
        backgroundImage.setImageDrawable(tintedDrawable);
        backgroundImage.setVisibility(View.VISIBLE);
        this.hideView(firstActionLabel);
        this.hideView(secondActionLabel);
    }

    private void hideView(View view) {
        if (view != null)
            view.setVisibility(View.GONE);
    }

    /**
     * Zero ids mean "leave this part alone". The container is shown, and a non-zero background id
     * repaints the whole cell. The icon is drawn, tinted when a tint id is given. Only the
     * completed and not-done icons get an accessibility description. The spinner and the icon are
     * mutually exclusive, and the text is shown only when non-empty.
     */
    private void showStatus(int iconDrawableId, int iconTintId, String statusTextString,
                            int textTintId, int viewBackgroundTintId, boolean showSpinner) {
        if (statusContainer != null)
            statusContainer.setVisibility(View.VISIBLE);

        // Binders call `setHighlight(false)` before reaching here, so this colour replaces the
        // neutral background for finished items.
        if (viewBackgroundTintId != 0)
            itemView.setBackgroundColor(itemView.getContext().getResources()
                    .getColor(viewBackgroundTintId));

        // When `iconDrawableId` is zero, the status image keeps whatever picture and visibility it
        // had.
        if (statusImage != null) {
            if (iconDrawableId != 0) {
                if (iconTintId != 0) {
                    Drawable drawable = itemView.getContext().getDrawable(iconDrawableId);
                    UiUtil.tintDrawable(drawable, itemView.getContext().getResources().getColor(iconTintId));
                    statusImage.setImageDrawable(drawable);
                }
                else
                    statusImage.setImageResource(iconDrawableId);

                if (iconDrawableId == R.drawable.wp_icon_completed_task)
                    statusImage.setContentDescription(itemView.getContext().getString(R.string.wp_todo_task_done));
                else if (iconDrawableId == R.drawable.wp_icon_not_done)
                    statusImage.setContentDescription(itemView.getContext().getString(R.string.wp_todo_task_not_done));

                // Example: a dismissed task passes `showSpinner` true, which hides the icon here
                // and shows the spinner just below.
                statusImage.setVisibility(showSpinner ? View.GONE : View.VISIBLE);

            }
        }

        if (statusSpinner != null)
            statusSpinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);

        // An empty label hides the text view outright rather than leaving a blank line, and in
        // that case the text colour is left untouched.
        if (statusText != null) {
            if (!StringUtils.isNullOrEmpty(statusTextString)) {
                statusText.setText(statusTextString);

                if (textTintId != 0)
                    statusText.setTextColor(itemView.getContext().getResources()
                            .getColor(textTintId));

                statusText.setVisibility(View.VISIBLE);
            } else
                this.hideView(statusText);
        }
    }

    /**
     * Every binder that calls this passes false, so in practice it resets the cell to the light
     * item background after recycling.
     */
    private void setHighlight(boolean highlight) {
        if (highlight)
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_VeryLightGrey));
        else
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_coloritembackground_light));
    }

    private void bindHealthAdvisory(HealthAdvisory healthAdvisory) {
        boolean bBindFirstButton = false;
        boolean bBindSecondButton = false;

        this.setHighlight(false);
        // The green watermark marks an advisory that is pending an update or already has an
        // appointment scheduled. Every other state gets the light tint.
        if ((healthAdvisory.getStatusType() != HealthAdvisory.TaskStatus.PENDING) && (!healthAdvisory.hasScheduledAppointment())) {
            this.setWatermark( R.color.wp_todo_watermark_lighttintcolor, R.drawable.health_advisory_task_watermark );
        } else {
            this.setWatermark( R.color.wp_todo_watermark_greentintcolor, R.drawable.health_advisory_task_watermark );
        }

        mainText.setText(TodoHelper.getTaskDisplayText(healthAdvisory, itemView.getContext(), patientContext));

        // The second line is built in order. A scheduled appointment gives "scheduled for" plus a
        // short date. Otherwise a pending update gives the pending text, and due-soon, due,
        // overdue or postponed give the date text produced by `fillHealthAdvisoryStatus`. Any
        // other status leaves it empty, which `setSecondText` hides.
        String secondText = "";
        if (healthAdvisory.hasScheduledAppointment()) {
            String scheduledDate = DateUtil.formatDate(healthAdvisory.getScheduledAppointmentDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR);
            secondText = itemView.getContext().getString(R.string.wp_todo_healthAdvisory_scheduled_appointment_for, scheduledDate);
        }
        else {
            if (healthAdvisory.getStatusType() == HealthAdvisory.TaskStatus.PENDING) {
                secondText = itemView.getContext().getString(R.string.wp_todo_healthAdvisory_pending_update);
            } else {
                if ((healthAdvisory.getStatusType() == HealthAdvisory.TaskStatus.DUE_SOON) ||
                        (healthAdvisory.getStatusType() == HealthAdvisory.TaskStatus.DUE) ||
                        (healthAdvisory.getStatusType() == HealthAdvisory.TaskStatus.OVERDUE) ||
                        (healthAdvisory.getStatusType() == HealthAdvisory.TaskStatus.POSTPONED)) {
                    // `fillHealthAdvisoryStatus` writes into these caller-supplied builders and
                    // the colour holder. Only the date builder becomes the second line here.
                    StringBuilder dateText = new StringBuilder();
                    StringBuilder descText = new StringBuilder();
                    MutableInt color = new MutableInt(R.color.wp_HealthAdvisory_Unknown);
                    TodoHelper.fillHealthAdvisoryStatus(healthAdvisory, itemView.getContext(), dateText, descText, color, new StringBuilder());
                    secondText = dateText.toString();
                }
            }
        }

        // The advisory counts as overdue when its status is OVERDUE or DUE_SOON, or when the
        // postponed date (if set, else the due date) is in the past. Example: a DUE advisory whose
        // due date was yesterday is overdue.
        boolean overdue = ((healthAdvisory.getStatusType() == HealthAdvisory.TaskStatus.OVERDUE) || (DateUtil.isPastDate(healthAdvisory.getPostponedDate() != null ? healthAdvisory.getPostponedDate() : healthAdvisory.getDueDate()))
            || (healthAdvisory.getStatusType() == HealthAdvisory.TaskStatus.DUE_SOON) );

        if (overdue) {
            // A pending update cancels the overdue styling. With no update information at all, the
            // flag is kept.
            overdue = (healthAdvisory.getUpdateInformation() == null || (!healthAdvisory.getUpdateInformation().isUpdatePending()));
        }
        // Overdue text gets the overdue colour, a background and a leading icon, because
        // `showBackgroundIfNeeded` is true. A scheduled appointment takes precedence inside
        // `setSecondText` and keeps plain dark text.
        setSecondText(secondText, overdue, true, healthAdvisory.hasScheduledAppointment());

        String thirdText;

        // The PENDING branch reads the entered date from `getUpdateInformation()` without a null
        // check, so pending advisories must carry update information.
        if (healthAdvisory.getStatusType() == HealthAdvisory.TaskStatus.PENDING) {
            thirdText = itemView.getContext().getString(R.string.wp_todo_healthAdvisory_last_submitted,
                DateUtil.formatDate(healthAdvisory.getUpdateInformation().getEnteredDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
        }
        else {
            thirdText = TodoHelper.getHealthAdvisoryLastDoneText(healthAdvisory, itemView.getContext());
        }

        // A null last-done text becomes empty so that `setThirdText` hides the line instead of
        // showing nothing.
        this.setThirdText(thirdText == null ? "" : thirdText, false, false);

        // Pending and scheduled advisories borrow the generic completed-task icon, label and
        // colours, which also repaints the cell background.
        if ((healthAdvisory.getStatusType() == HealthAdvisory.TaskStatus.PENDING) || healthAdvisory.hasScheduledAppointment()) {
            this.showStatus(TaskInstance.getTaskIcon(Task.TaskType.GENERIC, Task.TaskStatus.COMPLETED), R.color.wp_Transparent,
                    TaskInstance.getStatusLabel(itemView.getContext(), Task.TaskType.GENERIC, Task.TaskStatus.COMPLETED),
                    TaskInstance.getTaskTextColor(Task.TaskStatus.COMPLETED),
                    TaskInstance.getTaskColor(Task.TaskStatus.COMPLETED),
                    false);
        }

        // Scheduling always claims the second slot when allowed, and its label is shown in the
        // appointment button colour.
        if (healthAdvisory.canScheduleTask(patientContext)) {
            this.setActionButton(secondActionButton, R.drawable.wp_icon_hm_schedule_appointment, null, R.color.wp_button_hm_appointment);

            //show text next to the second button if it's a schedule option
            secondActionLabel.setVisibility(View.VISIBLE);
            secondActionLabel.setText(itemView.getContext().getString(R.string.wp_todo_healthAdvisory_schedule_button_title));
            secondActionLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_button_hm_appointment));
            secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_hm_schedule_appt_accessibility));

            bBindSecondButton = true; //schedule
        }

        // Mark-as-complete needs all of the following: the update info allows it, the advisory is
        // not pending, the organisation allows completion, personalised times are enabled, and no
        // appointment is scheduled.
        if ((healthAdvisory.getUpdateInformation() != null) && (healthAdvisory.getUpdateInformation().isCanMarkAsComplete())) {
            if ((healthAdvisory.getStatusType() != HealthAdvisory.TaskStatus.PENDING) && (TodoHelper.canMarkHealthMaintenanceComplete(patientContext)) &&
                (TodoHelper.isAssignedTasksPersonalizeTimeEnabled(patientContext)) && (!healthAdvisory.hasScheduledAppointment())) {
                // The second slot fills first. When scheduling already took it, mark-complete
                // moves to the first slot. Example: an advisory that is both schedulable and
                // completable shows complete on the left and schedule on the right.
                if (bBindSecondButton) {
                    this.setActionButton(firstActionButton, TaskInstance.getConfirmIcon(Task.TaskType.GENERIC), null,
                            R.color.wp_button_positive);

                    firstActionLabel.setVisibility(View.VISIBLE);
                    firstActionLabel.setText(itemView.getContext().getString(R.string.wp_todo_healthAdvisory_mark_as_complete_button_title));
                    firstActionLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_button_positive));
                    firstActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_complete));

                    bBindFirstButton = true;
                }
                else {
                    this.setActionButton(secondActionButton, TaskInstance.getConfirmIcon(Task.TaskType.GENERIC), null,
                            R.color.wp_button_positive);

                    secondActionLabel.setVisibility(View.VISIBLE);
                    secondActionLabel.setText(itemView.getContext().getString(R.string.wp_todo_healthAdvisory_mark_as_complete_button_title));
                    secondActionLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_button_positive));
                    secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_complete));

                    bBindSecondButton = true;
                }
            }
        }

        // Any slot left unused is hidden together with its label, so a recycled holder never shows
        // the previous item's buttons.
        if (!bBindSecondButton) {
            this.hideView(secondActionButton);
            this.hideView(secondActionLabel);
        }

        if (!bBindFirstButton) {
            this.hideView(firstActionButton);
            this.hideView(firstActionLabel);
        }
    }

    private void bindTaskInstance(TaskInstance taskInstance) {
        this.setHighlight(false);

        // Medication tasks use the medication layout of lines. Flowsheet tasks use the generic
        // lines plus a progress value when the task info reports progress. Everything else uses
        // the generic lines.
        if (taskInstance.getTaskType() == Task.TaskType.MAR) {
            this.bindMedication(taskInstance);
        } else if(taskInstance.getTaskType() == Task.TaskType.FLOWSHEET) {
            this.bindGenericTask(taskInstance);
            if(taskInstance.getTaskInfo().hasProgress()) {
                this.bindFlowsheet(taskInstance);
            }
        } else {
            this.bindGenericTask(taskInstance);
        }

        // Action buttons appear only when the patient context enables actions on assigned tasks.
        // Status is bound after the actions so that finished tasks also show their status area.
        boolean isActionEnabled = TodoHelper.isAssignedTasksActionEnabled(patientContext);
        bindTaskActions(taskInstance, isActionEnabled);

        this.bindStatus(taskInstance);

        // The watermark tint follows completion: light while unfinished, dark when skipped, and
        // green when finished without being skipped.
        if (!taskInstance.isFinished())
            this.setWatermark(R.color.wp_todo_watermark_lighttintcolor,
                    TaskInstance.getTaskWatermark(taskInstance.getTaskType()));
        else {
            if (taskInstance.isSkipped())
                this.setWatermark(R.color.wp_todo_watermark_darktintcolor,
                        TaskInstance.getTaskWatermark(taskInstance.getTaskType()));
            else
                this.setWatermark(R.color.wp_todo_watermark_greentintcolor,
                        TaskInstance.getTaskWatermark(taskInstance.getTaskType()));
        }

    }

    private void bindMedication(TaskInstance taskInstance) {
        Medication medication = taskInstance.getTaskInfo().getMedication();

        // A medication task without a medication object falls back to the generic task lines.
        if (medication != null) {
            mainText.setText(TodoHelper.getTaskDisplayText(taskInstance, itemView.getContext(), patientContext));

            CharSequence secondTextString = TodoHelper.MedicationNames.getSecondaryFriendlyName(medication, itemView.getContext(), patientContext);
            CharSequence thirdTextString;

            // Pinned medications show no third line and no time icon. Unpinned ones show the
            // reminder group name when the bucket has a non-zero number, and otherwise the due
            // time in hours and minutes. The time-of-day icon appears on the third line only while
            // the task is actionable now.
            if (!taskInstance.isPinned()) {

                if (taskInstance.getBucket() != null && taskInstance.getBucket().getNumber() != 0) {
                    thirdTextString = TodoHelper.getReminderGroupName(taskInstance.getBucket(), itemView.getContext());
                } else {
                    thirdTextString = DateUtil.formatDate(taskInstance.getDueTime(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
                }
                if (taskInstance.isActionableNow()) {
                    setTimeIcon(taskInstance.getBucket(), true);
                } else
                    setTimeIcon(null, true);
            } else {
                thirdTextString = null;
                setTimeIcon(null, true);
            }

            setSecondText(secondTextString, false, false, false);

            // `setSecondText` paints non-due text dark, so the tertiary colour has to be applied
            // after that call.
            secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
            // This call also hides the fourth line, so `setFourthText` must follow it, as it does.
            setThirdText(thirdTextString, false, true);

            CharSequence fourthTextString =
                    TodoHelper.MedicationNames.getMedicationOrderText(medication, itemView.getContext());
            setFourthText(fourthTextString);

            // When `isDueToday()` is true, the fifth line is shown in warning red with the
            // past-medication instructions. Otherwise it stays hidden from the reset in `bind`.
            if (taskInstance.isDueToday()) {
                fifthText.setVisibility(View.VISIBLE);
                fifthText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_WarningRed));
                fifthText.setText(itemView.getContext().getString(R.string.wp_past_medication_instructions));
            }


            // A task that cannot be acted on now is announced as not actionable to accessibility
            // services, and all four lines are greyed.
            if (!taskInstance.isActionableNow()) {
                mainText.setContentDescription(itemView.getContext().getString(R.string.wp_generic_not_actionable_accessibility) + " " +
                    TodoHelper.getTaskDisplayText(taskInstance, itemView.getContext(), patientContext));
                mainText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
                fourthText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            }

        } else {
            this.bindGenericTask(taskInstance);
        }
    }

    private void bindGenericTask(TaskInstance taskInstance) {
        mainText.setText(TodoHelper.getTaskDisplayText(taskInstance, itemView.getContext(), patientContext));
        mainText.setVisibility(View.VISIBLE);

        CharSequence secondTextString;
        // The reminder group name is preferred when the task has a bucket and the name is
        // non-empty. Otherwise the due time in hours and minutes is used.
        if((taskInstance.getBucket() != null) && !StringUtils.isNullOrEmpty(TodoHelper.getReminderGroupName(taskInstance.getBucket(), itemView.getContext())) ) {
            secondTextString = TodoHelper.getReminderGroupName(taskInstance.getBucket(), itemView.getContext());
        }
        else {
            secondTextString = DateUtil.formatDate(taskInstance.getDueTime(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
        }

        this.setSecondText(secondTextString, false, false, false);

        // The task's own status text fills the third line, in the tertiary colour, and the fourth
        // line is hidden.
        CharSequence thirdTextString = taskInstance.getStatusText(itemView.getContext());
        this.setThirdText(thirdTextString, false,false);

        // Generic tasks show their time-of-day icon on the second line, and only while actionable
        // now. Otherwise the icon is hidden and the lines are greyed.
        if (taskInstance.isActionableNow())
            setTimeIcon(taskInstance.getBucket(),false);
        else {
            setTimeIcon(null, false);
            mainText.setContentDescription(itemView.getContext().getString(R.string.wp_generic_not_actionable_accessibility) + " " +
                    TodoHelper.getTaskDisplayText(taskInstance, itemView.getContext(), patientContext));
            mainText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
        }
    }

    private void bindFlowsheet(TaskInstance taskInstance) {
        // Only layouts with progress views show flowsheet progress, and only the first flowsheet
        // row is used for the threshold and the unit.
        if(progressText != null && unitText != null) {
            List<FlowsheetRow> flowsheetRows = taskInstance.getTaskInfo().getFlowsheetRows();
            if (flowsheetRows != null && !flowsheetRows.isEmpty()) {
                FlowsheetRow flowsheetRow = flowsheetRows.get(0);
                progressText.setText(buildFlowsheetValue(taskInstance.getProgressValue(), flowsheetRow.getThresholdValue()),
                        TextView.BufferType.SPANNABLE);
                progressText.setContentDescription(buildFlowsheetThreshold(taskInstance.getProgressValue(), flowsheetRow.getThresholdValue()));
                unitText.setText(flowsheetRow.getUnit());
            }
        }
    }

    /**
     * Null inputs become empty strings so the span offsets below stay within the text. The first
     * span gives the whole text the Title3 appearance, and the second adds Subhead from the end of
     * the progress value onwards. Example: progress "120" starts the second span at index 3.
     */
    private Spannable buildFlowsheetValue(String progressValue, String flowsheetThreshold) {
        String finalProgressValue = progressValue == null ? "" : progressValue;
        String finalFlowsheetThreshold = flowsheetThreshold == null ? "" : flowsheetThreshold;
        String flowsheetString = StringUtils.concat(finalProgressValue + " ", " " + finalFlowsheetThreshold);

        SpannableString returnString = new SpannableString(flowsheetString);
        returnString.setSpan(new TextAppearanceSpan(itemView.getContext(), R.style.WP_Text_Title3), 0, returnString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        returnString.setSpan(new TextAppearanceSpan(itemView.getContext(), R.style.WP_Text_Subhead), finalProgressValue.length(), returnString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return returnString;
    }

    /**
     * This is the spoken form of the same value. A null or empty progress value or threshold is
     * replaced by the "nil" string before both are formatted into the accessibility template.
     */
    private String buildFlowsheetThreshold(String progressValue, String flowsheetThreshold) {
        String nilString = itemView.getContext().getString(R.string.wp_todo_task_flowsheet_nil_threshold_accessibility);
        return String.format(itemView.getContext().getString(R.string.wp_todo_task_flowsheet_threshold_accessibility),
                progressValue == null || progressValue.isEmpty() ? nilString : progressValue,
                flowsheetThreshold == null || flowsheetThreshold.isEmpty() ? nilString : flowsheetThreshold);
    }

    private void bindFutureTask(TaskDueInfo taskDueInfo) {
        // Only the label and the neutral background are set. The whole-cell tap was attached in
        // `bind`.
        futureTaskText.setText(taskDueInfo.getLabel(itemView.getContext()));
        this.setHighlight(false);
    }

    private void bindMedsBucket(MedsBucketTask bucketTask ) {
        this.setHighlight(false);
        // The watermark always uses the medication icon, tinted dark when skipped, green when
        // finished otherwise, and light while unfinished.
        if (bucketTask.isFinished()) {
            if (bucketTask.isSkipped())
                this.setWatermark(R.color.wp_todo_watermark_darktintcolor,
                        TaskInstance.getTaskWatermark(Task.TaskType.MAR));
            else
                this.setWatermark(R.color.wp_todo_watermark_greentintcolor,
                        TaskInstance.getTaskWatermark(Task.TaskType.MAR));
        } else {
            this.setWatermark(R.color.wp_todo_watermark_lighttintcolor,
                    TaskInstance.getTaskWatermark(Task.TaskType.MAR));
        }

        mainText.setText(TodoHelper.getTaskDisplayText(bucketTask,
                itemView.getContext(), patientContext));

        setSecondText(TodoHelper.getReminderGroupName(bucketTask.getNotificationGroup(),
                itemView.getContext()), false, false, false);

        // A medication bucket shows its time-of-day icon on the second line, next to the group
        // name.
        setTimeIcon(bucketTask.getNotificationGroup(),false);

        setThirdText(bucketTask.getMedicationStatusText(itemView.getContext()),
                false,false);

        // The CELL_MEDS_BUCKET constructor branch does not look up the status image or text, so
        // they are found here on first use. The fields then stay set for later binds of this
        // holder.
        if (bucketTask.isFinished()) {
            statusImage = itemView.findViewById(R.id.statusImage);
            statusText = itemView.findViewById(R.id.statusText);
            this.showStatus(bucketTask.getStatusCode(), R.color.wp_Transparent,
                    bucketTask.getStatusText(itemView.getContext()),
                    TaskInstance.getTaskTextColor(bucketTask.getStatus()),
                    TaskInstance.getTaskColor(bucketTask.getStatus()),
                    false);

            // `statusContainer` is not null-checked here or in the else branch, so bucket layouts
            // must include the status container.
            statusContainer.setVisibility(View.VISIBLE);
        } else statusContainer.setVisibility(View.GONE);
    }

    private void bindMedsGroup(MedsGroupTask medsGroup) {
        this.setHighlight(false);
        if (medsGroup.isFinished()) {
            if (medsGroup.isSkipped())
                this.setWatermark(R.color.wp_todo_watermark_darktintcolor,
                        TaskInstance.getTaskWatermark(Task.TaskType.MAR));
            else
                this.setWatermark(R.color.wp_todo_watermark_greentintcolor,
                        TaskInstance.getTaskWatermark(Task.TaskType.MAR));
        } else {
            this.setWatermark(R.color.wp_todo_watermark_lighttintcolor,
                    TaskInstance.getTaskWatermark(Task.TaskType.MAR));
        }

        mainText.setText(TodoHelper.getTaskDisplayText(medsGroup, itemView.getContext(), patientContext));

        CharSequence secondTextString = medsGroup.getMedicationSubtitle(itemView.getContext());
        CharSequence thirdTextString;

        // The third line and its time-of-day icon apply only to groups that are neither pinned nor
        // unscheduled. The line uses the group name when the group number is non-zero, and
        // otherwise the group's common time. The icon is shown only for mandatory groups.
        if (!medsGroup.isPinned() && !medsGroup.isUnscheduled()) {

            if (medsGroup.getNotificationGroup() != null && medsGroup.getNotificationGroup().getNumber() != 0) {
                thirdTextString = TodoHelper.getReminderGroupName(medsGroup.getNotificationGroup(), itemView.getContext());
            } else {
                thirdTextString = DateUtil.formatDate(medsGroup.getCommonDate(), DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
            }
            if (medsGroup.isMandatory()) {
                setTimeIcon(medsGroup.getNotificationGroup(), true);
            } else
                setTimeIcon(null, true);
        } else {
            thirdTextString = null;
            setTimeIcon(null, true);
        }

        setSecondText(secondTextString, false, false, false);

        // Repainted after `setSecondText`, which would otherwise leave this line dark.
        secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_text_tertiary));
        setThirdText(thirdTextString, false, true);

        CharSequence fourthTextString = medsGroup.getInstructionText(itemView.getContext());
        setFourthText(fourthTextString);

        // As with buckets, the status image and text are looked up on demand because the
        // bucket-style layout's constructor branch does not bind them.
        if (medsGroup.isFinished()) {
            statusImage = itemView.findViewById(R.id.statusImage);
            statusText = itemView.findViewById(R.id.statusText);
            this.showStatus(medsGroup.getStatusCode(), R.color.wp_Transparent,
                    medsGroup.getStatusText(itemView.getContext()),
                    TaskInstance.getTaskTextColor(medsGroup.getStatus()),
                    TaskInstance.getTaskColor(medsGroup.getStatus()),
                    false);
            statusContainer.setVisibility(View.VISIBLE);
        }

        // MedsGroup actions are bound through a stand-in task instance
        TaskInstance taskInstance = new TaskInstance();
        // Only these four properties are copied from the group. The `TaskInstance` is freshly
        // constructed, so every other property keeps its no-argument-constructor default when
        // `bindTaskActions` and `bindStatus` read it.
        taskInstance.setActionable(medsGroup.isMandatory());
        taskInstance.setPatientContext(medsGroup.getPatientContext());
        taskInstance.setTaskInfo(medsGroup.getTaskInfo());
        taskInstance.setStatus(medsGroup.getStatus());


        bindTaskActions(taskInstance, TodoHelper.isAssignedTasksActionEnabled(patientContext));

        // For a finished group, `showStatus` has already run above. This second call, driven by
        // the copied status, decides the final icon, label and colours.
        bindStatus(taskInstance);

        // Non-mandatory groups are greyed after all the other colour changes, so the grey is what
        // remains visible.
        if (!medsGroup.isMandatory()) {
            mainText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            thirdText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
            fourthText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_todo_unactionable_text));
        }
    }


    /**
     * Header rows skip `setHighlight`. Their background and text colour both come from the current
     * time-of-day style instead.
     */
    private void bindHeader(DateItem dateItem) {

        itemView.setBackgroundColor(TimeOfDayStyle.getBackgroundColor(
                TimeOfDayStyle.getTimeOfDay()));

        headerText.setText(DateItem.dateLabel(itemView.getContext(), dateItem.getDate()));

        headerText.setTextColor(TimeOfDayStyle.getAccentColor(
                TimeOfDayStyle.getTimeOfDay()));
    }

    private void bindFooter(DateSectionItem dateSectionItem) {
        // The footer keeps its layout background and takes only its text colour from the
        // time-of-day style.
        footerText.setText(dateSectionItem.getTitle());
        footerText.setTextColor(TimeOfDayStyle.getAccentColor(
                TimeOfDayStyle.getTimeOfDay()));
    }

    /**
     * The first slot shows the confirm action and the second shows the undo or action icon. Each
     * appears only when the task allows that action and `isActionEnabledInCW` is true, and a slot
     * that is not filled is hidden. The labels are always hidden, since task buttons carry their
     * text on the button itself.
     */
    private void bindTaskActions(TaskInstance taskInstance, boolean isActionEnabledInCW) {
        boolean isConfirmable = taskInstance.isConfirmable();
        boolean isUndoable = taskInstance.isUndoable();

        if (isConfirmable && isActionEnabledInCW) {
            // The confirm icon depends on the task type, and its tint depends on the task status.
            this.setActionButton(firstActionButton,TaskInstance.getConfirmIcon(taskInstance.getTaskType()),
                    taskInstance.getDisplayName(itemView.getContext()),
                    TaskInstance.getButtonColor(taskInstance.getStatus()));

            if(firstActionButton != null)
                firstActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_task_done));
        }
        else
            this.hideView(firstActionButton);

        if (isUndoable && isActionEnabledInCW) {
            // The second icon depends on whether the task is actionable now, plus its status and
            // type. Its title is the task description rather than the display name.
            this.setActionButton(secondActionButton,TaskInstance.getActionIcon(taskInstance.isActionableNow(),
                    taskInstance.getStatus(), taskInstance.getTaskType()), taskInstance.getDescription(itemView.getContext()),
                    TaskInstance.getUndoIconColor(taskInstance.getStatus()));

            if(secondActionButton != null)
                secondActionButton.setContentDescription(itemView.getContext().getString(R.string.wp_todo_task_not_done));
        }
        else
            this.hideView(secondActionButton);


        this.hideView(firstActionLabel);
        this.hideView(secondActionLabel);
    }

    private void bindStatus(TaskInstance taskInstance) {
        // Finished tasks pass their background colour as the icon tint and show the spinner
        // instead of the icon when dismissed. Unfinished tasks hide the icon, spinner and text,
        // but not the container or the cell background.
        if (taskInstance.isFinished()) {
            this.showStatus(TaskInstance.getTaskIconResource(taskInstance.getTaskType(),
                    taskInstance.getStatus(), taskInstance.getEducationType()),
                    TaskInstance.getTaskBackgroundColor(taskInstance.getTaskType(),
                            taskInstance.getStatus(), taskInstance.getEducationType()),
                    TaskInstance.getStatusLabel(itemView.getContext(),
                            taskInstance.getTaskType(), taskInstance.getStatus()),
                    TaskInstance.getTaskTextColor(taskInstance.getStatus()),
                    TaskInstance.getTaskColor(taskInstance.getStatus()),
                    taskInstance.isDismissed());
        } else {
            this.hideView(statusImage);
            this.hideView(statusSpinner);
            this.hideView(statusText);
        }
    }

    /**
     * A zero drawable id clears the watermark, and the colour is then never resolved. That is why
     * appointments can pass zero for both arguments.
     */
    private void setWatermark(int colorId, int drawableId) {
        if (watermarkImage != null) {
            if (drawableId == 0)
                watermarkImage.setImageDrawable(null);
            else {
                Drawable drawable = TodoHelper.DrawableTinter.tintDrawable(
                        itemView.getContext().getDrawable(drawableId),
                        itemView.getContext().getResources().getColor(colorId));
                watermarkImage.setImageDrawable(drawable);
            }
        }
    }

    /**
     * A zero tint id means the organisation theme's primary colour is used, when one is reachable
     * through `ContextProvider`. Any other id is resolved as a colour resource. The drawable
     * becomes the button background, and the button is always made visible.
     */
    private void setActionButton(Button button, int drawableResId, String titleText, int iconTintColorId) {
        if (button != null) {
            int iconTintColor = 0;
            if (iconTintColorId == 0
                    && ContextProvider.getInstance().getOrganizationContext() != null
                    && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null
                    && ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null)
                iconTintColor = ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme().getPrimaryColor();
            else
                iconTintColor = itemView.getContext().getResources().getColor(iconTintColorId);


            if (drawableResId != 0) {
                Drawable drawable = TodoHelper.DrawableTinter.tintDrawable(
                        itemView.getContext().getDrawable(drawableResId), iconTintColor);
                button.setBackground(drawable);
            }

            // A null title, as health advisories pass, leaves the button showing no text.
            button.setText(titleText);
            button.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // With no callback, every click is ignored.
        if (callback == null)
            return;

        int position = super.getAdapterPosition();

        // Minus one means the holder has no current adapter position, so there is no item to
        // report.
        if(position == -1)
            return;

        // Button ids are checked before the root id, and the root id is the one captured in the
        // constructor. A view matching none of them produces no callback.
        if (view.getId() == R.id.firstActionButton) {
            callback.onFirstActionClick(position);
        } else if (view.getId() == R.id.secondActionButton) {
            callback.onSecondActionClick(position);
        } else if (view.getId() == viewId) {
            callback.onCellClick(position);
        }

    }

    /**
     * Every callback receives the holder's adapter position at the moment of the click, and never
     * minus one.
     */
    interface ActionCallback {
        void onFirstActionClick(int adapterPosition);
        void onSecondActionClick(int adapterPosition);
        void onCellClick(int adapterPosition);
    }

    /**
     * The third-line variant is used for medication rows and the second-line variant for generic
     * tasks and buckets. Both icons are hidden first, so at most one is ever visible.
     */
    private void setTimeIcon(NotificationGroup group, boolean onThirdLine) {
        ImageView timeIcon = null;

        if (onThirdLine) {
            timeIcon = thirdTextImage;
        } else {
            timeIcon = secondTextImage;
        }

        // If the layout lacks the chosen icon view, the method returns before touching either
        // icon. `bind` has already hidden both by then.
        if (timeIcon == null)
            return;

        if (secondTextImage != null) {
            secondTextImage.setVisibility(View.GONE);
        }
        if (thirdTextImage != null) {
            thirdTextImage.setVisibility(View.GONE);
        }

        // A null group or group number zero leaves both icons hidden.
        if (group == null || group.getNumber() == 0) {
            return;
        }

        timeIcon.setVisibility(View.VISIBLE);

        // The group number is matched against the time-of-day ids: morning, midday, evening,
        // bedtime and anytime. Anytime uses the end-of-day icon.
        if (NotificationGroup.TimeOfDay.MORNING.getId() == group.getNumber())
            timeIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_morning));
        else if (NotificationGroup.TimeOfDay.MIDDAY.getId() == group.getNumber())
            timeIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_midday));
        else if (NotificationGroup.TimeOfDay.EVENING.getId() == group.getNumber())
            timeIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_evening));
        else if (NotificationGroup.TimeOfDay.BEDTIME.getId() == group.getNumber())
            timeIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_bedtime));
        else if (NotificationGroup.TimeOfDay.ANYTIME.getId() == group.getNumber())
            timeIcon.setImageDrawable(itemView.getContext().getDrawable(R.drawable.wp_icon_time_byendofday));

    }

    /**
     * Empty or null text hides the line. Otherwise the text is centred with pixel padding. The
     * colour follows a precedence: a scheduled appointment gives plain dark text, then due text
     * gets the overdue colour (plus background and icon when asked), and everything else gets
     * plain dark text.
     */
    private void setSecondText(CharSequence secondTextString, boolean isDue, boolean showBackgroundIfNeeded, boolean hasScheduledHmAppointment) {

        if (StringUtils.isNullOrEmpty(secondTextString)) {
            secondText.setVisibility(View.GONE);
        } else {
            secondText.setText(secondTextString);
            secondText.setVisibility(View.VISIBLE);
            // The padding values are raw pixels: 5 above and below and 20 on the right.
            secondText.setPadding(0,5,20,5);
            secondText.setGravity(Gravity.CENTER);

            if (hasScheduledHmAppointment) {
                secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
                // The background and drawable are cleared in every non-highlighted case, because a
                // recycled holder may still carry the overdue background and icon.
                secondText.setBackground(null);
                secondText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            else if (isDue) {
                secondText.setTextColor(itemView.getContext().getResources().getColor( R.color.wp_HealthAdvisory_Overdue ));

                if (showBackgroundIfNeeded) {
                    secondText.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.wp_HealthAdvisory_Background));
                    Drawable drawableLeft = itemView.getContext().getDrawable(R.drawable.wp_icon_todo_healthadvisories);
                    secondText.setCompoundDrawablesWithIntrinsicBounds( drawableLeft, null, null, null);

                } else {
                    secondText.setBackground(null);
                    secondText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

            } else {
                secondText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_general_dark_text_color));
                secondText.setBackground(null);
                secondText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }
    }

    /**
     * The colour is applied even when the line is hidden. This method always hides the fourth
     * line, so callers that need it must call `setFourthText` afterwards.
     */
    private void setThirdText(CharSequence text, boolean isDue, boolean useDarkColor) {
        if (StringUtils.isNullOrEmpty(text)) {
            thirdText.setVisibility(View.GONE);
        }
        else {
            thirdText.setText(text);
            thirdText.setVisibility(View.VISIBLE);
        }

        // An overdue line takes priority over `useDarkColor`, and the non-dark default is the
        // tertiary colour.
        if (isDue){
            thirdText.setTextColor(itemView.getContext().getResources().getColor( R.color.wp_HealthAdvisory_Overdue ));
        } else {
            if (useDarkColor) {
                thirdText.setTextColor(itemView.getContext().getResources().getColor( R.color.wp_general_dark_text_color ));
            } else {
                thirdText.setTextColor(itemView.getContext().getResources().getColor( R.color.wp_text_tertiary ));
            }
        }

        fourthText.setVisibility(View.GONE);
    }


    /**
     * Empty or null text hides the fourth line. Otherwise the text is set and the line shown.
     */
    private void setFourthText(CharSequence text) {
        if (!StringUtils.isNullOrEmpty(text)) {
            fourthText.setText(text);
            fourthText.setVisibility(View.VISIBLE);
        }
        else {
            fourthText.setVisibility(View.GONE);
        }
    }
}
