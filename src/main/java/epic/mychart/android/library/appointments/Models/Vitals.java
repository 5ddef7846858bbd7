package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A collection of vital fields
 */

public class Vitals implements IParcelable {

    /**
     * Generic Parcelor
     */
    public static final Parcelable.Creator<Vitals> CREATOR = new Parcelable.Creator<Vitals>() {
        /**
         * Creates a new instance of the {@link Vitals} from a Parcel.
         * @param source    The parcel to read from
         * @return          A newly created {@link Vitals}
         */
        @Override
        public Vitals createFromParcel(Parcel source) {
            return new Vitals(source);
        }

        /**
         * Creates a new array of vitals
         * @param size  The size of the array
         * @return      A newly created array of {@link Vitals} of the specified size
         */
        @Override
        public Vitals[] newArray(int size) {
            return new Vitals[size];
        }
    };

    /**
     * Every field starts empty so that hasValues() and countValues() can call isEmpty() on an
     * object that was never filled in.
     */
    private String bloodPressure = "";
    private String height = "";
    private String pulse = "";
    private String resp = "";
    private String temperature = "";
    private String temperatureSource = "";
    private String weight = "";

    /**
     * The default constructor
     */
    public Vitals() { }

    /**
     * Parcelable constructor
     *
     * @param source {@link Parcel}
     */
    public Vitals(Parcel source) {
        // Fields are read in the same order writeToParcel writes them; a change to one side must
        // be made to the other.
        this.bloodPressure = source.readString();
        this.height = source.readString();
        this.pulse = source.readString();
        this.resp = source.readString();
        this.temperature = source.readString();
        this.temperatureSource = source.readString();
        this.weight = source.readString();
    }

    public void setBloodPressure(String bp) {
        this.bloodPressure = bp;
    }

    public String getBloodPressure() {
        return this.bloodPressure;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getHeight() {
        return this.height;
    }

    public void setPulse(String pulse) {
        this.pulse = pulse;
    }

    public String getPulse() {
        return this.pulse;
    }

    public void setResp(String resp) { this.resp = resp; }

    public String getResp() { return this.resp; }

    public void setTemperature(String temp) {
        this.temperature = temp;
    }

    public String getTemperature() {
        return this.temperature;
    }

    public void setTemperatureSource(String src) {
        this.temperatureSource = src;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getWeight() {
        return this.weight;
    }

    /**
     * Returns true if any value is populated
     *
     * @return true if any value is populated
     */
    public boolean hasValues() {
        // temperatureSource is left out on purpose, because on its own it does not count as a
        // value.
        return  !this.bloodPressure.isEmpty() ||
                !this.height.isEmpty() ||
                !this.pulse.isEmpty() ||
                !this.resp.isEmpty() ||
                !this.temperature.isEmpty() ||
                !this.weight.isEmpty();
    }

    /**
     * Counts and returns the number of fields that are populated.
     *
     * @return Number of populated fields
     */
    public int countValues() {
        // Counts the same six fields that hasValues() checks and leaves out temperatureSource, so
        // the count runs from 0 to 6.
        int count = 0;

        if (!this.bloodPressure.isEmpty()) {
            count++;
        }
        if (!this.height.isEmpty()) {
            count++;
        }
        if (!this.pulse.isEmpty()) {
            count++;
        }
        if (!this.resp.isEmpty()) {
            count++;
        }
        if (!this.temperature.isEmpty()) {
            count++;
        }
        if (!this.weight.isEmpty()) {
            count++;
        }

        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int event = xpp.next();
        // Tags are matched without regard to case, and tags not listed here are skipped.
        while (XmlUtils.shouldContinueReading(xpp, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tagName = XmlUtils.getLocalName(xpp);
                if (tagName.equalsIgnoreCase("BloodPressure")) {
                    this.setBloodPressure(xpp.nextText());
                }
                else if (tagName.equalsIgnoreCase("Height")) {
                    this.setHeight(xpp.nextText());
                }
                else if (tagName.equalsIgnoreCase("Pulse")) {
                    this.setPulse(xpp.nextText());
                }
                else if (tagName.equalsIgnoreCase("Resp")) {
                    this.setResp(xpp.nextText());
                }
                else if (tagName.equalsIgnoreCase("Temperature")) {
                    this.setTemperature(xpp.nextText());
                }
                else if (tagName.equalsIgnoreCase("TemperatureSource")) {
                    this.setTemperatureSource(xpp.nextText());
                }
                else if (tagName.equalsIgnoreCase("Weight")) {
                    this.setWeight(xpp.nextText());
                }
            }

            event = xpp.next();
        }
    }

    /**
     * Serialize the vitals object.
     *
     * @param dest  The parcel to write to
     * @param flags Additional flags for writing this object out
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order has to match the Parcel constructor field for field.
        dest.writeString(this.bloodPressure);
        dest.writeString(this.height);
        dest.writeString(this.pulse);
        dest.writeString(this.resp);
        dest.writeString(this.temperature);
        dest.writeString(this.temperatureSource);
        dest.writeString(this.weight);
    }
}
