package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.annotation.RequestFormat;
import com.brivitra.patientengagement.core.webservice.annotation.ResponseFormat;
import com.brivitra.patientengagement.core.webservice.processor.BedsideJsonResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.GetRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;
import com.brivitra.patientengagement.core.webservice.processor.JsonRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.MyChartJsonResponseProcessor;

/**
 * Creates the request and response processors that the generated web-service classes set on their
 * {@link WebService}s.
 */
public class WebProcessorProvider {

    private WebProcessorProvider() {
    }

    /**
     * @param format The format the request sends its parameters in.
     * @return A new request processor for the format.
     */
    public static IWebRequestProcessor getRequestProcessor(RequestFormat format) {
        // A null format throws NullPointerException at the switch.
        switch (format) {
            case Get:
                return new GetRequestProcessor();
            case JSON:
            // Every format other than Get, including any added later, gets a JSON processor.
            default:
                return new JsonRequestProcessor();
        }
    }

    /**
     * @param format The format the response is read in.
     * @param responseClass The class the response body is parsed into.
     * @param context The session context the request is made in. The response is parsed for the
     *                context's user, which lets an updated token in the response be stored for that user.
     * @return A new response processor for the format.
     */
    public static <T> IWebResponseProcessor<T> getResponseProcessor(ResponseFormat format, Class<T> responseClass, OrganizationContext context) {
        switch (format) {
            case JSON:
            default:
                // Other organization contexts get a processor without a user, so an updated token
                // in their responses is not stored for anyone.
                if (context instanceof UserContext) {
                    return new MyChartJsonResponseProcessor<>(responseClass, (UserContext) context);
                }
                return new MyChartJsonResponseProcessor<>(responseClass);
        }
    }

    /**
     * For a request made for an encounter: responses to bedside requests come in the bedside envelope.
     * A patient-wide request made while in an encounter is declared with its patient context and so
     * takes the method above.
     */
    public static <T> IWebResponseProcessor<T> getResponseProcessor(ResponseFormat format, Class<T> responseClass, EncounterContext context) {
        // Overloads are chosen from the declared type at compile time, so a BedsideContext passed
        // as an OrganizationContext never reaches this method. The cast is required: without it
        // the call would pick this overload again and recurse. The bedside processor does not look
        // at the format.
        return context instanceof BedsideContext ? new BedsideJsonResponseProcessor<>(responseClass) : getResponseProcessor(format, responseClass, (OrganizationContext) context);
    }
}
