/*
 * Parses single WebServer entries from phone-book XML through XmlUtils and checks how fields are
 * read and which defaults apply when elements or options are absent. It also checks how the custom
 * browser sign-in URL changes once setSamlLogin is called with the organization's id.
 */
package epic.mychart.android.library.prelogin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.XmlUtils;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    /**
     * Wraps the given elements in a one-entry list document and returns the only parsed object.
     */
    private static WebServer parse(String inner) {
        return XmlUtils.parseListFromString("<ArrayOfWebServer><WebServer>" + inner + "</WebServer></ArrayOfWebServer>",
                "WebServer", WebServer.class).getObjects().get(0);
    }

    @Test
    public void readsAnOrganizationFromThePhoneBookWithItsDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        // The locations value has spaces around its entries and the hosts value has a blank piece;
        // the checks below show both being cleaned up.
        WebServer server = parse("<OrgID>ORG1</OrgID><name>North Clinic</name><url>https://north.example/</url>"
                + "<locations> Wisconsin ,Illinois</locations><loginIDlabel>Member ID</loginIDlabel><WebsiteName>north</WebsiteName>"
                + "<ArrayOfOptions><Option><key>ANDROIDALLOWEDHOSTS</key><value>a.example, ,b.example </value></Option>"
                + "<Option><key>SIGNUPURL</key><value>https://north.example/signup</value></Option></ArrayOfOptions>");
        assertEquals("ORG1", server.getOrgId());
        assertEquals("North Clinic", server.getOrgName());
        assertEquals("https://north.example/", server.getUrl());
        assertEquals("north", server.getWebsiteName());
        // " Wisconsin ,Illinois" splits on the comma and each piece is trimmed, giving two
        // entries.
        assertArrayEquals(new String[]{"Wisconsin", "Illinois"}, server.getLocationArray());
        assertEquals("Member ID", server.getUsernameLabel(context));
        // No password label is given, so the label comes from the app's string resource.
        assertEquals(context.getString(R.string.wp_login_password), server.getPasswordLabel(context));
        // No country element is given, so the country reads as US.
        assertEquals("US", server.getCountry());
        // "a.example, ,b.example " yields two hosts: the blank middle piece is dropped and the
        // trailing space trimmed. The copy into an ArrayList lets the check compare against a
        // List.
        assertEquals(Arrays.asList("a.example", "b.example"), new ArrayList<>(server.getAllowedHosts()));
        assertEquals("https://north.example/signup", server.getSignupUrl());
        // Without a recovery option the URL is an empty string, not null.
        assertEquals("", server.getPasswordRecoveryUrl());

        // An organization without places or options has none.
        WebServer bare = parse("<OrgID>ORG2</OrgID><country>CA</country>");
        // Missing locations give null here, while missing options give an empty hosts collection
        // below.
        assertNull(bare.getLocationArray());
        assertEquals("CA", bare.getCountry());
        assertTrue(bare.getAllowedHosts().isEmpty());
    }

    @Test
    public void aBrowserSignInPageGetsTheDevicesSecondarySignInChoices() {
        Context context = RuntimeEnvironment.getApplication();
        // &amp; is XML escaping; the parsed value holds a plain &.
        WebServer server = parse("<OrgID>SAML1</OrgID><ArrayOfOptions><Option><key>ANDROIDCUSTOMLOGIN</key>"
                + "<value>https://idp.example/login?app=1&amp;PASSCODE=1</value></Option></ArrayOfOptions>");
        // Until the organization signs in through the browser, the page is used as given.
        assertEquals("https://idp.example/login?app=1&PASSCODE=1", server.getCustomLoginUrl(context));

        // After this call the URL loses its PASSCODE=1 parameter and gains passcode and touchid
        // flags; the comparison is exact, so parameter order matters.
        WebServer.setSamlLogin("SAML1");
        // This device has no passcode or fingerprint set up for it, so both are off.
        assertEquals("https://idp.example/login?app=1&passcode=0&touchid=0", server.getCustomLoginUrl(context));
    }
}
