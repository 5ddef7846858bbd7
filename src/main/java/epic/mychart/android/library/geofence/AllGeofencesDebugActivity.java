package epic.mychart.android.library.geofence;

import android.os.Bundle;
import android.view.Menu;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

/**
 * Debug screen that hosts the list of stored geofences.
 */
public class AllGeofencesDebugActivity extends TitledMyChartActivity
{
    /**
     * Lets displayData find a list fragment the fragment manager restored, so a second one is not
     * added.
     */
    private static final String LIST_FRAGMENT_TAG = "AllGeofencesDebugActivity#list";

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_geo_activity_all_debug;
    }

    @Override
    protected void setupViews()
    {
        setTitle(R.string.wp_geofence_debug_title);
    }

    @Override
    protected void displayData()
    {
        // After recreation the fragment manager restores the list itself.
        if (getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_TAG) == null) {
            // Runs only on first creation. Later calls, including the one from loadData, find the
            // tagged fragment and add nothing.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.wp_geo_activity_all_debug_container, new GeofenceListFragment(), LIST_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    protected void loadData()
    {
        // The list fragment reads the geofence store itself.
        displayData();
    }

    @Override
    protected boolean isDataLoaded()
    {
        // The activity has no data of its own to wait for.
        return true;
    }

    @Override
    protected boolean isLoadingData()
    {
        return false;
    }

    @Override
    protected void saveState(Bundle outState)
    {
        // The list fragment is saved by the fragment manager.
    }

    @Override
    protected void restoreState(Bundle savedInstanceState)
    {
        // The list fragment is restored by the fragment manager.
    }

    @Override
    protected Object getRetainedData()
    {
        // Nothing is carried across configuration changes.
        return null;
    }

    @Override
    protected boolean restoreRetainedData(Object data)
    {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The list fragment handles the items of this menu.
        getMenuInflater().inflate(R.menu.wp_geofence_debug, menu);
        // The menu is inflated here, but its items are handled by the list fragment.
        return super.onCreateOptionsMenu(menu);
    }
}
