/*
 * Declares how other components use MyChartNow: fragments for its home, activities and
 * notifications screens, an activity list loaded through a callback, a switcher between patient
 * and encounter views, display resources per activity, a launch intent and an access check.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.List;
import java.util.Map;

public interface IMyChartNowComponentAPI extends IComponentAPI {

    Fragment getHomeFragment(PatientContext patientContext);

    boolean isSwitcherEnabled();

    /** Listener for Activity-related Calls
     *
     */
    interface OnMyChartNowActivitiesLoaded{
        void myChartNowActivitiesLoaded(final List<String> activities);
        void myChartNowActivitiesError(int errorCode);
    }

    /**
     * The result comes back through the callback, not a return value: myChartNowActivitiesLoaded
     * gets the list of strings, and myChartNowActivitiesError gets an int code.
     */
    void loadActivities(PatientContext patientContext, OnMyChartNowActivitiesLoaded callback);


    Fragment getActivitiesFragment(PatientContext patientContext);

    Fragment getNotificationsFragment(PatientContext patientContext);


    /**
     * The two views a switcher can show; getSwitcherContext and onContextSwitched report one of
     * these constants.
     */
    enum MyChartNowSwitcherContext {
        Patient,
        Encounter
    }

    int getIconResource(String iconName);

    /**
     * Takes a legacy name, the same kind of key getItemFeedTheme uses, so one activity gets a
     * matching title and theme.
     */
    CharSequence getDisplayTitle(Context context, String legacyName);

    IMyChartNowItemFeedTheme getItemFeedTheme(String activityLegacyName);

    interface IMyChartNowSwitcher {
        Fragment getFragment();
        MyChartNowSwitcherContext getSwitcherContext();
    }

    /**
     * Returns the switcher's fragment together with its context, so the caller can show it and
     * know which view it is on.
     */
    IMyChartNowSwitcher getContextSwitcher(EncounterContext encounterContext, String organizationId);

    interface OnMyChartNowContextSwitchListener {
        void onContextSwitched(MyChartNowSwitcherContext switcherContext);
    }

    List<String> getActivityKeys();

    Intent getLaunchIntent(Context context, IPEPerson subjectPerson, Map<String, String> relatedLegacyKeyToAttributesDictionary);

    ComponentAccessResult getMyChartNowAccess(PatientContext patientContext);

    void refresh();

    void setSwitcherEnabled(boolean enabled);

    /**
     * The colors come from resolve methods that take a Context, which they may need for theme
     * resources; the other getters return drawable resources.
     */
    interface IMyChartNowItemFeedTheme {
        Drawable getHeaderBackgroundImage(Context context);
        int getStartDateIcon();
        int getStartBackgroundImage();
        int resolvePrimaryColor(Context context);
        int getEndBackgroundImage();
        int resolveSecondaryColor(Context context);
        int getLocationIcon();
        int getEndDateIcon();
    }
}
