/*
 * Checks that CampaignDetailActivity, started from createIntent with a null campaign, gets through
 * setup without finishing itself.
 */
package epic.mychart.android.library.campaigns;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CampaignDetailActivityTest {

    @Test
    public void theInfoScreenOpenedWithoutACampaignShowsInsteadOfCrashing() {
        CampaignDetailActivity activity = Robolectric.buildActivity(CampaignDetailActivity.class,
                CampaignDetailActivity.createIntent(RuntimeEnvironment.getApplication(), null)).setup().get();

        // isFinishing staying false shows the screen stayed open after setup.
        assertFalse(activity.isFinishing());
    }
}
