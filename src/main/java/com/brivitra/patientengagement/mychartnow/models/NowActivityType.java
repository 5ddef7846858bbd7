/*
 * Each constant describes one MyChart Now activity: its Gson wire code, localized name, icons, the
 * fragment or deep link that opens it, and whether patient-wide or encounter-based use is
 * permitted. Most overrides fetch a component API from the ComponentAPIProvider singleton on every
 * call and hand the work to it. When that component is not registered, launch methods return null
 * or do nothing, and security checks return false. Methods a constant does not override fall back
 * to the base defaults: denied security, the missing icon, a null fragment, no plus sign, not a
 * widget, and null alert lists. enumFromActivity maps a raw code back to a constant by reading
 * each constant's SerializedName through reflection.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.component.IHappeningSoonComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Types of activities in MyChart Now, with the information needed to create each one.
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
public enum NowActivityType {

    // The SerializedName value is more than the Gson name. getFeatureActivityDescriptor and
    // enumFromActivity also read it, so changing it changes which incoming code resolves to this
    // constant.
    @SerializedName("WB_PROBLEMS")
    Problems {
        @Override
        public String getDefaultName(Context context, @Nullable PatientContext patientContext){
            return context.getResources().getString(R.string.wp_now_activity_name_problems);
        }

        @Override
        public Fragment getLaunchFragment(@Nullable PatientContext patientContext, @Nullable EncounterContext encounterContext, Context context, String activityDeepLinkData) {
            // The component is looked up anew on each call. A null result means the ProblemList
            // component is not registered, and then no fragment can be built.
            IProblemListComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if(api != null){
                // Only the encounter context and deep-link data reach the component. The patient
                // context argument is not used here.
                return api.getEncounterProblemListFragment(encounterContext, activityDeepLinkData);
            } else {
                return null;
            }
        }

        @Override
        public boolean hasSecurityForPatient(@Nullable PatientContext context) {
            IProblemListComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if(api == null){
                return false;
            } else {
                // Only ACCESS_ALLOWED grants access. Every other ComponentAccessResult value
                // counts as denied, just like a missing component.
                return api.getProblemListAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
            }
        }

        @Override
        public boolean hasSecurityForEncounter(@Nullable EncounterContext context) {
            IProblemListComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if(api == null){
                return false;
            } else {
                return api.getEncounterProblemListAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
            }
        }

        @Override
        public boolean isButtonPlus(){
            // Problems is the only constant that overrides this, so it is the only activity whose
            // button shows a plus sign.
            return true;
        }
    },
    @SerializedName("WB_MEDICATIONS")
    Medications {
        @Override
        public String getDefaultName(Context context, @Nullable PatientContext patientContext){
            return context.getResources().getString(R.string.wp_now_activity_name_medications);
        }

        // Problems, Schedule and CareTeam do not override getIcon or getClassicIcon, so they show
        // wp_now_icon_missing. Medications, Results, Education and Custom supply their own pair.
        @Override
        public int getIcon(){
            return R.drawable.wp_now_icon_medications;
        }

        @Override
        public int getClassicIcon(){
            return R.drawable.wp_now_icon_medications_classic;
        }

        @Override
        public Fragment getLaunchFragment(@Nullable PatientContext patientContext, @Nullable EncounterContext encounterContext, Context context, String activityDeepLinkData) {
            IMedicationsComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if(api != null) {
                return api.getEncounterMedicationsFragment(encounterContext, activityDeepLinkData);
            } else {
                return null;
            }
        }

        @Override
        public boolean hasSecurityForPatient(@Nullable PatientContext context) {
            // Medications bridging being enabled hides the patient-wide activity before the
            // component is even consulted; an unregistered bridging API counts as disabled.
            IMedicationsBridgingComponentAPI bridgingApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MedicationsBridging, IMedicationsBridgingComponentAPI.class);
            if(bridgingApi != null && bridgingApi.isMedicationsBridgingEnabled()){
                return false;
            }
            // This line is reached only when bridging is absent or disabled. From here the
            // decision falls to the Medications component's patient-level access.
            IMedicationsComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if(api == null) {
                return false;
            } else {
                return api.getMedicationsAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
            }
        }

        // Unlike the patient-wide check, this check never consults the bridging flag. With
        // bridging enabled, the encounter-based Medications activity can still be allowed while
        // the patient-wide one is hidden.
        @Override
        public boolean hasSecurityForEncounter(@Nullable EncounterContext context) {
            IMedicationsComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if(api == null) {
                return false;
            } else {
                return api.getEncounterMedicationsAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
            }
        }
    },
    @SerializedName("WB_SCHEDULE")
    Schedule {
        @Override
        public String getDefaultName(Context context, @Nullable PatientContext patientContext){
            return context.getResources().getString(R.string.wp_now_activity_name_schedule);
        }

        @Override
        public Fragment getLaunchFragment(@Nullable PatientContext patientContext, @Nullable EncounterContext encounterContext, Context context, String activityDeepLinkData) {
            // Schedule is served by the HappeningSoon component rather than a component named
            // after the activity.
            IHappeningSoonComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappeningSoon, IHappeningSoonComponentAPI.class);
            if(api == null) {
                return null;
            } else {
                // This call ignores activityDeepLinkData and receives only the encounter context.
                return api.getHappeningSoonFragment(encounterContext);
            }
        }

        // Schedule does not override hasSecurityForPatient, so the base default denies
        // patient-wide use. Only the encounter-based version can be permitted.
        @Override
        public boolean hasSecurityForEncounter(@Nullable EncounterContext context) {
            IHappeningSoonComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappeningSoon, IHappeningSoonComponentAPI.class);
            if(api == null) {
                return false;
            } else {
                return api.getHappeningSoonAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
            }
        }

        @Override
        public boolean isWidget() {
            // Schedule and CareTeam are the only constants that report themselves as widgets.
            return true;
        }
    },
    @SerializedName("WB_CARETEAM")
    CareTeam {
        @Override
        public String getDefaultName(Context context, @Nullable PatientContext patientContext){
            // A switched patient gets a proxy form of the name. A null patientContext, or one that
            // is not switched, falls through to the plain care-team string.
            if(patientContext != null && patientContext.isPatientSwitched()) {
                String patientName = "";

                if(patientContext.getPatient() != null && NowContext.getValueFromString(patientContext.getPatient().getFamilyName()) != null){
                    patientName = patientContext.getPatient().getNickname();
                }

                // An empty or null patientName selects the proxy string without a name, so a
                // patient with no nickname still gets a sensible title.
                if(!StringUtils.isNullOrEmpty(patientName)) {
                    // The nickname is substituted into the format arguments of
                    // wp_now_activity_name_care_team_proxy.
                    return context.getString(R.string.wp_now_activity_name_care_team_proxy, patientName);
                } else {
                    return context.getString(R.string.wp_now_activity_name_care_team_proxy_no_name);
                }
            } else {
                return context.getString(R.string.wp_now_activity_name_care_team);
            }
        }

        @Override
        public boolean hasSecurityForPatient(@Nullable PatientContext context) {
            ICareTeamComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if(api == null) {
                return false;
            } else {
                return api.getPatientCareTeamAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
            }
        }

        @Override
        public boolean hasSecurityForEncounter(@Nullable EncounterContext context) {
            ICareTeamComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if(api == null) {
                return false;
            } else {
                return api.getEncounterCareTeamAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
            }
        }

        @Override
        public Fragment getLaunchFragment(@Nullable PatientContext patientContext, @Nullable EncounterContext encounterContext, Context context, String activityDeepLinkData) {
            // CareTeam is the only constant where getLaunchFragment is declared after the security
            // checks. This order has no effect because each override is looked up by name.
            ICareTeamComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if(api == null) {
                return null;
            } else {
                return api.getEncounterCareTeamFragment(encounterContext, activityDeepLinkData);
            }
        }

        @Override
        public boolean isWidget() {
            return true;
        }
    },
    @SerializedName("WB_RESULTS")
    Results {
        @Override
        public String getDefaultName(Context context, @Nullable PatientContext patientContext){
            return context.getResources().getString(R.string.wp_now_activity_name_results);
        }

        @Override
        public int getIcon(){
            return R.drawable.wp_now_icon_testresults;
        }

        @Override
        public int getClassicIcon(){
            return R.drawable.wp_now_icon_testresults_classic;
        }

        @Override
        public Fragment getLaunchFragment(@Nullable PatientContext patientContext, @Nullable EncounterContext encounterContext, Context context, String activityDeepLinkData) {
            ITestResultsComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if(api != null) {
                return api.getEncounterTestResultsFragment(encounterContext, activityDeepLinkData);
            } else {
                return null;
            }
        }

        @Override
        public boolean hasSecurityForEncounter(@Nullable EncounterContext context) {
            ITestResultsComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if(api == null) {
                return false;
            } else {
                // Both Results checks call getTestResultsReviewAccess: this one with the encounter
                // context, the one below with the patient context.
                return api.getTestResultsReviewAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
            }
        }
        @Override
        public boolean hasSecurityForPatient(@Nullable PatientContext context) {
            ITestResultsComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if(api == null) {
                return false;
            } else {
                return api.getTestResultsReviewAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
            }
        }

        @Override
        public List<IPEAlert.PEAlertType> getAlertTypes() {
            // Results is the only constant with alert types; every other constant returns the base
            // null. Arrays.asList builds a new fixed-size list on each call, so callers cannot add
            // to or remove from it.
            return Arrays.asList(IPEAlert.PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB, IPEAlert.PEAlertType.ALERT_TYPE_NEW_OUTPATIENT_LAB);
        }

        @Override
        public List<IPEAlert.PEAlertType> getEncounterSpecificAlertTypes() {
            // Only the inpatient lab alert applies within an encounter. Outpatient lab alerts
            // count only in the patient-wide list above. The singleton list cannot be modified.
            return Collections.singletonList(IPEAlert.PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB);
        }
    },
    @SerializedName("WB_EDUCATION")
    Education {
        @Override
        public String getDefaultName(Context context, @Nullable PatientContext patientContext){
            return context.getResources().getString(R.string.wp_now_activity_name_education);
        }

        @Override
        public int getIcon(){
            return R.drawable.wp_now_icon_education;
        }

        @Override
        public int getClassicIcon(){
            return R.drawable.wp_now_icon_education_classic;
        }

        @Override
        public Fragment getLaunchFragment(@Nullable PatientContext patientContext, @Nullable EncounterContext encounterContext, Context context, String activityDeepLinkData) {
            IEducationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if(api == null) {
                return null;
            } else {
                return api.getEncounterEducationFragment(encounterContext, activityDeepLinkData);
            }
        }

        @Override
        public boolean hasSecurityForPatient(@Nullable PatientContext context) {
            IEducationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if(api == null) {
                return false;
            } else {
                return api.getPatientEducationAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
            }
        }

        @Override
        public boolean hasSecurityForEncounter(@Nullable EncounterContext context) {
            IEducationComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if(api == null) {
                return false;
            } else {
                return api.getEncounterEducationAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
            }
        }
    },
    @SerializedName("WB_CUSTOM_FDI")
    Custom {
        @Override
        public String getDefaultName(Context context, @Nullable PatientContext patientContext){
            return context.getResources().getString(R.string.wp_now_activity_name_custom);
        }

        @Override
        public int getIcon(){
            return R.drawable.wp_now_icon_custom_fdi;
        }

        @Override
        public int getClassicIcon(){
            return R.drawable.wp_now_icon_custom_fdi_classic;
        }

        // Custom is the only constant that launches through a deep link. It does not override
        // getLaunchFragment, so its fragment is always the base null.
        @Override
        public void launchDeepLinkActivity(Context context, IPEPerson person, String deepLinkName, String deepLinkParameters) {
            IDeepLinkComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            // If the DeepLinkManager component is not registered, the launch silently does
            // nothing.
            if(api != null) {
                api.launchDeepLink(context, person, deepLinkName, deepLinkParameters);
            }
        }

        @Override
        public boolean hasSecurityForEncounter(@Nullable EncounterContext context) {
            // Custom grants both encounter and patient access without consulting any component.
            return true;
        }

        @Override
        public boolean hasSecurityForPatient(@Nullable PatientContext context) {
            return true;
        }
    };

    //region API Fields

    /**
     * @return The unique identifier for the feature corresponding to this activity type, if one exists.
     */
    @Nullable
    public static String getFeatureActivityDescriptor(NowActivityType activityType) {
        // The result stays null if the constant has no SerializedName annotation.
        String returnValue = null;
        try {
            // Enum constants are public static fields named by name(), so getField finds each one.
            // For example, Results resolves to the field "Results", whose annotation value is
            // "WB_RESULTS". A null activityType throws NullPointerException here.
            SerializedName annotation = NowActivityType.class.getField(activityType.name()).getAnnotation(SerializedName.class);
            if(annotation != null){
                returnValue = annotation.value();
            }
        } catch (NoSuchFieldException ignored) {}

        return returnValue;
    }

    // This method returns null for a null or empty activity string and for any code that matches
    // no constant. Callers must check for null before using the result.
    public static NowActivityType enumFromActivity(String activity){
        if(StringUtils.isNullOrEmpty(activity)){
            return null;
        } else {
            // The scan is linear and reflects on each constant until it finds a match. For
            // example, "wb_results" is compared with "WB_PROBLEMS", "WB_MEDICATIONS" and so on,
            // and returns Results because equalsIgnoreCase ignores case.
            for(NowActivityType activityType : NowActivityType.values()){
                String enumValue = NowActivityType.getFeatureActivityDescriptor(activityType);
                if((enumValue != null) && enumValue.equalsIgnoreCase(activity)){
                    return activityType;
                }
            }

            return null;
        }
    }

    //endregion

    //region Abstract Functions

    /**
     * Gets the default localized name of the feature.
     *
     * @param context The context.
     * @param patientContext The patient context, if any.
     *
     * @return The localized string.
     */
    public abstract String getDefaultName(Context context, @Nullable PatientContext patientContext);

    /**
     * Gets whether patient-wide versions of the requested feature should launch based on the user's security rights.
     *
     * @param context The context.
     */
    public boolean hasSecurityForPatient(@Nullable PatientContext context){ return false; }

    /**
     * Gets whether encounter-based versions of the requested feature should launch based on the user's security rights.
     *
     * @param context The context.
     */
    public boolean hasSecurityForEncounter(@Nullable EncounterContext context) {
        // This base default denies access. Any constant that does not override this cannot launch
        // in an encounter context.
        return false;
    };

    @DrawableRes
    public int getIcon() {
        // This fallback icon is shared by every constant that does not supply its own drawable.
        return R.drawable.wp_now_icon_missing;
    }

    @DrawableRes
    public int getClassicIcon() {
        return R.drawable.wp_now_icon_missing;
    }

    /**
     * @param patientContext the patient context
     * @param encounterContext the encounter context
     * @param context the context
     * @param deepLinkData any additional data passed to the launched feature
     */
    @Nullable
    public Fragment getLaunchFragment(@Nullable PatientContext patientContext,  @Nullable EncounterContext encounterContext, Context context, String deepLinkData) {
        // A null result means there is no fragment to show; callers must handle it. Constants
        // without a registered component return null here as well.
        return null;
    }

    /**
     * Allows you to indicate whether or not the button should include a plus sign.
     */
    public boolean isButtonPlus(){
        // This default applies to every constant except Problems.
        return false;
    }

    public boolean isWidget() {
        return false;
    }

    /**
     * Launches the Deep Link activity for this feature (custom FDI).
     *
     * @param context The context.
     * @param person The person being logged in.
     * @param deepLinkName Deep Link feature name to launch.
     * @param deepLinkParameters Deep links parameters string.
     */
    public void launchDeepLinkActivity(Context context, IPEPerson person, @Nullable String deepLinkName, String deepLinkParameters) {
        // Intended to be overridden.
    }


    // region CONFIG API MAPPINGS
    @Nullable
    public List<IPEAlert.PEAlertType> getAlertTypes() {
        // The default is null rather than an empty list, so callers must check for null before
        // iterating.
        return null;
    }

    // Alert types that can be checked in an encounter-specific context.
    @Nullable
    public List<IPEAlert.PEAlertType> getEncounterSpecificAlertTypes() {
        // This stays null for every constant except Results.
        return null;
    }
    //endregion
}
