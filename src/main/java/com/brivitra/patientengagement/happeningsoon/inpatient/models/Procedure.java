/*
 * Gson model of one procedure, usable as an inline education source of the procedures type keyed
 * by its procedure ID.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.models;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.google.gson.annotations.SerializedName;

public class Procedure implements IInlineEducationSource {
    @SerializedName("ProcedureID")
    private String procedureId;

    @SerializedName("Name")
    private String name;

    @SerializedName("HasEducationSource")
    private boolean hasEducationSource;

    public String getName() { return name; }

    public boolean hasEducationSourceFlag() { return hasEducationSource; }

    @Override
    public InlineEducationType getType() { return InlineEducationType.PROCEDURES; }

    /**
     * The procedure ID serves as the key exactly as received, with no caret splitting as
     * medications use.
     */
    @Override
    public String getKey() { return procedureId; }
}
