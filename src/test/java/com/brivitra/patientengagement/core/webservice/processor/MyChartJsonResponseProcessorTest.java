/*
 * Runs the JSON response processor over a fixed answer body while signed in against a local portal
 * server, first with no headers and then with a renewed authenticator header, and checks the
 * user's token after each call. Each check idles the main looper first, since the token update may
 * arrive as posted work rather than inside process itself.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivitra.patientengagement.authentication.enums.TwoFactorLoginResult;
import com.brivitra.patientengagement.authentication.models.ValidateCodeResponse;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.annotation.TokenType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import epic.mychart.android.library.utilities.CorePortal;
import epic.mychart.android.library.utilities.Session;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MyChartJsonResponseProcessorTest {

    /**
     * Every call parses the same one-field body, so only the header map differs between calls, and
     * the header map is what decides whether the token changes.
     */
    private static ValidateCodeResponse process(UserContext user, Map<String, List<String>> headers) throws Throwable {
        return new MyChartJsonResponseProcessor<>(ValidateCodeResponse.class, user).process(
                new ByteArrayInputStream("{\"ValidateCodeStatus\":\"1\"}".getBytes(StandardCharsets.UTF_8)), headers);
    }

    @Test
    public void aRenewedTokenInTheAnswerReplacesTheUsersToken() throws Throwable {
        try (PortalServer portal = PortalServer.start()) {
            CorePortal.signIn(portal, null);
            UserContext user = Session.getUserContext();
            // The stored token embeds the ticket between colons, so the checks look for the ticket
            // inside the token rather than comparing whole strings.
            assertTrue(user.getUser().getToken(TokenType.MyChart).contains(":TICKET1:"));

            assertEquals(TwoFactorLoginResult.Success, process(user, Collections.emptyMap()).getValidateCodeStatus());
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("no token in the answer keeps the old one", user.getUser().getToken(TokenType.MyChart).contains(":TICKET1:"));

            // A single-value header list carries the new ticket. After idling, the stored token
            // must embed it in place of the first ticket.
            process(user, Collections.singletonMap("X-Epic-Authenticator", Collections.singletonList("TICKET2")));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(user.getUser().getToken(TokenType.MyChart), user.getUser().getToken(TokenType.MyChart).contains(":TICKET2:"));
        }
    }
}
