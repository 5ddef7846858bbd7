/*
 * Signs in, publishes a device list holding one device, opens the account settings screen and
 * checks that the device is shown with its name. Rows are found by a tag equal to the device ID,
 * and the wait ends once any row title view exists.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.CorePortal;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest {

    @Test
    public void accountSettingsListsTheOtherDevicesSignedIn() throws Exception {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            // The list is published after sign-in but before the activity is built, so it is in
            // place when the screen requests it.
            portal.publish("rest_2015/auth/device/list", "text/xml", "<ArrayOfDevice>"
                    + "<Device><ID>OTHER-1</ID><Name>Kitchen Tablet</Name><AppID>EpicMyChart-Android</AppID><Status>1</Status></Device>"
                    + "</ArrayOfDevice>");
            AccountSettingsActivity activity = Robolectric.buildActivity(AccountSettingsActivity.class,
                    AccountSettingsActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication())).setup().get();
            CorePortal.idleUntil(() -> activity.findViewById(R.id.wp_MyDeviceRowTitle) != null);
            View row = activity.getWindow().getDecorView().findViewWithTag("OTHER-1");
            // The failure message includes every logged request, showing whether the device list
            // was fetched at all.
            assertNotNull("the other device is not listed; requests: " + portal.getRequests(), row);
            // The row title must equal the device's Name field.
            assertEquals("Kitchen Tablet", ((TextView) row.findViewById(R.id.wp_MyDeviceRowTitle)).getText().toString());
        }
    }
}
