package epic.mychart.android.library.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsHelper;
import epic.mychart.android.library.api.patient.IWPPatient;
import epic.mychart.android.library.api.shared.IWPPerson;
import epic.mychart.android.library.general.AuditEntry;
import epic.mychart.android.library.general.AuditLog;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.BrandingTheme;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.general.TermsState;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.prelogin.AuthenticationService;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.trackmyhealth.FlowsheetReading;
import epic.mychart.android.library.trackmyhealth.FlowsheetRowWithReadings;
import epic.mychart.android.library.webapp.WebLoginHelper;
import epic.mychart.android.library.webapp.WebSessionHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Class for housing static values while the application is running. 
 * Use caution when adding and removing from this list.
 * Keys are stored in uppercase, so lookups are case-insensitive.
 * Keys that start with "keep_" are kept when the selected patient changes; all others are removed.
 *
 */
public final class Session {
	/**
	 * Shared by every caller with no synchronization, so all access must stay on one thread or be
	 * locked by the caller. Keys are stored uppercased with Locale.US, so "keep_user" and
	 * "KEEP_USER" name the same entry.
	 */
	private static final Map<String, SessionEntry> sessionValues = new HashMap<>();


	/**
	 * Stores a key/value pair into Session.
	 * The keys are case-insensitive.
	 * @param key the key
	 * @param value the value
	 * @return true if an old value was discarded by this put
	 */
	public static boolean put(String key, Object value) {
		// Values are wrapped so that a stored null still counts as present for contains, while
		// get returns null for it just as for a missing key.
		SessionEntry toInsert = new SessionEntry(value);
		// Locale.US keeps the uppercasing stable on devices whose default locale changes letter
		// case, such as Turkish, where "i" would not become "I". A null key throws
		// NullPointerException here.
		return (sessionValues.put(key.toUpperCase(Locale.US), toInsert) != null);
	}

	/**
	 * Checks to see if the key exists in Session.
	 * The keys are case-insensitive.
	 * @param key the key to check
	 * @return true if Session contains a value under that key
	 */
	public static boolean contains(String key) {
		return (sessionValues.containsKey(key.toUpperCase(Locale.US)));
	}

	/**
	 * Removes a key and its value from session.
	 * The keys are case-insensitive.
	 * @param key the key to remove from Session
	 * @return true if a value was removed
	 */
	public static boolean remove(String key) {
		boolean didRemove = false;
		// A key that was stored with a null value also gives null here, so removing it reports
		// false even though the entry is gone.
		if (sessionValues.remove(key.toUpperCase(Locale.US)) != null){
			didRemove = true;
		}
		return didRemove;
	}


	/**
	 * Gets an object from Session.
	 * The keys are case-insensitive.
	 * @param key the key to look up in Session
	 * @return the Object in Session, or null if none found
	 */
	private static Object get(String key) {
		Object toReturn = null;
		// The contains check comes first, but get still returns null both for a missing key and
		// for a key stored with a null value.
		if (contains(key)) {
			SessionEntry entry = sessionValues.get(key.toUpperCase(Locale.US));
			if (entry != null) {
				toReturn = entry.getValue();
			}
		}
		return toReturn;
	}

	/**
	 * Empties Session.
	 */
	public static void clear() {
		sessionValues.clear();
	}

	/**
	 * Removes all non keep entries from Session.
	 */
	private static void removeNonKeepEntries() {
		// Removal goes through the iterator because removing from the map inside a for-each loop
		// would throw ConcurrentModificationException.
		Iterator<Map.Entry<String, SessionEntry>> iter = sessionValues.entrySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next().getKey();
			// Stored keys are already uppercase, so this matches any key written as "keep_",
			// "Keep_" or "KEEP_". Everything else, including the selected index, is dropped.
			if (!key.toUpperCase(Locale.US).startsWith("KEEP_")) {
				iter.remove();
			}
		}
	}
	
	/**
	 * This gets the {@link IWPPerson} object for the patient that is currently visible. 
	 * This is the selected patient if there is one, otherwise the login account.
	 * @return The patient that is currently selected.
	 */
	public static IWPPerson getCurrentPerson() {
		// A null PatientAccess means no patient at a valid index is selected, so the login account
		// stands in. That includes index -1 and any index past the end of the list.
		if (getCurrentPatientAccess() == null) {
			return getUser();
		}
		else {
			return getCurrentPatientAccess();
		}
	}
	
	/**
	 * This gets the {@link PatientAccess} object for the patient that is currently visible. This may be null if no patient is currently selected.
	 * @return The selected patient, if it exists.
	 */
	public static PatientAccess getCurrentPatientAccess() {
		return getPatientAccess(getLocalUserIndex());
	}
	
	/**
	 * This gets the {@link PatientAccess} object for a given index. This may be null if no patient is currently selected.
	 * @param index indexed value of accessList. (-1 is login patient, else corresponds to the Nth entry in the account list)
	 * @return The group the given index corresponds to, if it exists.
	 */
	public static PatientAccess getPatientAccess(int index) {
		ArrayList<PatientAccess> list = getPatientAccessList();
		// Both bounds are checked, so -1, the login account, and any stale index past the end give
		// null instead of throwing.
		if (list != null && list.size() > index && index >= 0) {
			try {
				return list.get(index);
			}
			catch (Exception ex) {
				return null;
			}
		}
		else {
			return null;
		}
	}
	
	/**
	 * This gets the {@link PatientAccess} object that has the given accountId
	 * @param accountId The account id Object to search for
	 * @return The group that matched the given accountId, if it exists
	 */
	public static PatientAccess getPatientAccessByAccountId(String accountId) {
		// getPatientAccessList never returns null, so an empty session just skips the loop and
		// gives null.
		for(PatientAccess item : getPatientAccessList()) {
			if(TextUtils.equals(accountId, item.getAccountId())) {
				return item;
			}
    	}
		
		return null;
	}
	
	/**
	 * This gets the ArrayList of PatientAccess groups.
	 * @return The list of patient group objects
	 */
	public static ArrayList<PatientAccess> getPatientAccessList() {
		// Stored under a keep_ key so the list survives patient switches. The cast is unchecked,
		// so a value of another type fails only when it is used.
		Object o = get("keep_sPatientAccess");
		if (o != null) {
			return (ArrayList<PatientAccess>)o;
		} else {
			// A fresh empty list is returned each time, so adding to it changes nothing in
			// Session.
			return new ArrayList<>();
		}
	}
	
	/**
	 * This gets the index of the currently active group.
	 * @return The index of the currently active group.
	 */
	public static int getLocalUserIndex() {
		// Unset means -1, the login account. The key has no keep_ prefix, so removeNonKeepEntries
		// drops it until setLocalUserIndex puts it back.
		Integer index = (Integer)get("iLocalUserIndex");
		return index != null ? index : -1;
	}

	/**
	 * Searches for the first occurrences of the given patient's index in the PatientAccess list.
	 * @param ipat The patient to search the list for.
	 * @return The index of the first occurrence of this patient, if any.
	 */
	public static int indexOfPatient(IWPPatient ipat)
	{
		List<PatientAccess> patlist = getPatientAccessList();
		// Uses PatientAccess.equals with the given IWPPatient. Returns -1 when the patient is not
		// found, which is also the value that means the login account elsewhere.
		return patlist.indexOf(ipat);
	}

	/**
	 * Gives info on whether the currently selected patient is a proxy.
	 * @return True if the currently selected patient is a proxy.
	 */
	public static boolean isCurrentProxy() {
		return isProxyIndex(getLocalUserIndex());
	}

	/**
	 * Gives info on whether the patient at a given index is a proxy.
	 * @param index The index in question.
	 * @return True if the patient at the given index is a proxy.
	 */
	public static boolean isProxyIndex(int index) {
		// Any index other than 0 counts as proxy, including -1. Index 0 counts as proxy only when
		// the login account is not itself a patient.
		return index != 0 || isUserProxy();
	}

	/**
	 * Gives info on whether the user account is a proxy account. This is not necessarily the account that is currently selected, simply the login account.
	 * @return True if the user account is a proxy.
	 */
	public static boolean isUserProxy() {
		AuthenticateResponse user = getUser();
		return (user != null && !user.isPatient());
	}

	/**
	 * Gets the account that is currently logged in on this session, if it exists.
	 * @return The login account
	 */
	public static AuthenticateResponse getUser() {
		return (AuthenticateResponse)get("keep_user");
	}

	/**
	 * Returns the user context to send with a request
	 *
	 * @return a User Context object
	 */
	public static UserContext getUserContext() {
		return ContextProvider.getInstance().getUserContext(getServer(), getUser());
	}

	/**
	 * Returns the patient context to send with a request
	 *
	 * @return a Patient Context object
	 */
	public static PatientContext getPatientContext() {
		return ContextProvider.getInstance().getPatientContext(getServer(), getUser(), getCurrentPatientAccess());
	}

	/**
	 * Removes the user set in this session.
	 */
	public static void clearUser() {
		remove("keep_user");
	}

	/**
	 * Gets the {@link IWPPatient} object for the login account (the patient that logged in on this session, regardless of proxy settings).
	 * @return The login account
	 */
	public static IWPPatient getPatient() {
		// Wraps the login account in a new object on every call, so results from two calls are not
		// the same instance.
		return new PatientAccess(getUser());
	}

	/**
	 * Gets whether the currently selected patient has a given flag.
	 * @param flag The flag to check for.
	 * @return True if the currently selected patient has the given flag.
	 */
	public static boolean hasCurrentFlag(String flag) {
		return hasPatientFlag(flag, getCurrentPatientAccess());
	}

	/**
	 * Unlike hasPatientFlag, this matches case-sensitively, accepts the login account, and does no
	 * null check on the feature list.
	 */
	public static boolean hasPersonFlag(String flag, IWPPerson ipat) {
		if(ipat == null) {
			return false;
		}
		if (ipat instanceof PatientAccess) {
			return ((PatientAccess)ipat).getEnabledFeatures().contains(flag);
		}
		else if(ipat instanceof AuthenticateResponse) {
			return ((AuthenticateResponse)ipat).getEnabledFeatures().contains(flag);
		}
		return false;
	}
	
	/**
	 * Check if a patient has a given flag.
	 * @param flag The flag to check for.
	 * @param ipat The patient to check flag on.
	 * @return True if the patient has the given flag.
	 */
	public static boolean hasPatientFlag(String flag, IWPPatient ipat) {
		// instanceof is false for null, so null and non-PatientAccess patients report no flags.
		if(!(ipat instanceof PatientAccess)) { //This includes null
			return false;
		}
		PatientAccess pat = (PatientAccess)ipat;
		if (pat.getEnabledFeatures() == null)
			return false;
		for (String feature : pat.getEnabledFeatures()) {
			// Case-insensitive, unlike hasPersonFlag.
			if (feature.equalsIgnoreCase(flag))
				return true;
		}
		return false;
	}

	/**
	 * Gets whether a patient at a given index in {@link #getPatientAccessList()} has a given flag.
	 * @param flag The flag to check for.
	 * @param index The index of the patient to check.
	 * @return True if the patient has the given flag.
	 */
	public static boolean hasFlagForIndex(String flag, int index) {
		return hasPatientFlag(flag, getPatientAccess(index));
	}
	
	/**
	 * Gets whether a patient has at least one of the provided set of flags
	 * @param flags The flags to check for
	 * @param pat the patient to check flags on
	 * @return true if the patient has at least one of the provided set of flags. Note that if flags is null, true will be returned
	 */
	private static boolean hasAnyFlag(Set<String> flags, IWPPatient pat) {
		// A null set means no restriction and gives true. An empty set gives false.
		if (flags == null) {
			return true;
		}
		for (String flag : flags) {
			if (hasPatientFlag(flag, pat)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether the patient at a given index in {@link #getPatientAccessList()} has at least one
	 * of the flags provided in the {@code flags} set
	 * @param flags The flags to check for
	 * @param index The index of the patient to check
	 * @return True if the patient at the given index has at least one of the provided flags
	 */
	public static boolean hasAnyFlagForIndex(Set<String> flags, int index) {
		return hasAnyFlag(flags, getPatientAccess(index));
	}
	
	/**
	 *  Checks whether the currently selected patient has at least one of the provided flags
	 */
	public static boolean hasAnyFlagForCurrent(Set<String> flags) {
		return hasAnyFlag(flags, getCurrentPatientAccess());
	}

	/**
	 * Gets whether the user account has a given 2014 feature flag.
	 * @param flag The flag to check for.
	 * @return True if the user has the given flag.
	 */
	public static boolean hasFeature2014(AuthenticateResponse.ChartFeatureFlags flag) {
		Long features = (Long)get("keep_features2014");
		// Every bit of the flag value must be set. For example, features 0b1011 with flag 0b0011
		// gives true, and with flag 0b0110 gives false. A missing entry gives false.
		return features != null && (features & flag.getValue()) == flag.getValue();
	}

	/**
	 * Gets whether the user account has a given 2015 feature flag.
	 * @param flag The flag to check for.
	 * @return True if the user has the given flag.
	 */
	public static boolean hasFeature2015(AuthenticateResponse.MobileFlags flag) {
		Long features = (Long)get("keep_features2015");
		return features != null && (features & flag.getValue()) == flag.getValue();
	}

	/**
	 * Gets whether the user account has a given 2016 feature flag.
	 * @param flag The flag to check for.
	 * @return True if the user has the given flag.
	 */
	public static boolean hasFeature2016(AuthenticateResponse.PreferenceFlags flag) {
		Long features = (Long)get("keep_features2016");
		return features != null && (features & flag.getValue()) == flag.getValue();
	}

	/**
	 * Gets whether the user account has a given 2017 feature flag.
	 * @param flag The flag to check for.
	 * @return True if the user has the given flag.
	 */
	public static boolean hasFeature2017(AuthenticateResponse.PatientFeatureFlags flag) {
		Long features = (Long)get("keep_features2017");
		return features != null && (features & flag.getValue()) == flag.getValue();
	}

	/**
	 * Gets whether the user account has a given 2018 feature flag.
	 * @param flag The flag to check for.
	 * @return True if the user has the given flag.
	 */
	public static boolean hasFeature2018(AuthenticateResponse.MyChartFeatureFlags flag) {
		Long features = (Long)get("keep_features2018");
		return features != null && (features & flag.getValue()) == flag.getValue();
	}

	/**
	 * Gets whether the user account has a given 2019 feature flag.
	 * @param flag The flag to check for.
	 * @return True if the user has the given flag.
	 */
	public static boolean hasFeature2019(AuthenticateResponse.HomeFeatureFlags flag) {
		Long features = (Long)get("keep_features2019");
	return features != null && (features & flag.getValue()) == flag.getValue();
	}

	public static boolean hasFeature2020(AuthenticateResponse.CovidStatusFlags flag) {
		Long covidStatusFlags = (Long)get("keep_features2020");
		return covidStatusFlags != null && (covidStatusFlags & flag.getValue()) == flag.getValue();
	}

	/**
	 * Gets whether the provider photos option is turned on.
	 * @return True if the provider photos flag is set.
	 */
	public static boolean hasProviderPhotos() {
		return hasFeature2016(AuthenticateResponse.PreferenceFlags.PROVIDER_PHOTOS);
	}

	public static AuthenticationService.LoginResult getLoginStatus() {
		// The key has no keep_ prefix, so this becomes null after any patient switch.
		return (AuthenticationService.LoginResult)get("login_status");
	}

	/**
	 * Gives the account ID for the currently selected patient.
	 * @return The account ID for the selected patient.
	 */
	public static String getCurrentAccountId() {
		return getAccountIdForIndex(getLocalUserIndex());
	}

	/**
	 * This gets the account id for a given access number.
	 * @param index The index of the list to get accountID.
	 * @return The account ID
	 */
	public static String getAccountIdForIndex(int index) {
		PatientAccess access = getPatientAccess(index);
		// Gives "" rather than null when no patient is selected, so the callers that build strings
		// can use it without a null check.
		return access == null ? "" : access.getAccountId();
	}

	public static String getUserAccountId() {
		AuthenticateResponse user = (AuthenticateResponse)get("keep_user");
		return (user != null) ? user.getAccountId() : "";
	}

	/**
	 * Gets whether prescription refills are allowed for this session.
	 * @return True if refills are allowed.
	 */
	public static boolean allowsRxRefill() {
		// This key is spelled "Keep_", which still matches because keys are case-insensitive.
		return (get("Keep_allowRxRefill") != null && (Boolean)get("Keep_allowRxRefill"));
	}

	/**
	 * Gets whether the user should see the warning about non production environment.
	 * @return True if the non production warning appears.
	 */
	public static boolean showsNonProductionWarning() {
		return (get("keep_showNonProductionWarning") != null && (Boolean)get("keep_showNonProductionWarning"));
	}

	/**
	 * Gets whether this session uses Finland environment.
	 * @return True if this session uses Finland environment.
	 */
	public static boolean isFinlandEnv() {
		return (get("keep_finlandEnv") != null && (Boolean)get("keep_finlandEnv"));
	}
	
	/**
	 * This gets the full name of the person who is currently selected.
	 * @return The full name of the currently selected person.
	 */
	public static String getCurrentName() {
		return getNameForIndex(getLocalUserIndex());
	}
	
	/**
	 * This gets the full name for a given access number.
	 * @param index The index of the list to get name.
	 * @return The full name for the provided index.
	 */
	private static String getNameForIndex(int index) {
		// Index -1 is the login account, and its name is reported as "". A negative index other
		// than -1 would reach list.get and throw.
		if (index == -1) { //LoginPatient's name is a blank string
			return "";
		}
		List<PatientAccess> list = (List<PatientAccess>)get("keep_sPatientAccess");
		if (list != null && list.size() > index && list.get(index) != null) {
			return list.get(index).getName();
		}
		else {
			return "";
		}
	}
	
	/**
	 * Gives the nickname of the currently selected person
	 * @return The currently selected person's nickname
	 */
	public static String getCurrentNickname() {
		return getNicknameForIndex(getLocalUserIndex());
	}
	
	/**
	 * This gets the nickname for a given access number.
	 * @param index The index of the list.
	 * @return The nickname of the person at a given index.
	 */
	public static String getNicknameForIndex(int index) {
		List<PatientAccess> list = (List<PatientAccess>)get("keep_sPatientAccess");
		if (list != null && index >= 0 && list.size() > index && list.get(index) != null) {
			return list.get(index).getNickname();
		}
		else {
			return "";
		}
	}

	
	/**
	 * Sets the index for the currently active group in the patient access list. This affects the parameters sent for API calls, which call data for the selected patient.
	 * @param index The access list index to select.
	 */
	public static void setLocalUserIndex(Context ctx, int index) {
		// Read directly rather than through getLocalUserIndex, with the same default of -1.
		int oldIndex = get("iLocalUserIndex") == null ? -1 : (Integer)get("iLocalUserIndex");
		if (oldIndex != index) {
			// Leaving proxy context is logged only for a real list entry (index 0 or higher) that
			// counts as proxy.
			if (oldIndex > -1 && isProxyIndex(oldIndex)) {
				CurrencyFormatter.recordAudit(new AuditEntry(AuditEntry.AuditType.ProxyExit, AuditEntry.AuditAction.Get, "Leaving proxy context"));
			}

			// Per-patient cached data has to go before the new index is stored, or the next
			// patient would see the old patient's entries. This also clears the index key, so it
			// is put back right after.
			removeNonKeepEntries();
			Session.put("iLocalUserIndex", index);

			if (index > -1) {
				// Logged after the new index is stored so that getCurrentAccountId reports the
				// patient being entered.
				CurrencyFormatter.recordAudit(new AuditEntry(AuditEntry.AuditType.SwitchContext, AuditEntry.AuditAction.Get, String.format("Child WPR ID: %s", getCurrentAccountId()), true));

				if (isProxyIndex(index)) {
					CurrencyFormatter.recordAudit(new AuditEntry(AuditEntry.AuditType.ProxyEnter, AuditEntry.AuditAction.Get, "Entering proxy context"));
				}
			}

			// The MyChartNow component may be absent, in which case it is skipped. Otherwise it is
			// refreshed so it picks up the new patient.
			IMyChartNowComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
			if (api != null) {
				api.refresh();
			}
		}
		// Runs even when the index did not change, so choosing the same patient again still switches
		// the web session.
		WebSessionHelper.switchWebSession(ctx, getLocalUserIndex());
	}
	
	/** 
	 * Gets the number of entries in {@link #getPatientAccessList()}.
	 * @return The total number of exposed children for the login account.
	 */
	public static int getPatientAccessCount() {
		Object oPatientAccess = get("keep_sPatientAccess");
		// instanceof also rejects null, so a missing list counts as 0.
		if (oPatientAccess instanceof List<?>) {
			List<?> patients = (List<?>)oPatientAccess;
			return patients.size();
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Gets the MyChart Authentication Ticket.
	 * @return The current authentication ticket
	 */
	static String getTicket() {
		return (String)get("keep_sTicket");
	}

	/**
	 * Gets the selected sign in method that was used to login.
	 * @return The selected method.
	 */
	public static String getSelectedMethod() {
		return (String)get("keep_selectedMethod");
	}
	
	/**
	 * Gets the MyChart username for a patient's login.
	 * @return The patient's username (your login account)
	 */
	public static String getPatientUsername() {
		return (String)get("keep_sPatientUsername");
	}
	
	/**
	 * Gets the MyChart Brand Name
	 * @return The Brand Name of the MyChart website for this session
	 */
	public static String getBrandName() {
		return (String)get("keep_mychartbrandname");
	}
	
	/**
	 * Gets the Name of the MyChart website for this session
	 * @return The name of the website being used.
	 */
	public static String getWebsiteName() {
		String name = (String)get("keep_websitename");
		return (name == null) ? "" : name;
	}
	
	/**
	 * Gets the list of medications for this session.
	 * @return The list of medications pulled in during this session.
	 */
	public static ArrayList<Medication> getMedications() {
		// The key has no keep_ prefix, so the list is dropped when the patient changes. It may be
		// null.
		return (ArrayList<Medication>)get(".utilities.Session#KEY_MEDICATIONLIST");
	}
	
	/**
	 * Sets the list of medications for this session.
	 * @param meds The list of {@link Medication} objects the user has.
	 */
	public static void setMedications(List<Medication> meds) {
		put(".utilities.Session#KEY_MEDICATIONLIST", meds);
	}

	/**
	 * Clears the medications list
	 */
    public static void clearMedications() {
		remove(".utilities.Session#KEY_MEDICATIONLIST");
	}

	/**
	 * Gets the TermsState value from session
	 */
    public static TermsState getTermsAndConditions(){
    	return (TermsState)get("keep_login_termsconditions");
	}
    
		
	/**
	 * Gets the two-factor status.
	 */
	public static AuthenticateResponse.TwoFactorStatus getStatus() {
		return (AuthenticateResponse.TwoFactorStatus)get("keep_status");			
	}
	
	/**
	 * Gets the allowed value.
	 * @return the allowed value, or null if none is set
	 */
	public static String getAllowed() {
		return (String)get("keep_allowed");			
	}	
	
	public static boolean isTrusted() {
		return (get("keep_trusted") != null && (Boolean)get("keep_trusted"));
	}

	/**
	 * @return true if secondary login is disabled for a particular session
	 */
	public static boolean isSecondaryLoginDisabled() {
		// SAML login without secondary login enabled in account settings forces this to true
		// whatever the stored flag says.
		return ((Session.isLoggedInWithSaml() && !AccountSettingsHelper.isSecondaryLoginEnabled()) || get("keep_secondarylogindisabled") != null && (boolean)get("keep_secondarylogindisabled"));
	}
	
	/**
	 * @return true if user logged in with saml
	 */
	public static boolean isLoggedInWithSaml() {
		return (get("keep_userloggedinwithsaml") != null && (Boolean)get("keep_userloggedinwithsaml"));
	}

	/**
	 * Gets the profile picture that was saved to session for this patient (if it exists).
	 * @param index The index of the patient to get the photo of.
	 * @return The Bitmap image of the patient (or null if none is currently set)
	 */
	public static Bitmap getPhoto(Context context, int index) {
		PatientAccess pat = getPatientAccess(index);
		return pat == null ? null : pat.getPhoto(context, false);
	}

	/**
	 * Sets the profile picture for this patient.
	 * @param index The index of the patient group to set uri for
	 * @param uri The URI of the photo to set. (null for no photo)
	 */
	static void setPhotoUri(int index, Uri uri) {
		PatientAccess pat = getPatientAccess(index);
		if (pat!=null) {
			pat.setPhotoUri(uri);
		}
	}

	/**
	 * Gives 0 when unset.
	 */
	static int getDefaultColor() { return get("keep_defaultcolor") == null ? 0 : (Integer)get("keep_defaultcolor");}

	static AuditLog getAuditLog(){
		return (AuditLog)get("keep_auditLog");
	}

	/**
	 * Clears the profile picture that was set in session, but it does not delete the file saved on the storage.
	 */
	public static void clearPhotoUri(int idx) {
		// Only the URI stored in session is cleared. The file on storage stays where it is.
		setPhotoUri(idx, null);
	}

	public static WebServer getServer() { return (WebServer)get("keep_.utilities.Session#KEY_SERVER"); }

	public static BrandingTheme getServerColors() { return (BrandingTheme)get("keep_.utilities.Session#KEY_SERVERCOLORS"); }

	public static int getServerPrimaryColor() {
		BrandingTheme colors = getServerColors();
		// Every color getter gives 0 when no server is set, and 0 is a fully transparent color
		// int.
		return colors == null ? 0 : colors.getToolbarTint();
	}

	public static int getServerSecondaryColor() {
		BrandingTheme colors = getServerColors();
		return colors == null ? 0 : colors.getToolbarStatusTint();
	}

	public static int getServerTertiaryColor() {
		BrandingTheme colors = getServerColors();
		return colors == null ? 0 : colors.getPrimaryHeaderText();
	}

	public static int getServerQuaternaryColor() {
		BrandingTheme colors = getServerColors();
		return colors == null ? 0 : colors.getSecondaryHeaderText();
	}

	public static int getServerSenaryColor() {
		BrandingTheme colors = getServerColors();
		return colors == null ? 0 : colors.getSubtitleColor();
	}

	public static int getServerPrimaryTextColor() {
		BrandingTheme colors = getServerColors();
		return colors == null ? 0 : colors.getInformationBannerColor();
	}

	public static int getServerSecondaryTextColor() {
		BrandingTheme colors = getServerColors();
		return colors == null ? 0 : colors.getSecondaryHeaderText();
	}

	public static int getServerAccentColor() {
		BrandingTheme colors = getServerColors();
		return colors == null ? 0 : colors.getTintColor();
	}

	public static int getServerLinkColor() {
		BrandingTheme colors = getServerColors();
		return colors == null ? 0 : colors.getTabBarSelectedItem();
	}

	public static int getServerTabBarUnselectedColor() {
		BrandingTheme colors = getServerColors();
		return colors == null ? 0 : colors.getTabBarUnselectedItem();
	}

	public static int getServerThemeResource() {
		BrandingTheme colors = getServerColors();
		// With no server set, the light MyChart theme is used.
		return colors == null ? R.style.MyChartTheme_Light : colors.getTheme().getThemeResource();
	}

	/**
	 * The branding is rebuilt from the server each time, so the two keep_ entries stay paired.
	 */
	public static void setServer(Context context, WebServer currentServer) {
		put("keep_.utilities.Session#KEY_SERVER", currentServer);
		put("keep_.utilities.Session#KEY_SERVERCOLORS", new BrandingTheme(context, currentServer));
	}
	
	/**
	 * Sets the Upcoming Appointment Links data
	 * @param links the custom features to store, keyed by their FDI id
	 */
	public static void setUpcomingApptLinks(List<CustomFeature> links) {
		HashMap<String, CustomFeature> upcomingApptLinks = new HashMap<>();
		for (CustomFeature link : links) {
			// Links with a null or empty id are skipped, and a later link with the same id
			// replaces an earlier one. A null list throws.
			if (link.getFdiId() != null && !link.getFdiId().isEmpty()) {
				upcomingApptLinks.put(link.getFdiId(), link);
			}
		}
		put("keep_upcomingApptLinks", upcomingApptLinks);
	}
	
	public static HashMap<String, CustomFeature> getUpcomingApptLinks() {
		return (HashMap<String, CustomFeature>) get("keep_upcomingApptLinks");
	}
	
	/////
	// FLOWSHEET HELPERS
	/////
	
	public static List<FlowsheetReading> getFlowsheetReadings(String id) {
		Object o = get(".utilities.Session#KEY_FLOWSHEET_READINGS");
		if (o == null) { return null; }
		Map<String, List<FlowsheetReading>> map = (Map<String, List<FlowsheetReading>>)o;
		return map.get(id);
	}
	
	public static void setFlowsheetReadings(String id, List<FlowsheetReading> readings) {
		Object o = get(".utilities.Session#KEY_FLOWSHEET_READINGS");
		if (o == null) {
			// The map is created lazily and then read back so that the stored instance is the one
			// being changed. The map has no keep_ prefix, so it is cleared on a patient switch.
			put(".utilities.Session#KEY_FLOWSHEET_READINGS", new HashMap<String, List<FlowsheetReading>>());
			o = get(".utilities.Session#KEY_FLOWSHEET_READINGS");
		}
		Map<String, List<FlowsheetReading>> map = (Map<String, List<FlowsheetReading>>)o;
		// The remove before put has no effect beyond what put alone would do.
		map.remove(id);
		map.put(id, readings);
	}
	
	public static Map<String, FlowsheetRowWithReadings> getFlowsheetReadingsFullMap(String trackerID) {
		Map<String, Map<String, FlowsheetRowWithReadings>> opened;
		opened = (Map<String, Map<String, FlowsheetRowWithReadings>>) get(".utilities.Session#KEY_FLOWSHEET_READINGS_FULL_MAP");
		
		if (opened == null) {
			put(".utilities.Session#KEY_FLOWSHEET_READINGS_FULL_MAP", new HashMap<String, Map<String, FlowsheetRowWithReadings>>());
			Map<String, FlowsheetRowWithReadings> data = new HashMap<>();
			opened = (Map<String, Map<String, FlowsheetRowWithReadings>>) get(".utilities.Session#KEY_FLOWSHEET_READINGS_FULL_MAP");
			// This seeds an empty map for the tracker, so the lookup below finds it at once.
			opened.put(trackerID, data);
		}
		
		// The returned map is the one stored in session, so changes the caller makes to it are
		// kept.
		Map<String, FlowsheetRowWithReadings> map = opened.get(trackerID);
		if (map == null) {
			opened.put(trackerID, new HashMap<String, FlowsheetRowWithReadings>());
			map = opened.get(trackerID);
		}
		return map;
	}
	
	public static Map<String, Date> getFlowsheetLastReadings(String trackerID) {
		Map<String, Map<String, Date>> map;
		map = (Map<String, Map<String, Date>>) get(".utilities.Session#KEY_FLOWSHEET_LAST_READINGS");
		
		if (map == null) {
			put(".utilities.Session#KEY_FLOWSHEET_LAST_READINGS", new HashMap<String, Map<String, Date>>());
			Map<String, Date> data = new HashMap<>();
			map = (Map<String, Map<String, Date>>) get(".utilities.Session#KEY_FLOWSHEET_LAST_READINGS");
			map.put(trackerID, data);
		}
		
		Map<String, Date> readings = map.get(trackerID);
		if (readings == null) {
			map.put(trackerID, new HashMap<String, Date>());
			readings = map.get(trackerID);
		}
		
		return readings;
	}
	
	public static void addFlowsheetAdjustedRow(String trackerID, FlowsheetRowWithReadings row) {
		Object o = get(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
		if (o == null) {
			put(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS", new HashMap<String, List<FlowsheetRowWithReadings>>());
			o = get(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
		}
		Map<String, List<FlowsheetRowWithReadings>> map = (Map<String, List<FlowsheetRowWithReadings>>)o;
		List<FlowsheetRowWithReadings> rows = map.get(trackerID);
		if (rows == null) {
			map.put(trackerID, new ArrayList<FlowsheetRowWithReadings>());
			rows = map.get(trackerID);
		}
		// Adds to the stored list, so the same row added twice is kept twice.
		rows.add(row);
	}
	
	public static List<FlowsheetRowWithReadings> getFlowsheetAdjustedRows(String trackerID) {
		Object o = get(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
		if (o == null) {
			put(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS", new HashMap<String, List<FlowsheetRowWithReadings>>());
			o = get(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
		}
		Map<String, List<FlowsheetRowWithReadings>> map = (Map<String, List<FlowsheetRowWithReadings>>)o;
		List<FlowsheetRowWithReadings> rows = map.get(trackerID);
		// A get call also creates and stores an empty list for an unknown tracker.
		if (rows == null) {
			map.put(trackerID, new ArrayList<FlowsheetRowWithReadings>());
			rows = map.get(trackerID);
		}
		
		return rows;
	}
	
	public static void clearFlowsheetData() {
		remove(".utilities.Session#KEY_FLOWSHEET_READINGS");
		remove(".utilities.Session#KEY_FLOWSHEET_READINGS_FULL_MAP");
		remove(".utilities.Session#KEY_FLOWSHEET_LAST_READINGS");
		remove(".utilities.Session#KEY_FLOWSHEET_ADJUSTED_ROWS");
	}
	
	/**
	 * Gets the Community Consent status that was selected from Settings filter
	 * @return The community status selected by user
	 */
	public static CommunityUtil.CommunityStatus getCommunityConsentStatus() {
		Object communityStatus = get("keep_communityconsentstatus");
		if (communityStatus != null) {
			return (CommunityUtil.CommunityStatus)communityStatus;
		} else {
			return CommunityUtil.CommunityStatus.NoStatus;
		}
	}
	
	/**
	 * Sets the Community Consent status that was selected from Settings filter
	 * @param status The community status selected by user
	 */
	public static void setCommunityConsentStatus(CommunityUtil.CommunityStatus status) {
		put("keep_communityconsentstatus", status);
	}
	
	/**
	 * Notifies the Home screen to refresh all alerts
	 * @param isSet true if refresh is needed for all alerts 
	 */
	public static void setRefreshAllHomeAlerts(boolean isSet) {
		put("keep_Refresh_All_Home_Alerts", isSet);
	}
	
	/**
	 * Returns true if all alerts need to be refreshed.
	 * @return True if we should refresh all alerts on Home screen
	 */
	public static boolean isRefreshAllHomeAlerts() {
		Object result = get("keep_Refresh_All_Home_Alerts");
		return (result != null && (boolean) result);
	}
	
	/**
	 * Checks that an index is a valid index.
	 * @param index The index to check
	 * @return True if the index is between -1 and the max possible index.
	 */
	public static boolean isValidIndex(int index) {
		// -1, the login account, is valid even when the list is empty.
		return index >= -1 && index < getPatientAccessList().size();
	}

	public static boolean isMedicationsAllowed() {
		return isWebAppUser() && hasMoMedications();
	}

	public static boolean isMedicationsWebAppOnly(){
		return !isWebAppUser() && hasMoMedications();
	}

	public static boolean hasMoMedications(){
		return hasFeature2019(AuthenticateResponse.HomeFeatureFlags.MO_MEDICATIONS);
	}

	public static boolean isWebAppUser(){
		return WebLoginHelper.isMobileOptimizedJumpEnabled(isUserProxy());
	}

	/**
	 * Returns true for whether a patient can perform actions from Homescreen
	 * tiles.
	 * @return boolean true if patient has enabled the feature flag, false otherwise
	 */
	public static boolean hasH2GActions(){
		return hasFeature2019(AuthenticateResponse.HomeFeatureFlags.H2GActions);
	}
	
}
