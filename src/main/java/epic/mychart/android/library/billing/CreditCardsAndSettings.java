/*
 * Holds a patient's saved credit cards, the accepted card brands and two payment flags, filled
 * either from a server XML response by parseXml or from a Parcel. parseXml advances event by event
 * until XmlUtils.shouldContinueReading stops it, matching child tags without regard to case and
 * replacing a whole list when its container element appears. writeToParcel writes the flags as one
 * boolean array, then cards, then brands, and the Parcel constructor reads them back in that same
 * order, so the two must change together.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.ParcelableContainer;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CreditCardsAndSettings implements IParcelable {
    /**
     * Final and handed out live by getCards, so parseXml refills it in place rather than replacing
     * it, and holders of the reference see those changes.
     */
    private final ArrayList<CreditCard> cards = new ArrayList<>(10);
    private final ArrayList<Category> brands = new ArrayList<>(5);
    private boolean requireSecurityCode;
    private boolean allowSavingCards;

    public CreditCardsAndSettings() {
    }

    public CreditCardsAndSettings(Parcel source) {
        // Length must equal the two flags written by writeToParcel; Parcel.readBooleanArray
        // rejects an array of a different length.
        boolean[] values = new boolean[2];
        source.readBooleanArray(values);

        setRequireSecurityCode(values[0]);
        setAllowSavingCards(values[1]);
        source.readList(cards, CreditCard.class.getClassLoader());
        source.readList(brands, Category.class.getClassLoader());
    }

    @Override
    public void parseXml(XmlPullParser parser,
                         String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lowercasing with Locale.US makes server casing irrelevant ("RequireSecurityCode"
                // matches) and keeps device-locale rules from changing letters such as i.
                String tagName = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);

                if (tagName.equals("requiresecuritycode")) {
                    // Boolean.valueOf yields true only for the text "true" in any case; empty or
                    // other text gives false.
                    setRequireSecurityCode(Boolean.valueOf(parser.nextText()));
                } else if (tagName.equals("allowsavingcards")) {
                    setAllowSavingCards(Boolean.valueOf(parser.nextText()));
                } else if (tagName.equals("brands")) {
                    ParcelableContainer brands = XmlUtils.readObjectList(parser,
                            "Brand", "Brands", Category.class);

                    // Clearing first means a second Brands element replaces the earlier list
                    // instead of appending to it.
                    this.brands.clear();
                    this.brands.addAll(brands.getObjects());
                } else if (tagName.equals("cards")) {
                    ParcelableContainer cards = XmlUtils.readObjectList(parser,
                            "Card", "Cards", CreditCard.class);

                    this.cards.clear();
                    this.cards.addAll(cards.getObjects());
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Returns the internal list, not a copy; changes made through it are what writeToParcel later
     * writes.
     */
    public ArrayList<CreditCard> getCards() {
        return cards;
    }

    public ArrayList<Category> getBrands() {
        return brands;
    }

    public boolean getRequireSecurityCode() {
        return requireSecurityCode;
    }

    public void setRequireSecurityCode(boolean require) {
        requireSecurityCode = require;
    }

    public boolean getAllowSavingCards() {
        return allowSavingCards;
    }

    public void setAllowSavingCards(boolean allow) {
        allowSavingCards = allow;
    }

    public static final Parcelable.Creator<CreditCardsAndSettings> CREATOR
            = new Parcelable.Creator<CreditCardsAndSettings>() {
        @Override
        public CreditCardsAndSettings[] newArray(int size) {
            return new CreditCardsAndSettings[size];
        }

        @Override
        public CreditCardsAndSettings createFromParcel(Parcel source) {
            return new CreditCardsAndSettings(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBooleanArray(new boolean[] {
                getRequireSecurityCode(),
                getAllowSavingCards()
        });
        dest.writeList(cards);
        dest.writeList(brands);
    }
}
