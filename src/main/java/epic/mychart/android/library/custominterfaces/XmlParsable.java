package epic.mychart.android.library.custominterfaces;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * An object that fills itself from the XML of a web service response.
 */
public interface XmlParsable
{
    /**
     * Reads the object's fields from the parser, which stands on the object's opening tag, up to
     * the closing tag of the given name.
     *
     * @param parser The parser positioned at the start of the object.
     * @param endTag The name of the element that closes the object.
     */
    void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException;
}
