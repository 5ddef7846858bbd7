/*
 * Holds a test result's transcription, a document id and its text, read from XML and passed
 * between components as a Parcelable. The Parcel constructor reads the two strings in the order
 * that writeToParcel writes them.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * TestTranscription contains the Transcription field of a test result.
 */
public class TestTranscription implements IParcelable
{
    /**
     * Both fields stay null until they are parsed or set.
     */
    private String documentId;
    private String text;

    public TestTranscription(){}

    ///region <<<<Initialization/Parcelling
    public TestTranscription(Parcel in)
    {
        this.documentId = in.readString();
        this.text = in.readString();
    }

    public void setDocumentId(String documentId)
    {
        this.documentId = documentId;
    }

    public String getText()
    {
        return this.text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    @Override
    public void parseXml(XmlPullParser parser, String parentName) throws XmlPullParserException, IOException
    {
        int eventType = parser.next();

        while(XmlUtils.shouldContinueReading(parser, eventType, parentName))
        {
            if(eventType == XmlPullParser.START_TAG)
            {
                String localName = XmlUtils.getLocalName(parser);
                // Matching ignores case; tags other than DocumentID and Text are skipped, and a
                // missing tag leaves its field as it was.
                if (localName.equalsIgnoreCase("DocumentID"))
                {
                    setDocumentId(parser.nextText());
                }
                else if (localName.equalsIgnoreCase("Text"))
                {
                    // Text read from XML is stored with its carriage returns removed.
                    setText(TextHelper.removeCarriageReturns(parser.nextText()));
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order must match the Parcel constructor: id first, then text.
        out.writeString(this.documentId);
        out.writeString(this.text);
    }

    /**
     * Parcel uses this static CREATOR to rebuild a transcription through the Parcel constructor.
     */
    public static final Parcelable.Creator<TestTranscription> CREATOR = new Parcelable.Creator<TestTranscription>()
    {
        @Override
        public TestTranscription createFromParcel(Parcel in)
        {
            return new TestTranscription(in);
        }

        @Override
        public TestTranscription[] newArray(int size)
        {
            return new TestTranscription[size];
        }
    };
    ///endregion

    @Override
    public int describeContents()
    {
        return 0;
    }
}
