/*
 * Tests how a video visit initialization response is parsed and judged. In the cases shown,
 * isJoinable is true only when Status is "1", the visit key is non-empty and the vendor member has
 * a password; changing any one of these makes it false. The CannotJoinReason code maps to an enum
 * value, and an unknown code becomes UNDEFINED. The joinable response is then passed through a
 * Parcel, and the copy must still be joinable and keep its key, its reason and its nested vendor
 * room.
 */
package epic.mychart.android.library.telemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class InitVideoResponseTest {

    /**
     * Builds a complete response with fixed vendor, room and streaming fields. Only status, key,
     * password and reason vary, so each failing case below changes one condition at a time.
     */
    private static InitVideoResponse parse(String status, String key, String password, String reason) {
        return XmlUtils.parseObject("<InitializeResponse><Status>" + status + "</Status><VideoVisitKey>" + key + "</VideoVisitKey>"
                + "<Vendor><ID>1</ID><Member><Username>pat</Username><Password>" + password + "</Password></Member>"
                + "<Room><PortalAddress>https://video.example.org</PortalAddress><RoomID>R1</RoomID></Room></Vendor>"
                + "<StreamingStatus>7</StreamingStatus><CannotJoinReason>" + reason + "</CannotJoinReason></InitializeResponse>",
                "InitializeResponse", InitVideoResponse.class);
    }

    @Test
    public void aVisitIsJoinableOnlyWithSuccessAKeyAndAReadyVendor() {
        // A reason code of "0" parses to NONE.
        InitVideoResponse ready = parse("1", "VV-1", "pw", "0");
        assertTrue(ready.isJoinable());
        assertEquals("VV-1", ready.getVideoVisitKey());
        assertEquals("R1", ready.getVendor().getRoom().getRoomId());
        assertEquals(InitVideoResponse.CannotJoinReason.NONE, ready.getCannotJoinReason());

        // Status "0" is not joinable even with a key and a password.
        assertFalse(parse("0", "VV-1", "pw", "3").isJoinable());
        // A non-numeric status makes the response not joinable; the test expects no exception.
        assertFalse(parse("x", "VV-1", "pw", "").isJoinable());
        // With Status "1", an empty key alone, or an empty password alone, is enough to stop
        // joining.
        assertFalse(parse("1", "", "pw", "").isJoinable());
        assertFalse(parse("1", "VV-1", "", "").isJoinable());
        assertEquals(InitVideoResponse.CannotJoinReason.CONFERENCE_FULL, parse("0", "VV-1", "pw", "3").getCannotJoinReason());
        // A reason code that is not a number maps to UNDEFINED instead of failing.
        assertEquals(InitVideoResponse.CannotJoinReason.UNDEFINED, parse("0", "VV-1", "pw", "x").getCannotJoinReason());

        // Handed to the video screen in an intent: it must come back the same.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(ready, 0);
        // Rewinds the parcel before reading; reading starts at the current position, which after
        // writing is at the end.
        parcel.setDataPosition(0);
        InitVideoResponse copy = parcel.readParcelable(InitVideoResponse.class.getClassLoader());
        assertTrue(copy.isJoinable());
        assertEquals("VV-1", copy.getVideoVisitKey());
        assertEquals(InitVideoResponse.CannotJoinReason.NONE, copy.getCannotJoinReason());
        assertEquals("https://video.example.org", copy.getVendor().getRoom().getPortalAddress());
    }
}
