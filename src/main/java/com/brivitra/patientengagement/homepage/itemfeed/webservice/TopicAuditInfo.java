/*
 * Holds audit details for one feed topic, with each field bound to a JSON key through Gson's
 * SerializedName. The audit extras map is read and written through GsonUtil.ListToMapAdapter.
 * Values come only from the constructor or from Gson, and the class declares no accessors.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.core.utilities.GsonUtil;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class TopicAuditInfo {

    @SerializedName("TopicID")
    private int topicId;

    @SerializedName("OrganizationID")
    private String organizationId;

    @SerializedName("UriId")
    private String uriId;

    @SerializedName("Identifier")
    private String identifier;

    @SerializedName("AuditLppId")
    private String auditLppId;

    @SerializedName("AuditExtras")
    @JsonAdapter(GsonUtil.ListToMapAdapter.class)
    private Map<String, String> auditExtras;

    public TopicAuditInfo(int topicId, String organizationId, String uriId, String identifier, String auditLppId, Map<String, String> auditExtras) {
        this.topicId = topicId;
        this.organizationId = organizationId;
        this.uriId = uriId;
        this.identifier = identifier;
        this.auditLppId = auditLppId;
        this.auditExtras = auditExtras;
    }
}
