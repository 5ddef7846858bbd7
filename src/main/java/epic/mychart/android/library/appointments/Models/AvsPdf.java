package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.CurrencyFormatter;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AvsPdf implements IParcelable {
    private String fileName;
    private byte[] fileBlob;

    public AvsPdf() {

    }

    /**
     * Only the file name is parcelled, so fileBlob is null after a parcel round trip.
     */
    public AvsPdf(Parcel parcel) {
        fileName = parcel.readString();
    }

    public static final Parcelable.Creator<AvsPdf> CREATOR = new Parcelable.Creator<AvsPdf>() {
        @Override
        public AvsPdf createFromParcel(Parcel parcel) {
            return new AvsPdf(parcel);
        }

        @Override
        public AvsPdf[] newArray(int i) {
            return new AvsPdf[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(fileName);
    }

    // region XML Parsing
    /**
     * Parses AvsPdf data from the specified element and all sub-elements until end tag is reached.
     *
     * Sub-elements: FileBlob, FileName
     *
     * @param parser        The XML parser to use when parsing XML.
     * @param endElement    The ending XML element to stop parsing at. Must be on the same level as START_TAG.
     * @throws XmlPullParserException   If any parse errors occur.
     * @throws IOException              If any I/O errors occur.
     */
    @Override
    public void parseXml(XmlPullParser parser, String endElement) throws XmlPullParserException, IOException {
        // Any exception stops parsing silently, leaving whichever fields were already set.
        try {
            for (int eventType = parser.next() ; XmlUtils.shouldContinueReading(parser, eventType, endElement); eventType = parser.next()) {
                String elementName;
                if ( eventType == XmlPullParser.START_TAG ) {
                    elementName = XmlUtils.getLocalName(parser);
                    if (elementName.equalsIgnoreCase("FileBlob")){
                        // CurrencyFormatter.decodeBytes turns the element text into the raw file
                        // bytes.
                        setFileBlob(CurrencyFormatter.decodeBytes(parser.nextText()));
                    } else if (elementName.equalsIgnoreCase("FileName")) {
                        setFileName(parser.nextText());
                    }
                }
            }
        } catch (Exception ex) {
            // Any parsing error is ignored
        }


    }
    // endregion

    public byte[] getFileBlob(){
        return fileBlob;
    }

    public void setFileBlob(byte[] fileBlob){
        this.fileBlob = fileBlob;
    }

    public String getFileName(){
        return fileName;
    }

    public void setFileName(String fileName){
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return fileName;
    }
}
