/*
 * Builds an EVisit from the XML elements after the parser's current position, looping while
 * XmlUtils.shouldContinueReading allows it for the given end tag. Child tag names are lowercased
 * and matched; each recognised tag copies its text into the EVisit, with flag tags converted
 * through Boolean.valueOf, and unrecognised tags are skipped.
 */
package epic.mychart.android.library.appointments.Models;

import com.brivitra.patientengagement.todo.models.EVisit;

import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that parse eVisit information
 */

public class EVisitParser {

    /**
     * Parse  eVisit object from and {@link XmlPullParser}
     *
     * @param xpp   The {@link XmlPullParser} to parse from
     * @param endTag    The end tag to parse to
     * @return          The newly created eVisit
     * @throws          XmlPullParserException, IOException
     */
    static public EVisit parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        EVisit eVisit = new EVisit();

        // Reading starts with the event after the current one, so the element the parser sits on
        // when called is not examined as a field.
        int event = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Lowercasing with Locale.US keeps the match stable on devices whose locale
                // lowercases letters differently, such as the dotted and dotless i that appear in
                // names like "isproviderinitiated".
                String tagName = XmlUtils.getLocalName(xpp).toLowerCase(Locale.US);
                if (tagName.equals("reasonforvisit")) {
                    eVisit.setReasonForVisit(xpp.nextText());
                }
                else if (tagName.equals("reasonforvisitid")) {
                    eVisit.setReasonForVisitId(xpp.nextText());
                }
                else if (tagName.equals("hasresponsibleprovider")) {
                    // Boolean.valueOf(String) gives true only for "true" in any case, so text such
                    // as "1", "yes" or an empty element becomes false.
                    eVisit.setHasResponsibleProvider(Boolean.valueOf(xpp.nextText()));
                }
                else if (tagName.equals("hasunreadresponse")) {
                    eVisit.setHasUnreadResponse(Boolean.valueOf(xpp.nextText()));
                }
                else if (tagName.equals("hasanyresponse")) {
                    eVisit.setHasAnyResponse(Boolean.valueOf(xpp.nextText()));
                }
                else if (tagName.equals("hasdeletedresponse")) {
                    eVisit.setHasDeletedResponse(Boolean.valueOf(xpp.nextText()));
                }
                else if (tagName.equals("isproviderinitiated")) {
                    eVisit.setIsProviderInitiated(Boolean.valueOf(xpp.nextText()));
                }
            }

            // nextText leaves the parser on the child's END_TAG, so this call moves past it to the
            // next sibling or the closing tag.
            event = xpp.next();
        }

        return eVisit;
    }
}
