/*
 * Shows every row of one flowsheet as an input cell for a single date and time slot, collects the
 * user's entries, validates them, and sends them to the server as an XML add request; the same
 * request format also deletes a slot's readings. In onCreate the arguments are read, rows are
 * indexed by ID, and a slot is chosen, which may first prompt the user through pickers;
 * onViewCreated then builds one cell per adjusted row. Focus changes, list dialogs and time picks
 * fill the shared maps pendingValues, readingTimes and selectedOptionIndexes, which save
 * validation and the XML builders read. After the server replies, the session's cached reading
 * list has this slot's readings removed and refetched in pages, and the host is told through
 * AddReadingsListener. The host must implement that interface and forward the picker callbacks
 * onDatePicked, onTimePicked, onPickerClosed and restoreLocale, because the pickers run with the
 * default locale swapped to the formatter locale.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.adapters.SingleChoiceAdapter;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.fragments.WPTimePickerFragment;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UiCompat;
import epic.mychart.android.library.utilities.ViewUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A fragment that shows all rows of a flowsheet and lets users add new values to each row
 */
public class AddFlowsheetReadingsFragment extends MyChartFragment {

    /**
     * Bundle keys shared by the two factory methods and onCreate: the flowsheet, the slot as epoch
     * milliseconds, an optional row-ID-to-reading map, and the read-only flag.
     */
    private static final String EXTRA_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsFragment#EXTRA_FLOWSHEET";
    private static final String EXTRA_DATE = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsFragment#EXTRA_DATE";
    private static final String EXTRA_ROW_ID_READING_MAP = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsFragment#EXTRA_ROW_ID_READING_MAP";
    private static final String EXTRA_ROW_READONLY = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsFragment#EXTRA_ROW_READONLY";

    /**
     * View references filled in onCreateView; scrollView is dimmed and loadingView shown while a
     * request is in flight.
     */
    private View scrollView;
    private TextView instructionsView;
    private View dateRowView;
    private TextView dateView;
    private LinearLayout readingRowsContainer;
    private Button deleteButton;
    private View loadingView;
    private TextView loadingMessageView;
    /**
     * The slot being edited. It stays null when no positive date argument was given and the
     * current minute was taken, until the user picks or accepts one; several callbacks leave the
     * screen when it is still null.
     */
    private Date selectedDate = null;
    private Flowsheet flowsheet;
    /**
     * Scratch calendar for non-daily slot picking: onDatePicked stores the picked day here and
     * onTimePicked then sets hour, minute and second on it, so the day must be picked before the
     * time for both to apply.
     */
    private final Calendar calendar = Calendar.getInstance(LocaleUtil.getFormatterLocale());
    private boolean readOnly;
    private AddReadingsListener listener;
    /**
     * Set when a day is picked so restoreLocale keeps the formatter locale while the following
     * time picker is shown; onPickerClosed clears it.
     */
    private boolean isDatePickerOpen;
    /**
     * Set by onTimePicked in daily mode so the next onPickerClosed can tell an accepted time from
     * a dismissed picker and skip moving focus.
     */
    private boolean isTimeSelected;
    /**
     * True while a custom-list tap is waiting for a time to be chosen; onTimePicked then opens the
     * list dialog for pendingRow.
     */
    private boolean isAwaitingTime;
    /**
     * Routes onRequestComplete: true means the finished request was a delete, so nothing is
     * refetched.
     */
    private boolean isDeleting;
    /**
     * True when any row has instructions; rows without an info icon then hide it as INVISIBLE
     * instead of GONE so cells keep the same layout.
     */
    private boolean hasRowDetails;
    /**
     * Row name view of the last focused input; onPickerClosed gives it focus when a daily time
     * picker is dismissed without a choice.
     */
    private TextView focusedTextView;
    /**
     * The row and views the open time picker acts on; they are set just before showTimePicker and
     * read back in onTimePicked.
     */
    private FlowsheetRowWithReadings pendingRow;
    private TextView pendingReadingView;
    private TextView pendingEmptyView;
    private TextView pendingTimeView;
    private AlertDialog customListDialog;
    /**
     * Default locale captured at creation, restored after pickers that run under the formatter
     * locale.
     */
    private Locale originalLocale;

    /**
     * Existing readings at the selected slot keyed by row ID. Empty means a new entry: the date
     * row stays clickable, no delete button is shown, and the XML carries no original instants or
     * line numbers.
     */
    private final Map<String, FlowsheetReading> readingsByRowId = new HashMap<>();
    /**
     * Checked position in each custom-list row's option list, used to pre-check the list when its
     * dialog reopens.
     */
    private final Map<String, Integer> selectedOptionIndexes = new HashMap<>();
    /**
     * Value to send per row ID. A row absent here but present in readingsByRowId is sent as a nil
     * value, which clears the stored reading.
     */
    private final Map<String, String> pendingValues = new HashMap<>();
    /**
     * Per-row instant for daily flowsheets; when a row has none, the XML falls back to
     * selectedDate.
     */
    private final Map<String, Date> readingTimes = new HashMap<>();
    private final Map<String, FlowsheetRow> rowsById = new HashMap<>();
    /**
     * View that shows each row's value, including the second field of two-field rows;
     * refreshReadingValues rewrites them all.
     */
    private final Map<String, TextView> rowInputViews = new HashMap<>();
    /**
     * Empty-reading placeholders, registered only for custom-list rows.
     */
    private final Map<String, TextView> emptyReadingViews = new HashMap<>();

    /**
     * False after a numeric entry failed range validation; it blocks save and the focus-gain
     * styling until a later entry passes.
     */
    private boolean isInputValid = true;
    private View focusedView;
    /**
     * Guards against starting a second save or delete while one is pending; only showAddFailure
     * resets it.
     */
    private final AtomicBoolean isSaving = new AtomicBoolean(false);
    private boolean hasChanges;

    /**
     * Negative means no font scale has been recorded yet; onResume compares against it to detect a
     * scale change made while the screen was paused.
     */
    private float lastFontScale = -1f;

    /**
     * Creates an instance of {@link AddFlowsheetReadingsFragment} initialized with the given Flowsheet and Date.
     */
    public static AddFlowsheetReadingsFragment newInstanceWithReadings(Flowsheet flowsheet, Date selectedDate, HashMap<String, FlowsheetReading> rowIdReadingMap, boolean isReadOnly) {
        AddFlowsheetReadingsFragment fragment = new AddFlowsheetReadingsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_FLOWSHEET, flowsheet);
        // selectedDate must not be null here. The map is only stored when it has entries, so an
        // empty map makes onCreate treat the slot as a new entry.
        bundle.putLong(EXTRA_DATE, selectedDate.getTime());
        if (rowIdReadingMap != null && !rowIdReadingMap.isEmpty()) {
            bundle.putSerializable(EXTRA_ROW_ID_READING_MAP, rowIdReadingMap);
        }
        bundle.putBoolean(EXTRA_ROW_READONLY, isReadOnly);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Creates an instance of {@link AddFlowsheetReadingsFragment} initialized with the given Flowsheet.
     */
    public static AddFlowsheetReadingsFragment newInstance(Flowsheet flowsheet) {
        // No date is stored, so onCreate reads 0 and chooses the slot itself from the current
        // time.
        AddFlowsheetReadingsFragment fragment = new AddFlowsheetReadingsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_FLOWSHEET, flowsheet);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Set listener
     * @param context Context that implements {@link AddReadingsListener}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement the listener, since save, delete
        // and failure results are reported through it.
        if (!(context instanceof AddReadingsListener)) {
            throw new ClassCastException(context.toString() + " must implement " + AddReadingsListener.class.getName());
        }

        listener = (AddReadingsListener)context;
    }

    /**
     * remove listener
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called and the save item to appear.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            flowsheet = getArguments().getParcelable(EXTRA_FLOWSHEET);
            long selectedDateLong = getArguments().getLong(EXTRA_DATE);
            // getLong returns 0 when the key is missing, so a fragment built by newInstance leaves
            // selectedDate null here.
            if (selectedDateLong > 0) {
                selectedDate = new Date(selectedDateLong);
            }
            // Unchecked cast of the serialized map written by newInstanceWithReadings; it is null
            // when that key was not stored.
            HashMap<String, FlowsheetReading> rowReadingMap = (HashMap<String, FlowsheetReading>) getArguments().getSerializable(EXTRA_ROW_ID_READING_MAP);
            if (rowReadingMap != null && !rowReadingMap.isEmpty()) {
                readingsByRowId.clear();
                readingsByRowId.putAll(rowReadingMap);
            }
            readOnly = getArguments().getBoolean(EXTRA_ROW_READONLY, false);
        }

        // Rows must be indexed before the date is chosen, because populateFromReadings looks each
        // reading's row up in rowsById.
        indexRows();
        initSelectedDate();

        // Captured after initSelectedDate, which may already have shown a picker; the swap of the
        // default locale happens when that picker is built.
        originalLocale = Locale.getDefault();
    }

    /**
     * Initialize UI
     * @param inflater Inflate layout
     * @param container Container of layout
     * @param savedInstanceState Save bundle
     * @return inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_tmh_add_readings_fragment, container, false);
        // Background uses the server branding color held by Session.
        view.setBackgroundColor(Session.getServerSenaryColor());

        scrollView = view.findViewById(R.id.wp_flowsheet_add_readings_scroll_view);
        instructionsView = (TextView)view.findViewById(R.id.wp_flowsheet_add_readings_instructions);
        dateRowView = view.findViewById(R.id.wp_flowsheet_add_readings_date_root);
        dateView = (TextView)view.findViewById(R.id.wp_flowsheet_add_readings_date);
        readingRowsContainer = (LinearLayout)view.findViewById(R.id.wp_flowsheet_add_reading_rows_container);
        deleteButton = (Button)view.findViewById(R.id.wp_flowsheet_delete_readings);
        loadingView = view.findViewById(R.id.wp_flowsheet_update_readings);
        loadingMessageView = (TextView)loadingView.findViewById(R.id.wp_loading_message);
        return view;
    }

    /**
     * Initialize the UI
     * @param view The layout view
     * @param savedInstanceState Save bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Order matters: the date view needs selectedDate, and setupRows reads hasRowDetails and
        // the pending maps filled in onCreate.
        showInstructions();
        setupDateView();
        setupRows();
        if (readOnly) {
            showNoneditableMessage();
        } else{
            setupDeleteButton();
        }
    }

    /**
     * Set save button on navBar
     * @param menu Menu available to fragment
     * @param inflater Menu Inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Read-only screens get no save action in the menu.
        if (!readOnly) {
            inflater.inflate(R.menu.wp_tmh_add_flowsheet_readings, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Save menu item listener
     * @param item Selected menu item
     * @return True if save was clicked
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.wp_tmh_save_readings) {
            // The save item is still consumed in read-only mode so no parent handles it, but
            // nothing is saved.
            if (!readOnly) {
                onSaveClicked();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: the first resume stores 1.0; if the user returns with 1.3, refreshReadingValues
        // rewrites every value before 1.3 is stored.
        float currentFontScale = getResources().getConfiguration().fontScale;
        if (lastFontScale < 0) {
            lastFontScale = currentFontScale;
        } else {
            if (lastFontScale != currentFontScale) {
                refreshReadingValues();
            }
            lastFontScale = currentFontScale;
        }
    }

    /**
     * Check if there are any changes
     * @return true if the user has changed any reading
     */
    public boolean hasUnsavedChanges() {
        return hasChanges;
    }

    private void showNoneditableMessage() {
        // Tells the user that readings already exist at the selected date and cannot be edited, in
        // a banner that stays until dismissed.
        CharSequence selectedDateText = DateUtil.formatStyled(getContext(), selectedDate, DateUtil.DateStyle.LONG);
        String message = getString(R.string.wp_flowsheet_noneditable_readings_exist_message, selectedDateText);

        Snackbar snackbar = Snackbar.make(dateRowView, message, Snackbar.LENGTH_INDEFINITE);
        TextView textView = (TextView)snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // The snackbar text view is looked up by the Material library's ID and centered only if
        // found.
        if (textView != null) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        snackbar.show();
    }

    /**
     * Stores a mapping between row IDs and the corresponding rows.
     */
    private void indexRows() {
        // With a null flowsheet the previous index is left as it was.
        if (flowsheet != null) {
            rowsById.clear();
            for (FlowsheetRow row : flowsheet.getRows()) {
                rowsById.put(row.getRowId(), row);
            }
        }
    }

    /**
     * If there are no readings, the selected date defaults to the current time, unless readings already exist at
     * that time, in which case the user is asked to edit them or to pick another time.
     * Otherwise the selected date is taken from the existing readings.
     */
    private void initSelectedDate() {
        if (hasNoReadings()) { // no readings
            if (selectedDate == null) {
                // Seconds are zeroed so the default slot lines up with minute-level slot
                // comparisons; milliseconds are not touched.
                Calendar calendar = Calendar.getInstance(LocaleUtil.getFormatterLocale());
                calendar.set(Calendar.SECOND, 0);
                Date currentDate = calendar.getTime();

                // Three outcomes: a free current minute becomes the slot; a taken but editable one
                // opens a dialog offering to edit it; a taken, non-editable one reopens the time
                // picker. In the last two cases selectedDate stays null until the user answers.
                if (TrackMyHealthHelper.getReadingsAtDate(flowsheet, currentDate).isEmpty()) {
                    selectedDate = currentDate;
                } else if (TrackMyHealthHelper.isSlotAvailable(flowsheet, currentDate)) {
                    showEditableDatePicker(currentDate);
                } else {
                    showNoneditablePicker(currentDate);
                }
            }
        } else {
            selectedDate = populateFromReadings();
        }
    }

    /**
     * Fills the pending values, times and list selections from the existing readings.
     * @return the date of the first reading
     */
    private Date populateFromReadings() {
        // Rebuilds the three pending maps from readingsByRowId so editing starts from the stored
        // values.
        pendingValues.clear();
        readingTimes.clear();
        selectedOptionIndexes.clear();

        // Holds the instant of the first reading the map happens to yield.
        // HashMap order is unspecified, so which reading that is is arbitrary.
        Date firstReadingDate = null;
        for (FlowsheetReading reading : readingsByRowId.values()) {
            FlowsheetRow row = rowsById.get(reading.getRowId());
            // Every reading's row ID must be in rowsById, or this lookup returns null.
            int decimals = row.getDecimals();
            // Stored unformatted for editing; setupEditableReadingCell reformats numeric values
            // with the row's decimals when it shows them.
            pendingValues.put(reading.getRowId(), reading.formatValue(false, decimals));
            Date readingDate = reading.getInstantTaken();
            readingTimes.put(reading.getRowId(), readingDate);
            if (firstReadingDate == null) {
                firstReadingDate = readingDate;
            }
            // Finds the option whose value equals the stored one. Example: options A, B, C and
            // value B give index 1; with no match the index ends at the list size, here 3.
            if (reading.isCustomList()) {
                List<CustomListOption> options = rowsById.get(reading.getRowId()).getCustomListOptions();
                int index = 0;
                for (CustomListOption option : options) {
                    if (option.getValue().equals(reading.formatValue(false, decimals))) {
                        break;
                    }
                    index++;
                }
                selectedOptionIndexes.put(reading.getRowId(), index);
            }
        }
        return firstReadingDate;
    }

    /**
     * If the Flowsheet has any instructions, show them to the user. Otherwise, don't show anything.
     */
    private void showInstructions() {
        // Without instructions the view keeps the visibility set in its layout.
        String instructions = flowsheet.getInstructions();
        if (!StringUtils.isNullOrEmpty(instructions)) {
            instructionsView.setText(instructions);
            instructionsView.setVisibility(View.VISIBLE);
        }
    }

    private void setupDateView() {
        DateUtil.DateStyle style;
        boolean isClickable;
        // Daily flowsheets show only the day and never let it change; other flowsheets show date
        // and time and allow a change only for a new entry.
        if (flowsheet.isDaily()) {
            style = DateUtil.DateStyle.MEDIUM;
            isClickable = false;
        } else {
            style = DateUtil.DateStyle.MEDIUM_DATE_AND_TIME;
            isClickable = hasNoReadings();
        }
        CharSequence selectedDateText = DateUtil.formatStyled(this.getContext(), selectedDate, style);
        dateView.setText(selectedDateText);
        if (isClickable) {
            if (!readOnly) {
                dateRowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker formats under the formatter locale; the original is restored
                        // by restoreLocale or onPickerClosed.
                        Locale.setDefault(LocaleUtil.getFormatterLocale());

                        DatePickerFragment datePicker;
                        // With no slot yet, -1 values ask the picker for no preselected day; only
                        // past days are offered either way.
                        if (selectedDate == null) {
                            datePicker = new DatePickerFragment(-1, -1, -1, DatePickerFragment.DateRangeType.Past, null);
                        } else {
                            Calendar selectedCalendar = Calendar.getInstance(LocaleUtil.getFormatterLocale());
                            selectedCalendar.setTime(selectedDate);
                            int selectedYear = selectedCalendar.get(Calendar.YEAR);
                            int selectedMonth = selectedCalendar.get(Calendar.MONTH);
                            int selectedDay = selectedCalendar.get(Calendar.DAY_OF_MONTH);
                            datePicker = new DatePickerFragment(selectedYear, selectedMonth, selectedDay, DatePickerFragment.DateRangeType.Past, null);
                        }
                        datePicker.setTitle(flowsheet.getName());
                        datePicker.setMessage(getString(R.string.wp_flowsheet_select_date_message));
                        datePicker.setAcceptButtonText(getString(R.string.wp_flowsheet_select_date_for_add_readings));
                        datePicker.setRejectButtonText(getString(R.string.wp_flowsheet_cancel_date_for_add_readings));
                        datePicker.show(getChildFragmentManager(), "AddFlowsheetReadingsFragment#setupDateView");
                    }
                });
            }
        } else {
            // A fixed slot is greyed out to show it cannot be tapped.
            dateView.setTextColor(UiCompat.getColorFromContext(getContext(), R.color.wp_tmh_add_readings_date_disabled));
        }

        // Posted so focus moves to the date row after layout rather than to the first reading
        // input.
        dateRowView.post(new Runnable() {
            @Override
            public void run() {
                dateRowView.requestFocus();
            }
        });
    }

    private void addSectionHeader(FlowsheetRowWithReadings row, LayoutInflater inflater) {
        TextView headerView = (TextView)inflater.inflate(R.layout.wp_section_header_view_holder, readingRowsContainer, false);
        // Callers pass only DummyRowWithReadings rows here; the cast depends on that.
        String headerText = ((DummyRowWithReadings)row).getText();
        headerView.setText(headerText);
        headerView.setTextColor(Session.getServerQuaternaryColor());
        readingRowsContainer.addView(headerView);
    }

    private void setupInfoIcon(FlowsheetRowWithReadings row, ImageView moreInfoView) {
        String rowInstructions = row.getInstructions();
        // Stays empty for single-field rows, so only the row's own instructions are used.
        String concatenatedRowInstructions = "";
        if (row instanceof FlowsheetTwoRowsWithReadings) {
            concatenatedRowInstructions = ((FlowsheetTwoRowsWithReadings)row).getRow2Instructions();
        }

        String moreInfoText;
        // Example: "Sit still" and "Use left arm" combine as "Sit still Use left arm"; if only one
        // is present it is used alone.
        if (StringUtils.isNullOrEmpty(rowInstructions)) {
            moreInfoText = concatenatedRowInstructions;
        } else if (!StringUtils.isNullOrEmpty(concatenatedRowInstructions)) {
            moreInfoText = rowInstructions + " " + concatenatedRowInstructions;
        } else {
            moreInfoText = rowInstructions;
        }

        // Add a more info button if there are instructions
        if (!StringUtils.isNullOrEmpty(moreInfoText)) {
            final String infoText = moreInfoText;
            ViewUtil.tintDrawableWithBrand( moreInfoView.getDrawable());
            moreInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showMessage(getContext(), infoText);
                }
            });
        } else {
            // Hidden icons keep their space only when another row has details, so name columns
            // stay aligned.
            moreInfoView.setVisibility(hasRowDetails ? View.INVISIBLE : View.GONE);
        }
    }

    private void setupTimeView(final FlowsheetRowWithReadings row, final TextView timeView) {
        // For flowsheets with timestamps, show the selected time (if it exists)
        if (flowsheet.isDaily()) {
            Date timeTaken = readingTimes.get(row.getRowId());
            if (timeTaken != null) {
                CharSequence timeTakenText = DateUtil.formatStyled(this.getContext(), timeTaken, DateUtil.DateStyle.TIME);
                timeView.setText(timeTakenText);
                timeView.setVisibility(View.VISIBLE);
            }

            // A tap reopens the time picker; if the row has no time yet, the default comes from
            // TrackMyHealthHelper.getDateByKey.
            if (!readOnly) {
                // Let the user set the time
                timeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pendingTimeView = timeView;
                        pendingRow = row;
                        Date timeTaken = readingTimes.get(row.getRowId());
                        if (timeTaken == null) {
                            timeTaken = TrackMyHealthHelper.getDateByKey(flowsheet, row.getRowId());
                        }
                        showTimePicker(selectedDate, timeTaken, row.getName(), getString(R.string.wp_flowsheet_select_time_message));
                    }
                });
            }
        }
    }

    /**
     * Handles custom-list rows: the chosen option is shown as text and changed through a list
     * dialog instead of typed.
     */
    private void setupSingleReadingCell(final FlowsheetRowWithReadings row, final FlowsheetReading reading, View dialogView, final TextView emptyReadingView, final TextView singleReadingView, final TextView timeView) {
        // Show the reading, or the empty placeholder if there is none
        if (reading == null) {
            emptyReadingView.setVisibility(View.VISIBLE);
            if (readOnly) {
                emptyReadingView.setText(R.string.wp_flowsheet_empty_reading_nontappable);
            }
        } else {
            // The displayed form of the value, unlike the unformatted one populateFromReadings
            // stores in pendingValues.
            CharSequence result = reading.formatValue(true, row.getDecimals());
            singleReadingView.setText(result);
            singleReadingView.setVisibility(View.VISIBLE);
        }

        if (!readOnly) {
            // Let the user set/update the reading and time (if applicable)
            rowInputViews.put(row.getRowId(), singleReadingView);
            emptyReadingViews.put(row.getRowId(), emptyReadingView);

            dialogView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In daily mode a row needs a time before a value; the time picker is shown
                    // first and onTimePicked opens the list because isAwaitingTime is set.
                    if (flowsheet.isDaily() && !readingTimes.containsKey(row.getRowId())) {
                        // If the flowsheet has timestamps and no time has been selected yet, show the time picker first then reopen the add dialog after a time is selected
                        pendingTimeView = timeView;
                        pendingReadingView = singleReadingView;
                        pendingEmptyView = emptyReadingView;
                        pendingRow = row;
                        isAwaitingTime = true;

                        Date existingTime = TrackMyHealthHelper.getDateByKey(flowsheet, row.getRowId());
                        showTimePicker(selectedDate, existingTime, row.getName(), getString(R.string.wp_flowsheet_select_time_message));
                    } else {
                        // Otherwise, show the add dialog immediately
                        showCustomListDialog(singleReadingView, emptyReadingView, row.getRow());
                    }
                }
            });
        }
    }

    private void setupUnitLabel(FlowsheetRowWithReadings row, TextView unitView) {
        // Two-field rows fall back to the second field's unit when the first has none.
        String unit = row.getUnit();
        if (StringUtils.isNullOrEmpty(unit)) {
            if (row instanceof FlowsheetTwoRowsWithReadings) {
                unit = ((FlowsheetTwoRowsWithReadings)row).getRow2Unit();
            }
        }
        if (!StringUtils.isNullOrEmpty(unit)) {
            unitView.setText(unit);
            unitView.setVisibility(View.VISIBLE);
        }
    }

    private void setupEditableReadingCell(final FlowsheetRowWithReadings row, final FlowsheetReading reading, View dialogView, final TextView rowNameView, final TextView timeView, final EditText readingView, final TextView readingNoneditableView, final TextView slashView, final EditText readingView2, final TextView readingNoneditableView2, TextView unitView) {
        // A two-field row counts as having a reading when either half has one, so one recorded
        // half still shows both fields.
        boolean hasReading = reading != null || (row instanceof FlowsheetTwoRowsWithReadings && readingsByRowId.get(((FlowsheetTwoRowsWithReadings)row).getRow2Id()) != null);
        // Read-only rows with nothing recorded show a message in the unit label and skip the rest
        // of the setup.
        if (readOnly && !hasReading) {
            // For readonly flowsheets, if the user did not enter a reading, show a message instead of an input
            unitView.setText(R.string.wp_flowsheet_empty_reading_nontappable);
            unitView.setVisibility(View.VISIBLE);
            return;
        }

        // Do setup for first reading input row
        // Show either a reading or the input
        if (readOnly) {
            readingNoneditableView.setVisibility(View.VISIBLE);
        } else {
            readingView.setVisibility(View.VISIBLE);
            rowInputViews.put(row.getRowId(), readingView);
            attachEditListeners(rowNameView, timeView, readingView, row, row.getRow());
            // Tapping anywhere in the cell focuses the input. In daily mode that focus opens the
            // time picker through attachEditListeners, so the keyboard is only requested here for
            // non-daily flowsheets.
            dialogView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    readingView.requestFocus();
                    if (!flowsheet.isDaily()) {
                        // If flowsheet doesn't have timestamps, open keyboard
                        readingView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                readingView.requestFocus();
                                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(readingView, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 500);
                    }
                }
            });
        }

        if (reading != null) {
            String newValue = pendingValues.get(row.getRowId());
            // Existing numeric values are reformatted with the row's decimals and colored by the
            // reading's abnormal flag; non-numeric values are shown as stored.
            if (row.isNumeric() && TrackMyHealthHelper.isNumericString(newValue)) {
                if (readOnly) {
                    readingNoneditableView.setTextColor(TrackMyHealthHelper.getValueColor(getContext(), reading.isAbnormal()));
                } else {
                    readingView.setTextColor(TrackMyHealthHelper.getValueColor(getContext(), reading.isAbnormal()));
                }
                double existingValue = Double.parseDouble(newValue);
                newValue = CurrencyFormatter.format(Double.valueOf(existingValue), row.getDecimals());
            }
            if (readOnly) {
                readingNoneditableView.setText(formatReadingText(newValue));
            } else {
                readingView.setText(formatReadingText(newValue));
            }
        }

        if (!readOnly) {
            if (row.isNumeric()) {
                ViewUtil.setNumericInputFilter(readingView);
                // Blood pressure fields are fixed at their minimum width so the pair fits on one
                // line around the slash.
                if (row.isSystolic() || row.isDiastolic()) {
                    readingView.setMaxWidth(readingView.getMinWidth());
                }
            } else {
                readingView.setMaxWidth(Integer.MAX_VALUE);
                readingView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            }
        }

        // Do setup for second reading input row (if applicable)
        if (row instanceof FlowsheetTwoRowsWithReadings) {
            final FlowsheetTwoRowsWithReadings twoRow = (FlowsheetTwoRowsWithReadings)row;

            // If readonly, show either the reading or no input
            if (readOnly) {
                readingNoneditableView2.setVisibility(View.VISIBLE);
            } else {
                attachEditListeners(rowNameView, timeView, readingView2, row, twoRow.getRow2());
                readingView2.setVisibility(View.VISIBLE);
                rowInputViews.put(twoRow.getRow2Id(), readingView2);
                // Moving down from the first field lands on the second field of the pair.
                readingView.setNextFocusDownId(readingView2.getId());
            }
            // The slash is shown for two-field rows in both editable and read-only modes.
            slashView.setVisibility(View.VISIBLE);

            // The second half of the pair is looked up by its own row ID, since readingsByRowId
            // and pendingValues key each field separately.
            FlowsheetReading reading2 = readingsByRowId.get(twoRow.getRow2Id());
            if (reading2 != null) {
                String newValue = pendingValues.get(twoRow.getRow2Id());
                if (twoRow.isRow2Numeric() && TrackMyHealthHelper.isNumericString(newValue)) {
                    if (readOnly) {
                        readingNoneditableView2.setTextColor(TrackMyHealthHelper.getValueColor(getContext(), reading2.isAbnormal()));
                    } else {
                        readingView2.setTextColor(TrackMyHealthHelper.getValueColor(getContext(), reading2.isAbnormal()));
                    }
                    double existingValue = Double.parseDouble(newValue);
                    newValue = CurrencyFormatter.format(Double.valueOf(existingValue), twoRow.getRow2Decimals());
                }
                if (readOnly) {
                    readingNoneditableView2.setText(formatReadingText(newValue));
                } else {
                    readingView2.setText(formatReadingText(newValue));
                }
            }

            if (!readOnly) {
                if (twoRow.isRow2Numeric()) {
                    ViewUtil.setNumericInputFilter(readingView2);
                    if (twoRow.isRow2Systolic() || twoRow.isRow2Diastolic()) {
                        readingView2.setMaxWidth(readingView2.getMinWidth());
                    }
                } else {
                    readingView2.setMaxWidth(Integer.MAX_VALUE);
                    readingView2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
            }
        }
    }

    private String formatReadingText(String text) {
        // An empty or null value shows the placeholder string instead of blank text.
        if (StringUtils.isNullOrEmpty(text)) {
            return getString(R.string.wp_flowsheet_dummy_reading);
        } else {
            return text;
        }
    }

    private void setupRows() {
        // check if there are any row details
        for (FlowsheetRow row : flowsheet.getRows()) {
            if (!StringUtils.isNullOrEmpty(row.getInstructions())) {
                hasRowDetails = true;
                break;
            }
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Cells follow the session's adjusted row list rather than flowsheet.getRows(); that list
        // can merge paired rows and include section headers.
        List<FlowsheetRowWithReadings> adjustedRowWithReadings = Session.getFlowsheetAdjustedRows(flowsheet.getEpisodeId());
        for (FlowsheetRowWithReadings row : adjustedRowWithReadings) {
            if (row instanceof DummyRowWithReadings) {
                addSectionHeader(row, inflater);
            } else {
                // Get all subviews
                View dialogView = inflater.inflate(R.layout.wp_tmh_add_reading_cell, readingRowsContainer, false);
                ImageView moreInfoView = (ImageView)dialogView.findViewById(R.id.wp_flowsheet_row_more_info);
                TextView rowNameView = (TextView)dialogView.findViewById(R.id.wp_flowsheet_row_name);
                TextView timeView = (TextView)dialogView.findViewById(R.id.wp_flowsheet_row_time);
                EditText readingView = (EditText)dialogView.findViewById(R.id.wp_flowsheet_row_reading);
                TextView readingNoneditableView = (TextView)dialogView.findViewById(R.id.wp_flowsheet_row_reading_noneditable);
                TextView slashView = (TextView)dialogView.findViewById(R.id.wp_flowsheet_row_reading_slash);
                EditText readingView2 = (EditText)dialogView.findViewById(R.id.wp_flowsheet_row_reading2);
                TextView readingNoneditableView2 = (TextView)dialogView.findViewById(R.id.wp_flowsheet_row_reading2_noneditable);
                TextView unitView = (TextView)dialogView.findViewById(R.id.wp_flowsheet_row_reading_unit);

                setupInfoIcon(row, moreInfoView);

                rowNameView.setText(row.getDisplayName());

                setupTimeView(row, timeView);

                FlowsheetReading reading = readingsByRowId.get(row.getRowId());

                if (row.isCustomList()) {
                    // Custom-list cells reuse the unit view as the empty placeholder and the slash
                    // view as the value display.
                    setupSingleReadingCell(row, reading, dialogView, unitView, slashView, timeView);
                } else {
                    setupUnitLabel(row, unitView);
                    setupEditableReadingCell(row, reading, dialogView, rowNameView, timeView, readingView, readingNoneditableView, slashView, readingView2, readingNoneditableView2, unitView);
                }

                readingRowsContainer.addView(dialogView);
            }
        }
    }

    private void setupDeleteButton() {
        // Delete is offered only when the slot already has readings.
        if (!hasNoReadings()) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogHelper.showYesNoDialogFromResIds(getContext(),
                            R.string.wp_flowsheet_delete_readings_dialog_title,
                            R.string.wp_flowsheet_delete_readings_dialog_message,
                            R.string.wp_flowsheet_delete_readings_dialog_positive,
                            R.string.wp_flowsheet_delete_readings_dialog_negative,
                            new DialogHelper.YesNoListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                        @Override
                        public void onPositiveClick(DialogInterface dialog, int which) {
                            // Runs only after the user confirms the yes/no dialog.
                            deleteReadings();
                        }

                        @Override
                        public void onNegativeClick(DialogInterface dialog, int which) {
                        }
                    });
                }
            });
        }
    }

    private void showTimePicker(Date date, Date defaultTime, String title, String message) {
        // Set here as well because time pickers can open without a date picker first, such as from
        // initSelectedDate or a row's time view.
        Locale.setDefault(LocaleUtil.getFormatterLocale());

        WPTimePickerFragment.AllowedType allowedType;
        // Times later than now are blocked only when the date is today; for past days all times
        // are allowed.
        if (DateUtil.isToday(date)) {
            allowedType = WPTimePickerFragment.AllowedType.Past;
        } else {
            allowedType = WPTimePickerFragment.AllowedType.All;
        }
        // -1 asks the picker for no preselected time when no default is known.
        int selectedHour = -1;
        int selectedMinute = -1;
        if (defaultTime != null) {
            Calendar timeCalendar = Calendar.getInstance(LocaleUtil.getFormatterLocale());
            timeCalendar.setTime(defaultTime);
            selectedHour = timeCalendar.get(Calendar.HOUR_OF_DAY);
            selectedMinute = timeCalendar.get(Calendar.MINUTE);
        }
        WPTimePickerFragment timePicker = WPTimePickerFragment.newInstance(selectedHour, selectedMinute, allowedType, null);
        timePicker.setTitle(title);
        timePicker.setMessage(message);
        timePicker.setAcceptButton(getString(R.string.wp_flowsheet_select_date_for_add_readings));
        timePicker.setRejectButton(getString(R.string.wp_flowsheet_cancel_date_for_add_readings));
        timePicker.show(getChildFragmentManager(), "AddFlowsheetReadingsFragment#showTimePicker");
    }

    public void onDatePicked(Date date) {
        // Marks the picker flow as open so restoreLocale does not switch the locale back before
        // the time picker shows.
        isDatePickerOpen = true;

        calendar.setTime(date);

        // The time picker opens next, preselecting the current slot's time when one exists.
        showTimePicker(date, selectedDate, flowsheet.getName(), getString(R.string.wp_flowsheet_select_time_message));
    }

    public void onTimePicked(int hourOfDay, int minute) {
        // Daily mode sets only the pending row's time; non-daily mode sets the whole slot.
        if (flowsheet.isDaily()) {
            isTimeSelected = true;

            Calendar timeCalendar = Calendar.getInstance(LocaleUtil.getFormatterLocale());
            timeCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            timeCalendar.set(Calendar.MINUTE, minute);
            timeCalendar.set(Calendar.SECOND, 0);
            Date timeTaken = timeCalendar.getTime();
            // The picked hour and minute are placed on selectedDate's day. Example: slot on March
            // 3 and 14:05 picked give March 3 14:05.
            Date dateWithTime = DateUtil.combineTime(selectedDate, timeTaken);
            CharSequence timeTakenText = DateUtil.formatStyled(this.getContext(), dateWithTime, DateUtil.DateStyle.TIME);
            readingTimes.put(pendingRow.getRowId(), dateWithTime);
            if (pendingRow instanceof FlowsheetTwoRowsWithReadings) {
                // Both halves of a two-field row share one time, so the XML sends them at the same
                // instant.
                readingTimes.put(((FlowsheetTwoRowsWithReadings)pendingRow).getRow2Id(), dateWithTime);
            }
            if (pendingTimeView != null) {
                pendingTimeView.setText(timeTakenText);
                pendingTimeView.setVisibility(View.VISIBLE);
            }
            // A pending custom-list tap resumes here; otherwise the focused text input is
            // refocused after 500 ms and the keyboard requested.
            if (isAwaitingTime) {
                isAwaitingTime = false;
                if (pendingReadingView != null && pendingEmptyView != null) {
                    showCustomListDialog(pendingReadingView, pendingEmptyView, pendingRow.getRow());
                }
            } else if (focusedView != null) {
                focusedView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        focusedView.requestFocus();
                        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(focusedView, InputMethodManager.SHOW_IMPLICIT);
                    }
                }, 500);
            }
        } else {
            // If no day was picked first, calendar still holds the instant the fragment was
            // created, so the time lands on that day.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            Date newDate = calendar.getTime();

            // Same three outcomes as initSelectedDate: an editable slot with readings asks whether
            // to edit them, a free slot is taken, and a non-editable slot asks for another time.
            if (TrackMyHealthHelper.isSlotAvailable(flowsheet, newDate)) {
                if (!TrackMyHealthHelper.getReadingsAtDate(flowsheet, newDate).isEmpty()) {
                    showEditableDatePicker(newDate);
                } else {
                    selectedDate = newDate;
                    dateView.setText(DateUtil.formatStyled(this.getContext(), selectedDate, DateUtil.DateStyle.MEDIUM_DATE_AND_TIME));
                }
            } else {
                showNoneditablePicker(newDate);
            }
        }
    }

    private void showNoneditablePicker(Date date) {
        String title = getString(R.string.wp_flowsheet_noneditable_readings_pick_date_time_title);
        String message = getString(R.string.wp_flowsheet_noneditable_readings_pick_date_time_message);

        // Prefers the current slot's day for the time range check, falling back to the rejected
        // date when there is no slot yet.
        showTimePicker(selectedDate != null ? selectedDate : date, date, title, message);
    }

    private void showEditableDatePicker(final Date date) {
        String title = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_title);
        String dateString = DateUtil.formatStyled(this.getContext(), date, DateUtil.DateStyle.MEDIUM_DATE_AND_TIME);
        String message = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_message, dateString);
        String positiveText = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_positive);
        String negativeText = getString(R.string.wp_flowsheet_editable_readings_pick_date_time_negative);

        DialogHelper.showYesNoDialog(getContext(), title, message, positiveText, negativeText, new DialogHelper.YesNoListener() {
            // Set when the user declines editing, so the dismissal that follows does not close the
            // screen.
            boolean cancelled;

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Leaving the dialog without choosing, while there is still no slot, backs out of
                // the screen.
                if (selectedDate == null && !cancelled) {
                    getActivity().onBackPressed();
                }
            }

            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // Accepting switches the screen to edit mode for that slot: its readings are
                // loaded, the pending maps rebuilt, and the existing cells redrawn.
                selectedDate = date;
                dateView.setText(DateUtil.formatStyled(getContext(), selectedDate, DateUtil.DateStyle.MEDIUM_DATE_AND_TIME));
                readingsByRowId.clear();
                readingsByRowId.putAll(TrackMyHealthHelper.getReadingsAtDate(flowsheet, selectedDate));
                populateFromReadings();
                refreshReadingValues();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                // Declining reopens the time picker on the same instant so the user can pick
                // another time.
                showTimePicker(date, date, flowsheet.getName(), getString(R.string.wp_flowsheet_select_time_message));
                this.cancelled = true;
            }
        });
    }

    private void refreshReadingValues() {
        // Custom-list rows without a stored reading get their placeholder shown first; a pending
        // value in the third pass hides it again.
        for (String key : emptyReadingViews.keySet()) {
            if (!readingsByRowId.containsKey(key)) {
                TextView emptyReadingView = emptyReadingViews.get(key);
                emptyReadingView.setVisibility(View.VISIBLE);
            }
        }

        // All inputs are cleared before refilling so rows without a pending value end up blank.
        for (TextView value : rowInputViews.values()) {
            value.setText("");
        }

        for (Map.Entry<String, String> entry : pendingValues.entrySet()) {
            String key = entry.getKey();

            TextView view = rowInputViews.get(key);
            if (view != null) {
                String valueString = pendingValues.get(key);

                view.setText(formatReadingText(valueString));

                // For numeric rows the text color comes from the row's range check; an unparsable
                // value is only logged and keeps its current color.
                FlowsheetRow row = rowsById.get(key);
                if (row.isNumeric()) {
                    try {
                        double value = LocaleUtil.parseNumber(valueString);
                        view.setTextColor(TrackMyHealthHelper.getValueColor(getContext(), TrackMyHealthHelper.isOutOfRange(value, row)));
                    } catch (ParseException ex) {
                        Log.e("PARSE ERROR", "Double: " + valueString + " Locale: " + LocaleUtil.getFormatterLocale());
                    }
                } else if (row.isCustomList()) {
                    TextView emptyReadingView = emptyReadingViews.get(key);
                    emptyReadingView.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void restoreLocale() {
        // make sure to only restore locale if date picker is not open
        if (!isDatePickerOpen) {
            Locale.setDefault(originalLocale);
        }
    }

    public void onPickerClosed(boolean wasAccepted) {
        // Closing a picker without accepting, while no slot was ever chosen, means the user backed
        // out of creating an entry.
        if (!wasAccepted && selectedDate == null) {
            getActivity().onBackPressed();
            return;
        }

        if (flowsheet.isDaily()) {
            // A dismissed daily time picker returns focus to the row name and clears the input's
            // focus, so focusing that input again reopens the picker.
            if (isTimeSelected) {
                isTimeSelected = false;
            } else {
                if (focusedTextView != null) {
                    focusedTextView.requestFocus();
                }
                if (focusedView != null) {
                    focusedView.clearFocus();
                }
            }

            // A dismissed picker cancels a waiting custom-list tap so a later time pick does not
            // open its dialog.
            if (isAwaitingTime) {
                isAwaitingTime = false;
            }
        }

        isDatePickerOpen = false;
        Locale.setDefault(originalLocale);
    }

    private boolean hasNoReadings() {
        return readingsByRowId.isEmpty();
    }

    private void attachEditListeners(final TextView rowNameView, final TextView timeView, final EditText readingView, final FlowsheetRowWithReadings row, final FlowsheetRow rowDef) {
        // Restrict the allowed characters and limit the length to 30
        readingView.setFilters(new InputFilter[] {new CharacterSetInputFilter(getContext()), new InputFilter.LengthFilter(30)});

        readingView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus commits the text into pendingValues; gaining focus prepares the
                // field and, in daily mode, may ask for a time.
                if (!hasFocus) {
                    EditText editText = (EditText)v;
                    String rawValue = editText.getText().toString().trim();
                    // Emptying a field removes its pending value, and counts as a change only if a
                    // value was there.
                    if (TextHelper.isNullOrEmpty(rawValue)) {
                        if (pendingValues.containsKey(rowDef.getRowId())) {
                            pendingValues.remove(rowDef.getRowId());
                            hasChanges = true;
                        }
                        return;
                    }
                    if (rowDef.isNumeric()) {
                        try {
                            // Parsed with the formatter locale, then checked through
                            // Double.toString so validateReadingValue sees a plain number; the
                            // stored value is reformatted with the row's decimals.
                            double value = LocaleUtil.parseNumber(rawValue);

                            // Verify that the value is within min/max range
                            String message = validateReadingValue(Double.toString(value), rowDef.isNumeric(), rowDef.hasMaxValue(), rowDef.getMaxValue(), rowDef.hasMinValue(), rowDef.getMinValue(), rowDef.getName(), rowDef.getDecimals());
                            if (message == null) {
                                String formattedValue = CurrencyFormatter.format(value, rowDef.getDecimals());
                                pendingValues.put(rowDef.getRowId(), formattedValue);
                                readingView.setTextColor(TrackMyHealthHelper.getValueColor(getContext(), TrackMyHealthHelper.isOutOfRange(value, rowDef)));
                                isInputValid = true;
                            } else {
                                // An out-of-range value stays out of pendingValues, so the
                                // previous value, if any, is kept; focus is sent back to the field
                                // after the alert.
                                isInputValid = false;

                                DialogHelper.showAlert(getContext(), getString(R.string.wp_flowsheet_unexpected_value), message);

                                readingView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        readingView.requestFocus();
                                    }
                                });
                            }
                        } catch (ParseException ex) {
                            // A value that cannot be parsed is only logged; pendingValues keeps
                            // its previous entry and hasChanges is still set below.
                            Log.e("PARSE ERROR", "Double: " + rawValue + " Locale: " + LocaleUtil.getFormatterLocale());
                        }
                    } else {
                        pendingValues.put(rowDef.getRowId(), rawValue);
                        isInputValid = true;
                    }
                    hasChanges = true;
                } else if (isInputValid) {
                    readingView.setTextColor(TrackMyHealthHelper.getNormalColor(getContext()));

                    // Position cursor at the end
                    readingView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted so the cursor moves to the end after the focus change has
                            // placed it.
                            readingView.setSelection(readingView.getText().length());
                        }
                    });

                    focusedTextView = rowNameView;
                    focusedView = v;

                    // For flowsheets with timestamps, show the time picker
                    if (!flowsheet.isDaily() || readingTimes.containsKey(rowDef.getRowId())) return;
                    pendingTimeView = timeView;
                    pendingRow = row;

                    Date timeTaken = readingTimes.get(row.getRowId());
                    if (timeTaken == null) {
                        timeTaken = TrackMyHealthHelper.getDateByKey(flowsheet, row.getRowId());
                    }
                    showTimePicker(selectedDate, timeTaken, row.getName(), getString(R.string.wp_flowsheet_select_time_message));
                }
            }
        });
    }

    /**
     * Validates that the given string is a number (if applicable) and falls within the expected
     * minimum and maximum range.
     * @param valueString The string to validate.
     * @param isNumeric True if this value should be parsed as a number, False if as a string.
     * @param hasMaxValue True if the flowsheet row has a maximum value, False if not.
     * @param maxValue The value of the flowsheet row maximum.
     * @param hasMinValue True if the flowsheet row has a minimum value, False if not.
     * @param minValue The value of the flowsheet row minimum.
     * @param rowName The name of the flowsheet row.
     * @param decimals The number of decimals to show for this row.
     * @return A string with an error message explaining what the problem is if invalid, or null if valid.
     */
    public String validateReadingValue(String valueString, boolean isNumeric, boolean hasMaxValue, double maxValue, boolean hasMinValue, double minValue, String rowName, int decimals) {
        // Non-numeric rows always pass. Bounds are inclusive: with min 30 and max 300, 300 passes
        // and 350 returns the out-of-range message naming both bounds; with only a max of 300, 350
        // returns the above-maximum message.
        if (isNumeric) {
            if (!TrackMyHealthHelper.isNumericString(valueString)) {
                return getString(R.string.wp_flowsheet_valuenotnumeric, valueString, rowName);
            } else {
                double value = Double.parseDouble(valueString);

                if (hasMaxValue && hasMinValue && (value > maxValue || value < minValue)) {
                    return getString(R.string.wp_flowsheet_valueoutofrange, CurrencyFormatter.format(Double.valueOf(value), decimals), rowName, CurrencyFormatter.format(Double.valueOf(minValue), decimals), CurrencyFormatter.format(Double.valueOf(maxValue), decimals));
                } else if (hasMaxValue && value > maxValue) {
                    return getString(R.string.wp_flowsheet_valueabovemaximum, CurrencyFormatter.format(Double.valueOf(value), decimals), rowName, CurrencyFormatter.format(Double.valueOf(maxValue), decimals));
                } else if (hasMinValue && value < minValue) {
                    return getString(R.string.wp_flowsheet_valuebelowminimum, CurrencyFormatter.format(Double.valueOf(value), decimals), rowName, CurrencyFormatter.format(Double.valueOf(minValue), decimals));
                }
            }
        }
        return null;
    }

    private void showCustomListDialog(final TextView singleReadingView, final TextView emptyReadingView, final FlowsheetRow row) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.wp_tmh_custom_list_dialog, null);

        // The neutral button clears the row's choice, removing both its pending value and its
        // checked position.
        builder.setTitle(row.getName()).setNeutralButton(R.string.wp_flowsheet_clear_custom_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedOptionIndexes.remove(row.getRowId());
                pendingValues.remove(row.getRowId());
                singleReadingView.setVisibility(View.GONE);
                emptyReadingView.setVisibility(View.VISIBLE);
            }
        });
        customListDialog = builder.create();

        String instructions = row.getInstructions();
        if (!StringUtils.isNullOrEmpty(instructions)) {
            TextView instructionsView = (TextView)dialogView.findViewById(R.id.wp_Flowsheet_CustomListInstructions);
            instructionsView.setText(instructions);
        }

        SingleChoiceAdapter adapter = new SingleChoiceAdapter<CustomListOption>(getContext(), row.getCustomListOptions());
        ListView lv = (ListView)dialogView.findViewById(R.id.wp_Flowsheet_CustomListOptions);
        lv.setAdapter(adapter);

        // Captured when the dialog opens so a tap can be compared with the choice it started with.
        final Integer selectedIndex = selectedOptionIndexes.get(row.getRowId());
        if (selectedIndex != null) {
            lv.setItemChecked(selectedIndex, true);
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping the already checked option just closes the dialog without marking a
                    // change.
                    if (selectedIndex == null || position != selectedIndex) {
                        selectedOptionIndexes.put(row.getRowId(), position);
                        CustomListOption selectedOption = (CustomListOption)parent.getItemAtPosition(position);
                        String value = selectedOption.getValue();
                        // An option with an empty value behaves like clearing the row, though its
                        // position stays checked for the next opening.
                        if (TextHelper.isNullOrEmpty(value)) {
                            pendingValues.remove(row.getRowId());
                            singleReadingView.setVisibility(View.GONE);
                            emptyReadingView.setVisibility(View.VISIBLE);
                        } else {
                            pendingValues.put(row.getRowId(), value);
                            singleReadingView.setText(selectedOption.getDisplayName());
                            emptyReadingView.setVisibility(View.GONE);
                            singleReadingView.setVisibility(View.VISIBLE);
                        }
                        hasChanges = true;
                    }
                    customListDialog.dismiss();
                }
            }
        );

        customListDialog.setView(dialogView);
        // Ties the dialog to the host activity; the dialog object is kept in customListDialog so
        // the item click can dismiss it.
        customListDialog.setOwnerActivity(getActivity());
        customListDialog.show();
    }

    private boolean isBloodPressurePaired(Map<String, String> pendingValues) {
        // Flowsheets without a systolic/diastolic pair always pass.
        if (!flowsheet.hasRowPair()) {
            return true;
        }
        // Bit 0 marks a pending systolic value and bit 1 a diastolic one. Example: systolic only
        // gives 1 and fails; both give 3 and pass; neither gives 0 and passes.
        int rowCodes = 0;
        for (String rowId : pendingValues.keySet()) {
            FlowsheetRow row = rowsById.get(rowId);
            if (row.isSystolic()) {
                rowCodes |= 1;
            } else if (row.isDiastolic()) {
                rowCodes |= 1 << 1;
            }
            if (rowCodes == (1 | 1 << 1)) {
                break;
            }
        }
        return rowCodes == (1 | 1 << 1) || rowCodes == 0;
    }

    /**
     * Saves the user inputted readings to the Flowsheet
     */
    public void onSaveClicked() {
        // Dismiss keyboard if necessary
        dateRowView.requestFocus();
        // Moving focus to the date row makes the focused input lose focus first, so its listener
        // commits typed text into pendingValues before anything is checked.
        if (focusedView != null) {
            focusedView.clearFocus();
        }

        // isInputValid was just updated by that focus change; an out-of-range value stops the save
        // silently because its alert was already shown.
        if (!isInputValid) {
            // If input was invalid, don't save it
            return;
        }

        // Time checks come first in daily mode, then value validation, then the abnormal-value
        // confirmation.
        if (flowsheet.isDaily()) {
            // Verify that each row has a time
            String message = getMissingTimeMessage();
            if (message != null) {
                DialogHelper.showMessage(getContext(), message);
                return;
            }
        }

        String message = getValidationError();
        if (message == null) {
            confirmAbnormalAndSave();
        } else {
            DialogHelper.showAlert(getContext(), getString(R.string.wp_flowsheet_unexpected_value), message);
        }
    }

    private String getMissingTimeMessage() {
        // Reports only the first pending row found without a time, in map order.
        for (String rowId : pendingValues.keySet()) {
            Date timeTaken = readingTimes.get(rowId);
            if (timeTaken == null) {
                FlowsheetRow row = rowsById.get(rowId);
                return getString(R.string.wp_flowsheet_day_entry_missing_time, row.getName());
            }
        }
        return null;
    }

    private String getValidationError() {
        String message = null;

        // Checks in order: at least one value, the blood pressure pair filled together, then each
        // value's hard range; the first failure is returned.
        if (pendingValues.size() == 0) {
            // Don't allow saving if there are no readings
            message = getString(R.string.wp_flowsheet_add_reading_no_rows);
        } else if (flowsheet.hasRowPair() && !isBloodPressurePaired(pendingValues)){
            // Don't allow saving if the systolic & diastolic readings aren't both filled
            message = getString(R.string.wp_flowsheet_blood_pressure_not_paired);
        } else {
            // Verify that all values are valid
            for (Map.Entry<String, String> entry : pendingValues.entrySet()) {
                String rowId = entry.getKey();
                String valueString = entry.getValue();
                FlowsheetRow row = rowsById.get(rowId);

                // Verify that the value is within min/max range
                message = validateReadingValue(valueString, row.isNumeric(), row.hasMaxValue(), row.getMaxValue(), row.hasMinValue(), row.getMinValue(), row.getName(), row.getDecimals());
                if (message != null) {
                    break;
                }
            }
        }
        return message;
    }

    private void confirmAbnormalAndSave() {
        // Verify that there are no abnormal values (if so, warn the user about them and confirm they want to save anyway)
        List<String> abnormalRows = new ArrayList<>();
        // Warning limits are separate from the hard min and max checked earlier; values beyond
        // them may still be saved after confirmation.
        for (Map.Entry<String, String> entry : pendingValues.entrySet()) {
            String rowId = entry.getKey();
            String valueString = entry.getValue();
            FlowsheetRow row = rowsById.get(rowId);
            if (row.isNumeric() && TrackMyHealthHelper.isNumericString(valueString)) {
                double value = Double.parseDouble(valueString);
                if ((row.hasWarningMaxValue() && value > row.getWarningMaxValue()) || (row.hasWarningMinValue() && value < row.getWarningMinValue())) {
                    abnormalRows.add(row.getName());
                }
            }
        }

        if (abnormalRows.size() == 0) {
            saveReadings();
        } else {
            // The row names fill the AbnormalRowNames placeholder in the branded alert text.
            Map<String, String> params = new HashMap<>();
            params.put("AbnormalRowNames", joinRowNames(abnormalRows));
            String abnormalMessage = BrandingStrings.getString(getContext(), BrandingStrings.BrandingStringType.AbnormalFlowsheetReadingAlert, params);
            String yesText = getString(R.string.wp_flowsheet_add_readings_continue_saving);
            String noText = getString(R.string.wp_flowsheet_add_readings_go_back);
            DialogHelper.showYesNoDialog(getContext(), "", abnormalMessage, yesText, noText, new DialogHelper.YesNoListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }

                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                    saveReadings();
                }

                @Override
                public void onNegativeClick(DialogInterface dialog, int which) {
                }
            });
        }
    }

    private String joinRowNames(List<String> rowNames) {
        // The separator comes from branding strings rather than a fixed comma.
        String separator = BrandingStrings.getString(getContext(), BrandingStrings.BrandingStringType.ListSeparatorPrimary);
        return TextHelper.joinWithSeparator(rowNames, separator);
    }

    private void saveReadings() {
        // getAndSet lets only the first save or delete through until a failure resets the flag.
        if (!isSaving.getAndSet(true)) {
            loadingMessageView.setText(R.string.wp_flowsheet_save_readings_dialog);
            loadingView.setVisibility(View.VISIBLE);
            ViewUtil.hideKeyboard(getActivity());
            submitRequest(buildSaveRequestXml());
        }
    }

    private void deleteReadings() {
        if (!isSaving.getAndSet(true)) {
            loadingMessageView.setText(R.string.wp_flowsheet_delete_readings_dialog);
            loadingView.setVisibility(View.VISIBLE);
            ViewUtil.hideKeyboard(getActivity());
            // Set before the request so onRequestComplete knows not to refetch readings.
            isDeleting = true;
            submitRequest(buildDeleteRequestXml());
        }
    }

    private void submitRequest(String requestXML) {
        // The content is dimmed while the request runs; showAddFailure restores full opacity.
        scrollView.setAlpha(0.25f);

        // Saving and deleting both go through the add-readings request; a delete is a list of nil
        // values.
        FlowsheetRequests.addReadings(requestXML, new FlowsheetRequests.AddReadingsCallback() {
            @Override
            public void onSuccess() {
                onRequestComplete(false);
            }

            @Override
            public void onPartialSuccess() {
                onRequestComplete(true);
            }

            @Override
            public void onError(ServiceResult error) {
                showAddFailure();
            }
        });
    }

    private void onRequestComplete(boolean isPartialSuccess) {
        // After a save, the slot's cached readings are removed and the index they occupied is used
        // to insert the server's fresh copy; after a delete, removal alone updates the cache.
        if (!isDeleting) {
            saveAtIndex(removeSelectedSlotReadings(), isPartialSuccess);
        } else {
            removeSelectedSlotReadings();
            isDeleting = false;
            refreshReadingTimes();
            showResultMessage(isPartialSuccess, isPartialSuccess ? R.string.wp_flowsheet_addreadingdeleted_partial : R.string.wp_flowsheet_addreadingdeleted);
        }
    }

    private void showResultMessage(boolean isPartialSuccess, int resultMessageId) {
        // A partial success waits for the user to close a dialog before telling the host; a full
        // success shows a toast and tells the host right away.
        if (isPartialSuccess) {
            DialogHelper.showOkDialogFromResIds(getContext(), 0, resultMessageId, 0, new DialogHelper.OkListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    listener.onAddReadingsDismissed();
                }

                @Override
                public void onPositiveClick(DialogInterface dialog, int which) {
                }
            });
        } else {
            // Show a toast then notify the listener
            Toast.makeText(getContext(), resultMessageId, Toast.LENGTH_SHORT).show();
            listener.onAddReadingsSaved();
        }
    }

    /**
     * Removes the cached readings in the selected slot and returns where they started, or the
     * insertion point when none matched, or -1 when the cache is missing or empty.
     */
    private int removeSelectedSlotReadings() {
        List<FlowsheetReading> readings = Session.getFlowsheetReadings(flowsheet.getEpisodeId());
        if (readings == null) return -1;

        int afterIndex = 0;
        int beforeIndex = readings.size();
        boolean dateOnly = flowsheet.isDaily();
        int firstIndex = findInsertIndex(readings, afterIndex, beforeIndex, selectedDate, dateOnly);
        if (firstIndex >= 0) {
            // Check if list needs to remove entries
            if (firstIndex != readings.size() && isSameTimeSlot(readings.get(firstIndex).getInstantTaken(), selectedDate, dateOnly)) {
                while (firstIndex >= 0) {
                    if (!isSameTimeSlot(readings.get(firstIndex).getInstantTaken(), selectedDate, dateOnly)) {
                        return firstIndex + 1;
                    }
                    readings.remove(firstIndex);
                    firstIndex--;
                }
                // Reached when every reading from the start of the list up to the match was in the
                // slot.
                return 0;
            } else {
                return firstIndex;
            }
        }
        return -1;
    }

    private void saveAtIndex(int readingIndexToSaveAt, boolean isPartialSuccess) {
        List<FlowsheetReading> readings = Session.getFlowsheetReadings(flowsheet.getEpisodeId());
        if (readings == null) return;

        int saveIndex = readingIndexToSaveAt;
        boolean dateOnly = flowsheet.isDaily();
        // A negative index only comes from a missing or empty cache; findInsertIndex then also
        // returns -1, so saveIndex becomes 0.
        if (saveIndex < 0) { // find the location to insert the readings
            int afterIndex = 0;
            int beforeIndex = readings.size();
            int insertIndex = findInsertIndex(readings, afterIndex, beforeIndex, selectedDate, dateOnly);
            saveIndex = insertIndex + 1;
        }

        Date startDate;
        Date endDate;
        // Daily flowsheets refetch the whole day and others only the exact instant, the same span
        // removeSelectedSlotReadings cleared.
        if (dateOnly) {
            // include all readings for the same date
            startDate = DateUtil.startOfDay(selectedDate);
            endDate = DateUtil.endOfDay(selectedDate);
        } else {
            // include only the reading with exact same date/time
            startDate = selectedDate;
            endDate = selectedDate;
        }

        fetchReadingsPage(startDate, endDate, readings, saveIndex, isPartialSuccess);
    }

    /**
     * Binary search over the readings, ordered by date, for the position of the given date.
     */
    private int findInsertIndex(List<FlowsheetReading> readings, int afterIndex, int beforeIndex, Date newDate, boolean dateOnly) {
        // Searches the half-open range afterIndex to beforeIndex of a list sorted by instant. A
        // match returns the last reading in the slot; otherwise the first position after every
        // earlier reading. Example: 9:00 and 11:00 with 10:00 gives 1; with 12:00 gives 2.
        if (readings == null || readings.size() == 0) return -1;

        int middle = (afterIndex + beforeIndex) / 2;
        // Only happens when the range is empty, meaning the date belongs at beforeIndex.
        if (middle == beforeIndex) return beforeIndex;
        Date middleDate = readings.get(middle).getInstantTaken();
        if (isSameTimeSlot(middleDate, newDate, dateOnly)) {
            // Walks forward so the result is the last reading in the slot;
            // removeSelectedSlotReadings then removes backwards from it.
            while (middle + 1 < readings.size() && isSameTimeSlot(readings.get(middle + 1).getInstantTaken(), newDate, dateOnly)) {
                middle++;
            }
            return middle;
        } else if (middle == afterIndex) {
            // With one reading left in range, the date goes after it unless that reading is later.
            return !middleDate.after(newDate) ? middle + 1 : middle;
        } else if (middleDate.after(newDate)) {
            return findInsertIndex(readings, afterIndex, middle, newDate, dateOnly);
        } else {
            return findInsertIndex(readings, middle + 1, beforeIndex, newDate, dateOnly);
        }
    }

    private void fetchReadingsPage(Date startDate, Date endDate, List<FlowsheetReading> readings, int saveIndex, boolean isPartialSuccess) {
        // Pages are collected here across recursive calls before any are added to the cached list.
        List<FlowsheetReading> pageReadings = new LinkedList<>();
        fetchAndAppendReadings(startDate, endDate, readings, saveIndex, pageReadings, isPartialSuccess);
    }

    private void fetchAndAppendReadings(final Date startDate, Date endDate, final List<FlowsheetReading> readings, final int saveIndex, final List<FlowsheetReading> pageReadings, final boolean isPartialSuccess) {
        FlowsheetRequests.getReadings(flowsheet.getEpisodeId(), startDate, endDate, new FlowsheetRequests.GetReadingsCallback() {
            @Override
            public void onSuccess(GetReadingsResponse result) {
                // Each page is put in front of the earlier ones, since each next request ends at
                // an earlier instant.
                pageReadings.addAll(0, result.getReadings());

                // Check if next page of readings is available
                Date nextEndDate = result.getNextEndInstant();
                // More pages are requested with the same start and the server-given earlier end
                // until no more data is reported.
                if (result.hasMoreData() && nextEndDate != null) {
                    fetchAndAppendReadings(startDate, nextEndDate, readings, saveIndex, pageReadings, isPartialSuccess);
                } else {
                    // The fetched readings replace those removed by removeSelectedSlotReadings at the
                    // same position, which keeps the cached list in date order.
                    readings.addAll(saveIndex, pageReadings);

                    int resultMessageId = isPartialSuccess ? R.string.wp_flowsheet_addreadingsaved_partial : R.string.wp_flowsheet_addreadingsaved;
                    refreshReadingTimes();
                    showResultMessage(isPartialSuccess, resultMessageId);
                }
            }

            @Override
            public void onError(ServiceResult error) {
                // A failed page leaves the slot's old readings removed from the cache and adds
                // none of the pages fetched so far.
                showAddFailure();
            }
        });
    }

    private void refreshReadingTimes() {
        Map<String, Date> lastReadingTimes = Session.getFlowsheetLastReadings(flowsheet.getEpisodeId());
        // It clears and refills the session's last-reading map, not this fragment's pending times.
        lastReadingTimes.clear();

        List<FlowsheetReading> readings = Session.getFlowsheetReadings(flowsheet.getEpisodeId());
        // Walking from the end of a date-ordered list puts each row's latest instant first, and
        // later older readings do not overwrite it.
        for (int i = readings.size() - 1; i >= 0; i--) {
            FlowsheetReading reading = readings.get(i);

            if (!lastReadingTimes.containsKey(reading.getRowId())) {
                lastReadingTimes.put(reading.getRowId(), reading.getInstantTaken());
            }
        }
    }

    private boolean isSameTimeSlot(Date originalTime, Date newTime, boolean dateOnly) {
        if (dateOnly) {
            // Daily flowsheets treat any two times on the same day as one slot; others compare to
            // the minute.
            return DateUtil.isSameDay(originalTime, newTime);
        } else {
            return DateUtil.isSameMinute(originalTime, newTime);
        }
    }

    private void showAddFailure() {
        DialogHelper.showAlertFromResId(getContext(), R.string.wp_flowsheet_addreadingfail);
        loadingView.setVisibility(View.GONE);
        scrollView.setAlpha(1f);

        // Cleared so the user can try the save or delete again.
        isSaving.set(false);

        listener.onAddReadingsFailed();
    }

    private String buildSaveRequestXml() {
        // Builds a request with one element per pending value, then one nil element for each
        // existing reading the user cleared.
        StringBuilder builder = new StringBuilder();
        builder.append("<AddReadingsRequest xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">")
                .append("<EpisodeID>")
                .append(flowsheet.getEpisodeId())
                .append("</EpisodeID>")
                .append("<Readings>");

        for (Map.Entry<String, String> entry : pendingValues.entrySet()) {
            String rowId = entry.getKey();
            String valueString = entry.getValue();
            FlowsheetRow row = rowsById.get(rowId);
            FlowsheetReading originalReading = readingsByRowId.get(rowId);
            // Inside this loop the row is always in pendingValues, so isEdited comes out true
            // exactly when this row already had a reading at the slot.
            boolean isEdited = !hasNoReadings() && (!pendingValues.containsKey(rowId) || readingsByRowId.containsKey(rowId));
            builder.append("<NewFlowsheetReading>")
                    .append("<RowID>")
                    .append(rowId)
                    .append("</RowID>");
            // Text and custom-list values are entity-escaped before insertion; numeric values are
            // inserted as stored, already formatted.
            if (row.isString()) {
                builder.append("<StringValue>")
                        .append(XmlUtils.convertXmlEntities(valueString, false))
                        .append("</StringValue>");
            }
            if (row.isNumeric()) {
                builder.append("<NumericValue>")
                        .append(valueString)
                        .append("</NumericValue>");
            }
            if (row.isCustomList()) {
                builder.append("<CustomListValue>")
                        .append("<Value xmlns=\"http://schemas.datacontract.org/2004/07/Epic.MyChart.Mobile.DataContracts.Flowsheets2014\">")
                        .append(XmlUtils.convertXmlEntities(valueString, false))
                        .append("</Value>")
                        .append("</CustomListValue>");
            }
            Date readingTime = readingTimes.get(rowId);
            String instantTaken;
            // Rows without their own time, which includes every row of a non-daily flowsheet, use
            // the slot's instant.
            if (readingTime == null) {
                instantTaken = DateUtil.formatStyled(getContext(), selectedDate, DateUtil.DateStyle.SERVER);
            } else {
                instantTaken = DateUtil.formatStyled(getContext(), readingTime, DateUtil.DateStyle.SERVER);
            }
            builder.append("<InstantTaken>")
                    .append(instantTaken)
                    .append("</InstantTaken>");

            // Original instant and line number identify the stored reading being replaced, so they
            // are sent only when editing one.
            if (!hasNoReadings() && originalReading != null) {
                String originalInstantTaken = DateUtil.formatStyled(getContext(), originalReading.getOriginalInstantTaken(), DateUtil.DateStyle.SERVER);
                builder.append("<OriginalInstantTaken>")
                        .append(originalInstantTaken)
                        .append("</OriginalInstantTaken>");
            }

            builder.append("<IsEdited>")
                    .append(isEdited)
                    .append("</IsEdited>");
            if (!hasNoReadings() && originalReading != null) {
                builder.append("<Line>")
                        .append(originalReading.getLine())
                        .append("</Line>");
            }
            builder.append("</NewFlowsheetReading>");
        }

        for (Map.Entry<String, FlowsheetReading> entry : readingsByRowId.entrySet()) {
            String rowId = entry.getKey();
            FlowsheetReading originalReading = entry.getValue();
            FlowsheetRow row = rowsById.get(rowId);
            // A row with a stored reading but no pending value was cleared by the user, so it is
            // sent with a nil value at its original instant.
            if (!pendingValues.containsKey(rowId)) {
                builder.append("<NewFlowsheetReading>")
                        .append("<RowID>")
                        .append(rowId)
                        .append("</RowID>");
                if (row.isString()) {
                    builder.append("<StringValue i:nil=\"true\"></StringValue>");
                }
                if (row.isNumeric()) {
                    builder.append("<NumericValue i:nil=\"true\"></NumericValue>");
                }
                if (row.isCustomList()) {
                    builder.append("<CustomListValue>")
                            .append("<Value xmlns=\"http://schemas.datacontract.org/2004/07/Epic.MyChart.Mobile.DataContracts.Flowsheets2014\"  i:nil=\"true\"></Value>")
                            .append("</CustomListValue>");
                }
                String instantTaken = DateUtil.formatStyled(getContext(), originalReading.getInstantTaken(), DateUtil.DateStyle.SERVER);
                builder.append("<InstantTaken>")
                        .append(instantTaken)
                        .append("</InstantTaken>");

                String originalInstantTaken = DateUtil.formatStyled(getContext(), originalReading.getOriginalInstantTaken(), DateUtil.DateStyle.SERVER);
                builder.append("<OriginalInstantTaken>")
                        .append(originalInstantTaken)
                        .append("</OriginalInstantTaken>");

                builder.append("<IsEdited>").append(true).append("</IsEdited>");
                builder.append("<Line>")
                        .append(originalReading.getLine())
                        .append("</Line>");
                builder.append("</NewFlowsheetReading>");
            }
        }

        builder.append("</Readings>")
                .append("</AddReadingsRequest>");

        return builder.toString();
    }

    private String buildDeleteRequestXml() {
        // Marks every existing reading in the slot as edited to nil, using the same request shape
        // as a save.
        StringBuilder builder = new StringBuilder();
        builder.append("<AddReadingsRequest xmlns=\"urn:Epic-com:MyChartMobile.2014.Services\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">")
                .append("<EpisodeID>")
                .append(flowsheet.getEpisodeId())
                .append("</EpisodeID>")
                .append("<Readings>");

        for (Map.Entry<String, FlowsheetReading> entry : readingsByRowId.entrySet()) {
            String rowId = entry.getKey();
            FlowsheetReading originalReading = entry.getValue();
            FlowsheetRow row = rowsById.get(rowId);
            builder.append("<NewFlowsheetReading>")
                    .append("<RowID>")
                    .append(rowId)
                    .append("</RowID>");
            if (row.isString()) {
                builder.append("<StringValue i:nil=\"true\"></StringValue>");
            }
            if (row.isNumeric()) {
                builder.append("<NumericValue i:nil=\"true\"></NumericValue>");
            }
            if (row.isCustomList()) {
                builder.append("<CustomListValue>")
                        .append("<Value xmlns=\"http://schemas.datacontract.org/2004/07/Epic.MyChart.Mobile.DataContracts.Flowsheets2014\"  i:nil=\"true\"></Value>")
                        .append("</CustomListValue>");
            }
            String instantTaken = DateUtil.formatStyled(getContext(), originalReading.getInstantTaken(), DateUtil.DateStyle.SERVER);
            builder.append("<InstantTaken>")
                    .append(instantTaken)
                    .append("</InstantTaken>");

            String originalInstantTaken = DateUtil.formatStyled(getContext(), originalReading.getOriginalInstantTaken(), DateUtil.DateStyle.SERVER);
            builder.append("<OriginalInstantTaken>")
                    .append(originalInstantTaken)
                    .append("</OriginalInstantTaken>");

            builder.append("<IsEdited>").append(true).append("</IsEdited>");
            builder.append("<Line>")
                    .append(originalReading.getLine())
                    .append("</Line>");
            builder.append("</NewFlowsheetReading>");
        }

        builder.append("</Readings>")
                .append("</AddReadingsRequest>");

        return builder.toString();
    }

    /**
     * UI listener callbacks
     */
    interface AddReadingsListener {
        /**
         * onAddReadingsFailed follows the failure alert; onAddReadingsSaved follows a full success
         * toast; onAddReadingsDismissed follows the partial success dialog closing.
         */
        void onAddReadingsFailed();
        void onAddReadingsSaved();
        void onAddReadingsDismissed();
    }
}
