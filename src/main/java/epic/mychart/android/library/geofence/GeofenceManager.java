package epic.mychart.android.library.geofence;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentListResponse;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;
import epic.mychart.android.library.webapp.WebLoginHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A static class for initializing and maintaining Geofences for self-arrival appointments.
 * <p>For UI call-sites, choose among, e.g.
 * {@link #startArrivalCheck(Context)} OR
 * {@link #startArrivalMonitoring(Context, FenceUpdateCallback)} OR
 * {@link #notifyUpdateFinished(AppointmentGeofence)}.</p>
 */
public final class GeofenceManager {

	/**
	 * Set while the arrival prompt is on screen; createArrivalDialog refuses to build a second
	 * prompt while this or checkInDialogShowing is true.
	 */
	private static boolean arrivalDialogShowing;
	private static boolean checkInDialogShowing;

	/**
	 * True when the user has not yet opted in; the next appointment match then shows the feature
	 * explanation instead of registering a fence.
	 */
	private static boolean needsGeofenceEnable;

	/**
	 * Once set, arrival prompts stay suppressed until setPromptSuppressed(false), resetState or
	 * re-enabling the feature clears it.
	 */
	protected static final AtomicBoolean promptSuppressed = new AtomicBoolean(false);
	/**
	 * Guards against overlapping arrival checks; every path that ends a check, whether by success,
	 * error, user choice or no eligible appointment, must clear it or later checks never start.
	 */
	private static final AtomicBoolean checkInInProgress = new AtomicBoolean(false);

	/**
	 * Replaced by the caller's callback for one update and reset to a no-op after each
	 * notifyUpdateFinished.
	 */
	private static FenceUpdateCallback updateCallback = createDefaultCallback();
	private static GeofenceRegistrar.GeofenceListener customHandler;
	/**
	 * Used when no custom handler is set; only appointment fences are acted on.
	 */
	private static GeofenceRegistrar.GeofenceListener defaultHandler = new GeofenceRegistrar.GeofenceListener() {
		@Override
		public void onGeofenceEvent(@Nullable Context context, @NonNull Geofence geofence) {
			if (geofence instanceof AppointmentGeofence) {
				geofence.onTriggered(context);
			}
		}
	};

	public enum SelfArrivalType {
		GEOLOCATION(1),
		BLUETOOTH_BEACON(2),
		USER_INITIATED_SELF_ARRIVAL(3);

		private int _value;

		SelfArrivalType(int value) {
			_value = value;
		}

		public int getValue() {
			return _value;
		}
	}

	/**
	 * Callback for when a geofence update finishes.
	 */
	public interface FenceUpdateCallback {
		/**
		 * Called after the fence update completes.
		 *
		 * @param geofence
		 * 		Whatever AppointmentGeofence was created/looked-up, if any
		 */
		void didFinishUpdate(@Nullable AppointmentGeofence geofence);
	}

	/**
	 * Basic interface for handling the completion of the Check-In service call.
	 */
	public interface CheckInCallback {
		void onSuccess(@NonNull String result);
		void onError(@NonNull ServiceResult error);
	}

	/**
	 * @return Whether or not the SDK supports self arrival for
	 * this MyChart instance.
	 */
	public static boolean isGeolocationAvailable() {
		// Both the server feature flag and API level 21 or higher are required.
		return Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.GEOLOCATION_SIGNIN) &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * @return Whether or not any account for this user is eligible for
	 * geofence support.
	 */
	public static boolean isAnyAccountEligible() {
		List<PatientAccess> patientAccesses = Session.getPatientAccessList();
		for (PatientAccess patientAccess : patientAccesses) {
			if (isAccountEligible(patientAccess)) {
				// One eligible account is enough, but the device-level check still applies; an
				// empty account list returns false.
				return isGeolocationAvailable();
			}
		}
		return false;
	}

	/**
	 * @param access The PatientAccess account to check
	 * @return Whether or not self Arrival is enabled for a given patient
	 */
	public static boolean isAccountEligible(PatientAccess access) {

		// Self-arrival needs both the geolocation and appointment-review flags for that account
		// index.
		boolean hasFlags = Session.hasFlagForIndex("GEOLOCATIONSELFARRIVAL",
				access.getIndex()) &&
				Session.hasFlagForIndex("APPTREVIEW",
						access.getIndex());

		return hasFlags;
	}

	/**
	 * @param appointment An appointment to check
	 * @return Whether or not the given appointment should be monitored.
	 */
	public static boolean isAppointmentEligible(Appointment appointment) {
		// Checks run cheapest first; each exclusion returns false right away, and only a future,
		// located, in-range, single appointment passes.
		if (appointment.hasComponentAppointments()) {
			return false;
		}

		if (appointment.isPrimaryDepartmentFlagged()) {
			return false;
		}

		if (appointment.getArrivalStatus() != Appointment.CheckInStatus.DEFAULT) {
			return false;
		}

		if (appointment.isTelemedicine()) {
			return false;
		}

		if (Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED)) {
			// External-organization appointments are excluded only when the H2G feature is on.
			if (appointment.getOrgInfo().isExternal()) {
				return false;
			}
		}

		// Appointments whose time is to be determined or unknown are not monitored.
		if (appointment.isTimeTbd() || appointment.isTimeNull()) {
			return false;
		}

		// A location of exactly 0,0 is treated as no location.
		if (appointment.getLatLng().longitude == 0 && appointment.getLatLng().latitude == 0) {
			return false;
		}

		if (appointment.getDateTime() == null) {
			return false;
		}

		final Calendar today = Calendar.getInstance();
		final Date now = today.getTime();

		// Don't register appointments that happened earlier today.
		if (appointment.getDateTime().before(now)) {
			return false;
		}

		Date allowedRangeEndDate = AppointmentService.getDefaultRangeEnd();

		// The range end is exclusive: an appointment exactly at the range end is not monitored.
		return appointment.getDateTime().before(allowedRangeEndDate);
	}

	/**
	 * Compare the current appointment with the appointment stored in the Geofence.
	 * @param appointment Current appointment.
	 * @param context App Context
	 * @return Boolean whether the appointment is eligible for check-in.
	 */
	public static boolean isAppointmentEligibleForCheckIn(Appointment appointment, Context context) {
		if (appointment.hasComponentAppointments()) {
			return false;
		}

		// Only the first stored fence whose ID starts with the current branding key is compared;
		// none found gives false.
		return isSameAppointment((AppointmentGeofence) GeofenceStore.getInstance().findFenceByPrefix(context, BrandingStrings.getCurrentKey()), appointment);
	}

	/**
	 * Enable or disable the geofencing feature.
	 * @param context The context from which to submit the update
	 */
	public static void setGeofenceEnabled(boolean enabled, Context context) {
		if (!enabled) {
			// Disabling removes this organization's fences right away; enabling clears any earlier
			// prompt suppression so the next arrival can prompt.
			GeofenceRegistrar.getInstance(context).removeGeofencesForCurrentOrg(context);
		}
		else {
			setPromptSuppressed(false);
		}
		AppPreferences.setBoolean(CurrencyFormatter.getGeofenceEnabledKey(Session.getUserAccountId()), enabled);
	}

	/**
	 * @return Whether or not the geofence is enabled at the user level, preference-based
	 */
	public static boolean isGeofenceEnabled() {
		return AppPreferences.getBooleanOrDefault(CurrencyFormatter.getGeofenceEnabledKey(Session.getUserAccountId()), false);
	}

	/**
	 * Allow or inhibit arrival-time prompts from being shown.
	 *
	 * @param suppressed The new state of user notifications
	 */
	public static void setPromptSuppressed(boolean suppressed) {
		promptSuppressed.set(suppressed);
	}

	/**
	 * Marks the prompt as suppressed.
	 *
	 * @return Whether the prompt was already suppressed.
	 */
	public static boolean consumePromptSuppressed() {
		// Atomic test-and-set, so only the first of several concurrent callers sees false and may
		// show a prompt.
		return promptSuppressed.getAndSet(true);
	}

	/** Remove all flags of all kinds so that they may be re-evaluated. */
	public static synchronized void resetState() {
		arrivalDialogShowing = false;
		checkInDialogShowing = false;
		setPromptSuppressed(false);
		checkInInProgress.set(false);
	}

	public static void setCustomHandler(final GeofenceRegistrar.GeofenceListener handler) {
		customHandler = handler;
	}

	public static boolean isGeofenceOptedIn() {
		return AppPreferences.getBooleanOrDefault(CurrencyFormatter.getGeofenceOptInKey(), false);
	}

	public static void setGeofenceOptedIn(Boolean geofenceOptedIn) {
		AppPreferences.setBoolean(CurrencyFormatter.getGeofenceOptInKey(), geofenceOptedIn);
	}

	/**
	 * Allow for a custom-handler if one is set, or directly update via the default behavior.
	 *
	 * @param context The context with which to dispatch the event
	 * @param geofence The geofence whose validity to check
	 */
	public static void dispatchFenceEvent(Context context, AppointmentGeofence geofence) {
		if (geofence.isValidForCurrentOrg()) {
			// Fences from another organization are ignored silently.
			currentHandler().onGeofenceEvent(context, geofence);
		}
	}

	/**
	 * Starts an arrival check using the current update callback.
	 *
	 * @param context The context from which to submit the update
	 */
	public static void startArrivalCheck(Context context) {
		startArrivalMonitoring(context, updateCallback);
	}

	public static void startArrivalMonitoring(Context context, FenceUpdateCallback callback) {
		// Do nothing if no patient-accounts are eligible or a check is already running.
		if (isAnyAccountEligible() && !checkInInProgress.getAndSet(true)) {
			// Not opted in yet: the appointment fetch only decides whether to show the opt-in
			// explanation.
			needsGeofenceEnable = !isGeofenceOptedIn();

			if (callback != null) {
				updateCallback = callback;
			}

			if (needsGeofenceEnable) {
				fetchAppointmentsForArrival(context, null);
			}
			else {
				// Force a location-lookup to update the app with their last known location.
				LocationTracker.getInstance(context).updateLastLocation();

				// Dismiss the arrival notification.
				NotificationManager notificationManager =
						(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// 199 is the arrival notification ID used here; cancelling it avoids a stale
				// prompt while the check reruns.
				notificationManager.cancel(199);

				AppointmentGeofence appFence = (AppointmentGeofence) GeofenceStore.getInstance().findFenceByPrefix(context, BrandingStrings.getCurrentKey());

				fetchAppointmentsForArrival(context, appFence);
			}
		}
	}
	/**
	 * Fetch upcoming appointments and check them for the first available
	 * appointment whose details may be stored or updated as a geofence.
	 *
	 * @param context The context from which to submit the update
	 * @param geofence The currently registered geofence, if any
	 */
	private static void fetchAppointmentsForArrival(final Context context,
													final AppointmentGeofence geofence) {

		// One list per eligible account index; it is filled from concurrent network callbacks.
		final Map<Integer, ArrayList<Appointment>> appointmentsByIndex = new ConcurrentHashMap<>();
		for (int i = 0; i < Session.getPatientAccessCount(); i++) {
			if (Session.hasFlagForIndex("APPTREVIEW", i) &&
					Session.hasFlagForIndex("GEOLOCATIONSELFARRIVAL", i)) {
				appointmentsByIndex.put(i, new ArrayList<>());
			}
		}

		if(appointmentsByIndex.size() > 0) {
			final AtomicInteger accountsChecked = new AtomicInteger(0);
			final AtomicBoolean hasFailed = new AtomicBoolean(false);
			// Completion is counted across all accounts; only the last response to arrive, success
			// or failure, decides between matching and error handling.
			for (final Integer index : appointmentsByIndex.keySet()) {
				AppointmentService.getFutureAppointmentsPage(index, new AppointmentService.StringResponseCallback
						() {
					@Override
					public void onSuccess(final String response) {
						AppointmentListResponse appointmentsForIndex;
						try {
							appointmentsForIndex = new AppointmentListResponse();
							appointmentsForIndex.parseXml(XmlUtils.createParser(response), "GetFutureAppointmentsResponse");
							appointmentsByIndex.get(index).addAll(appointmentsForIndex.getAppointments());
							if(accountsChecked.incrementAndGet() == appointmentsByIndex.size()) {
								if(!hasFailed.get()){
									handleArrivalMatch(context, geofence, appointmentsByIndex);
								} else {
									handleUpdateError(context, true);
								}
							}
						} catch (XmlPullParserException | IOException e) {
							// A parse failure counts as an empty result for that account, not as a
							// failure.
							if(accountsChecked.incrementAndGet() == appointmentsByIndex.size()) {
								if(!hasFailed.get()){
									handleArrivalMatch(context, geofence, appointmentsByIndex);
								} else {
									handleUpdateError(context, true);
								}
							}
						}
					}

					@Override
					public void onFailure(ServiceResult error) {
						hasFailed.set(true);
						if(accountsChecked.incrementAndGet() == appointmentsByIndex.size()) {
							handleUpdateError(context, true);
						}
					}
				});
			}
		}
		else {
			// No eligible accounts: clear fences, report no fence and release the in-progress
			// flag.
			GeofenceRegistrar.getInstance(context).removeGeofencesForCurrentOrg(context);
			notifyUpdateFinished(null);
			checkInInProgress.set(false);
		}
	}

	private static void handleArrivalMatch(Context context, AppointmentGeofence geofence, Map<Integer, ArrayList<Appointment>> appointmentsByIndex) {
		// Update black list
		Set<String> wpGeofenceBlacklist = AppPreferences.getStringSet("wp_arrival_blacklist");
		// Only blacklisted CSNs still returned by the server are kept, so entries for past
		// appointments drop out of the stored blacklist.
		Set<String> newSet = new HashSet<>();

		Appointment earliestAppt = null;
		int earliestIndex = -1;
		for(Integer index : appointmentsByIndex.keySet()) {
			for (Appointment appt : appointmentsByIndex.get(index)) {
				// check for blacklist
				if (wpGeofenceBlacklist.contains(appt.getCsn())) {
					newSet.add(appt.getCsn());
				} else {

					if (isAppointmentEligible(appt)) {
						if (earliestAppt == null || (appt.getDateTime().before(earliestAppt.getDateTime()))) {
							earliestIndex = index;
							earliestAppt = appt;
						}
						// Only the first eligible appointment per account is considered; the list
						// order is taken as chronological.
						break;
					}
				}
			}
		}

		AppPreferences.setStringSet("wp_arrival_blacklist", newSet);


		if (earliestAppt != null) {
			if (needsGeofenceEnable) {
				// We have an initial setup scenario, so explain the features and call it a day.
				checkInInProgress.set(false);
				showEnableGeofenceDialog(context);
			}
			// The registered geofence already matches the earliest appointment.
			else if (isSameAppointment(geofence, earliestAppt)) {
				notifyUpdateFinished(geofence);

				// Only check in if the last known location is inside the geofence.
				if (geofence.isLocationInside(LocationTracker.getInstance(context).getLastLocation())) {
					// Only check in if the current user matches the account whose appointment was registered.
					final String accountId = Session.getAccountIdForIndex(earliestIndex);
					// The in-progress flag stays set when dispatching, because the prompt's
					// buttons or the check-in result clear it later.
					if (!TextUtils.equals(geofence.getWprId(), accountId) ||
							!MyChartManager.isAppLoggedInAndActive()) {
						checkInInProgress.set(false);
					}
					else {
						dispatchFenceEvent(context, geofence);
					}
				}
				else {
					checkInInProgress.set(false);
				}
			}
			else {
				if (geofence != null) {
					// The old fence is removed before a new one is built for the earlier
					// appointment.
					GeofenceRegistrar.getInstance(context).removeGeofence(context, geofence.getId());
				}

				fetchAppointmentDetails(context, earliestAppt, earliestIndex);
			}
		}
		else {
			GeofenceRegistrar.getInstance(context).removeGeofencesForCurrentOrg(context);
			notifyUpdateFinished(null);

			checkInInProgress.set(false);
		}

		// Notify any listeners that we've completed the update.
		Intent broadcast = new Intent("epic.mychart.android.library.AppointmentLocationManager.BROADCAST_HELLO_PATIENT_APPOINTMENT_MONITORING_STATUS_CHANGED");
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	/**
	 * Get a full, up-to-date version of the appointment if possible, else substitute in what's available.
	 *
	 * @param context The context from which check-in was triggered
	 * @param appointment The desired appointment to update
	 */
	private static void fetchAppointmentDetails(
			final Context context,
			final Appointment appointment,
			final int index) {
		// Without a CSN, details cannot be fetched, so the list entry is used as is.
		if (!StringUtils.isNullOrEmpty(appointment.getCsn())) {
			AppointmentService.getAppointmentDetailsWithTimeout(appointment.getCsn(),
					false,
					index,
					appointment.getOrgInfo(),
					new AppointmentService.AppointmentCallback() {
				@Override
				public void onSuccess(Appointment result) {
					// Fill in details missing from the response
					if (result.getOrgInfo() == null) {
						result.setOrgInfo(appointment.getOrgInfo());
					}
					if (result.getWaitListEntry() == null) {
						result.setWaitListEntry(appointment.getWaitListEntry());
					}

					// The details response may lack the organization or wait-list entry; these are
					// copied from the list entry first.
					completeArrival(context, result, index);
				}

				@Override
				public void onFailure(ServiceResult error) {
					// A failed details lookup still registers a fence from the list data.
					completeArrival(context, appointment, index);
				}
			});
		}
		else {
			completeArrival(context, appointment, index);
		}
	}

	private static void completeArrival(Context context,
										Appointment appointment,
										int patientIndex) {
		// Create a geofence with the appointment information
		AppointmentGeofence geofence = new AppointmentGeofence(appointment,
				Session.getAccountIdForIndex(patientIndex));

		// Notify the update callback
		notifyUpdateFinished(geofence);

		// Cleared before registering, so a dispatch below can start a new check-in flow.
		checkInInProgress.set(false);

		// Add the fence to geolocation service
		GeofenceRegistrar.getInstance(context).addGeofence(context, geofence);

		if (geofence.isLocationInside(LocationTracker.getInstance(context).getLastLocation())) {
			dispatchFenceEvent(context, geofence);
		}
	}

	/**
	 * @return The cached custom handler if set, falling back on the default otherwise
	 */
	private static GeofenceRegistrar.GeofenceListener currentHandler() {
		return (customHandler != null) ? customHandler : defaultHandler;
	}

	/**
	 * Create the dialog asking the user whether to check in for the given appointment.
	 *
	 * @param context The context from which to fetch strings and resources
	 * @param csn The unique CSN identifier provided by MyChart
	 * @param apptTime The scheduled time of the appointment
	 * @param access The object indicating to whom the appointment belongs
	 * @return The constructed prompt to display to the user
	 */
	@Nullable
	public static AlertDialog createArrivalDialog(
			final Context context,
			final String csn,
			final Date apptTime,
			final PatientAccess access) {
		// Returns null for missing data or when another geofence dialog is open; callers must
		// handle null.
		if (StringUtils.isNullOrEmpty(csn) || (apptTime == null) || (access == null)) {
			return null;
		}
		// Suppress the dialog if another geofence dialog is showing
		else if (arrivalDialogShowing || checkInDialogShowing) {
			return null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// -------- Map Fence Appointment Data ---------------------------------------------------------

		final int patientIndex = access.getIndex();

		String formattedTime = DateUtil.formatStyled(context, apptTime, DateUtil.DateStyle.TIME);

		String msg;
		int okBtnTextId;
		// Operator precedence groups this as (index 0 and the user is the patient) or a
		// self-proxy; either counts as the user's own appointment, otherwise the proxy subject's
		// nickname is shown.
		if (patientIndex == 0 && Session.getUser().isPatient() || access.isSelfProxy()) {
			if (!StringUtils.isNullOrEmpty(formattedTime)) {
				msg = context.getString(R.string.wp_geofence_correct_time_dwell_message_long,
						formattedTime);
			}
			else {
				msg = context.getString(R.string.wp_geofence_correct_time_dwell_message_long_no_time);
			}
			okBtnTextId = R.string.wp_geofence_alert_yes;
		}
		else {
			if (!StringUtils.isNullOrEmpty(formattedTime)) {
				msg = context.getString(R.string.wp_geofence_correct_time_dwell_message_long_other,
						Session.getPatientAccess(
								patientIndex).getNickname(),
						formattedTime);
			}
			else {
				msg = context.getString(R.string.wp_geofence_correct_time_dwell_message_long_other_no_time,
						Session.getPatientAccess(
								patientIndex).getNickname());
			}
			okBtnTextId = R.string.wp_geofence_alert_subject_yes;
		}

		builder.setTitle(R.string.wp_geofence_notification_title)
				.setMessage(msg)
				.setPositiveButton(okBtnTextId,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkInAppointment(context, csn, patientIndex,
								SelfArrivalType.GEOLOCATION);
					}
				})
				.setNegativeButton(R.string.wp_geofence_alert_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Declining or cancelling ends the check and suppresses further
								// prompts until the state is reset.
								checkInInProgress.set(false);
								promptSuppressed.set(true);
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				checkInInProgress.set(false);
				promptSuppressed.set(true);
			}
		});
		final AlertDialog dialog = builder.create();

		// mark the arrivalDialogShowing boolean to true after the dialog is shown
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				arrivalDialogShowing = true;
			}
		});

		// mark the arrivalDialogShowing boolean to false after the dialog is dismissed
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				arrivalDialogShowing = false;
			}
		});

		// make sure the user cannot click OUTSIDE an alert dialog to dismiss it
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	/**
	 * Resets the check-in state and removes geofences after a failed update.
	 *
	 * @param context The context from which to remove geofences and show the error
	 */
	private static void handleUpdateError(Context context, boolean isBeforeCheckIn) {
		// Any failure clears all of this organization's fences so the next check starts fresh.
		checkInInProgress.set(false);
		GeofenceRegistrar.getInstance(context).removeGeofencesForCurrentOrg(context);
		// Callback notification happens only for pre-check-in updates; after check-in the update
		// callback was already notified.
		if (isBeforeCheckIn) {
			notifyUpdateFinished(null);
		}

		if (CurrencyFormatter.isServerErrorToastEnabled()) {
			Toast.makeText(context, R.string.wp_generic_servererror, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Abstraction to prompt the user based on the results of a check-in operation on an appointment.
	 *
	 * @param context The context from which to create and show the various dialogs
	 * @param appointmentCsn The CSN of the appointment for which a check-in was attempted
	 * @param patientIndex The index of the patient on whose behalf an appointment was checked-in
	 * @param response The response from the service describing the next step of action
	 */
	private static void showCheckInResultDialog(
			final Context context,
			final String appointmentCsn,
			final int patientIndex,
			final CheckInAppointmentResponse response) {
		// eCheckIn is offered only when the server asks, the account has the ECHECKIN flag, mobile
		// web is enabled and the patient is not simply told to sit down.
		final boolean isECheckInIncluded = response.isPromptForEcheckIn() &&
				Session.hasFlagForIndex("ECHECKIN", patientIndex) &&
				WebLoginHelper.isMobileOptimizedWebEnabled() &&
				response.getNextStep() != CheckInAppointmentResponse.CheckInNextStep.SIT_DOWN;

		checkInInProgress.set(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String dialogTitle;
		String defaultNextStepMessage;
		String defaultPositiveText;

		switch (response.getNextStep()) {
			case SIT_DOWN:
				defaultNextStepMessage = context.getString(R.string.wp_geofence_nextStep_checkedin_message);
				defaultPositiveText = context.getString(R.string.wp_generic_ok);
				dialogTitle = context.getString(R.string.wp_geofence_nextStep_title);
				break;
			case ERROR:
				defaultNextStepMessage = context.getString(
						R.string.wp_appointment_arrival_check_in_error);
				defaultPositiveText = context.getString(R.string.wp_generic_ok);
				dialogTitle = context.getString(R.string.wp_generic_failure_title);
				break;
			default:
				defaultNextStepMessage = isECheckInIncluded
						? context.getString(R.string.wp_geofence_nextStep_echeckin_message,
								BrandingStrings.getString(context, BrandingStrings.BrandingStringType.ECheckIn))
						: context.getString(R.string.wp_geofence_nextStep_default_message);
				defaultPositiveText = isECheckInIncluded
						? context.getString(R.string.wp_geofence_echeckin_yes,
								BrandingStrings.getString(context, BrandingStrings.BrandingStringType.ECheckIn))
						: context.getString(R.string.wp_generic_ok);
				dialogTitle = context.getString(R.string.wp_geofence_nextStep_extrasteps_title);
				break;
		}

		// Server instructions replace the default text unless they are empty or the step is ERROR.
		String dialogMessage = StringUtils.isNullOrEmpty(response.getNextStepInstructions()) ||
				(response.getNextStep() == CheckInAppointmentResponse.CheckInNextStep.ERROR)
				? defaultNextStepMessage
				: response.getNextStepInstructions();

		builder.setTitle(dialogTitle).setMessage(dialogMessage).setPositiveButton(defaultPositiveText,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isECheckInIncluded &&
								response.getNextStep() != CheckInAppointmentResponse.CheckInNextStep.ERROR) {
							// Open web eCheckIn for the appointment
							promptSuppressed.set(true);
							Intent webCheckInActivity = WebCheckInOnlineActivity
									.createGeofenceIntent(context, appointmentCsn, patientIndex);
							context.startActivity(webCheckInActivity);
						}
						else {
							// Any other outcome restarts monitoring, which re-evaluates the next
							// appointment.
							startArrivalMonitoring(context, updateCallback);
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						startArrivalMonitoring(context, updateCallback);
					}
		});

		// Show the dialog
		final AlertDialog alert = builder.create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				checkInDialogShowing = true;
			}
		});
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Intent broadcast = new Intent("GEOLOCATION_PERMISSIONS_UPDATED");
				LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);

				checkInDialogShowing = false;
			}
		});

		// make sure the user cannot click OUTSIDE an alert dialog to dismiss it
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);

		alert.show();
	}

	/**
	 * Shows the dialog explaining the geofence feature and marks the user as opted in.
	 *
	 * @param context A context from which to display the dialog
	 */
	private static void showEnableGeofenceDialog(Context context) {
		if (context instanceof FragmentActivity) {
			GeofenceManager.setGeofenceOptedIn(true);

			InitialGeofenceAlertFragment alert = new InitialGeofenceAlertFragment();
			((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
					.add(alert, "geofence_enable_dialog")
					.commitAllowingStateLoss();
		}
	}

	/**
	 * A helper method to determine whether two appointments are identical for our purposes.
	 *
	 * @param appFence The application-stored geofence to compare
	 * @param appointment The appointment to compare to the geofence
	 * @return Whether or not the two appointments are the same
	 */
	private static boolean isSameAppointment(
			AppointmentGeofence appFence,
			Appointment appointment) {
		if ((appFence == null) || (appFence.getEndTime() == null)) {
			return false;
		}
		else if (StringUtils.isNullOrEmpty(appFence.getCsn()) || StringUtils.isNullOrEmpty(appointment.getCsn())) {
			return false;
		}
		else if (appFence.getEndTime().equals(appointment.getDateTime()) &&
				appFence.getCsn().equals(appointment.getCsn()) &&
				appFence.getLatLng().equals(appointment.getLatLng())) {
			return true;
		}
		return false;
	}

	/**
	 * Sends a self-arrival check-in request for the given appointment.
	 *
	 * @param context The context from which to consume the notification and broadcast
	 * @param appointmentCsn The identifier for the appointment selected
	 * @param patientIndex The index of the patient on whose behalf the current user is checking-in
	 *                     an appointment
	 */
	public static void checkInAppointment(
			final Context context,
			final String appointmentCsn,
			final int patientIndex,
			SelfArrivalType type) {
		CheckInCallback callback = new CheckInCallback() {
			@Override
			public void onSuccess(@NonNull String result) {
				try {
					Intent broadcast = new Intent("APPOINTMENT_ARRIVAL_CHECK_IN_COMPLETE");
					LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
					CheckInAppointmentResponse checkInResponse = new CheckInAppointmentResponse();
					checkInResponse.parseFromXml(XmlUtils.createParser(result),
							"CheckInAppointmentResponse");

					// An ERROR result blacklists this CSN so arrival for it is not offered again.
					if (checkInResponse.getNextStep() == CheckInAppointmentResponse.CheckInNextStep.ERROR) {
						// Don't offer check-in for this appointment again
						Set<String> wpGeofenceBlacklist =  AppPreferences
								.getStringSet("wp_arrival_blacklist");
						wpGeofenceBlacklist.add(appointmentCsn);
						AppPreferences.setStringSet("wp_arrival_blacklist",
								wpGeofenceBlacklist);
					}

					showCheckInResultDialog(context, appointmentCsn, patientIndex, checkInResponse);
				}
				catch (XmlPullParserException | IOException e) {
					handleUpdateError(context, false);
				}
			}

			@Override
			public void onError(@NonNull ServiceResult error) {
				Intent broadcast = new Intent("APPOINTMENT_ARRIVAL_CHECK_IN_COMPLETE");
				LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
				handleUpdateError(context, false);
			}
		};

		final ServiceTask<String> task = new ServiceTask<>(new ServiceCallback<String>() {
			@Override
			public void onSuccess(String value) {
				if (callback != null) {
					callback.onSuccess(value);
				}
			}

			@Override
			public void onFailure(ServiceResult error) {
				if (callback != null) {
					callback.onError(error);
				}
			}
		});
		task.setService(ServiceTask.ServiceVersion.MyChart_2017_Service);

		try {
			task.post("Visits/CheckInAppointment",
					buildCheckInRequest(appointmentCsn, patientIndex, Integer.toString(type.getValue())));
		}
		catch (IOException e) {
			Intent broadcast = new Intent("APPOINTMENT_ARRIVAL_CHECK_IN_COMPLETE");
			LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
			Log.d("Geofence Test", "IO Exception");
			// A request-building failure takes the same error path as a service failure.
			callback.onError(new ServiceResult(e));
		}
	}

	/**
	 * Single-shot: the callback fires once, then is reset to a no-op so later updates do not reach
	 * a stale caller.
	 */
	public static void notifyUpdateFinished(AppointmentGeofence geofence) {
		updateCallback.didFinishUpdate(geofence);

		// Reset to the default callback after each update.
		updateCallback = createDefaultCallback();
	}

	private static FenceUpdateCallback createDefaultCallback() {
		return new FenceUpdateCallback() {
			@Override
			public void didFinishUpdate(AppointmentGeofence geofence) {
				// Do nothing.
			}
		};
	}

	/**
	 * Builds the XML body for self check-in requests to the service layer.
	 *
	 * @param appointmentCsn The CSN identifying the appointment for service execution
	 * @param patientIndex The patient context to send to the routing layer
	 * @return The request body as an String XML document
	 * @throws IOException
	 */
	private static String buildCheckInRequest(String appointmentCsn, int patientIndex, String selfArrivalMechanism) throws IOException {
		final XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2017_Service);
		writer.startUtf8Document();
		writer.startElement("CheckInAppointmentRequest");
		// A null CSN is sent as an empty element, not omitted.
		if (appointmentCsn == null) {
			appointmentCsn = "";
		}
		writer.writeElement("CSN", appointmentCsn);
		writer.writeElement("PatientIndex", String.valueOf(patientIndex));
		writer.writeElement("SelfArrivalMechanism", selfArrivalMechanism);
		writer.endElement("CheckInAppointmentRequest");
		writer.endDocument();

		return writer.toString();
	}
}
