/*
 * Holds the outcome of a payment from a web service: amount and authorization code as strings, a
 * transaction id, a message, a ResultCode, and the numeric result from a nested StoreCardResponse
 * element. parseXml walks the response and passes the nested element to parseStoreCardResponse.
 * The Parcel constructor and writeToParcel share one order: amount, authorization code,
 * transaction id, message, result code value, store-card code. The result code crosses the parcel
 * as its int value and is mapped back with getEnum, so an unknown number returns as Undefined.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class models the data returned from a PaymentResponse
 */
public class PaymentResponse implements IParcelable {
    /**
     * The values are the server's numeric codes, not ordinals; 101 and 102 mark a success that had
     * a follow-up failure.
     */
    public static enum ResultCode {
        Undefined(0),
        Success(1),
        Declined(2),
        SuccessButFailedToPostToCache(101),
        SuccessButFailedToSaveCreditCard(102);

        private int value;
        ResultCode(int value) {
            this.value = value;
        }

        /**
         * Text that is not an integer, e.g. "OK", gives Undefined; "2" gives Declined.
         */
        public static ResultCode getEnum(String value) {
            try {
                return getEnum(Integer.valueOf(value));
            }
            catch (NumberFormatException e) {
                return Undefined;
            }
        }

        /**
         * Linear search over the declared values; any unmatched number, such as 3, maps to
         * Undefined.
         */
        public static ResultCode getEnum(int value) {
            ResultCode[] codes = ResultCode.values();
            for (ResultCode code : codes) {
                if (code.getValue() == value) {
                    return code;
                }
            }

            return Undefined;
        }

        public int getValue() {
            return value;
        }

    }

    private String amount;
    private String authorizationCode;
    private String transactionId;
    private String resultMessage;
    private ResultCode resultCode;
    private int storeCardResultCode;

    public PaymentResponse(){}

    public PaymentResponse(Parcel in){
        setAmount(in.readString());
        setAuthorizationCode(in.readString());
        setTransactionId(in.readString());
        setResultMessage(in.readString());
        // Read back by numeric value, matching the value written in writeToParcel.
        setResultCode(ResultCode.getEnum(in.readInt()));
        setStoreCardResultCode(in.readInt());

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getAmount());
        out.writeString(getAuthorizationCode());
        out.writeString(transactionId);
        out.writeString(resultMessage);
        // Writes Undefined if no result code was ever set, for example when the XML
        // had no resultcode tag.
        out.writeInt(getResultCode() == null ? ResultCode.Undefined.getValue() : getResultCode().getValue());
        out.writeInt(storeCardResultCode);
    }

    /**
     * Populate the payment response information from the web service
     *
     * @param parser  The XML parser used to parse the web service response.
     * @param endTag  The ending tag for the XML to parser to stop parsing at.
     */
    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        Integer eventType = parser.next();

        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
                // Any other tag matches no case and is skipped.
                switch (tagName) {
                    case "amount":
                        setAmount(parser.nextText());
                        break;
                    case "authorizationcode":
                        setAuthorizationCode(parser.nextText());
                        break;
                    case "transactionid":
                        setTransactionId(parser.nextText());
                        break;
                    case "resultmessage":
                        setResultMessage(parser.nextText());
                        break;
                    case "resultcode": // ResultCode
                        setResultCode(ResultCode.getEnum(parser.nextText()));
                        break;
                    case "storecardresponse": // StoreCardResponse
                        // The nested element has its own resultcode, so it gets its own loop up to
                        // StoreCardResponse; this keeps that code out of the payment's resultCode.
                        parseStoreCardResponse(parser, "StoreCardResponse");
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    private void parseStoreCardResponse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        Integer eventType = parser.next();
        String tagName;
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                tagName = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
                if (tagName.equals("resultcode")) {
                    try {
                        setStoreCardResultCode(Integer.parseInt(parser.nextText()));
                    }
                    catch (NumberFormatException e) {
                        // A non-numeric store-card code is stored as 0.
                        setStoreCardResultCode(0);
                    }
                }
            }
            eventType = parser.next();
        }
    }

    public String getAmount() {
        return amount;
    }
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }
    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;

    }

    public ResultCode getResultCode(){ return resultCode; }

    public void setResultCode(ResultCode code) { this.resultCode = code; }
    public void setStoreCardResultCode(int resultCode) {
        storeCardResultCode = resultCode;
    }
    public static final Parcelable.Creator<PaymentResponse> CREATOR = new Creator<PaymentResponse>(){

        @Override
        public PaymentResponse createFromParcel(Parcel source) {
            return new PaymentResponse(source);
        }

        @Override
        public PaymentResponse[] newArray(int size) {
            return new PaymentResponse[size];
        }

    };



}
