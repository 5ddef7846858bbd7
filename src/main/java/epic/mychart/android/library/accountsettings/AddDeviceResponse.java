/*
 * Holds the result of an AddDevice call, which is an auth token and a status, filled either by
 * parseXml from the server's XML reply or from a Parcel. parseXml steps through the child elements
 * until XmlUtils.shouldContinueReading stops it, and it matches names in lower case. The Parcel
 * constructor must read fields in the order writeToParcel writes them: token string, then status
 * int. AuthStatus maps integer codes to named results, and any code it does not list becomes
 * UNKNOWN.
 */
package epic.mychart.android.library.accountsettings;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Describes a response to an AddDevice request
 */
public class AddDeviceResponse implements IParcelable
{
    /**
     * Android uses this to rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<AddDeviceResponse> CREATOR = new Parcelable.Creator<AddDeviceResponse>()
    {
        @Override
        public AddDeviceResponse createFromParcel(Parcel in)
        {
            return new AddDeviceResponse(in);
        }

        @Override
        public AddDeviceResponse[] newArray(int size)
        {
            return new AddDeviceResponse[size];
        }
    };

    private AuthStatus status;
    private String authToken;

    public AddDeviceResponse() {}

    public AddDeviceResponse(Parcel in)
    {
        // The read order must match writeToParcel. The status int goes through toStatus, so an
        // unlisted code comes back as UNKNOWN.
        this.authToken = in.readString();
        this.status = AuthStatus.toStatus(in.readInt());
    }


    @Override
    public void parseXml(XmlPullParser xpp, String currentTag) throws XmlPullParserException, IOException
    {
        // Moves past the opening tag of currentTag before reading its children.
        int next = xpp.next();
        while(XmlUtils.shouldContinueReading(xpp, next, currentTag))
        {
            // Lower-casing with Locale.US makes matching case-insensitive, so
            // "AuthenticationToken" and "AUTHENTICATIONTOKEN" both hit the first branch.
            String currentItem = XmlUtils.getLocalName(xpp).toLowerCase(Locale.US);
            if(currentItem.equals("authenticationtoken"))
            {
                String authToken = xpp.nextText();
                // An empty element is stored as an empty string. If the element never appears, the
                // token stays null.
                if(TextHelper.isNullOrEmpty(authToken))
                {
                    authToken = "";
                }
                setAuthToken(authToken);
            }
            else if(currentItem.equals("status"))
            {
                // Empty or non-numeric text makes Integer.parseInt throw NumberFormatException,
                // which leaves parseXml.
                int status = Integer.parseInt(xpp.nextText());
                setStatus(AuthStatus.toStatus(status));
            }
            next = xpp.next();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.authToken);
        // status must be set before parceling, because its int code is read here.
        dest.writeInt(this.status.getStatus());
    }

    public String getAuthToken()
    {
        return authToken;
    }

    public void setAuthToken(String authToken)
    {
        this.authToken = authToken;
    }

    public AuthStatus getStatus()
    {
        return this.status;
    }

    public void setStatus(AuthStatus status)
    {
        this.status = status;
    }

    /**
     * Result codes of the authentication and AddDevice requests.
     */
    public enum AuthStatus
    {
        UNKNOWN(0),

        AUTHENTICATION_SUCCEEDED(1),

        AUTHENTICATION_FAILED(2),

        PASSWORD_EXPIRED(3),
        ACCOUNT_DEACTIVATED(4),
        ACCOUNT_DOES_NOT_EXIST(5),
        ACCOUNT_EXPIRED(6),

        // Website does not have privileges to log in.
        UNAUTHORIZED_WEBSITE(7),

        NON_HOME_ACCESS(8),
        RE_HOME_OR_MERGE_IN_PROGRESS(9),

        // Pointer mismatch
        POINTER_MISMATCH(14),

        // proxy-only login
        proxy_ONLY(15),

        // Maximum number of login attempts exceeded
        MAX_ATTEMPTS_EXCEEDED(16),

        // App Version Too Low
        APP_VERSION_TOO_LOW(60),

        //Status Codes for the AddDevice authentication
        ADD_DEVICE_SUCCEEDED(300),

        ADD_DEVICE_FAILED(301),
        // AddDevice fail code for input errors
        INVALID_INPUT(302),
        // AddDevice fail code for user errors
        USER_MISMATCH(303);

        /**
         * The integer code used both in the XML reply and in the Parcel.
         */
        private final int status;

        AuthStatus(int status)
        {
            this.status = status;
        }

        public int getStatus()
        {
            return status;
        }

        /**
         * Get an AuthStatus from a status
         * @param toStatus the status int
         * @return AuthStatus the status converted from int
         */
        public static AuthStatus toStatus(int toStatus)
        {
            // Linear scan of all constants. For example, 302 returns INVALID_INPUT, while 10
            // returns UNKNOWN because no constant carries codes 10 to 13.
            for (AuthStatus status : AuthStatus.values())
            {
                if (status.getStatus() == toStatus)
                {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }
}
