package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A MyChart user identified by an ID and a name.
 */

public class RespondingMyChartUser implements IParcelable {

    /**
     * Generic Parcelor
     */
    public static final Parcelable.Creator<RespondingMyChartUser> CREATOR = new Parcelable.Creator<RespondingMyChartUser>() {
        /**
         * Creates a new instance of the {@link RespondingMyChartUser} from a Parcel.
         * @param source    The parcel to read from
         * @return          A newly created {@link RespondingMyChartUser}
         */
        @Override
        public RespondingMyChartUser createFromParcel(Parcel source) {
            return new RespondingMyChartUser(source);
        }

        /**
         * Creates a new array of users
         * @param size  The size of the array
         * @return      A newly created array of {@link RespondingMyChartUser} of the specified size
         */
        @Override
        public RespondingMyChartUser[] newArray(int size) {
            return new RespondingMyChartUser[size];
        }
    };

    private String userId;
    private String name;

    /**
     * Constructor to restore a {@link RespondingMyChartUser} from a Parcel
     * @param source    The Parcel to read from
     */
    public RespondingMyChartUser(Parcel source) {
        // Delegates to the default constructor first; the two fields are then read in the order
        // writeToParcel wrote them, ID first and then name.
        this();
        this.userId = source.readString();
        this.name = source.readString();
    }

    /**
     * Default constructor for a {@link RespondingMyChartUser}
     */
    public RespondingMyChartUser() {}

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write the contents of the {@link RespondingMyChartUser} to the specified Parcel
     * @param dest  The parcel to write to
     * @param flags Additional flags for writing this object out
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order, or the ID and name will
        // come back swapped.
        dest.writeString(this.userId);
        dest.writeString(this.name);
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        // Advances past the opening element before the loop starts. Tags are matched without
        // regard to case, and tags not named here are skipped.
        int event = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getLocalName(xpp);
                if (tagName.equalsIgnoreCase("ID")) {
                    // nextText() leaves the parser on this element's end tag, so the next() at the
                    // bottom of the loop moves on to the next sibling.
                    this.setUserId(xpp.nextText());
                }
                else if (tagName.equalsIgnoreCase("Name")) {
                    this.setName(xpp.nextText());
                }
            }

            event = xpp.next();
        }
    }

    /**
     * Set the user's ID
     * @param userId    The user's ID
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Get the user's name
     * @return  The user's name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the user's name
     * @param name  The user's name
     */
    public void setName(String name) {
        this.name = name;
    }
}
