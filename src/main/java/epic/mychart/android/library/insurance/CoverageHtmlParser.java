/*
 * Reads the text of the HTMLString element from an ID-card reply and ignores every other element.
 * It calls nextText on each start tag, so each child must hold only text, since
 * XmlPullParser.nextText throws if it meets nested elements.
 */
package epic.mychart.android.library.insurance;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CoverageHtmlParser implements XmlParsable {
    private String htmlString;

    public String getHtmlString() {
        return htmlString;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int event;
        do {
            event = xpp.next();
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getLocalName(xpp);
                String text = xpp.nextText();

                if (tag.equals("HTMLString")) {
                    this.htmlString = text;
                }
            }
        } while (XmlUtils.shouldContinueReading(xpp, event, endTag));
    }
}
