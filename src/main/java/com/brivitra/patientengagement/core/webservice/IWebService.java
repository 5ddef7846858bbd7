package com.brivitra.patientengagement.core.webservice;

import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

/**
 * A controller for web-service calls.<p/>
 * After setting up the WebService, call {@link #execute()}
 */
public interface IWebService<T> {
    /**
     * @param onCompleteListener The listener to use when the service has successfully completed.
     * @return This WebService
     */
    IWebService<T> setOnCompleteListener(OnWebServiceCompleteListener<T> onCompleteListener);

    /**
     * @param onErrorListener The listener to use when an error has occurred.
     * @return This WebService
     */
    IWebService<T> setOnErrorListener(OnWebServiceErrorListener onErrorListener);

    /**
     * @param url The url this web-service call will connect to.
     * @return This WebService
     */
    IWebService<T> setUrl(String url);

    /**
     * @param requestProcessor The request processor that will format this web-service call's request body.
     * @return This WebService
     */
    IWebService<T> setRequestProcessor(IWebRequestProcessor requestProcessor);

    /**
     * @param responseProcessor The response processor that will format this web-service call's response body.
     * @return This WebService
     */
    IWebService<T> setResponseProcessor(IWebResponseProcessor<T> responseProcessor);

    /**
     * @param authorization The authorization header for this web-service call. e.g.: "Bearer {access_token}"
     * @return This WebService
     */
    IWebService<T> setAuthorization(String authorization);

    /**
     * Add a custom user agent header for this web-service call.
     * @param userAgent The user agent header value
     * @return This WebService
     */
    IWebService<T> setUserAgent(String userAgent);

    /**
     * Add a header for this web-service call.
     * @param name The header name
     * @param value The header value
     * @return This WebService
     */
    IWebService<T> addHeader(String name, String value);

    /**
     * Add the value to the parameters to this request by the name given.
     * The value of the query parameter depends on the request processor set.
     * @param name The name of the parameter.
     * @param value The parameter's value.
     * @return This WebService
     */
    IWebService<T> addParameter(String name, Object value);

    /**
     * Execute this web-service call.
     */
    void execute();
}
