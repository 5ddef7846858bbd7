/*
 * Models one device linked to the account: its ids, login and link times, model and name, a
 * DeviceStatus, OS version and push-notification state. Instances come from server XML through
 * parseXml, from a Parcel, or from the three-argument constructor, which fills defaults for the
 * current device. Static helpers keep two flags in AppPreferences under keys built from device id,
 * device description, brand key and the session's user account id, so each account and brand on a
 * device gets its own value. equals and hashCode use only the device id, ignoring case.
 */
package epic.mychart.android.library.accountsettings;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.AppPreferences;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.DeviceManager;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Describes a Device
 */
public class Device implements IParcelable
{
    /**
     * Android uses this to rebuild a Device through the Parcel constructor.
     */
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>()
    {
        @Override
        public Device createFromParcel(Parcel in)
        {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size)
        {
            return new Device[size];
        }
    };

    private String appId;
    private String deviceId;
    private Date lastLoginTime;
    private Date linkedTime;
    private String model;
    private String name;
    private DeviceStatus status;
    private String osVersion;
    /**
     * Starts as OFF. parseXml keeps this value when the pnstatus element is absent or empty.
     */
    private PnStatus pnStatus = PnStatus.OFF;
    private String pnToken;
    private String senderId;

    public Device() {}

    public Device(Parcel in)
    {
        this.appId = in.readString();
        this.deviceId = in.readString();
        // The read order must match writeToParcel exactly. Dates travel as epoch milliseconds, and
        // toDate turns the -1 marker back into null.
        this.lastLoginTime = toDate(in.readLong());
        this.linkedTime = toDate(in.readLong());
        this.model = in.readString();
        this.name = in.readString();
        this.status = DeviceStatus.toStatus(in.readInt());
        this.osVersion = in.readString();
        this.pnStatus = PnStatus.toPnStatus(in.readInt());
        this.pnToken = in.readString();
        this.senderId = in.readString();
    }

    /**
     * Builds a record for a device seen now: both times are the current moment, the status is
     * ACTIVE, the OS version comes from Build, and push is OFF with an empty token and sender id.
     */
    public Device(String deviceId, String name, String model)
    {
        this.deviceId = deviceId;
        this.name = name;
        this.model = model;
        this.appId = MyChartManager.getAppId();
        this.lastLoginTime = Calendar.getInstance().getTime();
        // Both fields refer to the same Date object.
        this.linkedTime = this.lastLoginTime;
        this.status = DeviceStatus.ACTIVE;
        this.osVersion = Build.VERSION.RELEASE;
        this.pnStatus = PnStatus.OFF;
        this.pnToken = "";
        this.senderId = "";
    }

    public static PnStatus loadPnStatus()
    {
        // When nothing is saved, the default UNKNOWN code -1 comes back and toPnStatus maps it to
        // UNKNOWN. A saved 1 gives ON, and any unlisted code gives OFF.
        return PnStatus.toPnStatus(AppPreferences.getIntOrDefault(pnStatusKey(), PnStatus.UNKNOWN.getPnStatus()));
    }

    public static void savePnStatus(PnStatus pnStatus)
    {
        AppPreferences.setInt(pnStatusKey(), pnStatus.getPnStatus());
    }

    private static String pnStatusKey()
    {
        String deviceId = DeviceManager.getOrCreateDeviceId();
        String deviceName = DeviceManager.getDeviceDescription();
        String brand = BrandingStrings.getCurrentKey();
        String userId = Session.getUserAccountId();
        // The key has the form "<deviceId>^<description>^<brand>^<userId>^pnstatus". Because the
        // user account id is part of it, a value saved under one account is not read under
        // another.
        return "" + deviceId + "^" + deviceName + "^" + brand + "^" + userId + "^" + "pnstatus";
    }

    public static boolean isDeviceSaved()
    {
        return AppPreferences.getBooleanPref(deviceSavedKey());
    }

    public static void setDeviceSaved(final boolean deviceIsSaved)
    {
        AppPreferences.setBoolean(deviceSavedKey(), deviceIsSaved);
    }

    private static String deviceSavedKey()
    {
        String deviceId = DeviceManager.getOrCreateDeviceId();
        String deviceName = DeviceManager.getDeviceDescription();
        String brand = BrandingStrings.getCurrentKey();
        String userId = Session.getUserAccountId();
        // Built like pnStatusKey but with a different suffix, so the two flags never share a key.
        return "" + deviceId + "^" + deviceName + "^" + brand + "^" + userId + "^" + "devicesaved";
    }

    /**
     * Copies every field except appId and deviceId. model takes the other device's display name,
     * so when the other device's model is empty its name is copied into model.
     */
    public void copyFrom(Device other)
    {
        this.lastLoginTime = other.getLastLoginTime();
        this.linkedTime = other.getLinkedTime();
        this.model = other.getDisplayName();
        this.name = other.getName();
        this.status = other.getStatus();
        this.osVersion = other.getOsVersion();
        this.pnStatus = other.getPnStatus();
        this.pnToken = other.getPnToken();
        this.senderId = other.getSenderId();
    }

    @Override
    public void parseXml(XmlPullParser xpp, String currentTag) throws XmlPullParserException, IOException
    {
        // Moves past the opening tag. Inside the loop, only START_TAG events are examined, and all
        // other events are skipped.
        int next = xpp.next();
        while(XmlUtils.shouldContinueReading(xpp, next, currentTag))
        {
            if (next == XmlPullParser.START_TAG)
            {
                String currentItem = TextHelper.toLowerCase(XmlUtils.getLocalName(xpp));
                // Either element name is accepted. An empty value falls back to the app id from
                // MyChartManager, and the code "2" is replaced by a fixed app id string.
                if (currentItem.equals("app") || currentItem.equals("appid"))
                {
                    String appId = xpp.nextText().trim();
                    if (appId.isEmpty())
                    {
                        setAppId(MyChartManager.getAppId());
                    }
                    else if (appId.equals("2"))
                    {
                        setAppId("EpicMyChart-Android");
                    }
                    else
                    {
                        setAppId(appId);
                    }
                }
                else if (currentItem.equals("id"))
                {
                    setDeviceId(xpp.nextText().trim());
                }
                else if (currentItem.equals("lastlogininstantutc"))
                {
                    String lastLoginString = xpp.nextText().trim();
                    // An empty timestamp becomes null instead of being parsed.
                    Date lastLogin = TextHelper.isNullOrEmpty(lastLoginString) ? null : DateUtil.parseServer(lastLoginString);
                    setLastLoginTime(lastLogin);
                }
                else if (currentItem.equals("linkedinstantutc"))
                {
                    String linkedString = xpp.nextText().trim();
                    Date linked = TextHelper.isNullOrEmpty(linkedString) ? null : DateUtil.parseServer(linkedString);
                    setLinkedTime(linked);
                }
                else if (currentItem.equals("model"))
                {
                    setModel(xpp.nextText().trim());
                }
                else if (currentItem.equals("name"))
                {
                    setName(xpp.nextText().trim());
                }
                else if (currentItem.equals("status"))
                {
                    String statusStr = xpp.nextText().trim();
                    // An empty status becomes -1, which toStatus maps to UNKNOWN. Non-numeric text
                    // makes Integer.valueOf throw NumberFormatException.
                    int statusInt = TextHelper.isNullOrEmpty(statusStr) ? -1 : Integer.valueOf(statusStr);
                    setStatus(DeviceStatus.toStatus(statusInt));
                }
                else if (currentItem.equals("osversion"))
                {
                    osVersion = xpp.nextText().trim();
                }
                else if (currentItem.equals("pnstatus"))
                {
                    String pnStatusString = xpp.nextText().trim();
                    // An empty value leaves pnStatus unchanged. A number that toPnStatus does not
                    // list becomes OFF.
                    if (!pnStatusString.isEmpty())
                    {
                        pnStatus = PnStatus.toPnStatus(Integer.valueOf(pnStatusString));
                    }
                }
                else if (currentItem.equals("pntoken"))
                {
                    pnToken = xpp.nextText().trim();
                }
                else if (currentItem.equals("senderid"))
                {
                    senderId = xpp.nextText().trim();
                }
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
        dest.writeString(this.appId);
        dest.writeString(this.deviceId);
        // A null date is written as -1 so that toDate can restore it as null.
        dest.writeLong(toMillis(this.lastLoginTime));
        dest.writeLong(this.toMillis(this.linkedTime));
        dest.writeString(this.model);
        dest.writeString(this.name);
        // status must be non-null here; the no-arg constructor does not set it.
        dest.writeInt(this.status.getStatus());
        dest.writeString(this.osVersion);
        dest.writeInt(this.pnStatus.getPnStatus());
        dest.writeString(this.pnToken);
        dest.writeString(this.senderId);
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        else if (!(other instanceof Device))
        {
            return false;
        }
        else
        {
            Device otherDevice = (Device) other;
            // Two devices are equal when their ids match ignoring case. All other fields are
            // ignored.
            return TextHelper.equalsIgnoreCaseNullSafe(this.getDeviceId(), otherDevice.getDeviceId());
        }
    }

    @Override
    public int hashCode()
    {
        int result = 17;
        // Hashing uses only the id, ignoring case, to match equals; a null id hashes as empty.
        String id = this.getDeviceId();
        if (id != null)
        {
            for (int i = 0; i < id.length(); i++)
            {
                // Folding each char to upper case and then to lower case matches the per-character
                // comparison of case-insensitive equality, so ids that are equal ignoring case
                // hash alike. For example, for "Ab": 31*17+'a'(97)=624, then 31*624+'b'(98)=19442.
                result = 31 * result + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
            }
        }
        return result;
    }

    private Date toDate(long millis)
    {
        // -1 is the marker for a missing date, paired with toMillis.
        return millis == -1 ? null : new Date(millis);
    }

    private long toMillis(Date date)
    {
        return date == null ? -1 : date.getTime();
    }

    public String getAppId()
    {
        return appId;
    }

    private void setAppId(String appId)
    {
        this.appId = appId;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    private void setDeviceId(String deviceId)
    {
        this.deviceId = deviceId;
    }

    public Date getLastLoginTime()
    {
        return lastLoginTime;
    }

    private void setLastLoginTime(Date lastLoginTime)
    {
        this.lastLoginTime = lastLoginTime;
    }

    public Date getLinkedTime()
    {
        return this.linkedTime;
    }

    private void setLinkedTime(Date linkedTime)
    {
        this.linkedTime = linkedTime;
    }

    public String getDisplayName()
    {
        // Falls back to name only when model is empty and name is not. For example, model "" with
        // name "Phone" gives "Phone". When both are empty, model itself is returned, whether null
        // or "".
        if (TextHelper.isNullOrEmpty(this.model) && !TextHelper.isNullOrEmpty(name))
        {
            return this.name;
        }
        else
        {
            return this.model;
        }
    }

    private void setModel(String model)
    {
        this.model = model;
    }

    public String getName()
    {
        return name;
    }

    private void setName(String name)
    {
        this.name = name;
    }

    public DeviceStatus getStatus()
    {
        return status;
    }

    private void setStatus(DeviceStatus status)
    {
        this.status = status;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public PnStatus getPnStatus()
    {
        return pnStatus;
    }

    public void setPnStatus(PnStatus pnStatus)
    {
        this.pnStatus = pnStatus;
    }

    public String getPnToken()
    {
        return pnToken;
    }

    public void setPnToken(final String pnToken)
    {
        this.pnToken = pnToken;
    }

    public String getSenderId()
    {
        return senderId;
    }

    public void setSenderId(String senderId)
    {
        this.senderId = senderId;
    }

    /**
     * The status of a device.
     */
    public enum DeviceStatus
    {
        UNKNOWN(-1),

        ACTIVE(0),

        PASSWORD_CHANGE(1),

        // There are multiple links involved
        MULTIPLE_LINKS(2),

        // The login attempt for this device failed
        DEVICE_LOGIN_FAIL(3),

        SECONDARY_VALIDATION_ONLY(4);

        /**
         * The integer code used in the XML and in the Parcel.
         */
        private final int status;

        DeviceStatus(int status)
        {
            this.status = status;
        }

        public int getStatus()
        {
            return status;
        }

        /**
         * Get a DeviceStatus from a status
         * @param toStatus the status int
         * @return DeviceStatus that has converted the status int
         */
        public static DeviceStatus toStatus(int toStatus)
        {
            // For example, 4 gives SECONDARY_VALIDATION_ONLY, and 7 or -5 give UNKNOWN.
            for (DeviceStatus status : DeviceStatus.values())
            {
                if (status.getStatus() == toStatus)
                {
                    return status;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * The status of an device's push notification state.
     */
    public enum PnStatus
    {
        UNKNOWN(-1),
        OFF(0),
        ON(1);

        private final int pnStatus;

        PnStatus(int status)
        {
            this.pnStatus = status;
        }

        public int getPnStatus()
        {
            return pnStatus;
        }

        /**
         * Get a PnStatus from a status
         * @param toStatus the status int
         * @return PnStatus that has converted the status int
         */
        public static PnStatus toPnStatus(int toStatus)
        {
            // -1 matches UNKNOWN directly.
            for (PnStatus status : PnStatus.values())
            {
                if (status.getPnStatus() == toStatus)
                {
                    return status;
                }
            }
            // Unlike the other lookups, an unmatched code falls back to OFF rather than UNKNOWN.
            return OFF;
        }
    }
}
