/*
 * Lets a patient create or edit a personal to-do task (name, description, start date, due time and
 * repetition) and submit it to the to-do web service. The task lives in TaskDetailsViewModel, so
 * it survives view re-creation. Before any click is handled, saveFieldsToTask copies the text
 * fields into it, while the date, time and repetition pickers call back into onDateSet, onTimeSet
 * and onRepetitionSet to change it directly. The start date is kept as midnight in UTC of the
 * chosen calendar day, and the time of day separately as seconds after midnight in the frequency
 * info; both are shown in the cached to-do time zone or, failing that, the device zone. A
 * successful submit pops this fragment, deferring the pop to onResume through the view model's
 * saving flag when the back stack cannot be changed at that moment.
 */
package com.brivitra.patientengagement.todo.taskdetails;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.component.ToDoServiceProvider;
import com.brivitra.patientengagement.todo.host.TaskHostListener;
import com.brivitra.patientengagement.todo.models.ContextCache;
import com.brivitra.patientengagement.todo.models.FrequencyInfo;
import com.brivitra.patientengagement.todo.models.PatientCreatedTask;
import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.brivitra.patientengagement.todo.models.TodoEnums;
import com.brivitra.patientengagement.todo.models.responses.SuccessResponse;
import com.brivitra.patientengagement.todo.shared.DatePickerFragment;
import com.brivitra.patientengagement.todo.shared.TimePickerFragment;
import com.brivitra.patientengagement.todo.shared.ToastLengthFilter;
import com.brivitra.patientengagement.todo.util.TodoHelper;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A {@link Fragment} that shows task details for a {@link PatientCreatedTask}
 */

public class TaskDetailsFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener,
        RepetitionDialogFragment.RepetitionListener, DatePickerFragment.DateSelectionListener, TimePickerFragment.TimeSelectionListener {

    /**
     * Zone in which the task's start date is stored; convertToUtc and convertFromUtc move a
     * calendar day between it and getTimeZone().
     */
    private static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

    /**
     * Locale-aware formatter used only to render the length limits inside the filter error
     * messages.
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance();

    /**
     * Holds the task being edited and the pending-pop flag; it is obtained in onCreate and read by
     * most methods, so it must be set before onCreateView runs.
     */
    private TaskDetailsViewModel viewModel;

    private TextView nameInput;
    private TextView descriptionInput;

    private View timeContainer;
    private View dateContainer;
    private View repeatContainer;

    private TextView dateView;
    private TextView timeView;
    private TextView repeatView;

    private TextView dateSummary;
    private TextView timeSummary;
    private TextView repeatSummary;

    private BottomButton submitButton;
    private View savingStub;
    /**
     * Cached to-do time zone for the patient, set in onCreate only when the cache holds a
     * TimeZoneInfo; while it is null, getTimeZone falls back to the device zone.
     */
    private TimeZoneInfo dataHolder;

    public TaskDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * A null task here makes onCreate start a new empty task, and getPatientContext reads the
     * context back from these arguments on every call.
     */
    public static Fragment newInstance(@NonNull PatientContext patientContext, PatientCreatedTask task) {

        TaskDetailsFragment fragment = new TaskDetailsFragment();

        Bundle args = new Bundle();
        args.putParcelable("PCT_TASK", task);
        args.putParcelable("ToDo_PatientContext", patientContext);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model is scoped to this fragment, so the same instance and its task come back
        // after a configuration change; that is why each load step below runs only while the task
        // is still null.
        viewModel = ViewModelProviders.of(this).get(TaskDetailsViewModel.class);

        // Load the task into the view model from any of the following locations in priority order
        // 1) Saved instance state of this fragment (i.e. rotation)
        // 2) new instance args (i.e. existing PCT)
        // 3) Create new task
        if (viewModel.getTask() == null) {
            viewModel.setTask(getTaskFromBundle(savedInstanceState));
        }

        if (viewModel.getTask() == null) {
            viewModel.setTask(getTaskFromBundle(getArguments()));
        }

        if (viewModel.getTask() == null) {
            // new task
            viewModel.setTask(new PatientCreatedTask(new FrequencyInfo()));
        }

        // Reads the to-do time zone cached per person id; this must run before the default date
        // below so that getTimeZone uses the patient's zone rather than the device's.
        Object tzData = ContextCache.getValue(
                "ToDo.ToDoDataHolder#KEY_TO_DO_TIMEZONE", getPatientContext().getPatient().getPersonId());
        if (tzData instanceof TimeZoneInfo) {
            dataHolder = (TimeZoneInfo) tzData;
        }

        // Set a default date (and time) if we don't have one.
        if (viewModel.getTask().getStartInstant() == null) {
            // Example: at 14:30 local time the hour is 14, so the default becomes tomorrow; at
            // 09:00 it stays today. convertToUtc then keeps only the calendar day, not the time of
            // day.
            Calendar currentTime = Calendar.getInstance(getTimeZone());
            // It's after 12 pm so set to tomorrow
            if (currentTime.get(Calendar.HOUR_OF_DAY) >= 12) {
                currentTime.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Store the date in UTC
            viewModel.getTask().setStartInstant(convertToUtc(currentTime.getTime()));
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.wp_pct_task_details, container, false);

        nameInput = (TextView) v.findViewById(R.id.pctDetailEnterName);

        descriptionInput = (TextView) v.findViewById(R.id.pctDetailEnterDescription);
        descriptionInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        descriptionInput.setRawInputType(InputType.TYPE_CLASS_TEXT);

        dateContainer = v.findViewById(R.id.pctDetailDateContainer);
        dateView = v.findViewById(R.id.pctDetailDate);
        dateSummary = v.findViewById(R.id.pctDetailDateSummary);

        timeContainer = v.findViewById(R.id.pctDetailTimeContainer);
        timeView = v.findViewById(R.id.pctDetailTime);
        timeSummary = v.findViewById(R.id.pctDetailTimeSummary);

        repeatContainer = v.findViewById(R.id.pctDetailRepeatContainer);
        repeatView = v.findViewById(R.id.pctDetailRepeat);
        repeatSummary = v.findViewById(R.id.pctDetailRepeatSummary);

        submitButton = v.findViewById(R.id.wp_pctSubmitButton);
        savingStub = v.findViewById(R.id.pctDetailSavingStub);

        // Containers react to gaining focus as well as to clicks, so keyboard or accessibility
        // navigation onto them opens the matching picker just as a tap does.
        timeContainer.setOnFocusChangeListener(this);
        timeContainer.setOnClickListener(this);
        dateContainer.setOnFocusChangeListener(this);
        dateContainer.setOnClickListener(this);
        repeatContainer.setOnFocusChangeListener(this);
        repeatContainer.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        // Starts disabled; the updateSubmitEnabled call at the end of this method enables it once
        // the task has a title.
        submitButton.setEnabled(false);

        descriptionInput.setOnClickListener(this);
        descriptionInput.setOnFocusChangeListener(this);

        nameInput.setOnFocusChangeListener(this);
        // Only a task without an id, that is a new one, gets initial focus on the name field;
        // since the focus listener is already attached, this also schedules the keyboard through
        // onFocusChange.
        if (StringUtils.isEmpty(viewModel.getTask().getTaskId())) {
            nameInput.requestFocus();
        }
        nameInput.setOnClickListener(this);
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An emptied name goes through disableSubmitTemporarily, while any text re-enables
                // the button at once. The watcher is attached before refreshViews, so it also
                // fires when an existing title is filled in.
                if (StringUtils.isEmpty(charSequence.toString())) {
                    disableSubmitTemporarily();
                } else {
                    submitButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

        });

        // Each field gets a character-set filter plus a length filter capped at 256 characters,
        // which is given an error message containing the formatted limit.
        nameInput.setFilters(new InputFilter[]{new CharacterSetInputFilter(getContext()),
                new ToastLengthFilter(getContext(), 256,
                        getContext().getString(R.string.wp_todo_patientcreatedtask_create_submit_error_name,
                                numberFormat.format(256L)))
        });


        descriptionInput.setFilters(new InputFilter[]{new CharacterSetInputFilter(getContext()),
                new ToastLengthFilter(getContext(), 256,
                        getContext().getString(R.string.wp_todo_patientcreatedtask_create_submit_error_description,
                                numberFormat.format(508L)))
        });


        // The organization theme is applied only when the context, the organization and its theme
        // are all present; otherwise the layout's own colors stay.
        if(ContextProvider.getInstance().getOrganizationContext() != null &&
            ContextProvider.getInstance().getOrganizationContext().getOrganization() != null &&
            ContextProvider.getInstance().getOrganizationContext().getOrganization().getTheme() != null) {
            IPEOrganization orgInfo = ContextProvider.getInstance().getOrganizationContext().getOrganization();
            v.setBackgroundColor(orgInfo.getTheme().getBackgroundColor());
            int color = orgInfo.getTheme().getTextColor();
            ((TextView)v.findViewById(R.id.pctDetailName)).setTextColor(color);
            ((TextView)v.findViewById(R.id.pctDetailDescription)).setTextColor(color);
            ((TextView)v.findViewById(R.id.pctDetailWhen)).setTextColor(color);
            ((TextView)v.findViewById(R.id.pctDetailHowOften)).setTextColor(color);
            ((TextView)v.findViewById(R.id.pctDetailDateSummary)).setTextColor(color);
            ((TextView)v.findViewById(R.id.pctDetailTimeSummary)).setTextColor(color);
            ((TextView)v.findViewById(R.id.pctDetailRepeatSummary)).setTextColor(color);
        }

        // Taps on the labels and the outer view reach onClick's final branch, which saves the
        // fields and then only hides the keyboard.
        v.findViewById(R.id.pctDetailDescription).setOnClickListener(this);
        v.findViewById(R.id.pctDetailWhen).setOnClickListener(this);
        v.findViewById(R.id.pctDetailHowOften).setOnClickListener(this);
        v.findViewById(R.id.pctDetailViewChild).setOnClickListener(this);

        // Fills the inputs from the task before the submit state is computed; setting the name
        // text here also triggers the watcher above.
        refreshViews();
        updateSubmitEnabled();

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set the title.
        if (getActivity() != null) {
            getActivity().setTitle(R.string.wp_todo_patientcreatedtask_create_header);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the create task was finished earlier due to the activity being in the background, finish now that we have focus again.
        if (viewModel.isSaving()) {
            getFragmentManager().popBackStack();
        } else {
            if (getActivity() != null) {
                getActivity().setTitle(R.string.wp_todo_patientcreatedtask_create_header);
                updateSubmitEnabled();
            }
        }
    }

    private void updateRepeatDescription() {
        repeatSummary.setText(TodoHelper.getRecurrenceDescription(getContext(), viewModel.getTask()));
        // The container's content description joins the label and the summary so a screen reader
        // announces both as one item.
        repeatContainer.setContentDescription(repeatView.getText().toString() + repeatSummary.getText().toString());

    }

    /**
     * Copies the view model's task into the views; the repetition text is only drawn when
     * frequency info exists.
     */
    private void refreshViews() {
        if (viewModel.getTask() != null) {
            nameInput.setText(viewModel.getTask().getTitle());
            descriptionInput.setText(viewModel.getTask().getDescription());
            updateTimeSummary();
            updateDateSummary();
            if (viewModel.getTask().getFrequencyInfo() != null) {
                updateRepeatDescription();
            }
        }
    }

    /**
     * Pulls the free-text fields back into the task. It is called before each click is handled and
     * on focus loss, because otherwise the task only receives picker results.
     */
    private void saveFieldsToTask() {
        if (viewModel.getTask() != null) {
            viewModel.getTask().setTitle(nameInput.getText().toString());
            viewModel.getTask().setDescription(descriptionInput.getText().toString());
        }
    }

    /**
     * Occurrences become 1 for a single occurrence and 0 otherwise. The offset is stored as the
     * cycle length only when frequency info exists, so occurrences can change even without it.
     */
    private void updateRepeatSelection(int dateOffset, boolean singleOccurrence) {
        if (singleOccurrence) {
            viewModel.getTask().setOccurrences(1);
        } else {
            viewModel.getTask().setOccurrences(0);
        }
        if (viewModel.getTask().getFrequencyInfo() != null) {
            viewModel.getTask().getFrequencyInfo().setCycleLength(dateOffset);
        }
    }

    /**
     * Returns the parcelled task under PCT_TASK, or null when the bundle is null or lacks the key,
     * which lets onCreate fall through to its next source.
     */
    private PatientCreatedTask getTaskFromBundle(Bundle args) {
        if (args != null && args.containsKey("PCT_TASK")) {
            return (PatientCreatedTask) args.getParcelable("PCT_TASK");
        }
        return null;
    }

    @Override
    public void onClick(View v) {

        // Without a patient context or a task nothing can be saved or submitted, so every click is
        // ignored.
        if (getPatientContext() == null || viewModel.getTask() == null) {
            return;
        }

        // Title and description are copied first so that the submit below sends the current text
        // and updateSubmitEnabled sees it.
        saveFieldsToTask();

        if (v.getId() == R.id.wp_pctSubmitButton) {
            // Disable the button temporarily to prevent double clicks.
            disableSubmitTemporarily();
            hideKeyboard();
            // The indicator is hidden again by both the complete and the error listener below.
            showSavingIndicator();
            ToDoServiceProvider.getInstance().
                    submitPatientCreatedTask(getPatientContext(), viewModel.getTask())
                    .setOnCompleteListener(new OnWebServiceCompleteListener<SuccessResponse>() {
                @Override
                public void onWebServiceComplete(SuccessResponse response) {
                    handleSubmitResult(response);
                }

                private void handleSubmitResult(SuccessResponse response) {
                    hideSavingIndicator();
                    // A response that arrives but reports no success is handled the same way as a
                    // service error.
                    if (response.isSuccess()) {
                        onSubmitSuccess();
                    } else {
                        onSubmitFailure();
                    }
                }
            }).setOnErrorListener(new OnWebServiceErrorListener() {
                @Override
                public void onWebServiceError(WebServiceFailedException e) {
                    onSubmitFailure();
                    hideSavingIndicator();
                }
            }).execute();
        } else if (v.getId() == R.id.pctDetailDateContainer) {
            hideKeyboard();
            showDatePicker();
        } else if (v.getId() == R.id.pctDetailTimeContainer) {
            hideKeyboard();
            showTimePicker();
        } else if (v.getId() == R.id.pctDetailRepeatContainer) {
            hideKeyboard();
            showRepetitionPicker();
        } else if (v.getId() == R.id.pctDetailEnterName || v.getId() == R.id.pctDetailEnterDescription) {
            saveFieldsToTask();
            updateSubmitEnabled();
        } else {
            hideKeyboard();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus on a text field schedules the keyboard; losing it saves the text,
        // refreshes the submit state and hides the keyboard.
        if (v.getId() == R.id.pctDetailEnterName || v.getId() == R.id.pctDetailEnterDescription) {
            if (hasFocus) {
                showKeyboardFor(v);
            } else {
                saveFieldsToTask();
                updateSubmitEnabled();
                hideKeyboard();
            }
        }
        // Focus alone opens a picker, so a container reached by keyboard navigation shows its
        // dialog without a tap.
        if (v.getId() == R.id.pctDetailDateContainer && hasFocus) {
            showDatePicker();
        } else if (v.getId() == R.id.pctDetailTimeContainer && hasFocus) {
            showTimePicker();
        } else if (v.getId() == R.id.pctDetailRepeatContainer && hasFocus) {
            showRepetitionPicker();
        }
    }

    private void showSavingIndicator() {
        if (savingStub != null && savingStub.getVisibility() != View.VISIBLE) {
            savingStub.setVisibility(View.VISIBLE);
        }
    }

    private void hideSavingIndicator() {
        if (savingStub != null && savingStub.getVisibility() == View.VISIBLE) {
            savingStub.setVisibility(View.GONE);
        }
    }

    /**
     * The host is told of the result, and the success toast is shown, only when the target
     * fragment is a TaskHostListener; the pop or deferral below happens either way.
     */
    private void onSubmitSuccess() {
        Fragment targetFrag = getTargetFragment();
        if (targetFrag != null && targetFrag instanceof TaskHostListener) {
            ((TaskHostListener) targetFrag).onTaskHostResult(TodoEnums.TaskHostType.PATIENT_CREATED_TASK, TodoEnums.ResultCode.OK, null);
            if (getActivity() != null) {
                ToastUtil.makeToast(getActivity(), R.string.wp_todo_patientcreatedtask_create_success, Toast.LENGTH_SHORT).show();
            }
        }
        if (isDetachedOrRemoving()) {
            viewModel.setSaving(true);
        } else {
            // Only pop while attached; otherwise onResume pops later.
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * True when the fragment is being removed, is detached, is no longer added, or its state has
     * been saved; in these cases back-stack and button changes are skipped.
     */
    private boolean isDetachedOrRemoving() {
        return isRemoving() || isStateSaved() || isDetached() || !isAdded();
    }

    private void onSubmitFailure() {
        if (getActivity() != null) {
            ToastUtil.makeToast(getActivity(), R.string.wp_todo_patientcreatedtask_create_submit_fail, Toast.LENGTH_LONG).show();
        }
        // The button is re-enabled for a retry only while the fragment is still attached.
        if (!isDetachedOrRemoving()) {
            submitButton.setEnabled(true);
        }
    }

    /**
     * Clicks are blocked at once by removing the listener. After 200 ms the button is disabled and
     * the listener restored, so it stays disabled until updateSubmitEnabled, the name watcher or
     * onSubmitFailure enables it again.
     */
    private void disableSubmitTemporarily() {
        if (submitButton != null) {
            submitButton.setOnClickListener(null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    submitButton.setEnabled(false);
                    submitButton.setOnClickListener(TaskDetailsFragment.this);
                }
            }, 200L);
        }
    }

    /**
     * Uses the window token of the currently focused view; with no activity or no focused view,
     * nothing happens.
     */
    private void hideKeyboard() {
        if (getActivity() == null) {
            return;
        }

        View currentFocus = getActivity().getCurrentFocus();
        if (currentFocus != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    private void showKeyboardFor(final View view) {
        if (view != null) {
            // The request is posted 500 ms later on the view's own queue, so it runs after the
            // current focus change has completed.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 500L);
        }
    }

    /**
     * Reads the title from the task, not from the view, so callers must run saveFieldsToTask first
     * for typed text to count.
     */
    private void updateSubmitEnabled() {
        if (!StringUtils.isEmpty(viewModel.getTask().getTitle())) {
            submitButton.setEnabled(true);
        } else {
            disableSubmitTemporarily();
        }
    }

    private void updateTimeSummary() {
        if (viewModel.getTask().getFrequencyInfo() != null) {
            timeSummary.setText(DateUtil.format(
                    TodoHelper.secondsToTime(viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds()),
                    DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES));
            timeContainer.setContentDescription(timeView.getText().toString() + timeSummary.getText().toString());
        }
    }

    private void updateDateSummary() {
        if (viewModel.getTask().getStartInstant() != null) {
            // The stored UTC midnight is first moved back to the same calendar day in the local
            // zone and then formatted in that zone, so the shown date is the day the user picked.
            dateSummary.setText(DateUtil.format(
                    convertFromUtc(viewModel.getTask().getStartInstant()),
                    DateUtil.DateFormatStyle.MEDIUM_MONTH_DATE_YEAR, getTimeZone()));
            dateContainer.setContentDescription(dateView.getText().toString() + dateSummary.getText().toString());
        }
    }

    private void showTimePicker() {
        TimePickerFragment.AllowedTimeType allowedTimeTypes = TimePickerFragment.AllowedTimeType.All;
        // Future-only times are allowed only when the start date is today in the local zone; both
        // sides pass through DateUtil.clearTime, so the equality compares calendar days.
        Calendar today = Calendar.getInstance(getTimeZone());
        DateUtil.clearTime(today);

        if(convertFromUtc(viewModel.getTask().getStartInstant()).equals(today.getTime())) {
            allowedTimeTypes = TimePickerFragment.AllowedTimeType.FUTURE;
        }

        // Example: a due time of 33300 seconds gives hour 33300 / 3600 = 9 and minute (33300 %
        // 3600) / 60 = 15.
        final TimePickerFragment fragment = TimePickerFragment.newInstance(
                viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds() / 3600,
                (viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds() % 3600) / 60,
                allowedTimeTypes, getTimeZone());
        fragment
                .setAcceptButtonText(getString(R.string.wp_generic_ok))
                .setRejectButtonText(getString(R.string.wp_todo_personalize_timepicker_cancel))
                .setListener(this);
        fragment.show(getFragmentManager(), "PtCreatedTask.TimePicker");
    }

    private void showDatePicker() {
        Calendar c = Calendar.getInstance(getTimeZone());
        // The picker opens on the stored day, converted from UTC so it matches the summary, and
        // allows only future dates.
        c.setTime(convertFromUtc(viewModel.getTask().getStartInstant()));
        DatePickerFragment dialog = new DatePickerFragment(
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH),
                DatePickerFragment.AllowedDateType.Future, getTimeZone());

        dialog.setRejectButtonText(getString(R.string.wp_generic_cancel));
        // Unlike the time picker, which gets this fragment through setListener, the date picker is
        // linked back here through its target fragment.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), "PtCreatedTask.DatePicker");
    }

    private void showRepetitionPicker() {
        if (viewModel.getTask().getFrequencyInfo() != null) {
            // The dialog starts from the current cycle length and single-occurrence state; without
            // frequency info nothing is shown.
            RepetitionDialogFragment selectFrequencyFrag = RepetitionDialogFragment.newInstance(viewModel.getTask().getFrequencyInfo().getCycleLength(), viewModel.getTask().isSingleOccurrence());
            selectFrequencyFrag.setTargetFragment(this, 0);
            selectFrequencyFrag.show(getFragmentManager(), "PtCreatedTask.RepetitionPicker");
        }
    }

    /**
     * Read from the arguments on every call; it is null when the fragment was not built through
     * newInstance, which makes onClick ignore every click.
     */
    private PatientContext getPatientContext() {
        if(getArguments() != null && getArguments().containsKey("ToDo_PatientContext"))
            return getArguments().getParcelable("ToDo_PatientContext");
        else
            return null;
    }

    /**
     * @return The cached to-do time zone, or the device default when none is known.
     */
    private TimeZone getTimeZone() {
        if (dataHolder != null && dataHolder.getTimeZone() != null) {
            return dataHolder.getTimeZone();
        } else {
            return TimeZone.getDefault();
        }
    }

    /**
     * Both directions keep only the calendar day; the time of day is carried separately in the
     * due-time seconds.
     */
    private Date convertToUtc(Date date) {
        return convertBetweenZones(date, getTimeZone(), utcTimeZone);
    }

    private Date convertFromUtc(Date date) {
        return convertBetweenZones(date, utcTimeZone, getTimeZone());
    }

    /**
     * Reads year, month and day in the source zone and returns that same day in the target zone.
     * Example: an instant at 20:00 on day D in a UTC-5 zone is 01:00 on day D+1 in UTC, yet it
     * converts to day D in UTC, so a late-evening pick does not shift to the next day.
     */
    private Date convertBetweenZones(Date date, TimeZone from, TimeZone to) {
        Calendar dateCalendar = Calendar.getInstance(from);
        dateCalendar.setTime(date);
        DateUtil.clearTime(dateCalendar);

        Calendar utcCalendar = Calendar.getInstance(to);
        // set(year, month, day) leaves the hour, minute and second fields untouched, so those come
        // from the clearTime call just before rather than from the current time.
        DateUtil.clearTime(utcCalendar);
        utcCalendar.set(dateCalendar.get(Calendar.YEAR), dateCalendar.get(Calendar.MONTH), dateCalendar.get(Calendar.DAY_OF_MONTH));

        return utcCalendar.getTime();
    }

    @Override
    public boolean onTimeSet(TimePickerFragment fragment, int hourOfDay, int minute) {

        // Negative values leave the due time unchanged, though the summary is refreshed either
        // way. Example: 9:15 gives 9 * 3600 + 15 * 60 = 33300 seconds.
        if (hourOfDay >= 0 && minute >= 0) {
            int secondsFromMidnight = hourOfDay * 3600;
            secondsFromMidnight += minute * 60;
            viewModel.getTask().getFrequencyInfo().setDueTimeInSeconds(secondsFromMidnight);
        }
        updateTimeSummary();

        return true;
    }

    @Override
    public void onRepetitionSet(int dateOffset, boolean oneTimeOnly) {
        // The new cycle length and single-occurrence choice go into the task before the summary
        // text is rebuilt from it.
        updateRepeatSelection(dateOffset, oneTimeOnly);
        updateRepeatDescription();
    }

    @Override
    public boolean onDateSet(DatePickerFragment fragment, int year, int month, int day) {
        // Runs unless all three parts are -1; the chosen day is combined with the current due time
        // in the local zone.
        if (year != -1 || month != -1 || day != -1) {
            Calendar tempCalendar = Calendar.getInstance(getTimeZone());
            DateUtil.clearTime(tempCalendar);
            tempCalendar.set(year, month, day, viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds()/3600,
                    (viewModel.getTask().getFrequencyInfo().getDueTimeInSeconds() % 3600) / 60);

            Calendar now = Calendar.getInstance(getTimeZone());
            // The due time moves to an hour from now. When that falls past midnight, the date
            // moves with it.
            if (tempCalendar.getTime().before(now.getTime())) {
                // Selected time is in the past; move the due time to an hour from now.
                now.add(Calendar.HOUR_OF_DAY, 1);
                // Example: a past pick made at 23:30 moves now to 00:30 the next day, so the due
                // time becomes 1800 seconds and the stored date becomes that next day; the seconds
                // of now are dropped from the due time.
                tempCalendar.setTime(now.getTime());
                viewModel.getTask().getFrequencyInfo().setDueTimeInSeconds((now.get(Calendar.HOUR_OF_DAY) * 3600) + (now.get(Calendar.MINUTE) * 60));
            }

            // Store the date in UTC
            viewModel.getTask().setStartInstant(convertToUtc(tempCalendar.getTime()));

            // Both summaries refresh because a past pick may have changed the time as well as the
            // date.
            updateDateSummary();
            updateTimeSummary();
        }
        return true;
    }

    /**
     * Cancelling or finishing a picker needs no action, since the task only changes in the set
     * callbacks.
     */
    @Override
    public void onCancelled() {
    }

    @Override
    public void onFinished(boolean success) {
    }

    @Override
    public void onRepetitionCancel(int dateOffset, boolean oneTimeOnly) {
    }
}
