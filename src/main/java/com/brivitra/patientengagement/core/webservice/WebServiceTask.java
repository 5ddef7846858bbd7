/*
 * Performs one HTTP request described by a descriptor on a background thread and hands the outcome
 * to that descriptor's success or error callback on the UI thread. doInBackground delegates to
 * runRequest, which picks timeouts from the URL and calls requestUrl. requestUrl builds the URL,
 * adds headers, writes an optional body, connects, and maps the status code to a
 * WebServiceResponse holding either a parsed result or a WebServiceFailedException. Plain-HTTP
 * redirects are followed by calling requestUrl again with the Location target. onPostExecute
 * passes the response to deliverResponse, which chooses the callback by whether a result is
 * present.
 */
package com.brivitra.patientengagement.core.webservice;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * This class makes the requested web service call and returns the deserialized response as well
 * as error information that occurred during the processing of the request.
 */
class WebServiceTask<T> extends AsyncTask<IWebServiceTaskDescriptor<T>, Void, WebServiceTask.WebServiceResponse<T>> {
    /**
     * AsyncTask accepts any number of descriptors here, but runRequest serves only a single one.
     */
    @Override
    protected WebServiceResponse<T> doInBackground(IWebServiceTaskDescriptor<T>... params) {
        return runRequest(params);
    }

    /**
     * Runs on the UI thread, so descriptor callbacks reached through deliverResponse may touch UI
     * state.
     */
    @Override
    protected void onPostExecute(WebServiceResponse<T> tWebServiceResponse) {
        deliverResponse(tWebServiceResponse);
    }

    /**
     * Runs the web service request and creates a response that contains the result or error. This command must be
     * performed outside of the UI thread
     *
     * @param params One set of parameters indicating how to run the request
     * @return The result or failure information from making the request. This will be null if the number of
     * parameters is not exactly one.
     */
    @SafeVarargs
    protected final WebServiceResponse<T> runRequest(IWebServiceTaskDescriptor<T>... params) {
        // Zero or several descriptors are rejected with a log line and a null response instead of
        // a request.
        if (params.length != 1) {
            Log.e("WebServiceTask", "Invalid number of parameters passed, must be 1.");
            return null;
        }
        IWebServiceTaskDescriptor<T> descriptor = params[0];

        //Longer timeouts for document downloads and the mixed item feed.
        if (descriptor.getUrl().endsWith("Document/getDocument")) {
            return requestWithTimeouts(descriptor, 600000, 600000);
        } else if (descriptor.getUrl().contains("homepage/getmixeditemfeed")) {
            return requestWithTimeouts(descriptor, 300000, 300000);
        } else {
            return requestWithTimeouts(descriptor, 15000, 15000);
        }
    }

    private WebServiceResponse<T> requestWithTimeouts(IWebServiceTaskDescriptor<T> descriptor, int connTimeout, int readTimeout) {
        return requestUrl(descriptor, null, connTimeout, readTimeout);
    }

    /**
     * A null url means the descriptor's own URL is used; redirect calls pass the resolved Location
     * target instead. Each call opens and disconnects its own connection and reuses the same
     * timeouts.
     */
    private WebServiceResponse<T> requestUrl(IWebServiceTaskDescriptor<T> descriptor, String url, int connTimeout,
                                             int readTimeout) {
        HttpURLConnection connection = null;
        try {
            URL u = new URL(url != null ? buildUrl(url, descriptor) : buildUrl(descriptor.getUrl(), descriptor));

            connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(connTimeout);
            connection.setReadTimeout(readTimeout);
            // Headers and body must be set before connect and getResponseCode, because
            // HttpURLConnection no longer accepts request properties once connected.
            addRequestHeaders(connection, descriptor);
            writeRequestBody(connection, descriptor);

            connection.connect();
            int responseCode = connection.getResponseCode();

            WebServiceResponse<T> response;
            switch (responseCode) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307: // Temporary Redirect
                case 308: // Permanent Redirect
                    if (connection instanceof HttpsURLConnection) {
                        response = new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, "Bad redirect"));
                    } else {
                        String locHeader = connection.getHeaderField("Location");
                        String locUrl = new URL(u, locHeader).toExternalForm();
                        response = requestUrl(descriptor, locUrl, connTimeout, readTimeout);
                    }
                    break;
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_ACCEPTED:
                    response = parseResponse(connection, descriptor);
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    response = new WebServiceResponse<>(descriptor,
                            new WebServiceFailedException(WebServiceExceptionType.WebClientBadRequestError));
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    response = new WebServiceResponse<>(descriptor,
                            new WebServiceFailedException(WebServiceExceptionType.WebClientUnauthorizedError));
                    break;
                default:
                    // Unlisted codes are grouped by range: 403 or 404 lie between 401 and 500 and
                    // become connection errors, and 503 becomes a server error. A code such as 204
                    // matches no range and ends as an unknown error.
                    if (responseCode > HttpURLConnection.HTTP_UNAUTHORIZED && responseCode < 500) {
                        response = new WebServiceResponse<>(descriptor,
                                new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError));
                    } else if (responseCode >= 500 && responseCode < 600) {
                        response = new WebServiceResponse<>(descriptor,
                                new WebServiceFailedException(WebServiceExceptionType.WebServerError));
                    } else {
                        response = new WebServiceResponse<>(descriptor,
                                new WebServiceFailedException(WebServiceExceptionType.WebUnknownError));
                    }

                    break;
            }

            return response;
        } catch (WebServiceFailedException e) {
            return new WebServiceResponse<>(descriptor, e);
        } catch (SSLException e) {
            return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebSecurityError, e));
        } catch (RuntimeException | MalformedURLException | VirtualMachineError e) {
            return new WebServiceResponse<>(descriptor, new WebServiceFailedException(WebServiceExceptionType.WebClientError, e));
        } catch (IOException e) {
            return new WebServiceResponse<>(descriptor,
                    new WebServiceFailedException(WebServiceExceptionType.WebClientConnectionError, e));
        } finally {
            // Runs even after a redirect's recursive call has returned; that inner call has
            // already disconnected its own connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void writeRequestBody(HttpURLConnection connection, IWebServiceTaskDescriptor<T> descriptor) throws IOException, WebServiceFailedException {
        // setDoOutput must precede getOutputStream. In fixed-length streaming mode the bytes the
        // descriptor writes must match getContentLength exactly, or HttpURLConnection fails the
        // request with an IOException.
        if (descriptor.isRequestBodyRequired()) {
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(descriptor.getContentLength());
            descriptor.writeRequestBody(connection.getOutputStream());
        }
    }

    /**
     * Builds the url from the base path and the descriptor's encoded query
     */
    private String buildUrl(String base, IWebServiceTaskDescriptor<T> descriptor) {
        // base is treated as an already-encoded path and the descriptor's getRequestMethod value
        // as an already-encoded query, so nothing is escaped here. With no scheme or authority
        // set, the string is base followed by "?" and that query when one is given.
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(base);
        builder.encodedQuery(descriptor.getRequestMethod());

        return builder.build().toString();
    }

    /**
     * This call will deliver the response to the side where it's used.
     *
     * @param response the response from running the task.
     */
    protected void deliverResponse(WebServiceResponse<T> response) {
        // A non-null result is the only sign of success; otherwise the stored exception goes to
        // onError, even when it is null.
        IWebServiceTaskDescriptor<T> descriptor = response.getDescriptor();
        T result = response.getResult();
        if (result != null) {
            descriptor.onSuccess(result);
        } else {
            descriptor.onError(response.getException());
        }
    }

    private WebServiceResponse<T> parseResponse(HttpURLConnection connection, IWebServiceTaskDescriptor<T> descriptor)
            throws IOException, WebServiceFailedException {
        // Called only for 200, 201 and 202 responses. A null from the descriptor's parser is
        // turned into a ResponseParsingError, so a null result never counts as success.
        T result = descriptor.parseResponse(connection.getInputStream(), connection.getHeaderFields());
        if (result == null) {
            return new WebServiceResponse<>(descriptor,
                    new WebServiceFailedException(WebServiceExceptionType.ResponseParsingError));
        } else {
            return new WebServiceResponse<>(descriptor, result);
        }
    }

    private void addRequestHeaders(HttpURLConnection connection, IWebServiceTaskDescriptor<T> descriptor) {
        //every request includes these headers
        //track where requests come from
        connection.addRequestProperty("X-Requested-With", "Android");
        connection.addRequestProperty("X-Epic-Copyright", "The contents of this message are copyrighted and confidential. Any use or reproduction of this message other than with Contoso's HealthPortal is strictly prohibited");

        // Headers supplied by the descriptor
        HashMap<String, String> headers = descriptor.getHeaders();
        if(headers != null){
            for(String key : headers.keySet()){
                connection.addRequestProperty(key, headers.get(key));
            }
        }
    }

    /**
     * A set of information providing the result or error resulting from a web service request.
     */
    static class WebServiceResponse<T> {
        /**
         * Each constructor sets only one of exception or result, leaving the other null;
         * deliverResponse relies on that to choose a callback.
         */
        private IWebServiceTaskDescriptor<T> descriptor;
        private WebServiceFailedException exception;
        private T result;

        WebServiceResponse(IWebServiceTaskDescriptor<T> descriptor, WebServiceFailedException exception) {
            this.descriptor = descriptor;
            this.exception = exception;
        }

        WebServiceResponse(IWebServiceTaskDescriptor<T> descriptor, T result) {
            this.descriptor = descriptor;
            this.result = result;
        }

        T getResult() {
            return result;
        }

        IWebServiceTaskDescriptor<T> getDescriptor() {
            return descriptor;
        }

        public WebServiceFailedException getException() {
            return exception;
        }
    }
}
