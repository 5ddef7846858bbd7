package com.brivitra.patientengagement.core.utilities;

import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.core.webservice.annotation.Context;
import com.brivitra.patientengagement.core.webservice.annotation.Parameter;
import com.brivitra.patientengagement.core.webservice.annotation.WebRequest;

import java.util.List;

/**
 * Request contract for submitting audit log entries. GeneratedAuditWebServiceAPI supplies the
 * implementation that AuditUtil uses.
 */
interface IAuditWebServiceAPI {

    /**
     * Constructs a web request that records audit log entries for the user.
     * @param context The user and organization context.
     * @param entries The entries to record.
     * @return IWebService with no response body.
     */
    @WebRequest
    IWebService<Void> submitAuditLogEntries(@Context UserContext context, @Parameter List<AuditUtil.E1MAuditLogEntry> entries);
}
