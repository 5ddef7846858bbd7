package epic.mychart.android.library.trackmyhealth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.TimePeriod;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.googlefit.GoogleFitInfo;
import epic.mychart.android.library.googlefit.GoogleFitJobManager;
import epic.mychart.android.library.googlefit.GoogleFitLinksFragment;
import epic.mychart.android.library.graphics.BarData;
import epic.mychart.android.library.graphics.BarGraphView;
import epic.mychart.android.library.graphics.GraphDataSet;
import epic.mychart.android.library.graphics.GraphLabel;
import epic.mychart.android.library.graphics.LineGraphView;
import epic.mychart.android.library.graphics.PointGraphView;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.UiCompat;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper methods shared by the Track My Health flowsheet screens.
 */
public class TrackMyHealthHelper {
	/**
	 * Converts a String into an Integer, and if the String cannot be converted, returns -1.
	 *
	 * @param intStr An integer String.
	 * @return The String converted to an integer.
	 */
	static int parseIntSafe(@NonNull String intStr) {
		// Integer.valueOf throws on null, blanks, decimals and values beyond int range; those
		// cases become -1, the same as a real input of "-1".
		try {
			return Integer.valueOf(intStr);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * Converts a String into a Double, and if the String cannot be converted, returns -1.
	 *
	 * @param doubleStr A double String.
	 * @return The String converted to a double.
	 */
	static double parseDoubleSafe(@NonNull String doubleStr) {
		// Double.valueOf accepts forms like "NaN", "1e3" and surrounding spaces; other bad input
		// returns -1, which cannot be told apart from a real -1.
		try {
			return Double.valueOf(doubleStr);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * Saves the current time range index for future use so it can be restored the next time the
	 * user goes into the flowsheet details screen.
	 *
	 * @param rangePosition The index of the current time range.
	 */
	static void saveRangePosition(int rangePosition) {
		// The key must match the one in loadRangePosition or the saved range will not be restored.
		AppPreferences.setInt("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#KEY_RANGE_POSITION", rangePosition);
	}

	/**
	 * Gets the time range to apply to the time filter when the view is first loaded.  If
	 * this is not the first load, this will simply be the last used time range.
	 *
	 * @return The index of the current time range.
	 */
	static int loadRangePosition() {
		// Get the last time range index that was used, otherwise default to monthly
		return AppPreferences.getIntOrDefault("epic.mychart.android.library.trackmyhealth.FlowsheetDetailFragment#KEY_RANGE_POSITION",
				TimePeriod.MONTH.getPosition());
	}

	/**
	 * Gets the color associated with the numeric value of a data point depending on whether or
	 * not the data point is abnormal.
	 *
	 * @param isAbnormal True if the data point is abnormal, false otherwise.
	 * @return The color.
	 */
	@ColorInt
	static int getValueColor(@NonNull Context context, boolean isAbnormal) {
		return isAbnormal ? getAbnormalColor(context) : getBlackColor(context);
	}

	/**
	 * Finds the normal color associated with the theme.
	 *
	 * @param context The context.
	 * @return The color.
	 */
	@ColorInt
	static int getNormalColor(@NonNull Context context) {
		return UiCompat.getColorFromContext(context, R.color.wp_tmh_normal);
	}

	/**
	 * Finds the abnormal color associated with the theme.
	 *
	 * @param context The context.
	 * @return The color.
	 */
	@ColorInt
	static int getAbnormalColor(@NonNull Context context) {
		return UiCompat.getColorFromContext(context, R.color.wp_tmh_abnormal);
	}

	/**
	 * Finds the black color associated with the theme.
	 *
	 * @param context The context.
	 * @return The color.
	 */
	@ColorInt
	static int getBlackColor(@NonNull Context context) {
		return UiCompat.getColorFromContext(context, R.color.wp_Black);
	}

	/**
	 * Returns true if the data point's value is outside the warning range of the given row.
	 *
	 * @param value The value to check.
	 * @param warningRow The row containing the warning data.
	 * @return True if the data point is out of the warning range, false otherwise.
	 */
	static boolean isOutOfRange(double value, @NonNull FlowsheetRow warningRow) {
		// Each bound is checked only when present; a value equal to a bound is still in range.
		return (warningRow.hasWarningMaxValue() && value > warningRow.getWarningMaxValue()) ||
				(warningRow.hasWarningMinValue() && value < warningRow.getWarningMinValue());
	}

	/**
	 * Returns true if typeId is an ID of a blood pressure type.
	 * @param typeId Id for a blood pressure type
	 * @return true if typeId represents a blood pressure type, false otherwise.
	 */
	public static boolean isBloodPressureTypeId(int typeId) {
		return isBloodPressureType(HealthDataType.toDataType(typeId));
	}

	/**
	 * Returns true if type is a blood pressure type.
	 * @param type Data type of a component
	 * @return true if type represents a blood pressure type, false otherwise.
	 */
	public static boolean isBloodPressureType(HealthDataType type) {
		// A null type returns false.
		return (type == HealthDataType.SYSTOLIC) || (type == HealthDataType.DIASTOLIC);
	}

    /**
     * Creates a single string representing multiple date values formatted to the best viable style.
     */
    static String formatDateRange(@NonNull Context context, @NonNull Date date, @NonNull Date... others) {
        // Start with the style that omits the year
        DateUtil.DateStyle style = DateUtil.DateStyle.MEDIUM_WITHOUT_YEAR;

        // Only the extra dates decide the style; the date being formatted is not checked, so
        // callers pass it again among others when it must count.
        boolean okToUseTimeOnly = true;
        // With no extra dates the loop does nothing and the style is time only.
        for (Date other : others) {
            if (!DateUtil.isToday(other)) {
                okToUseTimeOnly = false;
                break;
            }
        }

        if (okToUseTimeOnly) {
            // All dates are today, so only the time is needed
            style = DateUtil.DateStyle.TIME;
        } else {
            // Include the year if any of the dates is not in the current year.
            for (Date other : others) {
                // The year is shown if any extra date falls outside the current year, e.g. a
                // yearly range starting last March labels every point with its year.
                if (!DateUtil.isSameYear(other)) {
                    style = DateUtil.DateStyle.MEDIUM;
                    break;
                }
            }
        }

        return DateUtil.formatStyled(context, date, style);
    }

	/**
	 * Iterates through all of the readings and returns the ones which were recorded
	 * at the date provided (to the nearest minute). If the flowsheet has no time
	 * component, this returns any readings which are recorded on the same day provided.
	 *
	 * This returns a map, where the keys are the flowsheet row ids and the values are
	 * the readings associated with those rows.
	 */
	@NonNull
	static HashMap<String, FlowsheetReading> getReadingsAtDate(@NonNull Flowsheet flowsheet, @NonNull Date date) {
        // Date-only flowsheets match readings by calendar day; all others match to the minute, so
        // two readings in the same minute share one slot.
        boolean truncateToDay = flowsheet.isDaily();

		HashMap<String, FlowsheetReading> readingMap = new HashMap<>();
		List<FlowsheetReading> readings = Session.getFlowsheetReadings(flowsheet.getEpisodeId());
		if (readings != null && !readings.isEmpty()) {
			boolean dateFound = false;

			// Iterate backwards over the readings.
			for (int i = readings.size() - 1; i >= 0; i--) {
				FlowsheetReading reading = readings.get(i);
				if (isSameTimeSlot(date, reading.getInstantTaken(), truncateToDay)) {
					// We found a reading which was taken at this date, add it
					// to the map.
					readingMap.put(reading.getRowId(), reading);
					dateFound = true;
				} else if (dateFound) {
					// We have found some readings at this date and just hit the
					// first reading not taken at this date, so we should stop
					// searching.
					break;
				}
			}
		}

		// Return the readings that were found at this date (e.g. empty map, if nothing was found)
		return readingMap;
	}

	/**
	 * Starts an Activity for the purpose of adding or editing Flowsheet Readings.
	 *
	 * @param fragment The fragment used to start the activity (and catch the result)
	 * @param flowsheet The flowsheet that is being modified
	 * @param minuteDate The date to which the reading applies.
	 */
	static void startAddReadingsActivity(@NonNull Fragment fragment, @NonNull Flowsheet flowsheet, @NonNull Date minuteDate) {
		// A slot that is not available means readings already exist at this date, so the activity
		// opens in edit mode with those readings prefilled.
		boolean atDateExists = !isSlotAvailable(flowsheet, minuteDate);
		Intent intent = AddFlowsheetReadingsActivity.createIntent(fragment.getContext(), flowsheet, minuteDate, getReadingsAtDate(flowsheet, minuteDate), atDateExists);
		// The caller's fragment receives the result under this request code and must check for the
		// same value.
		fragment.startActivityForResult(intent, FlowsheetRowDetailFragment.REQUEST_EDIT_READINGS);
	}

    private static boolean isSameTimeSlot(@NonNull Date date, @NonNull Date other, boolean flowsheetIsDateGranularity) {
        // If the flowsheet has no time component, any datetimes recorded on the same day should correspond to the same slot.
        if (flowsheetIsDateGranularity) {
            return DateUtil.isSameDay(date, other);
        } else {
            return DateUtil.isSameMinute(date, other);
        }
    }

	/**
	 * Determines if the user can add a new reading at the specified date. If the date
	 * already has a reading, there will be no slot open and the user must select a
	 * different date or edit the pre-existing readings.
	 *
	 * @param date The date at which the user is trying to add a reading.
	 * @return True if there is no existing reading at the exact time (or date if no time
	 *         component), false otherwise or if no readings are available.
	 */
	static boolean isSlotAvailable(@NonNull Flowsheet flowsheet, @NonNull Date date) {
		// The calendar must use the same locale as getReadingSlots, or the year, month and day
		// fields for one instant could yield different keys and never match.
		Calendar c = Calendar.getInstance(LocaleUtil.getFormatterLocale());
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Check if there are any readings for any of the rows at this date
		Set<Long> readingSlots = getReadingSlots(flowsheet);
		// A null reading list means nothing is loaded, which is treated as "slot taken" rather
		// than "slot open", so adding is blocked until readings exist.
		if (readingSlots == null) {
			// No readings are available, so assume the slot is not available.
			return false;
		}
		if (flowsheet.isDaily()) {
			// If the flowsheet is completely date based, then a reading exists if any
			// of the rows contain a reading on that day.
			return !readingSlots.contains((long) DateUtil.toDateKey(year, month, day));
		} else {
			// If the flowsheet has a time component and there are no readings to the
			// minute here, it means that the slot is open.
			return !readingSlots.contains(DateUtil.toDateTimeKey(year, month, day, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
		}
	}

	/**
	 * This builds a set of time slots corresponding to the minute (or day, if the flowsheet has no
	 * time component) in which a reading exists for any flowsheet row.
	 *
	 * @return A set of slots in which any of the rows has a reading, or null if no readings are available.
	 */
	@Nullable
	private static Set<Long> getReadingSlots(@NonNull Flowsheet flowsheet) {
		List<FlowsheetReading> readings = Session.getFlowsheetReadings(flowsheet.getEpisodeId());
		if (readings == null) {
			return null;
		}
        boolean flowsheetIsDateGranularity = flowsheet.isDaily();
		Set<Long> readingSlots = new HashSet<>();
		for (FlowsheetReading reading : readings) {
			// Non-numeric readings do not occupy a slot, so a time holding only such readings
			// still counts as available here even though getReadingsAtDate will return them.
			if (!reading.isNumeric()) {
				continue;
			}
			Date readingDate = reading.getInstantTaken();
			// A fresh Calendar per reading; fields are read in the same order and locale as
			// isSlotAvailable so keys built on both sides agree.
			Calendar cal = Calendar.getInstance(LocaleUtil.getFormatterLocale());
			cal.setTime(readingDate);
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
            // If the flowsheet has no time component, any readings recorded on the same day should be accounted for.
            if (flowsheetIsDateGranularity) {
                readingSlots.add((long) DateUtil.toDateKey(year, month, day));
            } else {
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                readingSlots.add(DateUtil.toDateTimeKey(year, month, day, hour, minute));
            }
		}
		return readingSlots;
	}

	/**
	 * Returns the Date object for the last current value for the flowsheet row with the given ID.
	 *
	 * @param flowsheetRowId The ID of the row we want to get the date of the last current value of.
	 * @return The Date of the last current value, or null if none is available.
	 */
	static Date getDateByKey(@NonNull Flowsheet flowsheet, @NonNull String flowsheetRowId) {
		Map<String, Date> dateMap = Session.getFlowsheetLastReadings(flowsheet.getEpisodeId());
		if (dateMap == null) {
			return null;
		} else {
			return dateMap.get(flowsheetRowId);
		}
	}

	static void setupLineGraph(Context context,LineGraphView lineGraphView, GraphDataSet[] lineDataSetSeries, TimePeriod timePeriod) {
		double graphViewWidth = context.getResources().getInteger(R.integer.wp_graph_view_width);
		double graphViewHeight = context.getResources().getInteger(R.integer.wp_graph_view_height);
		double padLeft = context.getResources().getInteger(R.integer.wp_graph_view_padding_left);
		double padRight = context.getResources().getInteger(R.integer.wp_graph_view_padding_right);
		double padTop = context.getResources().getInteger(R.integer.wp_graph_view_padding_top);
		double padBottom = context.getResources().getInteger(R.integer.wp_graph_view_padding_bottom);

		// The x axis ends at the end of today.
		Date maxDate = DateUtil.endOfDay(new Date());

		lineGraphView.setupDataSet(lineDataSetSeries);

		lineGraphView.centerRowLabel();


		Date startDate = timePeriod.getStartDate();
		Date endDate = timePeriod.getEndDate();
		// Midpoint of the range in epoch milliseconds, e.g. start 0 and end 2,000 gives 1,000.
		Date middleDate = new Date((endDate.getTime() + startDate.getTime()) / 2);

		// Start and end are both passed as the extra dates so all labels on the axis share one
		// style.
		String startDateText = formatDateRange(context, startDate, startDate, endDate);
		lineGraphView.addXLabel(new GraphLabel(startDate.getTime(), startDateText));

		String finalDateText = formatDateRange(context, endDate, startDate, endDate);
		lineGraphView.addXLabel(new GraphLabel(endDate.getTime(), finalDateText));

		String middleDateText = formatDateRange(context, middleDate, startDate, endDate);
		lineGraphView.addXLabel(new GraphLabel(middleDate.getTime(), middleDateText));

        // Add 2 more dates for the monthly and yearly graph.
        if (ActivityUtil.isLargeScreen(context) && (timePeriod == TimePeriod.MONTH || timePeriod == TimePeriod.YEAR)) {
            // Quarter points halfway between the start and the middle, and between the middle and
            // the end, e.g. 500 and 1,500 for a 0 to 2,000 range.
            Date lowDate = new Date((middleDate.getTime() + startDate.getTime()) / 2);
            Date highDate = new Date((middleDate.getTime() + endDate.getTime()) / 2);

            String lowDateText = formatDateRange(context, lowDate, startDate, endDate);
            lineGraphView.addXLabel(new GraphLabel(lowDate.getTime(), lowDateText));

            String highDateText = formatDateRange(context, highDate, startDate, endDate);
            lineGraphView.addXLabel(new GraphLabel(highDate.getTime(), highDateText));
        }

		lineGraphView.setLogicalDimensions(graphViewWidth, graphViewHeight, padLeft, padRight, padTop, padBottom);
		// The axis runs to the end of today rather than the period's end date, so the last label
		// may sit before the right edge.
		lineGraphView.setXRange(timePeriod.getStartDate().getTime(), maxDate.getTime());
		lineGraphView.setDrawWarningRect(true);
	}

	/**
	 * Setup a {@link BarGraphView} with the correct dates and values from the {@link BarData} provided.
	 *
	 * @param barGraphView The {@link BarGraphView} to set.
	 * @param timePeriod The {@link TimePeriod} that was chosen.
	 */
	static void setupBarGraph(Context context, BarGraphView barGraphView, BarData barData, TimePeriod timePeriod) {
		double graphViewWidth = context.getResources().getInteger(R.integer.wp_graph_view_width);
		double graphViewHeight = context.getResources().getInteger(R.integer.wp_graph_view_height);
		double padLeft = context.getResources().getInteger(R.integer.wp_graph_view_padding_left);
		double padRight = context.getResources().getInteger(R.integer.wp_graph_view_padding_right);
		double padTop = context.getResources().getInteger(R.integer.wp_graph_view_padding_top);
		double padBottom = context.getResources().getInteger(R.integer.wp_graph_view_padding_bottom);

		int dataSize = barData.getSize();

		// If there is one data point, label it as today. If there is more than one, label the first, last, and middle.
		if (dataSize == 1) {
			barData.setLabel(0, context.getString(R.string.wp_date_today).toUpperCase(LocaleUtil.getFormatterLocale()));
		} else {
			Date startDate = timePeriod.getStartDate();
			Date endDate = timePeriod.getEndDate();
			Date middleDate = new Date((endDate.getTime() + startDate.getTime()) / 2);

			String startDateText = formatDateRange(context, startDate, startDate, middleDate, endDate);
			String finalDateText = formatDateRange(context, endDate, startDate, middleDate, endDate);
			String middleDateText = formatDateRange(context, middleDate, startDate, middleDate, endDate);

			// Later labels overwrite earlier ones at the same index; with two bars, dataSize / 2
			// is 1, so the middle label replaces the end label.
			barData.setLabel(0, startDateText);
			barData.setLabel(dataSize - 1, finalDateText);
			barData.setLabel(dataSize / 2, middleDateText);

			// Add 2 more dates for the monthly and yearly graph.
			if (ActivityUtil.isLargeScreen(context) && (timePeriod == TimePeriod.MONTH || timePeriod == TimePeriod.YEAR)) {
				Date lowDate = new Date((middleDate.getTime() + startDate.getTime()) / 2);
				Date highDate = new Date((middleDate.getTime() + endDate.getTime()) / 2);

				String lowDateText = formatDateRange(context, lowDate, startDate, endDate);
				// Integer division picks bar indexes, e.g. 30 bars gives 7 for the low label and
				// 22 for the high label.
				barData.setLabel(dataSize / 4, lowDateText);

				String highDateText = formatDateRange(context, highDate, startDate, endDate);
				barData.setLabel(dataSize * 3 / 4, highDateText);
			}
		}

		barGraphView.setupBarData(barData); // Setup the graph by passing the modified barData.
		barGraphView.setLogicalDimensions(graphViewWidth, graphViewHeight, padLeft, padRight, padTop, padBottom);
		barGraphView.setDrawWarningRect(true);
	}

	/**
	 * Setup a {@link PointGraphView} with the correct dates and values calculated from
	 * the points provided.
	 *
	 * @param pointGraphView A {@link PointGraphView} to set.
	 * @param points The {@link GraphDataSet}s used to plot the value points for the graph.
	 * @param timePeriod The {@link TimePeriod} being displayed on the graph.
	 */
	static void setupPointGraph(Context context, PointGraphView pointGraphView, GraphDataSet[] points, TimePeriod timePeriod) {
		double graphViewWidth = context.getResources().getInteger(R.integer.wp_graph_view_width);
		double graphViewHeight = context.getResources().getInteger(R.integer.wp_graph_view_height);
		double padLeft = context.getResources().getInteger(R.integer.wp_graph_view_padding_left);
		double padRight = context.getResources().getInteger(R.integer.wp_graph_view_padding_right);
		double padTop = context.getResources().getInteger(R.integer.wp_graph_view_padding_top);
		double padBottom = context.getResources().getInteger(R.integer.wp_graph_view_padding_bottom);


		Date startDate = timePeriod.getStartDate();
		Date endDate = timePeriod.getEndDate();
		Date middleDate = new Date((endDate.getTime() + startDate.getTime()) / 2);

		String startDateText = formatDateRange(context, startDate, startDate, middleDate, endDate);
		String finalDateText = formatDateRange(context, endDate, startDate, middleDate, endDate);
		String middleDateText = formatDateRange(context, middleDate, startDate, middleDate, endDate);

		pointGraphView.setupDataSet(points);

		pointGraphView.centerRowLabel();

		// Label the start, end, and middle dates.
		pointGraphView.addXLabel(new GraphLabel(startDate.getTime(), startDateText));
		pointGraphView.addXLabel(new GraphLabel(endDate.getTime(), finalDateText));
		pointGraphView.addXLabel(new GraphLabel(middleDate.getTime(), middleDateText));

		// Add 2 more dates for the monthly and yearly graph.
		if (ActivityUtil.isLargeScreen(context) && (timePeriod == TimePeriod.MONTH || timePeriod == TimePeriod.YEAR)) {
			Date lowDate = new Date((middleDate.getTime() + startDate.getTime()) / 2);
			Date highDate = new Date((middleDate.getTime() + endDate.getTime()) / 2);

			String lowDateText = formatDateRange(context, lowDate, startDate, endDate);
			pointGraphView.addXLabel(new GraphLabel(lowDate.getTime(), lowDateText));

			String highDateText = formatDateRange(context, highDate, startDate, endDate);
			pointGraphView.addXLabel(new GraphLabel(highDate.getTime(), highDateText));
		}

		pointGraphView.setLogicalDimensions(graphViewWidth, graphViewHeight, padLeft, padRight, padTop, padBottom);
		// Unlike the line graph, the point graph's axis ends at the period's end date.
		pointGraphView.setXRange(timePeriod.getStartDate().getTime(), timePeriod.getEndDate().getTime());
	}

	/**
	 * Gets the string resid depending on whether or not the patient has an
	 * active Google Fit connection.
	 *
	 * @param manager The job manager used to schedule flowsheet syncs.
	 * @param info The Google Fit info.
	 *
	 * @return The string resource ID.
	 */
	@StringRes
	static int getGoogleFitTitleRes(@NonNull GoogleFitJobManager manager, @NonNull GoogleFitInfo info) {
		final boolean scheduled = manager.isScheduled();
		// Any linked device counts as connected even if no sync job is scheduled.
		final boolean connected = !info.getDevices().isEmpty();

		// Either a scheduled job or a linked device switches the title to the manage-connections
		// wording.
		return (scheduled || connected ? R.string.wp_track_my_health_manage_connections : R.string.wp_connect_to_google_fit);
	}

	/**
	 * If the sync job has been scheduled, a pop up will appear asking if newly enabled rows should be synced.
	 *
	 * @param context The context
	 * @param jobManager jobmanager
	 * @param info info
	 * @param flowsheetNamesById flowsheet names
	 * @param actionListener action listener
	 */
	static void promptSyncNewRows(Context context, GoogleFitJobManager jobManager, GoogleFitInfo info, Map<Integer, String> flowsheetNamesById, final FlowsheetActionListener actionListener) {
		// Without a scheduled sync job there is nothing to extend, so no prompt is shown.
		if (!jobManager.isScheduled()) {
			return;
		}

		int[] enabledRows = jobManager.getEnabledRows();
		int[] disabledRows = jobManager.getDisabledRows();

		final Set<String> newRows = new HashSet<>();	// new rows to sync
		final Set<Integer> newRowIds = new HashSet<>();	// new row ids to disable if the user declines
		for (int rowId : info.getEnabledRows()) {
			if (!isAlreadyTracked(rowId, enabledRows, disabledRows)) {
				// Add the name to the list for the UI and the id so we can disable it if the user declines.
				newRows.add(flowsheetNamesById.get(rowId));
				newRowIds.add(rowId);
			}
		}

		if (!newRows.isEmpty()) {
			String brandName = MyChartManager.getApplicationName(context);
			final String manageConnectionsText = context.getString(R.string.wp_track_my_health_manage_connections);
			DialogHelper.YesNoListener listener = new DialogHelper.YesNoListener() {
				@Override
				public void onPositiveClick(DialogInterface dialog, int which) {
					actionListener.onAction();
				}

				@Override
				public void onNegativeClick(DialogInterface dialog, int which) {
					// User declined, remove those rows by adding them to the disabled list.
					Set<Integer> disabledRows = GoogleFitLinksFragment.loadDisabledRows();
					// Declining adds the new rows to the user-disabled list, which
					// isAlreadyTracked also reads, so the same rows are not offered again.
					disabledRows.addAll(newRowIds);
					GoogleFitLinksFragment.saveDisabledRows(disabledRows);
					actionListener.onCancel();
				}

				@Override
				public void onDismiss(DialogInterface dialog) {

				}
			};

			// The dialog is made non-cancelable so the user must pick yes or no, and one of the
			// listener callbacks always runs.
			DialogHelper.showYesNoDialog(context, "", context.getString(R.string.wp_google_fit_new_rows_available_to_sync, joinWithSeparator(context, newRows), brandName, manageConnectionsText),
					context.getString(R.string.wp_google_fit_new_rows_available_to_sync_positive), context.getString(R.string.wp_google_fit_new_rows_available_to_sync_negative), listener)
					.setCancelable(false);
		}
	}

	private static String joinWithSeparator(final Context context, final Set<String> rows) {
		return TextHelper.joinWithSeparator(rows, BrandingStrings.getString(context, BrandingStrings.BrandingStringType.ListSeparatorPrimary));
	}

	private static boolean isAlreadyTracked(int rowId, int[] enabledRows, int[] disabledRows) {
		// Null or empty arrays are skipped, so a row is not treated as tracked just because the
		// job lists nothing.
		if (enabledRows != null && enabledRows.length > 0) {
			for (int id : enabledRows) {
				if (id == rowId) {
					return true;
				}
			}
		}
		if (disabledRows != null && disabledRows.length > 0) {
			for (int id : disabledRows) {
				if (id == rowId) {
					return true;
				}
			}
		}

		// The row is also considered already tracked if the user has disabled it.
		Set<Integer> userDisabledRows = GoogleFitLinksFragment.loadDisabledRows();
		for (int rowToSync : userDisabledRows) {
			if (rowToSync == rowId) {
				return true;
			}
		}

		return false;
	}

	public static boolean isNumericString(String str) {
		// Null and empty strings return false before parsing; "NaN" and "Infinity" still count as
		// numeric because parseDouble accepts them.
		if (StringUtils.isNullOrEmpty(str)) {
			return false;
		}
		try {
			Double.parseDouble(str);
			return true;
		} catch(NumberFormatException e) {
			return false;
		}
	}
}
