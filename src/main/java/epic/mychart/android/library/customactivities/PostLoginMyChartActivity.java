package epic.mychart.android.library.customactivities;

import epic.mychart.android.library.geofence.GeofenceManager;

/**
 * Base class of the screens shown once the user has logged in.
 */
public abstract class PostLoginMyChartActivity extends MyChartActivity
{
    /**
     * The user has just turned on arrival notifications: the check whether the user has arrived
     * for a visit starts at once.
     */
    public void onGeofencingEnabled()
    {
        GeofenceManager.startArrivalCheck(this);
    }

    /**
     * The springboard's data may have changed: its menu, which shows the alerts, is drawn again.
     */
    public void refreshSpringboard()
    {
        // Invalidating makes onCreateOptionsMenu run again, so the menu is rebuilt from current
        // data.
        invalidateOptionsMenu();
    }
}
