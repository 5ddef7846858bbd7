/*
 * Pulls health readings from Google Fit's REST service on a worker thread, turns them into
 * FlowsheetReading objects and hands them to a Callback on the main thread. fetchReadings narrows
 * the requested types, loads stored page tokens and calls fetchReadingsForType once for each
 * distinct request content, then records the sync time. fetchReadingsForType gets a cached or
 * refreshed access token, downloads and parses the JSON points, and merges step and distance
 * points into per-day totals. New page tokens go into the pageTokens field, which deliverResults
 * passes on. Last-reading times, sync times and the auth-failure flag are kept in AppPreferences
 * under keys built from the user id.
 */
package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.os.AsyncTask;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.trackmyhealth.ExternalSourceType;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.HealthDataType;
import epic.mychart.android.library.trackmyhealth.RowValueType;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.NotificationHelper;
import epic.mychart.android.library.utilities.TextHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*package*/ class ReadingsFetchTask extends AsyncTask<Void, Void, List<FlowsheetReading>> {

    /*package*/ interface Callback {
        /**
         * Receives the non-empty reading list and the page tokens gathered during this run, keyed
         * by HealthDataType value.
         */
        void onReadings(final List<FlowsheetReading> readings, final Map<Integer, String> pageTokens);
        /**
         * Called when the fetch returned null or an empty list.
         */
        void onNoData();
    }

    private Context context;
    private String userId;
    private String refreshToken;
    private String clientId;
    private String clientSecret;
    /**
     * Length of the fetch window, counted back from the moment fetchReadings runs.
     */
    private int daysBack;
    /**
     * HealthDataType int values requested by the caller, before blood-pressure filtering.
     */
    private int[] dataTypes;

    /**
     * Keyed by HealthDataType value; the unit string is passed to googleFitToCache when converting
     * raw values, and a missing entry passes null.
     */
    private final Map<Integer, String> unitsByType = new HashMap<>();
    /**
     * Tokens produced in this run, written by fetchReadingsForType and delivered through
     * onReadings; separate from the stored tokens loaded in fetchReadings.
     */
    private final Map<Integer, String> pageTokens = new HashMap<>();
    private Callback callback;

    /*package*/ ReadingsFetchTask(final Context context, final String userId, final String refreshToken, final String clientId,
            final String clientSecret, final int daysBack, final int[] dataTypes, final Map<Integer, String> unitsByType,
            final Callback callback) {
        this.context = context;
        this.userId = userId;
        this.refreshToken = refreshToken;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.daysBack = daysBack;
        this.dataTypes = dataTypes;
        this.unitsByType.clear();
        // Entries are copied into this task's own map, so later changes to the caller's map do not
        // reach it.
        this.unitsByType.putAll(unitsByType);
        this.pageTokens.clear();
        this.callback = callback;
        // Initialized here because the fetch reads and writes last-reading times, sync times and
        // the failure flag through AppPreferences.
        AppPreferences.initialize(context);
    }

    @Override
    protected List<FlowsheetReading> doInBackground(Void... params) {
        // AsyncTask runs this on a background thread; the network calls happen here.
        return fetchReadings(params);
    }

    @Override
    protected void onPostExecute(final List<FlowsheetReading> readings) {
        // AsyncTask runs this on the main thread with the value returned by doInBackground.
        deliverResults(readings);
    }

    protected List<FlowsheetReading> fetchReadings(Void... params) {
        // Returns null when the user id or refresh token is missing, or when no types are given.
        // deliverResults handles this the same way as no data.
        if (StringUtils.isNullOrEmpty(userId) || StringUtils.isNullOrEmpty(refreshToken) || dataTypes == null || dataTypes.length == 0) {
            return null;
        }

        List<FlowsheetReading> readings = new ArrayList<>();
        Date endDate = new Date();

        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);
        // Subtracts whole calendar days, so with daysBack 7 the start is seven days before now at
        // the same time of day.
        cal.add(Calendar.DATE, -daysBack);
        Date startDate = cal.getTime();

        int[] filteredDataTypes = filterDataTypes(dataTypes);

        // This local map shadows the field: it holds the stored tokens used as input, while the
        // field collects the new ones.
        Map<Integer, String> pageTokens = GoogleFitPageTokens.loadPageTokens(userId, filteredDataTypes);
        Set<String> fetchedContent = new HashSet<>();
        for (int dataTypeValue : filteredDataTypes) {
            HealthDataType googleDataType = HealthDataType.toDataType(dataTypeValue);
            // Types that share the same REST request content are fetched once; only the first such
            // type in iteration order is queried.
            if (!fetchedContent.contains(googleDataType.getGoogleFitRestRequestContent())) {
                fetchedContent.add(googleDataType.getGoogleFitRestRequestContent());
                readings.addAll(fetchReadingsForType(startDate, endDate, dataTypeValue, pageTokens.get(dataTypeValue)));
            }
        }
        // Recorded whether or not the fetches succeeded, since fetchReadingsForType swallows its
        // errors. The locale does not change the epoch milliseconds.
        long syncTime = Calendar.getInstance(LocaleUtil.getFormatterLocale()).getTimeInMillis();
        setLastSyncTime(userId, syncTime);
        return readings;
    }

    protected void deliverResults(List<FlowsheetReading> readings) {
        if (readings == null || readings.isEmpty()) {
            callback.onNoData();
        } else {
            // Passes the field tokens gathered during this run, not the stored ones loaded at the
            // start.
            callback.onReadings(readings, pageTokens);
        }
    }

    /*
     * Blood pressure is fetched through the systolic type, which returns both values.  Diastolic is
     * never queried on its own, and systolic is dropped when diastolic isn't requested as well.
     */
    private int[] filterDataTypes(int[] dataTypes) {
        // The set also drops duplicate type values.
        Set<Integer> filterTypes = new HashSet<>();
        for (int dataTypeValue : dataTypes) {
            filterTypes.add(dataTypeValue);
        }
        // Trace: {SYSTOLIC, DIASTOLIC, X} becomes {SYSTOLIC, X}; {SYSTOLIC, X} becomes {X};
        // {DIASTOLIC} alone becomes an empty set.
        if (filterTypes.contains(HealthDataType.SYSTOLIC.getValue()) && !filterTypes.contains(HealthDataType.DIASTOLIC.getValue())) {
            filterTypes.remove(HealthDataType.SYSTOLIC.getValue());
        } else {
            filterTypes.remove(HealthDataType.DIASTOLIC.getValue());
        }
        int[] filteredDataTypes = new int[filterTypes.size()];
        int index = 0;
        // Output order follows HashSet iteration, not the caller's order.
        for (int value : filterTypes) {
            filteredDataTypes[index] = value;
            index++;
        }
        return filteredDataTypes;
    }

    private String getAccessToken() {
        String accessToken = "";
        // The stored value has the form token&&&expiryMillis.
        String expiringAccessToken = DeviceManager.getAccessTokenExpiry(userId);
        if (!StringUtils.isNullOrEmpty(expiringAccessToken)) {
            String[] split = expiringAccessToken.split("&&&");
            // The cached token is used only when there are exactly two parts and the current time
            // has not passed the expiry; any other case falls through to a refresh.
            if (split.length == 2) {
                try {
                    long currentTime = Calendar.getInstance().getTimeInMillis();
                    long endTime = Long.parseLong(split[1]);
                    if (currentTime <= endTime) {
                        accessToken = split[0];
                    }
                } catch (NumberFormatException e) {
                    // Don't say anything.  Just refresh the access token.
                }
            }
        }
        if (StringUtils.isNullOrEmpty(accessToken)) {
            // An empty token returned here reaches fetchReadingsForType, which then calls
            // clearCredentials.
            TokenInfo tokenInfo = GoogleFitHttpHelper.refreshAccessToken(clientId, clientSecret, refreshToken);
            // The new access token is saved only when it is non-empty and the expiration is
            // positive.
            accessToken = tokenInfo.getAccessToken();
            if (!StringUtils.isNullOrEmpty(accessToken) && tokenInfo.getExpiration() > 0) {
                GoogleFitHelper.saveToken(context, userId, accessToken, tokenInfo.getExpiration());
            }
        }
        return accessToken;
    }

    private FlowsheetReading createReading(int dataType, long readingTimeLong, String sourceName, boolean removeMinutes) {
        FlowsheetReading reading = new FlowsheetReading();
        reading.setExternalSource(ExternalSourceType.GOOGLE_FIT);
        reading.setDataType(dataType);

        Calendar readingTime = Calendar.getInstance();
        readingTime.setTimeInMillis(readingTimeLong);
        // For day-level readings (steps, distance) the time is moved to midnight of the same day,
        // so 14:37:22 becomes 00:00:22 and then 00:00:00 after the next step.
        if (removeMinutes) {
            readingTime.set(Calendar.HOUR_OF_DAY, readingTime.getActualMinimum(Calendar.HOUR_OF_DAY));
            readingTime.set(Calendar.MINUTE, readingTime.getActualMinimum(Calendar.MINUTE));
        }
        // Seconds are cleared in both cases, so 14:37:22 becomes 14:37:00 when removeMinutes is
        // false.
        readingTime.set(Calendar.SECOND, readingTime.getActualMinimum(Calendar.SECOND));
        reading.setInstantTaken(readingTime.getTime());
        reading.setValueType(RowValueType.NUMERIC);
        // Day-level totals combine several points, so only per-point readings carry an original
        // source.
        if (!removeMinutes && !StringUtils.isNullOrEmpty(sourceName)) {
            reading.setOriginalSource(TextHelper.trimToEmpty(sourceName));
        }

        return reading;
    }

    private List<FlowsheetReading> fetchReadingsForType(final Date startDate, final Date endDate, final int dataTypeValue, final String pageToken) {
        List<FlowsheetReading> readings = new ArrayList<>();
        HealthDataType googleDataType = HealthDataType.toDataType(dataTypeValue);
        ReadingValueType valueType = googleDataType.getGoogleFitValueType();
        // Types without a Google Fit value type yield no readings and no request.
        if (valueType == null) {
            return readings;
        }
        String accessToken = getAccessToken();
        if (StringUtils.isNullOrEmpty(accessToken)) {
            // Cancels the sync job and asks the user to re-authorize.
            clearCredentials();
            return readings;
        }

        String responseContent = "";
        if (StringUtils.isNullOrEmpty(pageToken)) {
            // With no stored token, a normalized timestamp is recorded for this type; a
            // nextPageToken from the response replaces it below.
            pageTokens.put(dataTypeValue, GoogleFitPageTokens.getNormalizedTimestamp());
        }
        // Key of the flag that remembers a previous authentication failure for this user and type
        String key = userId + dataTypeValue + "RandomFail";
        try {
            // An empty page token is passed as is; the daily re-fetch below relies on this form.
            responseContent = GoogleFitHttpHelper.fetchData(accessToken, startDate, endDate, dataTypeValue, pageToken);
        } catch (com.google.android.gms.auth.GoogleAuthException e) {
            // Only give up on the credentials after two authentication failures in a row.
            boolean randomFail = AppPreferences.getBooleanOrDefault(key,false);

            if (randomFail) {
                // Second failure in a row: reset the flag and invalidate the credentials
                AppPreferences.setBoolean(key, false);
                clearCredentials();
            } else {
                // First failure: remember it and try again on the next fetch
                AppPreferences.setBoolean(key, true);
            }
        } catch (Exception e) {
            // Don't say anything.  Just don't post any readings
        }
        // Also reached after any exception, so the stored last reading time is left unchanged.
        if (StringUtils.isNullOrEmpty(responseContent)) {
            return readings;
        }
        // We have a valid response.  Set "RandomFail" False
        AppPreferences.setBoolean(key, false);

        boolean isDistance = (googleDataType == HealthDataType.DISTANCE_WALKING_RUNNING);
        boolean isSteps = (googleDataType == HealthDataType.STEP_COUNT);
        // Systolic queries return both pressure values in one point.
        boolean isBpCombined = (googleDataType == HealthDataType.SYSTOLIC);
        // Starts from the stored value and only grows.
        long lastReadingTime = getLastReadingTime(userId, dataTypeValue);
        FlowsheetReading dailyReading = null;
        long dailyMinTime = Long.MAX_VALUE;
        // Time range of step or distance points that were not converted because a page token was
        // in use.
        long dailyMaxTime = 0L;
        try {
            JSONObject responseJson = new JSONObject(responseContent);
            if (responseJson.has("nextPageToken")) {
                String nextPageToken = responseJson.getString("nextPageToken");
                if (!StringUtils.isNullOrEmpty(nextPageToken)) {
                    pageTokens.put(dataTypeValue, nextPageToken);
                }
            }
            JSONArray dataPointsArray = null;
            int dataPointsLength = 0;
            // The response may carry its points under either name; with neither, nothing is parsed
            // and no last reading time is saved.
            if (responseJson.has("point")) {
                dataPointsArray = responseJson.getJSONArray("point");
                dataPointsLength = dataPointsArray.length();
            } else if (responseJson.has("insertedDataPoint")) {
                dataPointsArray = responseJson.getJSONArray("insertedDataPoint");
                dataPointsLength = dataPointsArray.length();
            }
            if (dataPointsArray == null) {
                return readings;
            }
            for (int i = 0; i < dataPointsLength; i++) {
                JSONObject dataPoint = dataPointsArray.getJSONObject(i);
                String readingTimeString = dataPoint.getString("endTimeNanos");
                if (readingTimeString.length() <= 6) {
                    continue;
                }
                // Dropping the last six digits turns nanoseconds into milliseconds: 2500000000 ns
                // becomes 2500 ms. Values of six digits or fewer are under one millisecond and are
                // skipped above.
                long readingTimeLong = Long.parseLong(readingTimeString.substring(0, readingTimeString.length() - 6));
                if (readingTimeLong < startDate.getTime()) {
                    // Skip readings from before the start of the requested range
                    continue;
                }
                // Advances for every point in range, including those only used for the daily
                // range.
                lastReadingTime = Math.max(lastReadingTime, readingTimeLong);
                // && binds before ||: all other types are always converted, while steps and
                // distance are converted only when no page token was given; otherwise their time
                // range is collected and whole days are re-fetched later.
                if (!isDistance && !isSteps || StringUtils.isNullOrEmpty(pageToken)) {
                    JSONArray valuesArray = dataPoint.getJSONArray("value");
                    if (valuesArray.length() <= 0) {
                        // No reading value, so no reading
                        continue;
                    }
                    JSONObject value = valuesArray.getJSONObject(0);
                    // Used as the source only for per-point readings; createReading drops it for
                    // steps and distance.
                    String sourceName = dataPoint.getString("originDataSourceId");
                    FlowsheetReading reading = createReading(dataTypeValue, readingTimeLong, sourceName, isDistance || isSteps);

                    if (valueType == ReadingValueType.INTEGER_VALUE) {
                        int integerVal = value.getInt(ReadingValueType.INTEGER_VALUE.getValueTypeString());
                        String units = unitsByType.get(googleDataType.getValue());
                        // The cast truncates, so a converted 12.7 is stored as 12.
                        reading.setNumericValue((double) (int) googleDataType.googleFitToCache(integerVal, units));
                        // Same-day step points add into the most recently added reading: 1200 and
                        // 800 on one day give one reading of 2000. A point from another day starts
                        // a new reading.
                        if (isSteps && dailyReading != null && isSameDay(dailyReading, reading)) {
                            dailyReading.setNumericValue(dailyReading.getNumericValue() + reading.getNumericValue());
                        } else {
                            readings.add(reading);
                            dailyReading = reading;
                        }
                    } else if (valueType == ReadingValueType.FLOAT_POINT_VALUE) {
                        double doubleVal = value.getDouble(ReadingValueType.FLOAT_POINT_VALUE.getValueTypeString());
                        String units = unitsByType.get(googleDataType.getValue());
                        reading.setNumericValue(googleDataType.googleFitToCache(doubleVal, units));
                        // Distance totals are merged the same way as steps.
                        if (isDistance && dailyReading != null && isSameDay(dailyReading, reading)) {
                            dailyReading.setNumericValue(dailyReading.getNumericValue() + reading.getNumericValue());
                        } else {
                            readings.add(reading);
                            dailyReading = reading;
                        }
                        if (isBpCombined) {
                            // The second value entry holds the diastolic pressure; it is converted
                            // with the units looked up for the systolic type.
                            JSONObject diastolic = valuesArray.getJSONObject(1);
                            double diastolicVal = diastolic.getDouble(ReadingValueType.FLOAT_POINT_VALUE.getValueTypeString());
                            HealthDataType diastolicDataType = HealthDataType.DIASTOLIC;
                            double diastolicCacheValue = diastolicDataType.googleFitToCache(diastolicVal, units);
                            reading = createReading(HealthDataType.DIASTOLIC.getValue(), readingTimeLong, sourceName, false);
                            reading.setNumericValue(diastolicCacheValue);
                            readings.add(reading);
                        }
                    }
                } else {
                    // Only reached for steps or distance when a page token was used.
                    dailyMinTime = Math.min(dailyMinTime, readingTimeLong);
                    dailyMaxTime = Math.max(dailyMaxTime, readingTimeLong);
                }
            }
        } catch (JSONException exc) {
            // Returns whatever was parsed before the error, without the daily re-fetch or saving
            // the last reading time.
            return readings;
        }

        // Re-queries from the start of the earliest day to the end of the latest with an empty
        // token, so every point is converted and summed per day. In that inner call the else
        // branch is never taken, so recursion stops after one level.
        if ((isDistance || isSteps) && dailyMaxTime > 0) {
            List<FlowsheetReading> dailyReadings;
            Date dayStart = DateUtil.startOfDay(new Date(dailyMinTime));
            Date dayEnd = DateUtil.endOfDay(new Date(dailyMaxTime));
            dailyReadings = fetchReadingsForType(dayStart, dayEnd, dataTypeValue, "");
            readings.addAll(dailyReadings);
        }
        setLastReadingTime(userId, dataTypeValue, lastReadingTime);
        return readings;
    }

    private boolean isSameDay(FlowsheetReading readingOne, FlowsheetReading readingTwo) {
        // Compares only the calendar day of the two instants through DateUtil.
        return DateUtil.isSameDay(readingOne.getInstantTaken(), readingTwo.getInstantTaken());
    }

    private void clearCredentials() {
        // Stops scheduled syncs and shows the re-authorization notification.
        GoogleFitJobManager googleFitJobManager = new GoogleFitJobManager(context);
        googleFitJobManager.cancelSync();
        NotificationHelper.showGoogleFitReauthNotification(context);
    }

    /*package*/ static long getLastReadingTime(final String userId, final int dataTypeValue) {
        String key = lastReadingKey(userId, dataTypeValue);
        // Returns 0 when nothing has been stored for this user and type.
        return AppPreferences.getLongOrDefault(key, 0L);
    }

    private void setLastReadingTime(final String userId, final int dataTypeValue, final long timeValue) {
        String key = lastReadingKey(userId, dataTypeValue);
        AppPreferences.setLong(key, timeValue);
    }

    private static String lastReadingKey(final String userId, final int dataTypeValue) {
        // The user id and type value are joined with no separator: userId u7 with type 3 gives the
        // key Last Readingu73.
        return "Last Reading" + userId + dataTypeValue;
    }

    /*package*/ static long getLastSyncTime(final String userId) {
        String key = lastSyncKey(userId);
        // Returns 0 when no sync has been recorded for this user.
        return AppPreferences.getLongOrDefault(key, 0L);
    }

    private void setLastSyncTime(final String userId, final long timeValue) {
        String key = lastSyncKey(userId);
        AppPreferences.setLong(key, timeValue);
    }

    private static String lastSyncKey(final String userId) {
        // One key per user, shared by all data types.
        return "Last Sync" + userId;
    }
}
