/*
 * Holds the link fields Gson reads from a medication's LinkedOrdersInfo object. The class is
 * package-private and has no accessors.
 */
package com.brivitra.patientengagement.medications.model;

import com.google.gson.annotations.SerializedName;

class LinkedOrdersInfo{
    @SerializedName("LinkGroupID")
    private String linkGroupId;
    @SerializedName("LinkIndex")
    private int linkIndex;
    @SerializedName("OrderLinkType")
    private OrderLinkType orderLinkType;
    @SerializedName("LinkedOrders")
    private String[] linkedOrders;
}
