/*
 * Hosts an AddFlowsheetReadingsFragment for adding, editing or viewing readings of one flowsheet,
 * and passes the date and time picker callbacks on to it. createIntent carries a date, an optional
 * map of readings keyed by row id, and a read-only flag; createIntentForFlowsheet carries only the
 * flowsheet. onCreate reads the extras, and setupViews then picks the title and attaches the
 * fragment, reusing one the fragment manager already holds. When the fragment reports a save or a
 * dismissal, the activity finishes with RESULT_OK. Pressing back with unsaved changes asks whether
 * to save or discard. The base-class loading and state hooks are empty stubs.
 */
package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.fragments.DatePickerFragment;
import epic.mychart.android.library.fragments.WPTimePickerFragment;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.LocaleUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class AddFlowsheetReadingsActivity extends TitledMyChartActivity implements DatePickerFragment.DatePickerListener, WPTimePickerFragment.WPTimePickerListener, AddFlowsheetReadingsFragment.AddReadingsListener
{
	/**
	 * Each key is prefixed with the class name so it cannot clash with other extras in the same
	 * intent.
	 */
	private static final String EXTRA_DATE = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity#EXTRA_DATE";
	private static final String EXTRA_FLOWSHEET = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity#EXTRA_FLOWSHEET";
	private static final String EXTRA_ROW_READONLY = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity#EXTRA_ROW_READONLY";
	private static final String EXTRA_ROW_ID_READING_MAP = "epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity#EXTRA_ROW_ID_READING_MAP";

	private AddFlowsheetReadingsFragment readingsFragment;
	private Flowsheet flowsheet;
	private long dateMillis;
	private HashMap<String, FlowsheetReading> readingsByRowId;
	private boolean readOnly;

	public static Intent createIntent(Context context, Flowsheet flowsheet, Date selectedDate, HashMap<String, FlowsheetReading> rowIdReadingMap, boolean readOnly)
	{
		Intent intent = new Intent(context, AddFlowsheetReadingsActivity.class);
		intent.putExtra(EXTRA_FLOWSHEET, flowsheet);
		// selectedDate must not be null, because getTime() is called on it directly.
		intent.putExtra(EXTRA_DATE, selectedDate.getTime());
		// An empty map is not stored, so onCreate reads null and setupViews shows the add title
		// instead of an edit title.
		if (rowIdReadingMap != null && !rowIdReadingMap.isEmpty())
		{
			intent.putExtra(EXTRA_ROW_ID_READING_MAP, rowIdReadingMap);
		}
		intent.putExtra(EXTRA_ROW_READONLY, readOnly);
		return intent;
	}

	public static Intent createIntentForFlowsheet(Context context, Flowsheet flowsheet)
	{
		Intent intent = new Intent(context, AddFlowsheetReadingsActivity.class);
		intent.putExtra(EXTRA_FLOWSHEET, flowsheet);
		return intent;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// On phones, the screen is locked to portrait.
		if (ActivityUtil.isPhone(this)) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }

		Intent intent = getIntent();
		flowsheet = intent.getParcelableExtra(EXTRA_FLOWSHEET);
		// This falls back to -1 when the intent came from createIntentForFlowsheet;
		// createReadingsFragment treats any value of 0 or less as "no date".
		dateMillis = intent.getLongExtra(EXTRA_DATE, -1);
		// This is an unchecked cast, and it yields null when the map extra was left out.
		readingsByRowId = (HashMap<String, FlowsheetReading>) intent.getSerializableExtra(EXTRA_ROW_ID_READING_MAP);
		readOnly = intent.getBooleanExtra(EXTRA_ROW_READONLY, false);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Only when the activity is actually finishing (not on an ordinary pause) is the fragment
		// removed from the manager.
		if(this.isFinishing() && readingsFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(readingsFragment).commit();
		}
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.wp_general_fragment_container;
	}

	@Override
	protected void setupViews()
	{
		// Example: a map with one entry and readOnly false gives wp_flowsheet_edit_readings_title,
		// and the same map with readOnly true gives the read-only variant. A null or empty map
		// always gives the add title.
		setTitle((readingsByRowId != null && !readingsByRowId.isEmpty()) ? (readOnly ?  R.string.wp_flowsheet_edit_readings_title_readonly : R.string.wp_flowsheet_edit_readings_title) : R.string.wp_flowsheet_add_readings_title);
		FragmentManager fm = getSupportFragmentManager();
		// After a recreation the manager has already restored the fragment in the container, so it
		// is looked up first to avoid creating a second one.
		readingsFragment = (AddFlowsheetReadingsFragment) fm.findFragmentById(R.id.wp_general_fragment_container);
		if (readingsFragment == null)
		{
			readingsFragment = createReadingsFragment();
		}

		// This check keeps a restored fragment, which is already added, from being added again.
		if (!readingsFragment.isAdded())
		{
			fm.beginTransaction().add(R.id.wp_general_fragment_container, readingsFragment).commit();
		}
	}

	private AddFlowsheetReadingsFragment createReadingsFragment()
	{
		// Example: an intent from createIntentForFlowsheet gives dateMillis of -1, so
		// newInstance(flowsheet) is used and the readings and read-only flag are ignored. A date
		// of exactly 0 millis is also treated as no date.
		if (dateMillis > 0)
		{
			return AddFlowsheetReadingsFragment.newInstanceWithReadings(flowsheet, new Date(dateMillis), readingsByRowId, readOnly);
		}
		else
		{
			return AddFlowsheetReadingsFragment.newInstance(flowsheet);
		}
	}

	@Override
	public boolean onDateSet(DatePickerFragment dateDialog, int year, int month, int dayOfMonth)
	{
		// Months are zero-based in Calendar, so month 0 is accepted. The three-argument set
		// changes only the date and keeps the hour and minute of the moment getInstance was
		// called.
		if (year > 0 && month >= 0 && dayOfMonth > 0 && readingsFragment != null && readingsFragment.isAdded())
		{
			Calendar calendar = Calendar.getInstance(LocaleUtil.getFormatterLocale());
			calendar.set(year, month, dayOfMonth);
			readingsFragment.onDatePicked(calendar.getTime());
		}
		// The picker reports no cancellation after a date, so the locale is put back here; it stays
		// while the time picker that follows a picked date is open.
		if (readingsFragment != null && readingsFragment.isAdded())
		{
			readingsFragment.restoreLocale();
		}
		// The return value is true whether or not a date was passed on.
		return true;
	}

	@Override
	public void onDateCancelled()
	{
		if (readingsFragment != null && readingsFragment.isAdded())
		{
			readingsFragment.restoreLocale();
		}
	}

	@Override
	public boolean onTimeSelected(WPTimePickerFragment dialog, int hourOfDay, int minute)
	{
		// The time is passed on only when both values are non-negative and the fragment is
		// attached.
		if (hourOfDay >= 0 && minute >= 0 && readingsFragment != null && readingsFragment.isAdded())
		{
			readingsFragment.onTimePicked(hourOfDay, minute);
		}
		return true;
	}

	@Override
	public void onDialogDismissed(boolean accept)
	{
		if (readingsFragment != null && readingsFragment.isAdded())
		{
			readingsFragment.onPickerClosed(accept);
		}
	}

	@Override
	public void onAddReadingsSaved()
	{
		// Saving and dismissing both return RESULT_OK, so the caller cannot tell them apart by the
		// result code.
		setResult(RESULT_OK);
		this.finish();
	}

	@Override
	public void onAddReadingsDismissed()
	{
		setResult(RESULT_OK);
		this.finish();

	}
	@Override
	public void onBackPressed() {
		if (readingsFragment != null && readingsFragment.isAdded()) {
			if (readingsFragment.hasUnsavedChanges()) {
				// Save only calls the fragment's onSaveClicked. This activity closes only when a
				// listener callback such as onAddReadingsSaved or onAddReadingsDismissed follows.
				DialogHelper.showYesNoDialogFromResIds(this, 0, R.string.wp_flowsheet_unsaved_changes,
						R.string.wp_flowsheet_unsaved_changes_save, R.string.wp_flowsheet_unsaved_changes_discard,
						new DialogHelper.YesNoListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
							}

							@Override
							public void onPositiveClick(DialogInterface dialog, int which) {
								readingsFragment.onSaveClicked();
							}

							// Calling the qualified super.onBackPressed skips this override's
							// unsaved-changes check, so the changes are dropped and the activity
							// goes back.
							@Override
							public void onNegativeClick(DialogInterface dialog, int which) {
								// discard the changes and leave
								AddFlowsheetReadingsActivity.super.onBackPressed();
							}
						});
			} else {
				super.onBackPressed();
			}
		}
		else
			super.onBackPressed();
	}

	/**
	 * A failed save leaves the activity open, with no action taken here.
	 */
	@Override
	public void onAddReadingsFailed()
	{

	}

	/**
	 * No data is loaded by this activity itself, so these base-class hooks report nothing loaded
	 * or retained and do no work.
	 */
	@Override
	protected boolean isDataLoaded() {
		return false;
	}

	@Override
	protected boolean isLoadingData() {
		return false;
	}

	@Override
	protected Object getRetainedData() {
		return null;
	}


	@Override
	protected void loadData() {

	}

	@Override
	protected void displayData() {

	}

	@Override
	protected boolean restoreRetainedData(Object obj) {
		return false;
	}

	@Override
	protected void saveState(Bundle savedInstanceState) {

	}

	@Override
	protected void restoreState(Bundle savedInstanceState) {

	}
}
