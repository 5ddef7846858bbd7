/*
 * Represents a payment card. parseXml fills the id, last four digits, brand, expiration and holder
 * name from a server response, while the setters fill the number and security code for a card
 * being entered. toXml and writeXml both serialize the number, brand id, expiration and holder
 * name under CardDetails for a request; neither writes the security code, the store flag or the
 * id. The last four digits are kept in step with the number by setCardNumber, or derived lazily by
 * getLastFourDigits.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The parcel order (id, number, holder, last four, month, year, brand, storeCard, security code)
 * must match the Parcel constructor field for field.
 */
public class CreditCard implements IParcelable {

    private String cardNumber;
    private Category brand;
    private String expirationMonth;
    private String expirationYear;
    private String cardHolderName;
    /**
     * Stays -1 until the server supplies an id; a non-numeric id in the XML leaves it at -1.
     */
    private int cardId = -1;
    private boolean storeCard = false;
    /**
     * Either parsed from XML or derived from cardNumber by setCardNumber or getLastFourDigits.
     */
    private String lastFourDigits;
    private String securityCode;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseXml(XmlPullParser parser, String endTagLocalName) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while(XmlUtils.shouldContinueReading(parser, eventType, endTagLocalName)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Tag names are lowercased with the US locale, so matching ignores case without
                // being affected by locale-specific case rules.
                String localName = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
                if (localName.equals("paymentcardid")) {
                    try {
                        setCardId(Integer.parseInt(parser.nextText()));
                    }
                    catch (NumberFormatException ex) {
                        // do nothing
                    }
                }
                else if (localName.equals("lastfourdigits")) {
                    setLastFourDigits(parser.nextText());
                }
                else if (localName.equals("brand")) {
                    // Brand is a nested element, parsed by Category up to its own Brand end tag.
                    Category category = new Category();
                    category.parseXml(parser, "Brand");
                    setBrand(category);
                }
                else if (localName.equals("expirationyear")) {
                    setExpirationYear(parser.nextText());
                }
                else if (localName.equals("expirationmonth")) {
                    try {
                        // The month is zero-padded to two digits, so "3" becomes "03"; a
                        // non-numeric value leaves the month unchanged.
                        setExpirationMonth(String.format("%02d", Integer.parseInt(parser.nextText())));
                    }
                    catch (NumberFormatException ex) {
                        // do nothing
                    }
                }
                else if (localName.equals("cardholdername")) {
                    setCardHolderName(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Builds the request XML as a string, with the holder name inside a CDATA section so that
     * characters such as & or < are not read as markup; brand must be non-null here.
     */
    public String toXml() {
        StringBuilder builder = new StringBuilder();
        builder.append(XmlUtils.formatOpenTag("CardDetails"));
        builder.append(XmlUtils.formatElement("Number", getCardNumber()));
        builder.append(XmlUtils.formatElement("Brand", getBrand().getIdString()));
        builder.append(XmlUtils.formatElement("ExpirationMonth", getExpirationMonth()));
        builder.append(XmlUtils.formatElement("ExpirationYear", getExpirationYear()));
        builder.append(XmlUtils.formatElement("CardHolderName", "<![CDATA[" + getCardHolderName() + "]]>"));
        builder.append(XmlUtils.formatCloseTag("CardDetails"));
        return builder.toString();
    }

    /**
     * Writes the same elements through XmlWriter, passing the holder name as plain text.
     */
    public void writeXml(XmlWriter xmlWriter) throws IllegalArgumentException, IllegalStateException, IOException {
        xmlWriter.startElement("CardDetails");
        xmlWriter.writeElement("Number", getCardNumber());
        xmlWriter.writeElement("Brand", getBrand().getIdString());
        xmlWriter.writeElement("ExpirationMonth", getExpirationMonth());
        xmlWriter.writeElement("ExpirationYear", getExpirationYear());
        xmlWriter.writeElement("CardHolderName", getCardHolderName());
        xmlWriter.endElement("CardDetails");
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(cardId);
        out.writeString(cardNumber);
        out.writeString(cardHolderName);
        out.writeString(lastFourDigits);
        out.writeString(expirationMonth);
        out.writeString(expirationYear);
        out.writeParcelable(brand, flags);
        // The flag is written as a one-element boolean array, matching the one-element array read
        // in the Parcel constructor.
        out.writeBooleanArray(new boolean[] { storeCard });
        out.writeString(securityCode);
    }

    public CreditCard() {

    }

    public static final Parcelable.Creator<CreditCard> CREATOR
            = new Parcelable.Creator<CreditCard>() {
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in);
        }

        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };

    public CreditCard(Parcel in) {
        cardId = in.readInt();
        cardNumber = in.readString();
        cardHolderName = in.readString();
        lastFourDigits = in.readString();
        expirationMonth = in.readString();
        expirationYear = in.readString();
        // Category's class loader is needed to recreate the brand from the parcel.
        brand = in.readParcelable(Category.class.getClassLoader());
        boolean[] booleanArray = new boolean[1];
        in.readBooleanArray(booleanArray);
        storeCard = booleanArray[0];
        securityCode = in.readString();
    }

    public int getCardId() {
        return cardId;
    }

    public void setCardId(int cardId) {
        this.cardId = cardId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Setting the number also recomputes the last four digits, replacing any value parsed from
     * XML.
     */
    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
        updateLastFourDigits();
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public Category getBrand() {
        return brand;
    }

    public void setBrand(Category brand) {
        this.brand = brand;
    }

    /**
     * When no digits were set and the number is longer than four characters, they are derived
     * here: "123456789" gives "6789". A number of four characters or fewer leaves the value null.
     */
    public String getLastFourDigits() {
        if (lastFourDigits == null && cardNumber != null && cardNumber.length() > 4) {
            lastFourDigits = cardNumber.substring(cardNumber.length() - 4);
        }
        return lastFourDigits;
    }

    private void setLastFourDigits(String lastFourDigits) {
        this.lastFourDigits = lastFourDigits;
    }

    /**
     * Takes the last four characters of the number, or clears the digits when the number is null;
     * a non-null number must have at least four characters.
     */
    private void updateLastFourDigits() {
        if (cardNumber != null) {
            lastFourDigits = cardNumber.substring(cardNumber.length() - 4);
        }
        else {
            lastFourDigits = null;
        }
    }

    public String getExpirationMonth() {
        return expirationMonth;
    }

    public void setExpirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }

    public void setExpirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public boolean isStoreCard() {
        return storeCard;
    }

    public void setStoreCard(boolean storeCard) {
        this.storeCard = storeCard;
    }
}
