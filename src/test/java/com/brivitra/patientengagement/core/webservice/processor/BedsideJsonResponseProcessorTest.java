/*
 * Feeds JSON bodies to BedsideJsonResponseProcessor. It checks that the processor returns the
 * object under "Response", and that it fails when the envelope carries an error message or cannot
 * be parsed. process wraps a body in a stream with no headers. failureOf returns the failure
 * message, or fails the test when there is none.
 */
package com.brivitra.patientengagement.core.webservice.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.brivitra.patientengagement.authentication.enums.TwoFactorLoginResult;
import com.brivitra.patientengagement.authentication.models.ValidateCodeResponse;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BedsideJsonResponseProcessorTest {

    private static ValidateCodeResponse process(String body) throws WebServiceFailedException {
        return new BedsideJsonResponseProcessor<>(ValidateCodeResponse.class)
                .process(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), Collections.emptyMap());
    }

    private static String failureOf(String body) {
        try {
            process(body);
        } catch (WebServiceFailedException e) {
            return e.getMessage();
        }
        fail("no failure for " + body);
        // Never reached, since fail throws, but the compiler still needs a return.
        return null;
    }

    @Test
    public void readsTheResponseOutOfTheEnvelope() throws Throwable {
        // Other envelope fields, nested arrays and objects included, are skipped, and a null
        // ErrorMessage is not a failure.
        assertEquals(TwoFactorLoginResult.Success, process("{\"StackTrace\":\"\",\"Extra\":[1,{\"a\":2}],"
                + "\"Response\":{\"ValidateCodeStatus\":\"1\"},\"PatientFriendlyMessage\":\"ok\",\"ErrorMessage\":null}").getValidateCodeStatus());
        // A null Response gives a null result, not an error.
        assertNull(process("{\"Response\":null}"));
    }

    @Test
    public void serverErrorsAndBrokenEnvelopesFail() {
        // A non-null ErrorMessage fails the call even beside a valid Response, whether it comes
        // before or after Response in the object.
        assertEquals("WebServerError: Encounter not found",
                failureOf("{\"Response\":{\"ValidateCodeStatus\":\"1\"},\"ErrorMessage\":\"Encounter not found\"}"));
        assertEquals("WebServerError: Encounter not found",
                failureOf("{\"ErrorMessage\":\"Encounter not found\",\"Response\":{\"ValidateCodeStatus\":\"1\"}}"));
        // The missing closing brace leaves the envelope unreadable.
        assertEquals("ResponseParsingError", failureOf("{\"Response\":{\"ValidateCodeStatus\":\"1\"}"));
    }
}
