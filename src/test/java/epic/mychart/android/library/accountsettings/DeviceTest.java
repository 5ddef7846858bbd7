/*
 * Parses a three-device XML list and checks how AppID, Status, PnStatus, Name, Model and an empty
 * last-login field map onto Device values. It also checks that Device equality follows the ID.
 */
package epic.mychart.android.library.accountsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void devicesFromThePortalAreReadWithTheirAppStatusAndName() {
        List<Device> devices = XmlUtils.parseListFromString("<ArrayOfDevice>"
                + "<Device><AppID>2</AppID><ID>abc-1</ID><Name>Phone</Name><Model></Model><Status>1</Status><PnStatus>1</PnStatus>"
                + "<LastLoginInstantUTC></LastLoginInstantUTC></Device>"
                + "<Device><AppID></AppID><ID>X2</ID><Model>Pixel</Model><Status></Status><PnStatus></PnStatus></Device>"
                + "<Device><AppID>OtherApp</AppID><ID>X3</ID><Status>9</Status></Device>"
                + "</ArrayOfDevice>", "Device", Device.class).getObjects();
        assertEquals(3, devices.size());
        Device phone = devices.get(0);
        // An AppID of 2 is turned into a fixed app-id string instead of being kept as written.
        assertEquals("EpicMyChart-Android", phone.getAppId());
        // Status 1 maps to PASSWORD_CHANGE and PnStatus 1 to ON.
        assertEquals(Device.DeviceStatus.PASSWORD_CHANGE, phone.getStatus());
        assertEquals(Device.PnStatus.ON, phone.getPnStatus());
        assertEquals("Phone", phone.getDisplayName());
        // An empty LastLoginInstantUTC gives null.
        assertNull(phone.getLastLoginTime());

        Device pixel = devices.get(1);
        // An empty AppID falls back to the value getAppId returns.
        assertEquals(MyChartManager.getAppId(), pixel.getAppId());
        // An empty Status maps to UNKNOWN, as does the 9 below, and an empty PnStatus reads as
        // OFF.
        assertEquals(Device.DeviceStatus.UNKNOWN, pixel.getStatus());
        assertEquals(Device.PnStatus.OFF, pixel.getPnStatus());
        // With no Name element, the display name comes from the Model.
        assertEquals("Pixel", pixel.getDisplayName());

        assertEquals("OtherApp", devices.get(2).getAppId());
        assertEquals(Device.DeviceStatus.UNKNOWN, devices.get(2).getStatus());
        // Equality holds despite a differently cased ID and different other constructor values, so
        // it compares the ID without regard to case.
        assertTrue(phone.equals(new Device("ABC-1", "Else", "Other")));
    }
}
