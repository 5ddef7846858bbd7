/*
 * Holds one check-in step — its ID, name, filtered flag, status and action code. It is read from
 * XML and passed between components through a Parcel, where the constructor must read the fields
 * in the same order that writeToParcel writes them.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a step in the check in flow, and whether or not it is filtered.
 */

public class ECheckInStep implements IParcelable {

    private String stepId;
    private String stepName;
    private boolean isFiltered;
    private String status;
    /**
     * Numeric action code taken from the Action element. It defaults to 0 when that element is
     * absent.
     */
    private int action;

    public ECheckInStep() {

    }

    public ECheckInStep(Parcel parcel) {
        stepId = parcel.readString();
        stepName = parcel.readString();
        // The single flag travels as a one-element boolean array, matching what writeToParcel
        // writes.
        boolean[] booleans = new boolean[1];
        parcel.readBooleanArray(booleans);
        isFiltered = booleans[0];
        status = parcel.readString();
        action = parcel.readInt();
    }

    public static final Parcelable.Creator<ECheckInStep> CREATOR = new Parcelable.Creator<ECheckInStep>() {
        @Override
        public ECheckInStep createFromParcel(Parcel parcel) {
            return new ECheckInStep(parcel);
        }

        @Override
        public ECheckInStep[] newArray(int i) {
            return new ECheckInStep[i];
        }
    };

    // region Parcelable Methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(stepId);
        parcel.writeString(stepName);
        // Wraps the flag in a one-element array. The constructor reads it back the same way, so
        // both sides must change together.
        parcel.writeBooleanArray(new boolean[]{isFiltered});
        parcel.writeString(status);
        parcel.writeInt(action);
    }
    // endregion

    /**
     * Gets the symbolic ID of this step in the check in flow.
     *
     * @return The symbolic ID for this step
     */
    public String getStepId() {
            return stepId;
        }

    // region XML Parsing
    @Override
    public void parseXml(XmlPullParser parser, String endElement) throws XmlPullParserException, IOException {
        for (int eventType = parser.next(); XmlUtils.shouldContinueReading(parser, eventType, endElement); eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = XmlUtils.getLocalName(parser);
                // Unlike the lowercased matching in sibling models, these labels are
                // case-sensitive. An element named "stepid" or "STEPID" falls through and is
                // ignored.
                switch (elementName) {
                    case "StepId":
                        stepId = parser.nextText();
                        break;
                    case "StepName":
                        stepName = parser.nextText();
                        break;
                    case "IsFiltered":
                        // Boolean.valueOf treats any text other than "true" (ignoring case) as
                        // false.
                        isFiltered = Boolean.valueOf(parser.nextText());
                        break;
                    case "Status":
                        status = parser.nextText();
                        break;
                    case "Action":
                        // Integer.parseInt throws NumberFormatException on empty or non-numeric
                        // text. That exception is not caught here, so it leaves parseXml.
                        action = Integer.parseInt(parser.nextText());
                        break;
                }
            }
        }
    }
    // endregion
}
