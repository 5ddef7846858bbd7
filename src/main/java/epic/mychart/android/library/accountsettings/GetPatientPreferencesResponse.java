/*
 * Holds an email address and a phone number, read from a GetPatientPreferences XML reply or from a
 * Parcel. parseXml steps through events until XmlUtils.shouldContinueReading stops it, and it
 * reads text only at start tags named emailaddress or phonenumber, compared in lower case. The
 * Parcel constructor reads the two strings in the order writeToParcel writes them: email, then
 * phone.
 */
package epic.mychart.android.library.accountsettings;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents the results of a GetPatientPreferences web-service call.
 */
public class GetPatientPreferencesResponse implements IParcelable
{
    //region Member Variables

    //Private instance variables used to store the details of this response.
    private String email;
    private String phone;

    //endregion

    //region Construction

    public GetPatientPreferencesResponse()
    {
    }

    //endregion

    //region Construction from Parcel

    public GetPatientPreferencesResponse(Parcel in)
    {
        // Must stay in step with writeToParcel: email first, then phone.
        email = in.readString();
        phone = in.readString();
    }

    //endregion

    //region Parsing

    @Override
    public void parseXml(XmlPullParser xpp, String currentTag) throws XmlPullParserException, IOException
    {
        // Moves past the opening tag of currentTag before reading its children.
        int next = xpp.next();
        while(XmlUtils.shouldContinueReading(xpp, next, currentTag))
        {
            // Only start tags are examined; text, end tags and other events are skipped.
            if (next == XmlPullParser.START_TAG)
            {
                String currentItem = TextHelper.toLowerCase(XmlUtils.getLocalName(xpp));
                if (currentItem.equals("emailaddress"))
                {
                    // The text is stored as given, without trimming. A missing element leaves the
                    // field null.
                    email = xpp.nextText();
                }
                else if (currentItem.equals("phonenumber"))
                {
                    phone = xpp.nextText();
                }
            }

            next = xpp.next();
        }
    }

    //endregion

    //region Getters

    public String getEmail()
    {
        return email;
    }

    public String getPhone()
    {
        return phone;
    }

    //endregion

    //region Parcelable

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(email);
        dest.writeString(phone);
    }

    /**
     * Android uses this to rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<GetPatientPreferencesResponse> CREATOR = new Parcelable.Creator<GetPatientPreferencesResponse>()
    {
        @Override
        public GetPatientPreferencesResponse createFromParcel(Parcel in)
        {
            return new GetPatientPreferencesResponse(in);
        }

        @Override
        public GetPatientPreferencesResponse[] newArray(int size)
        {
            return new GetPatientPreferencesResponse[size];
        }
    };

    //endregion
}
