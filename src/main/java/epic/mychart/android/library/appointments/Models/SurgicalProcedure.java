package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One procedure with a name and a list of providers.
 */
public class SurgicalProcedure implements IParcelable {

    public static final Parcelable.Creator<SurgicalProcedure> CREATOR = new Parcelable.Creator<SurgicalProcedure>() {
        @Override
        public SurgicalProcedure createFromParcel(Parcel source) { return new SurgicalProcedure(source); }

        @Override
        public SurgicalProcedure[] newArray(int size) { return new SurgicalProcedure[size]; }
    };

    private String name = "";
    private List<Provider> providers = new ArrayList<>();

    /**
     * Default constructor
     */
    public SurgicalProcedure() {}

    /**
     * Parcelable constructor
     *
     * @param source {@link Parcel}
     */
    public SurgicalProcedure(Parcel source) {
        // The name goes into the Parcel first, followed by the providers.
        this.name = source.readString();
        source.readTypedList(this.providers, Provider.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write must stay in step with the Parcel constructor, which reads the name then this list.
        dest.writeString(this.name);
        dest.writeTypedList(this.providers);
    }

    @Override
    public void parseXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int event = xpp.next();
        while (XmlUtils.shouldContinueReading(xpp, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Tag names are lowercased with Locale.US so the switch labels match in any device
                // locale.
                String tagName = XmlUtils.getLocalName(xpp).toLowerCase(Locale.US);
                switch (tagName) {
                    case "providers":
                        this.providers = XmlUtils.readTypedList(xpp, "Provider", "Providers", Provider.class).getObjects();
                        break;
                    case "name":
                        this.name = xpp.nextText();
                        break;
                }
            }

            event = xpp.next();
        }
    }

    /**
     * @return the first provider returned or null if no provider exists.
     */
    public Provider getProvider() {
        // The first provider in XML order is returned, or null when the list is empty.
        return this.providers.size() > 0 ? this.providers.get(0) : null;
    }

    /**
     * @return Name of the procedure
     */
    public String getName() {
        return this.name;
    }
}
