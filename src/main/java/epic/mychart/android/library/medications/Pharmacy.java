/*
 * Holds a pharmacy's contact details, integration flag, department id and delivery methods, filled
 * from XML by parseXml or restored from a Parcel. The Parcel constructor reads fields in the same
 * order writeToParcel writes them. A boolean pair records whether a delivery list follows. equals
 * and hashCode go by id, and fall back to a case-insensitive name match when the id is the empty
 * string. The name-only constructor builds a pharmacy with an empty id and Pickup as its only
 * method.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ParcelableContainer;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A pharmacy and the delivery methods it offers
 */
public class Pharmacy implements IParcelable {
    private String phone;
    private String address;
    private String id;
    private String name;
    private String hours;
    private boolean integrated;
    private String departmentId;
    private ArrayList<DeliveryMethod> deliveryMethods;

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(phone);
        out.writeString(address);
        out.writeString(id);
        out.writeString(name);
        out.writeString(hours);
        out.writeString(departmentId);
        // The first flag carries integrated. The second records a null list, which the Parcel
        // constructor reads to decide whether a list follows.
        out.writeBooleanArray(new boolean[]{integrated, deliveryMethods == null});
        // If deliveryMethods is null, we'll end up writing a list that looks
        // like it's empty, but is actually null, so we have to account for that.
        if (deliveryMethods != null)
            out.writeList(deliveryMethods);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Pharmacy> CREATOR = new Parcelable.Creator<Pharmacy>() {
        public Pharmacy createFromParcel(Parcel in) {
            return new Pharmacy(in);
        }

        public Pharmacy[] newArray(int size) {
            return new Pharmacy[size];
        }
    };

    public Pharmacy(Parcel in) {
        phone = in.readString();
        address = in.readString();
        id = in.readString();
        name = in.readString();
        hours = in.readString();
        departmentId = in.readString();

        // The array length must match the two flags written, or Parcel.readBooleanArray throws.
        boolean[] flags = new boolean[2];
        in.readBooleanArray(flags);
        integrated = flags[0];

        // When the null flag is set, no list was written and deliveryMethods stays null.
        if (!flags[1]) {
            deliveryMethods = new ArrayList<>();
            in.readList(deliveryMethods, DeliveryMethod.class.getClassLoader());
        }
    }

    public Pharmacy() {
    }

    /**
     * Builds a pharmacy known only by name. For example, new Pharmacy("Corner") has id "", so
     * isIdEmpty is true, and it has exactly one Pickup delivery method.
     */
    public Pharmacy(String pharmacyName) {
        id = "";
        name = pharmacyName;
        deliveryMethods = new ArrayList<>(1);
        deliveryMethods.add(new DeliveryMethod(DeliveryMethod.DeliveryType.Pickup));
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public boolean isIntegrated() {
        return integrated;
    }

    public void setIntegrated(boolean integrated) {
        this.integrated = integrated;
    }

    public boolean isIdEmpty() {
        // A null id returns false. Only the empty string counts as empty.
        return id != null && id.equalsIgnoreCase("");
    }

    private void setDepartmentId(String id) {
        this.departmentId = id;
    }

    public String getDepartmentId() {
        return this.departmentId;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag)
            throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Locale.US keeps lowercasing stable regardless of device locale.
                String tagName = XmlUtils.getLocalName(xpp).toLowerCase(Locale.US);
                if (tagName.equals("address")) {
                    setAddress(xpp.nextText());
                }
                else if (tagName.equals("id")) {
                    setId(xpp.nextText());
                }
                else if (tagName.equals("name")) {
                    setName(xpp.nextText());
                }
                else if (tagName.equals("phone")) {
                    setPhone(xpp.nextText());
                }
                else if (tagName.equals("hours")) {
                    setHours(xpp.nextText());
                }
                else if (tagName.equals("isintegrated")) {
                    // Boolean.valueOf yields true only for "true" in any letter case; any other
                    // text gives false.
                    setIntegrated(Boolean.valueOf(xpp.nextText()));
                }
                else if (tagName.equals("deliverymethods")) {
                    // If readObjectList returns null, the pharmacy falls back to a single Pickup
                    // method instead of holding a null list.
                    ParcelableContainer<DeliveryMethod> methodsContainer = XmlUtils.readObjectList(xpp, "DeliveryMethod", "DeliveryMethods", DeliveryMethod.class);
                    if (methodsContainer == null) {
                        methodsContainer = new ParcelableContainer<>();
                        methodsContainer.getObjects().add(new DeliveryMethod(DeliveryMethod.DeliveryType.Pickup));
                    }
                    setDeliveryMethods(methodsContainer.getObjects());
                }
                else if (tagName.equals("departmentid")) {
                    setDepartmentId(xpp.nextText());
                }
            }

            eventType = xpp.next();
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Standard 31-based hash over the id. A null id contributes 0.
        result = prime * result + ((id == null) ? 0 : id.hashCode());

        // For an empty id the base is 31*1+0 = 31, plus the lowercase name hash. Names differing
        // only in case then hash alike, matching equalsIgnoreCase in equals.
        if (isIdEmpty())
            result = result + name.toLowerCase(Locale.US).hashCode();

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        Pharmacy other = (Pharmacy)obj;

        // Two null ids are equal regardless of name.
        if (id == null) {
            if (other.getId() != null)
                return false;
        }
        else if (isIdEmpty()) {
            // An empty id matches only another empty id with the same name, ignoring case. An
            // empty id never equals a non-empty one.
            if (other.isIdEmpty())
                return name.equalsIgnoreCase(other.getName());
            else
                return false;
        }
        else if (!id.equals(other.getId()))
            return false;

        return true;
    }

    /**
     * Returns the held list itself, so changes to it change this pharmacy.
     */
    public ArrayList<DeliveryMethod> getDeliveryMethods() {
        return deliveryMethods;
    }

    public void setDeliveryMethods(ArrayList<DeliveryMethod> deliveryMethods) {
        // Stores the given reference as is; parseXml passes the container's list here.
        this.deliveryMethods = deliveryMethods;
    }
}
