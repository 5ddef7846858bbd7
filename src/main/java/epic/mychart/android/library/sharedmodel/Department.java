/*
 * Models a department parsed from XML: ids, name, phones, arrival text, an Address, center and
 * specialty Category parts, a time zone id, a wait time, and geofence data made of latitude,
 * longitude, radius and a disable flag. parseXml normalizes the numeric tags as it reads them,
 * zeroing or raising bad values, and the Parcel constructor and writeToParcel move every field in
 * one fixed order. Equality and hashing use only the department id, so two instances with the same
 * id match in sets and maps even when their other fields differ. Getters derive the preferred
 * phone, a TimeZone and a LatLng from the stored fields.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stores the parsed information for a department
 *
 */
public class Department implements IParcelable {

    private final Address address;
    private String arrivalLocation;
    private String arrivalInstructions;
    private final Category center;
    private String departmentId;
    private String name;
    private String phone;
    private String schedulingPhone;
    private String displayAddress;
    private final Category specialty;
    private String timezoneId;
    private int waitTimeSeconds;
    private double latitude;
    private double longitude;
    private int radius;
    private boolean geolocationDisabled;

    /**
     * The id, name, phones and display address start empty rather than null. Arrival text and
     * timezoneId stay null until parsed, and the numeric fields start at zero.
     */
    public Department() {
        super();
        this.address = new Address();
        this.center = new Category();
        this.specialty = new Category();
        this.departmentId = "";
        this.name = "";
        this.phone = "";
        this.schedulingPhone = "";
        this.displayAddress = "";
    }
    
    /**
     * Fields are read in exactly the order writeToParcel writes them, including displayAddress
     * after specialty, so the two methods must change together.
     */
    public Department(Parcel in) {
        this.address = in.readParcelable(Address.class.getClassLoader());
        this.arrivalLocation = in.readString();
        this.arrivalInstructions = in.readString();
        this.center = in.readParcelable(Category.class.getClassLoader());
        this.departmentId = in.readString();
        this.name = in.readString();
        this.phone = in.readString();
        this.schedulingPhone = in.readString();
        this.specialty = in.readParcelable(Category.class.getClassLoader());
        this.displayAddress = in.readString();
        this.timezoneId = in.readString();
        this.waitTimeSeconds = in.readInt();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.radius = in.readInt();
        // The flag travels as a one-element boolean array, so the read buffer must be that same
        // length.
        boolean[] booleans = new boolean[1];
        in.readBooleanArray(booleans);
        this.geolocationDisabled = booleans[0];
    }
    
    /**
     * All other fields keep their defaults, and because equality uses only the id, this instance
     * equals any parsed department with that id.
     */
    public Department(String departmentID) {
        this();
        this.departmentId = departmentID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.address, flags);
        dest.writeString(this.arrivalLocation);
        dest.writeString(this.arrivalInstructions);
        dest.writeParcelable(this.center, flags);
        dest.writeString(this.departmentId);
        dest.writeString(this.name);
        dest.writeString(this.phone);
        dest.writeString(this.schedulingPhone);
        dest.writeParcelable(this.specialty, flags);
        dest.writeString(this.displayAddress);
        dest.writeString(this.timezoneId);
        dest.writeInt(this.waitTimeSeconds);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeInt(this.radius);
        dest.writeBooleanArray(new boolean[]{this.geolocationDisabled});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String parentTagName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, eventType, parentTagName)) {
            if (eventType == XmlPullParser.START_TAG) {
                final String name = XmlUtils.getLocalName(xpp);
                // Tag names are lower-cased before the switch, so 'SchedulingPhone' and
                // 'schedulingphone' hit the same case; unknown tags are skipped.
                switch (TextHelper.toLowerCase(name)) {
                    case "address":
                        this.address.parseXml(xpp, "Address");
                        break;
                    case "arrivallocation":
                        setArrivalLocation(xpp.nextText());
                        break;
                    case "arrivalinstructions":
                        this.arrivalInstructions = xpp.nextText();
                        break;
                    case "center":
                        this.center.parseXml(xpp, "Center");
                        break;
                    // Both 'id' and 'objectid' fill the department id, and when both appear the
                    // later one wins.
                    case "id":
                    case "objectid":
                        setDepartmentId(xpp.nextText());
                        break;
                    case "name":
                        setName(xpp.nextText());
                        break;
                    case "phone":
                        setPhone(xpp.nextText());
                        break;
                    case "schedulingphone":
                        setSchedulingPhone(xpp.nextText());
                        break;
                    case "specialty":
                        this.specialty.parseXml(xpp, "Specialty");
                        break;
                    case "displayaddress":
                        setDisplayAddress(xpp.nextText());
                        break;
                    case "timezone":
                        setTimezoneId(xpp.nextText());
                        break;
                    case "waittimeseconds":
                        // Any failure, including non-numeric text, leaves the wait time at 0.
                        try {
                            setWaitTimeSeconds(Integer.parseInt(xpp.nextText()));
                        } catch(Exception e) {
                            this.waitTimeSeconds = 0;
                        }
                        break;
                    case "latitude":
                        try {
                            setLatitude(Double.parseDouble(xpp.nextText()));
                            // Values outside -90 to 90 are stored as 0, so '95.5' becomes 0 while
                            // '-45.2' is kept; unparsable text also becomes 0.
                            if(Math.abs(latitude) > 90) {
                                setLatitude(0);
                            }
                        } catch (NumberFormatException e) {
                            setLatitude(0);
                        }
                        break;
                    case "longitude":
                        try {
                            setLongitude(Double.parseDouble(xpp.nextText()));
                            // The same rule applies with the -180 to 180 range, so '190' becomes
                            // 0.
                            if (Math.abs(longitude) > 180) {
                                setLongitude(0);
                            }
                        } catch (NumberFormatException e) {
                            setLongitude(0);
                        }
                        break;
                    case "radius":
                        try {
                            // The radius is at least 100: '50' becomes 100, '250' stays 250, and
                            // unparsable text gives 100. With no radius tag the value stays 0.
                            setRadius(Math.max(Integer.parseInt(xpp.nextText()), 100));
                        } catch (NumberFormatException e) {
                            setRadius(100);
                        }
                        break;
                    case "geolocationdisabled":
                        // Boolean.parseBoolean yields true only for 'true' in any letter case; any
                        // other text, including empty text, gives false.
                        setGeolocationDisabled(Boolean.parseBoolean(xpp.nextText()));
                        break;
                }
            }
            eventType = xpp.next();
        }
    }

    private void setWaitTimeSeconds(int waitTimeSeconds) {
        this.waitTimeSeconds = waitTimeSeconds;
    }

    private void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    private void setDisplayAddress(String displayAddress) {
        this.displayAddress = displayAddress;
    }

    /**
     * Hashes only the department id, matching equals; a null id hashes to 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((departmentId == null) ? 0 : departmentId.hashCode());
        return result;
    }

    /**
     * Two departments are equal when they are the same class and have equal ids, or both ids are
     * null; name, address and all other fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
			return true;
		}
        if (obj == null) {
			return false;
		}
        if (getClass() != obj.getClass()) {
			return false;
		}
        Department other = (Department) obj;
        if (departmentId == null) {
            if (other.departmentId != null) {
				return false;
			}
        } else if (!departmentId.equals(other.departmentId)) {
			return false;
		}
        return true;
    }

    public Address getAddress() {
        return this.address;
    }

    public String getArrivalLocation() {
        return this.arrivalLocation;
    }

    private void setArrivalLocation(String arrivalLocation) {
        this.arrivalLocation = arrivalLocation;
    }

    public Category getCenter() {
        return this.center;
    }

    public String getDepartmentId() {
        return this.departmentId;
    }

    private void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getName() {
        return this.name;
    }

    private void setName(String name) {
        this.name = name;
    }

    /**
     * The scheduling phone is preferred when it is non-empty; otherwise the general phone is
     * returned, which may itself be empty.
     */
    public String getPhoneNumber() {
        if(!StringUtils.isNullOrEmpty(schedulingPhone)) {
            return this.schedulingPhone;
        } else {
            return this.phone;
        }
    }

    private void setPhone(String phone) {
        this.phone = phone;
    }

    public Category getSpecialty() {
        return this.specialty;
    }

    private void setSchedulingPhone(String schedulingPhone) {
        this.schedulingPhone = schedulingPhone;
    }

    public String getDisplayAddress() {
        return displayAddress;
    }

    /**
     * A null or empty id gives null; an id that TimeZone does not recognize yields GMT, as
     * TimeZone.getTimeZone does.
     */
    public TimeZone getTimeZone() {
        if(!TextHelper.isNullOrEmpty(timezoneId)) {
            return TimeZone.getTimeZone(timezoneId);
        } else {
            return null;
        }
    }

    private void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    private void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Builds a new LatLng on each call, and a department without valid coordinates reports 0, 0.
     */
    public LatLng getLatLng(){
        return new LatLng(latitude, longitude);
    }

    private void setRadius(int radius) {
        this.radius = radius;
    }

    public int getRadius() {
        return this.radius;
    }

    private void setGeolocationDisabled(boolean geolocationDisabled) {
        this.geolocationDisabled = geolocationDisabled;
    }

    public boolean isGeolocationDisabled() {
        return this.geolocationDisabled;
    }

    public String getArrivalInstructions() {
        return arrivalInstructions;
    }


    public static final Parcelable.Creator<Department> CREATOR = new Parcelable.Creator<Department>() {
        public Department createFromParcel(Parcel in) {
            return new Department(in);
        }

        public Department[] newArray(int size) {
            return new Department[size];
        }
    };

}
