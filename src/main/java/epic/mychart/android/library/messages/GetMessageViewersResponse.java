package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetMessageViewersResponse implements IParcelable {

    //Parcelable CREATOR.
    public static final Parcelable.Creator<GetMessageViewersResponse> CREATOR = new Parcelable.Creator<GetMessageViewersResponse>() {
        @Override
        public GetMessageViewersResponse createFromParcel(Parcel in) {
            return new GetMessageViewersResponse(in);
        }

        @Override
        public GetMessageViewersResponse[] newArray(int size) {
            return new GetMessageViewersResponse[size];
        }
    };

    /**
     * userWpr and patientWpr start from the current session and may be replaced by parsed or
     * parcelled values.
     */
    private ArrayList<MessageViewer> viewers = new ArrayList<MessageViewer>(0);
    private String userWpr = Session.getUserAccountId();
    private String patientWpr = Session.getCurrentPatientAccess() == null ? null : Session.getCurrentPatientAccess().getAccountId();
    private MessageViewerSetting viewerSetting;
    private ConfidentialitySetting confidentialitySetting;

    /**
     * Empty constructor for parsing.
     */
    public GetMessageViewersResponse() {
    }

    public GetMessageViewersResponse(Parcel in) {
        // Parcel order: viewers, viewer setting code, confidentiality code, user, patient;
        // writeToParcel must keep it.
        in.readTypedList(viewers, MessageViewer.CREATOR);
        viewerSetting = MessageViewerSetting.toMessageViewerSetting(in.readInt());
        confidentialitySetting = ConfidentialitySetting.toConfidentialitySetting(in.readInt());
        userWpr = in.readString();
        patientWpr = in.readString();
    }

    /**
     * Rank a message viewer based on whether it's the user or patient.
     * This method is used to sort the viewers list.
     *
     * @param viewer The viewer to rank.
     * @param currentUserWpr the current user.
     * @param currentPatientWpr the current patient.
     * @return has value 2 if viewer is the current user, 1 if it is the current patient, and 0 if neither.
     */
    private static int rankViewer(MessageViewer viewer, String currentUserWpr, String currentPatientWpr) {
        // Ids compare case-insensitively and null-safely; a viewer that is both user and patient
        // ranks as user.
        if (TextHelper.equalsIgnoreCaseNullSafe(viewer.getObjectId(), currentUserWpr)) {
            return 2;
        } else if (TextHelper.equalsIgnoreCaseNullSafe(viewer.getObjectId(), currentPatientWpr)) {
            return 1;
        }
        return 0;
    }

    /**
     * Gets the sorted list of viewers
     *
     * @return The list of viewers.
     */
    public ArrayList<MessageViewer> getViewers() {
        return sortViewers(viewers, userWpr, patientWpr);
    }

    /**
     * Sort a list of viewers from most relevant to least, to the current user.
     *
     * @param viewers a list of viewers.
     * @param currentUserWpr the current user.
     * @param currentPatientWpr the current patient.
     * @return the sorted list of viewers.
     */
    public static ArrayList<MessageViewer> sortViewers(ArrayList<MessageViewer> viewers, final String currentUserWpr, final String currentPatientWpr) {
        // Sorts a copy, so the stored list keeps server order. Collections.sort is stable, so
        // equal ranks keep their original order: the user first, then the patient, then the rest
        // as received.
        ArrayList<MessageViewer> sorted = new ArrayList<MessageViewer>(viewers);
        Collections.sort(sorted, new Comparator<MessageViewer>() {
            @Override
            public int compare(MessageViewer o1, MessageViewer o2) {
                // o2 minus o1 puts higher ranks first; ranks are 0..2, so the subtraction cannot
                // overflow.
                return rankViewer(o2, currentUserWpr, currentPatientWpr) - rankViewer(o1, currentUserWpr, currentPatientWpr);
            }
        });
        return sorted;
    }

    /**
     * @return The viewer setting
     */
    public MessageViewerSetting getViewerSetting() {
        return viewerSetting;
    }

    public ConfidentialitySetting getConfidentialitySetting() {
        return confidentialitySetting;
    }

    public String getUserWpr() {
        return userWpr;
    }

    public String getPatientWpr() {
        return patientWpr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(viewers);
        // Both settings must be set, via parsing, before parcelling, or this throws.
        dest.writeInt(viewerSetting.getType());
        dest.writeInt(confidentialitySetting.getType());
        dest.writeString(userWpr);
        dest.writeString(patientWpr);
    }

    /**
     * Parses XML into GetMessageViewersResponse data. Expects parser to be set at a START_TAG.
     *
     * @param parser The XML parser.
     * @param endTag The name of the terminating tag.
     * @throws XmlPullParserException
     */
    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {

        // Get the initial text.
        int eventType = parser.next();

        // Loop until we've our END_TAG
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {

            // For each text tag we find, parse out what we need.
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getLocalName(parser);

                if (tagName.equalsIgnoreCase("viewers")) {
                    // Cleared first so a repeated Viewers element replaces the list rather than
                    // appending.
                    viewers.clear();
                    viewers.addAll(XmlUtils.readTypedList(parser, "MessageViewer", "Viewers", MessageViewer.class).getObjects());
                } else if (tagName.equalsIgnoreCase("ViewerSetting")) {
                    // A non-numeric value throws NumberFormatException out of the parse.
                    viewerSetting = MessageViewerSetting.toMessageViewerSetting(Integer.valueOf(parser.nextText()));
                } else if (tagName.equalsIgnoreCase("ConfidentialitySetting")) {
                    confidentialitySetting = ConfidentialitySetting.toConfidentialitySetting(Integer.valueOf(parser.nextText()));
                } else if (tagName.equalsIgnoreCase("UserWPR")) {
                    userWpr = parser.nextText();
                } else if (tagName.equalsIgnoreCase("PatientWPR")) {
                    patientWpr = parser.nextText();
                }
            }

            eventType = parser.next();
        }

    }

    /**
     * Enumerated list of possible types of viewer setting
     */
    public enum MessageViewerSetting {
        UNSPECIFIED(-1),
        NO_VIEWERS(0),
        ALL_VIEWERS(1);

        private final int type;

        MessageViewerSetting(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public static MessageViewerSetting toMessageViewerSetting(int value) {
            for (MessageViewerSetting viewerSetting : values()) {
                if (viewerSetting.getType() == value)
                    return viewerSetting;
            }
            // Unknown codes fall back to NO_VIEWERS, not UNSPECIFIED.
            return NO_VIEWERS;
        }
    }

    /**
     * Possible values for the confidentiality setting
     */
    public enum ConfidentialitySetting {
        UNSPECIFIED(-1),
        NO(0),
        YES(1);

        private final int _type;

        ConfidentialitySetting(int type) {
            this._type = type;
        }

        public int getType() {
            return _type;
        }

        public static ConfidentialitySetting toConfidentialitySetting(int value) {
            for (ConfidentialitySetting setting : values()) {
                if (setting.getType() == value)
                    return setting;
            }
            // Unknown codes fall back to NO, not UNSPECIFIED.
            return NO;
        }
    }

    /**
     * Possible values for whether viewers are hidden, generic, or show specific names
     */
    public enum ViewerVisibility {
        HIDE,
        SPECIFIC_NAMES,
        GENERIC;
    }
}
