/*
 * Acts as a pass-through screen for deep links: each time it resumes it tries to launch the
 * pending deep link through DeepLinkManager, and stays open under the launched screen when that
 * works. When no link is pending or the launch fails, it resets DeepLinkManager, writes back the
 * local user index captured in onCreate, starts the main activity and finishes itself. The
 * launchSucceeded flag is saved and restored with the instance state, so after a successful launch
 * the later redirect opens the home page with no overlay.
 */
package epic.mychart.android.library.springboard;

import android.os.Bundle;

import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.Session;

/**
 * Deep linking entry point for MyChart.
 *
 * On resume it launches a pending deep link if one is available; otherwise it opens the
 * main activity and finishes itself.
 */
public class DeepLinkMainActivity extends TitledMyChartActivity
{
    /**
     * Local user index read at creation; it is set again before redirecting, so the main activity
     * opens for that same index.
     */
    private int startLocalUserIndex;
    private boolean launchSucceeded = false;
    private static String launchedKey = "DeepLinkMainActivity_launched";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        startLocalUserIndex = Session.getLocalUserIndex();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The && short-circuits, so launchPendingDeepLink is only called when a link is pending;
        // any result other than LaunchSuccess takes the redirect branch.
        if (DeepLinkManager.isDeepLinkAvailable() &&
            DeepLinkManager.launchPendingDeepLink(this, true) ==
            DeepLinkManager.LaunchResult.LaunchSuccess)
        {
            launchSucceeded = true;
        }
        else
        {
            DeepLinkManager.reset();
            // Redirect to the main activity without the deep link
            PatientAccess access = Session.getCurrentPatientAccess();
            Session.setLocalUserIndex(this, this.startLocalUserIndex);
            // Example: a first resume launches a link and sets the flag; on a later resume with
            // nothing pending, the overlay type is NONE instead of USE_DEFAULT_LOGIC.
            this.startActivity(MyChartManager.getMainActivityIntentInternal(this, launchSucceeded ?
                    IHomePageComponentAPI.HomepageOverlayType.NONE :
                    IHomePageComponentAPI.HomepageOverlayType.USE_DEFAULT_LOGIC, access));
            this.finish();
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.wp_web_view;
    }

    @Override
    protected void displayData()
    {
    }

    @Override
    protected boolean isDataLoaded()
    {
        return false;
    }

    @Override
    protected boolean isLoadingData()
    {
        return false;
    }

    @Override
    protected void setupViews()
    {

    }

    @Override
    protected void loadData()
    {

    }

    @Override
    protected boolean restoreRetainedData(Object model)
    {
        return false;
    }

    @Override
    protected void saveState(Bundle outState) {
        outState.putBoolean(launchedKey,launchSucceeded);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        launchSucceeded = savedInstanceState.getBoolean(launchedKey);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    protected Object getRetainedData()
    {
        return null;
    }
}
