/*
 * Collects a URL, request and response processors, listeners, authorization, user agent, extra
 * headers and parameters through chained setters, then runs one call as a WebServiceTask that is
 * given this object as its IWebServiceTaskDescriptor. The descriptor methods supply the URL,
 * merged headers, body and query string, parse the response, and forward the result or failure to
 * the listeners. Setup must be finished before execute, because parameters are handed to the
 * request processor only then. Parsing also records community links and the hasDxrLink flag in
 * fields, which callers read afterwards.
 */
package com.brivitra.patientengagement.core.webservice;

import android.os.AsyncTask;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.processor.IWebRequestProcessor;
import com.brivitra.patientengagement.core.webservice.processor.IWebResponseProcessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A controller that handles web-service calls using a provided request and response processor
 *
 * @param <T> The type of object that this web-service will receive as a response
 */

public class WebService<T> implements IWebService<T>, IWebServiceTaskDescriptor<T> {

    private String url;
    private IWebRequestProcessor requestProcessor;
    private IWebResponseProcessor<T> responseProcessor;
    private OnWebServiceCompleteListener<T> completeListener;
    private OnWebServiceErrorListener errorListener;
    private String authorization;
    private String userAgent;
    private HashMap<String, String> headers;

    //region Community links
    private List<PEOrganizationInfo> communityLinks;
    /**
     * Response header whose first value lists community entries separated by linkSeparator.
     */
    private final String communityLinkStatusKey = "COMMUNITY_LINK_STATUS";
    /**
     * Link status that getCommunityLinks filters out.
     */
    private final int linkedStatusCode = 1;
    private final String linkSeparator = "~";
    private final String communityLinkHeaderName = "X-Epic-H2G-CommunityLinkHeader";
    // Set from the COMMUNITY_HAS_DXR_LINK response header
    private boolean hasDxrLink;
    //endregion

    private static ThreadPoolExecutor sharedExecutor = null;

    /**
     * When this parameter is true, the web-service call will be enqueued and executed via a shared executor.
     * When this parameter is false, calls will be executed sequentially via the default AsyncTask.execute method.
     *
     * Default is false.
     */
    private boolean useCustomExecutor;

    /**
     * Create a Web Service that executes via the default AsyncTask.execute method.
     */
    public WebService() {
        this(false);
    }

    /**
     * Create a Web Service.
     *
     * @param userCustomExec - when this value is TRUE, the call is executed via the shared executor instead of
     * the default AsyncTask.execute method.
     */
    public WebService(boolean userCustomExec) {
        // Both maps start empty, so addParameter and addHeader work right after construction.
        useCustomExecutor = userCustomExec;
        parameters = new HashMap<>();
        headers = new HashMap<>();
    }

    @Override
    public IWebService<T> setOnCompleteListener(OnWebServiceCompleteListener<T> onCompleteListener) {
        this.completeListener = onCompleteListener;
        return this;
    }

    @Override
    public IWebService<T> setOnErrorListener(OnWebServiceErrorListener onErrorListener) {
        this.errorListener = onErrorListener;
        return this;
    }




    /**
     * Listeners are optional. onSuccess and onError drop the outcome when no listener is set.
     */
    @Override
    public void onSuccess(T result) {
        if (completeListener != null) {
            completeListener.onWebServiceComplete(result);
        }
    }

    @Override
    public void onError(WebServiceFailedException exception) {
        if (errorListener != null) {
            errorListener.onWebServiceError(exception);
        }
    }

    /**
     * These three body methods dereference the request processor without a check, so one must be
     * set before the task runs.
     */
    @Override
    public long getContentLength() {
        return requestProcessor.getContentLength();
    }

    @Override
    public boolean isRequestBodyRequired() {
        return requestProcessor.hasBody();
    }

    @Override
    public void writeRequestBody(OutputStream outputStream) throws WebServiceFailedException {
        requestProcessor.writeBody(outputStream);
    }

    @Override
    public void execute() {
        // Parameters reach the request processor here, just before the task starts.
        applyParameters();
        // Each execute creates a fresh task. The custom path runs it on the shared pool from
        // getExecutor.
        WebServiceTask<T> task = new WebServiceTask<>();
        if (useCustomExecutor) {
            task.executeOnExecutor(getExecutor(), (IWebServiceTaskDescriptor<T>)this);
        } else {
            task.execute((IWebServiceTaskDescriptor<T>) this);
        }
    }

    private HashMap<String, Object> parameters;

    /**
     * Adding the same name again replaces the earlier value.
     */
    @Override
    public IWebService<T> addParameter(String name, Object value) {
        parameters.put(name, value);
        return this;
    }

    @Override
    public IWebService<T> addHeader(String name, String value) {
        // Null or empty names and null values are ignored, while an empty value is kept.
        if (!StringUtils.isNullOrEmpty(name) && value != null) {
            headers.put(name, value);
        }
        return this;
    }

    /**
     * Builds a fresh map on each call. Processor content types, authorization and user agent go in
     * first, then custom headers, which win on equal names: addHeader("Accept", "text/plain")
     * replaces the response processor's Accept. Keys are compared exactly, so "Content-Type" would
     * sit beside "Content-type".
     */
    @Override
    public HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        if (requestProcessor != null) {
            headers.put("Content-type", requestProcessor.getContentType());
        }
        if (responseProcessor != null) {
            headers.put("Accept", responseProcessor.getContentType());
        }
        if (this.authorization != null) {
            headers.put("Authorization", this.authorization);
        }
        if (this.userAgent != null) {
            headers.put("User-Agent", this.userAgent);
        }
        for (String key : this.headers.keySet()) {
            headers.put(key, this.headers.get(key));
        }

        return headers;
    }

    @Override
    public IWebService<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public IWebService<T> setRequestProcessor(IWebRequestProcessor requestProcessor) {
        this.requestProcessor = requestProcessor;
        return this;
    }

    /**
     * Without a request processor the collected parameters are silently not applied.
     */
    protected void applyParameters() {
        if (this.requestProcessor != null && this.parameters != null) {
            this.requestProcessor.setParams(this.parameters);
        }
    }

    @Override
    public IWebService<T> setResponseProcessor(IWebResponseProcessor<T> responseProcessor) {
        this.responseProcessor = responseProcessor;
        return this;
    }

    @Override
    public IWebService<T> setAuthorization(String authorization) {
        this.authorization = authorization;
        return this;
    }

    /**
     * Rebuilds communityLinks on every response, so it never keeps entries from an earlier call.
     * Community headers are read only when the current organization supports the checked feature;
     * otherwise the list stays empty and hasDxrLink keeps its previous value. Example: a first
     * status value of "A~B" becomes two PEOrganizationInfo entries built from "A" and "B". The
     * response processor then parses the body regardless of the headers, so it must be set.
     */
    @Override
    public T parseResponse(InputStream inputStream, Map<String, List<String>> headers) throws WebServiceFailedException {

        communityLinks = new ArrayList<>();
        OrganizationContext organizationContext = ContextProvider.getInstance().getOrganizationContext();
        IPEOrganization organization = null;
        if (organizationContext != null) {
            organization = organizationContext.getOrganization();
        }

        if (organization != null && organization.supportsFeature(SupportedFeature.HAPPY_TOGETHER)) {
            List<String> communityLinkStatusList = headers.get(communityLinkStatusKey);
            if (communityLinkStatusList != null && communityLinkStatusList.size() > 0) {
                String communityLinks = communityLinkStatusList.get(0);
                String[] links = communityLinks.split(linkSeparator);
                for (String link : links) {
                    // Skip the header name entry itself
                    if (!link.equals(communityLinkHeaderName)) {
                        PEOrganizationInfo org = new PEOrganizationInfo(link);
                        this.communityLinks.add(org);
                    }
                }
            }

            List<String> DXRLinkList = headers.get("COMMUNITY_HAS_DXR_LINK");
            // This local shadows the field. Only the first header value counts, and it must equal
            // "true" ignoring case, so a missing header resets the flag to false when the feature
            // is on.
            boolean hasDxrLink = false;
            if (DXRLinkList != null && DXRLinkList.size() > 0) {
                if (!StringUtils.isNullOrEmpty(DXRLinkList.get(0)) && DXRLinkList.get(0).equalsIgnoreCase("true")) {
                    hasDxrLink = true;
                }
            }

            setHasDxrLink(hasDxrLink);
        }
        return responseProcessor.process(inputStream, headers);
    }

    /**
     * Returns a new list of the entries whose status differs from linkedStatusCode. It relies on
     * communityLinks having been set by parseResponse.
     */
    public List<PEOrganizationInfo> getCommunityLinks() {
        List<PEOrganizationInfo> linkedCommunities = new ArrayList<>();
        for (PEOrganizationInfo org : this.communityLinks ) {
            if ( org.getLinkStatus() != linkedStatusCode ) {
                linkedCommunities.add(org);
            }
        }
        return linkedCommunities;
    }

    private void setHasDxrLink(boolean hasDxrLink) {
        this.hasDxrLink = hasDxrLink;
    }

    public boolean isHasDxrLink() {
        return this.hasDxrLink;
    }

    @Override
    public IWebService<T> setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    @Override
    public String getRequestMethod() {
        // Not the HTTP method: WebServiceTask.buildUrl puts this encoded query string in the URL.
        return this.requestProcessor.getQueryString();
    }

    /**
     * Created lazily on first use with the core size, maximum size and keep-alive of AsyncTask's
     * pool, but with its own unbounded queue. Every WebService built with the custom flag shares
     * these threads, and extra calls wait in the queue instead of being rejected.
     */
    private static Executor getExecutor() {
        if (sharedExecutor == null) {
            ThreadPoolExecutor asyncTaskExecutor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;

            int corePoolSize = asyncTaskExecutor.getCorePoolSize();
            int maximumPoolSize = asyncTaskExecutor.getMaximumPoolSize();
            long keepAliveTime = asyncTaskExecutor.getKeepAliveTime(TimeUnit.MILLISECONDS);
            LinkedBlockingQueue<Runnable> linkedBlockingQueue = new LinkedBlockingQueue<>();
            sharedExecutor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MILLISECONDS, linkedBlockingQueue);
        }

        return sharedExecutor;
    }
}
