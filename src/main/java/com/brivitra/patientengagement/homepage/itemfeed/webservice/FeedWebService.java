/*
 * Declares the four feed calls, each returning an IWebService typed by its response model. The
 * annotations mark which argument supplies the session context, which is sent as the request body
 * and which is placed in the path. FeedWebServiceProvider builds each request by hand.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.QueryStringParameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

public interface FeedWebService {
    @WebRequest
    IWebService<MixedFeedResponse> getMixedItemFeed(@Context UserContext userContext, @Parameter MixedFeedRequest mixedFeedRequest);

    @WebRequest
    IWebService<ActionResponse> getHomepageAction(@Context UserContext context, @QueryStringParameter String queryStringParameter);

    /**
     * Takes a PatientContext instead of a UserContext, which lets the implementation prefer the
     * patient's own server URL.
     */
    @WebRequest
    IWebService<FastPassActionResponse> getFastPassAction(@Context PatientContext patientContext, @QueryStringParameter String queryStringParameter);

    /**
     * The audit call posts TopicAuditInfo and reads its reply into PlaceholderModel.
     */
    @WebRequest
    IWebService<PlaceholderModel> postAuditFeedItemAction(@Context UserContext userContext, @Parameter TopicAuditInfo auditInfo);
}
