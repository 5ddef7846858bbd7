/*
 * Gson model of one supporting test result. The fragment reads only the ordering provider's name
 * and the result date.
 */
package com.brivitra.patientengagement.infectioncontrol.data;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class SupportingTestResult {
    @SerializedName("Id")
    private String id;

    @SerializedName("Name")
    private String name;

    @SerializedName("ResultDate")
    private String resultDate;

    @SerializedName("OrderingProviderId")
    private String orderingProviderId;

    @SerializedName("OrderingProviderName")
    private String orderingProviderName;

    public String getOrderingProviderName() {
        return orderingProviderName;
    }

    /**
     * Parsed from the stored string by DateUtil.parseDate on every call.
     */
    public Date getResultDate() {
        return DateUtil.parseDate(resultDate);
    }
}
