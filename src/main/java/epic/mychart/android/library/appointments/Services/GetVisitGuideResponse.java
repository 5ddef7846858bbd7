/*
 * Carries the outcome and file bytes of a visit guide download. parseXml fills a FileStatus code
 * and the decoded data from the response, and the object can then be passed as a Parcelable. The
 * parcel holds a length marker, the byte array and the status integer, in that order. The Parcel
 * constructor reads them back in the same order and uses the marker to choose how the array is
 * restored.
 */
package epic.mychart.android.library.appointments.Services;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Model for a response to a visit guide file download call
 */

public class GetVisitGuideResponse implements IParcelable
{
    public static final Parcelable.Creator<GetVisitGuideResponse> CREATOR = new Parcelable.Creator<GetVisitGuideResponse>()
    {
        @Override
        public GetVisitGuideResponse createFromParcel(Parcel parcel) { return new GetVisitGuideResponse(parcel); }

        @Override
        public GetVisitGuideResponse[] newArray(int size) { return new GetVisitGuideResponse[size]; }
    };

    public enum FileStatus
    {
        /**
         * Each constant's integer is its wire value, used both in the XML FileStatus element and
         * in the parcel.
         */
        FAILED(0),
        SUCCESS(1),
        INPROGRESS(2),
        INVALID(3);

        private int _value;

        FileStatus(int value) { _value = value; }

        int getIntValue() { return _value; }

        /**
         * Linear search over the four constants, and any number without a match falls back to
         * FAILED, so 2 gives INPROGRESS while 9 or -1 gives FAILED.
         */
        public static FileStatus toFileStatus(int value)
        {
            for (FileStatus result : FileStatus.values())
            {
                if (value == result.getIntValue())
                    return result;
            }
            return FAILED;
        }
    }

    private FileStatus fileStatus;
    private byte[] data;

    @Override
    public int describeContents() { return 0; }

    public FileStatus getFileStatus() { return fileStatus; }
    public byte[] getData() { return data; }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // A length of -1 marks a null array, and writeByteArray then records the array itself. The
        // reader needs this marker to know whether it can allocate a fixed-size buffer.
        parcel.writeInt(data == null ? -1 : data.length);
        parcel.writeByteArray(data);
        parcel.writeInt(fileStatus.getIntValue());
    }

    public GetVisitGuideResponse() {}

    public GetVisitGuideResponse(Parcel in)
    {
        int length = in.readInt();
        // For a non-negative marker such as 1024, a buffer of exactly that size is allocated and
        // readByteArray fills it. A negative marker means the array was null, and createByteArray
        // restores whatever writeByteArray recorded.
        if (length >= 0)
        {
            data = new byte[length];
            in.readByteArray(data);
        }
        else
        {
            data = in.createByteArray();
        }
        // Read last because the status was written after the bytes.
        fileStatus = FileStatus.toFileStatus(in.readInt());
    }

    @Override
    public void parseXml(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException
    {
        // Continue reading until we've reach the end of the outer most XML tag
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, tagName))
        {
            // Only interested in start tags
            if (eventType == XmlPullParser.START_TAG)
            {
                String tag = XmlUtils.getLocalName(parser);

                if (tag.equalsIgnoreCase("filestatus"))
                {
                    // A non-numeric value makes Integer.valueOf throw NumberFormatException out of
                    // parseXml. Numeric values outside the known codes become FAILED.
                    fileStatus = FileStatus.toFileStatus(Integer.valueOf(parser.nextText()));
                }
                else if (tag.equalsIgnoreCase("data"))
                {
                    // CurrencyFormatter.decodeBytes turns the element text into the raw file
                    // bytes.
                    data = CurrencyFormatter.decodeBytes(parser.nextText());
                }
            }

            eventType = parser.next();
        }
    }
}
