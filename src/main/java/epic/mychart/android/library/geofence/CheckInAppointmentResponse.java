package epic.mychart.android.library.geofence;

import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents the results of a Visits/CheckInAppointment web-service call: what the patient should
 * do next after arriving for an appointment.
 */
public class CheckInAppointmentResponse
{
    /**
     * The step the patient takes after the check-in request.
     */
    public enum CheckInNextStep
    {
        // The check-in failed.
        ERROR(0),
        // The patient is checked in and can take a seat.
        SIT_DOWN(1),
        // The patient has more to do before the visit, e.g. at the front desk.
        EXTRA_STEPS(2);

        /**
         * Numeric code the server may send in place of the name.
         */
        private final int value;

        CheckInNextStep(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Reads a step from the server's text, given as a number or a name; anything else is an
         * error.
         */
        public static CheckInNextStep fromString(String text)
        {
            // A null input becomes "", which matches no step and yields ERROR.
            String trimmed = text == null ? "" : text.trim();
            for (CheckInNextStep step : values()) {
                // Underscores are dropped on both sides and case is ignored. "1", "SIT_DOWN",
                // "sitdown" and " Sit_Down " all give SIT_DOWN.
                if (String.valueOf(step.value).equals(trimmed) || step.name().replace("_", "").equalsIgnoreCase(trimmed.replace("_", ""))) {
                    return step;
                }
            }
            return ERROR;
        }
    }

    /**
     * Defaults kept when an element is missing: ERROR, null and false.
     */
    private CheckInNextStep nextStep = CheckInNextStep.ERROR;
    private String nextStepInstructions;
    private boolean promptForEcheckIn;

    /**
     * Reads the response from a parser set at the start of the document, up to the closing tag of
     * the given root element.
     *
     * @param xpp The parser to read from.
     * @param rootTag The name of the response's root element.
     */
    public void parseFromXml(XmlPullParser xpp, String rootTag) throws XmlPullParserException, IOException
    {
        // Starts from the parser's current event, which may already be the root tag.
        int next = xpp.getEventType();
        // Move to the root element first.
        while (next != XmlPullParser.END_DOCUMENT
                && !(next == XmlPullParser.START_TAG && XmlUtils.getLocalName(xpp).equalsIgnoreCase(rootTag))) {
            next = xpp.next();
        }
        // The root tag was never found, so every field keeps its default.
        if (next == XmlPullParser.END_DOCUMENT) {
            return;
        }

        // Steps past the root start tag before reading its children.
        next = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, next, rootTag)) {
            if (next == XmlPullParser.START_TAG) {
                // Element names are matched case-insensitively.
                String currentItem = TextHelper.toLowerCase(XmlUtils.getLocalName(xpp));
                if (currentItem.equals("nextstep")) {
                    // nextText consumes the element's text and its end tag.
                    nextStep = CheckInNextStep.fromString(xpp.nextText());
                }
                else if (currentItem.equals("nextstepinstructions")) {
                    nextStepInstructions = xpp.nextText().trim();
                }
                else if (currentItem.equals("promptforecheckin")) {
                    // Only "true", in any case, gives true. "1" or "yes" gives false.
                    promptForEcheckIn = Boolean.parseBoolean(xpp.nextText().trim());
                }
            }
            // Unknown elements are walked one event at a time, so a known name nested inside one
            // is still read.
            next = xpp.next();
        }
    }

    public CheckInNextStep getNextStep()
    {
        return nextStep;
    }

    public String getNextStepInstructions()
    {
        return nextStepInstructions;
    }

    public boolean isPromptForEcheckIn()
    {
        return promptForEcheckIn;
    }
}
