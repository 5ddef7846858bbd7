/*
 * Holds a coverage's ID, member ID and display name, filled by parseXml from the child elements of
 * one coverage element.
 */
package epic.mychart.android.library.insurance;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object containing information about an insurance coverage
 */
public class CoverageInfo implements XmlParsable {
    private String coverageId;
    private String memberId;
    private String displayName;

    /**
     * @return Coverage ID
     */
    public String getCoverageId() {
        return coverageId;
    }

    /**
     * @return Coverage display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return Member ID
     */
    public String getMemberId() {
        return memberId;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // The do-while advances before its first check, so parsing starts at the event after the
        // current one and ends where shouldContinueReading reports endTag.
        int event;
        do {
            event = xpp.next();
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlUtils.getLocalName(xpp);
                // nextText takes each child's text and moves to its end tag. Unknown tags are read
                // and dropped, and a repeated tag overwrites the earlier value.
                String text = xpp.nextText();

                if (tag.equals("CoverageID")) {
                    this.coverageId = text;
                } else if (tag.equals("DisplayName")) {
                    this.displayName = text;
                } else if (tag.equals("MemberID")) {
                    this.memberId = text;
                }
            }
        } while (XmlUtils.shouldContinueReading(xpp, event, endTag));
    }
}
