/*
 * Builds audit log entries tagged with an event descriptor and the current user and patient, and
 * sends them to the audit web service. createEntry fills an entry from the application component's
 * user and patient contexts, and callers then attach name/value mnemonics. submit or submitAll
 * stamps each entry with the current time and posts the whole list in one web service call. The
 * JSON keys come from the SerializedName annotations on the entry and mnemonic fields.
 */
package com.brivitra.patientengagement.core.utilities;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.IPEPatientIndex;
import com.brivitra.patientengagement.core.session.IPEUser;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebService;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AuditUtil {
    public static class E1MAuditLogEntry {
        @SerializedName("WprId")
        private String wprId;
        @SerializedName("PatientIndex")
        private String patientIndex;
        @SerializedName("DefinitionDescriptor")
        private String definitionDescriptor;
        @SerializedName("ActionDateTime")
        private Date actionDateTime;
        @SerializedName("IsSystemLevelEvent")
        private boolean isSystemLevelEvent;
        @SerializedName("Mnemonics")
        private List<Mnemonic> mnemonics;

        /**
         * Private, yet the enclosing AuditUtil.submitAll can call it; the time is set at
         * submission, not at creation, so it stays null until then.
         */
        private void setActionDateTime(Date actionDateTime) {
            this.actionDateTime = actionDateTime;
        }

        /**
         * Mnemonics keep their insertion order, and a repeated name is stored as a separate pair.
         */
        public void addMnemonic(String name, String value) {
            mnemonics.add(new Mnemonic(name, value));
        }

        /**
         * When no application component is found, the user and patient fields stay null, but the
         * mnemonic list and the descriptor are still set, so addMnemonic keeps working.
         */
        private E1MAuditLogEntry(E1MEntryType type) {
            IApplicationComponentAPI applicationComponentAPI = (IApplicationComponentAPI) ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
            if (applicationComponentAPI != null) {
                UserContext userContext = applicationComponentAPI.getUserContext();
                PatientContext patientContext = applicationComponentAPI.getPatientContext();

                IPEUser user = null;
                IPEPatient patient = null;

                if (userContext != null) {
                    user = userContext.getUser();
                }
                if (patientContext != null) {
                    patient = patientContext.getPatient();
                }

                this.wprId = user != null ? user.getPersonId() : null;
                this.patientIndex = null;
                // Only patients implementing IPEPatientIndex carry an index; an index of 42
                // becomes the string "42", and any other patient leaves patientIndex null.
                if (patient instanceof IPEPatientIndex) {
                    this.patientIndex = Integer.toString(((IPEPatientIndex) patient).getIndex());
                }
                this.isSystemLevelEvent = false;
                this.actionDateTime = null;
            }
            this.mnemonics = new ArrayList<>();
            this.definitionDescriptor = type._descriptor;
        }
    }

    /**
     * Each constant carries the descriptor string that is copied into an entry's
     * definitionDescriptor.
     */
    public enum E1MEntryType {
        DOCUMENT_DETAILS_DOWNLOADED("WPAUD_DOC_GETDOC_DOWNLOAD"),
        DOCUMENT_DETAILS_VIEWED("WPAUD_DOC_GETDOC"),
        ACTIVITY_OPENED_IN_BROWSER("WPAUD_ACTIVITY_OPEN_IN_BROWSER");
        private String _descriptor;

        E1MEntryType(String descriptor) {
            _descriptor = descriptor;
        }
    }

    static class Mnemonic {
        @SerializedName("Name")
        private String name;
        @SerializedName("Value")
        private String value;

        Mnemonic(String name, String value) {
            this.name = name;
            this.value = value;
        }

        private Mnemonic() {
        }
    }

    public static E1MAuditLogEntry createEntry(E1MEntryType entryType) {
        return new E1MAuditLogEntry(entryType);
    }

    /**
     * Wraps the entry in a one-element list, so single and batch submissions share one path.
     */
    public static void submit(E1MAuditLogEntry entry) {
        submitAll(Collections.singletonList(entry));
    }

    public static void submitAll(List<E1MAuditLogEntry> entries) {
        IApplicationComponentAPI applicationComponentAPI = (IApplicationComponentAPI) ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // With no application component or no user context, the entries are dropped without notice
        // and no request is made.
        if (applicationComponentAPI == null || applicationComponentAPI.getUserContext() == null) {
            return;
        }

        // Each entry gets its own new Date, so the timestamps within one batch can differ
        // slightly.
        for (E1MAuditLogEntry entry : entries) {
            entry.setActionDateTime(new Date());
        }

        // The generated API builds the request from the user context and the list, and execute()
        // sends it; the result is not read here.
        WebService service = (WebService) GeneratedAuditWebServiceAPI.getInstance().submitAuditLogEntries(applicationComponentAPI.getUserContext(), entries);
        service.execute();
    }

}
