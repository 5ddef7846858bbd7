/*
 * Holds the decoded reply to a fast-pass action request. The status and request type are kept as
 * raw integers and only turned into enums when read through the getters. An unrecognized status
 * code therefore reads as UNKNOWN instead of breaking decoding.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice;

import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FastPassFeedItem;
import com.google.gson.annotations.SerializedName;

public class FastPassActionResponse {

    public enum ResponseStatus {
        UNKNOWN(-1),
        FAILURE(0),
        SUCCESS(1);

        private final int _value;

        /**
         * Constructs an instance of this class.
         *
         * @param value Value of this instance.
         */
        private ResponseStatus(int value) {
            _value = value;
        }

        /**
         * Returns the status matching the given value.
         *
         * @return the matching status, or UNKNOWN if none matches
         */
        public static ResponseStatus getEnumForValue(int value){
            // Linear scan over the three constants, e.g. 1 gives SUCCESS, 0 gives FAILURE, and a
            // value such as 7 matches nothing and falls through to UNKNOWN.
            for (ResponseStatus requestType : values()) {
                if(requestType._value==value){
                    return requestType;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Raw wire integer; getResponseStatus maps it through ResponseStatus.getEnumForValue.
     */
    @SerializedName("ResponseStatus")
    private int responseStatus;

    @SerializedName("FastPassFeedItem")
    private FastPassFeedItem fastPassFeedItem;

    @SerializedName("AppointmentCSN")
    private String appointmentCsn;

    /**
     * Raw wire integer, decoded on read by FastPassFeedItem.RequestType.getEnumForValue in
     * getRequestType.
     */
    @SerializedName("RequestType")
    private int requestType;

    @SerializedName("StatusDisplayText")
    private String statusDisplayText;

    public ResponseStatus getResponseStatus() {
        return ResponseStatus.getEnumForValue(responseStatus);
    }

    public FastPassFeedItem.RequestType getRequestType() {
        return FastPassFeedItem.RequestType.getEnumForValue(requestType);
    }

    public FastPassFeedItem getFastPassFeedItem() {
        return fastPassFeedItem;
    }

    public String getStatusDisplayText() { return statusDisplayText; }
}
