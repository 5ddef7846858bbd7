/*
 * Package-private contract for a web-service task. It supplies the URL, headers, getRequestMethod
 * value and optional body with its length, parses the response stream together with its headers,
 * and receives the result or failure. WebService implements it.
 */
package com.brivitra.patientengagement.core.webservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

interface IWebServiceTaskDescriptor<T> {
    String getUrl();

    void onSuccess(T result);

    void onError(WebServiceFailedException exception);

    T parseResponse(InputStream inputStream, Map<String, List<String>> headers) throws WebServiceFailedException;

    void writeRequestBody(OutputStream outputStream) throws WebServiceFailedException;

    HashMap<String, String> getHeaders();

    String getRequestMethod();

    boolean isRequestBodyRequired();

    long getContentLength();
}
