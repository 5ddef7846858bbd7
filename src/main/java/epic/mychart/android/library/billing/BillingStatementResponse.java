/*
 * Holds a billing statement's content as a byte array. parseXml fills it from the StatementBlob
 * element of a response, and the class carries it between components as a Parcelable.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BillingStatementResponse implements IParcelable {

    private byte[] statementBlob;

    public byte[] getStatementBlob() {
        return statementBlob;
    }

    public void setStatementBlob(byte[] statementBlob) {
        this.statementBlob = statementBlob;
    }

    @Override // IParcelable
    public int describeContents() {
        return 0;
    }

    @Override // IParcelable
    public void parseXml(XmlPullParser parser, String endTagLocalName) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while(XmlUtils.shouldContinueReading(parser, eventType, endTagLocalName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String localName = XmlUtils.getLocalName(parser);
                if (localName.equalsIgnoreCase("StatementBlob")) {
                    setStatementBlob(CurrencyFormatter.decodeBytes(parser.nextText()));
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        byte[] bytes = this.statementBlob;
        dest.writeByteArray(bytes);
    }

    public BillingStatementResponse () {

    }

    public static final Parcelable.Creator<BillingStatementResponse> CREATOR
            = new Parcelable.Creator<BillingStatementResponse>() {
        public BillingStatementResponse createFromParcel(Parcel in) {
            return new BillingStatementResponse(in);
        }

        public BillingStatementResponse[] newArray(int size) {
            return new BillingStatementResponse[size];
        }
    };

    public BillingStatementResponse(Parcel in) {
        statementBlob = in.createByteArray();
    }

}
