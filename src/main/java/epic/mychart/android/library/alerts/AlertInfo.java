package epic.mychart.android.library.alerts;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.SparseStringArray;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that represents an <i>AlertInfo</i> block on an Alert.
 */
public class AlertInfo implements IParcelable {

    /**
     * An enumeration of the potential fields in the Alert Info block.
     */
    public enum AlertDataField {
        /**
         * Field codes are the integer keys the server sends in each keyvalueofintstring entry, so
         * the numbers must match the server and must not be reordered or reused.
         */
        UNKNOWN(0),

        KEY(1),
        NAME(2),
        DATETIME_ISO(3),
        PROVIDER_NAME(4),
        DESCRIPTION(5),
        VISIT_TYPE(6),
        SUBJECT(7),
        DEPARTMENT(8),
        DUE_DATETIME_ISO(9),
        OVERRIDE(10),
        QNR_AVAILABLE_DATE_ISO(11),
        IS_DOT_NET(12),
        TELEMEDICINE_CAN_BEGIN(13),
        SMS_ACTIVE(14),
        ALL_EMAIL_ENABLED(15),
        ALL_TEXT_ENABLED(16),
        EMAIL(17),
        PHONE(18),
        NotificationPreferencesCauses(19),

        NUMBER_OF_DAY(100),
        ACCOUNT(101),
        ACCOUNT_NAME(102),
        GUARANTOR_COUNT(103),
        AMOUNT_DUE(104),
        CREDIT_CARD_LAST_FOUR(105),
        CREDIT_CARD_BRAND(106),
        NUMBER_OF_QNR_DUE_SOON(107),

        IS_OVERDUE(200),

        VIDEO_VISIT_REMOTE_ORGANIZATION_NAME(300),
        VIDEO_VISIT_REMOTE_ORGANIZATION_ID(301),

        /**
         * Negative codes fall outside the positive ranges used for other fields in this enum.
         */
        APP_FORMATTED_DATE(-10),
        APP_WEBONLY_PATIENT_COUNT(-20),
        APP_WEBONLY_PATIENT_NAMES(-21),

        NOW_ENCOUNTER_CSN(400),
        NUMBER_OF_ENCOUNTER_ALERTS(401),

        IS_USER_INITIATED_ARRIVAL_ALLOWED(500);

        private int _value;

        AlertDataField(int value) {
            _value = value;
        }

        /**
         * Package-private so lookups by code stay inside this package; getValue uses it to index
         * the stored values.
         */
        int getIntValue() {
            return _value;
        }
    }

    /**
     * Reads back the single SparseStringArray written by writeToParcel; the read must mirror that
     * write exactly.
     */
    protected AlertInfo(Parcel in) {
        values = in.readParcelable(SparseStringArray.class.getClassLoader());
    }

    /**
     * Constructs a new, empty instance of AlertInfo.
     */
    public AlertInfo() {
        values = new SparseStringArray();
    }

    /**
     * A static {@link Parcelable.Creator<AlertInfo>} class, which is used for rebuilding an AlertInfo from a
     * Parcel.
     */
    public static final Parcelable.Creator<AlertInfo> CREATOR = new Parcelable.Creator<AlertInfo>() {
        @Override
        public AlertInfo createFromParcel(Parcel source) {
            return new AlertInfo(source);
        }

        @Override
        public AlertInfo[] newArray(int size) {
            return new AlertInfo[size];
        }
    };

    /**
     * A mapping of {@link Integer}s ({@link AlertDataField#getIntValue() integer} representations of
     * {@link AlertDataField}s) to values found in an AlertInfo block.
     */
    private final SparseStringArray values;

    /**
     * Gets the {@link #getValue(AlertDataField) value} for Alert Info field {@link
     * AlertDataField#PROVIDER_NAME}.
     *
     * @return The provider name included in this AlertInfo.
     */
    public String getProviderName() {
        return getValue(AlertInfo.AlertDataField.PROVIDER_NAME);
    }

    /**
     * Gets the {@link #getValue(AlertDataField) value} for the Alert Info field {@link
     * AlertDataField#SUBJECT}.
     *
     * @return The subject included in this AlertInfo.
     */
    public String getSubject() {
        return getValue(AlertInfo.AlertDataField.SUBJECT);
    }

    /**
     * Gets the value for the given field, if available.
     * </p>
     * Not all AlertInfo fields will be set for all alerts, so be prepared to deal with {@code null}
     * return values.
     *
     * @param dataField The item from {@link AlertDataField} that indicates what part of the
     *                  AlertInfo block should be retrieved.
     * @return A {@link String} containing the AlertInfo value matching {@code dataField}, or {@code
     * null} if the value is not set on this AlertInfo.
     */
    public String getValue(AlertDataField dataField) {
        // Returns null both when the field was never sent and when it arrived empty, since
        // parseXml skips empty values.
        String value = null;

        if (values != null) {
            value = values.get(dataField.getIntValue());
        }

        return value;
    }

    /**
     * Returns if this instance of AlertInfo has any values.
     *
     * @return {@code true} if this AlertInfo contains no values, otherwise {@code false}.
     */
    public boolean isEmpty() {
        // Assumes values is non-null, unlike getValue, which checks for null before reading.
        return values.size() == 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only the values array, so any new field added to this class must also
        // be written here and read in the Parcel constructor.
        dest.writeParcelable(values, flags);
    }

    @Override
    public void parseXml(XmlPullParser xmlReader, String xmlStartTag)
            throws XmlPullParserException, IOException {
        // Advances past the start tag so the loop begins on the block's first child.
        int eventType = xmlReader.next();

        // The loop ends at the closing xmlStartTag tag, so one call consumes exactly one AlertInfo
        // block.
        while (XmlUtils.shouldContinueReading(xmlReader, eventType, xmlStartTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Tag names are lowercased so matching does not depend on the server's casing.
                String localName = TextHelper.toLowerCase(XmlUtils.getLocalName(xmlReader));

                switch (localName) {
                    case "keyvalueofintstring": {
                        // A key of -1 and an empty value act as "not found" markers; the check
                        // after parsing drops the entry unless both were read.
                        int key = -1;
                        String value = "";

                        eventType = xmlReader.next();
                        if (eventType == XmlPullParser.START_TAG) {
                            localName = TextHelper.toLowerCase(XmlUtils.getLocalName(xmlReader));

                            // First we want the value in the "key" tag
                            if (localName.equals("key")) {
                                // Integer.valueOf throws NumberFormatException on non-numeric key
                                // text, which escapes parseXml.
                                key = Integer.valueOf(xmlReader.nextText());
                            }

                            // And then the value in the "value" tag
                            eventType = xmlReader.next();
                            // Skips whitespace text and the end tag of key so the next start tag,
                            // expected to be value, is reached.
                            while (eventType != XmlPullParser.START_TAG &&
                                    eventType != XmlPullParser.END_DOCUMENT) {
                                eventType = xmlReader.next();
                            }

                            if (eventType == XmlPullParser.START_TAG) {
                                localName = TextHelper.toLowerCase(XmlUtils.getLocalName(xmlReader));

                                if (localName.equals("value")) {
                                    // HTML is stripped before storing, so every stored value is
                                    // plain text.
                                    value = TextHelper.stripHtml(xmlReader.nextText());
                                }
                            }
                        }

                        // A duplicate key replaces the earlier value, so the last entry for a
                        // field wins.
                        if (key > -1 && !TextHelper.isNullOrEmpty(value)) {
                            values.put(key, value);
                        }
                        break;
                    }
                }
            }

            eventType = xmlReader.next();
        }
    }
}
