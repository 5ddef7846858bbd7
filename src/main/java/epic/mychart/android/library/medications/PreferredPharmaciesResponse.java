/*
 * Holds the preferred-pharmacy settings and pharmacy list parsed from a service XML response.
 * parseXml walks elements until endTag, matching tag names case-insensitively and keeping each
 * field's default when its element is absent. The getters then expose the results, and
 * shouldIncludeOwningPharmacy also consults the pharmacy filtering feature flag.
 */
package epic.mychart.android.library.medications;

import android.text.TextUtils;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A response object for the PreferredPharmacies services
 */
public class PreferredPharmaciesResponse implements XmlParsable {
    /**
     * Defaults apply when the response omits the element: true here and for includeOwningPharmacy
     * and showPickupDateTime, false for integratedOnly.
     */
    private boolean allowFreeTextPharmacy = true;
    private boolean includeOwningPharmacy = true;
    private boolean integratedOnly;
    private boolean showPickupDateTime = true;
    private ArrayList<Pharmacy> preferredPharmacies;
    private String mailingAddress;

    @Override
    public void parseXml(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException {
        int event = xpp.next();
        String name = "";

        while (XmlUtils.shouldContinueReading(xpp, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Lowercasing with Locale.US lets names like "IntegratedOnly" match the lowercase
                // cases regardless of device locale.
                name = XmlUtils.getLocalName(xpp).toLowerCase(Locale.US);

                switch (name) {
                    case "allowfreetextpharmacy":
                        // Boolean.parseBoolean yields true only for "true" in any casing; any
                        // other text, including empty, gives false.
                        allowFreeTextPharmacy = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "includeowningpharmacy":
                        includeOwningPharmacy = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "integratedonly":
                        integratedOnly = Boolean.parseBoolean(xpp.nextText());
                        break;
                    case "mailingaddress":
                        ArrayList<String> mailingAddressList = new ArrayList<>();
                        XmlUtils.readStringsUntil(xpp, event, mailingAddressList, "MailingAddress");
                        // Each line read inside MailingAddress is joined with newlines; e.g. ["A",
                        // "B"] becomes "A\nB".
                        mailingAddress = TextUtils.join("\n", mailingAddressList);
                        break;
                    case "preferredpharmacies":
                        preferredPharmacies = XmlUtils.readTypedList(xpp, "Pharmacy", "PreferredPharmacies", Pharmacy.class).getObjects();
                        break;
                    case "showpickupdatetime":
                        showPickupDateTime = Boolean.parseBoolean(xpp.nextText());
                        break;
                    default:
                        break;
                }
            }

            event = xpp.next();
        }

        // This guarantees a non-null list, which is empty when no PreferredPharmacies element
        // appeared.
        if (preferredPharmacies == null) {
            preferredPharmacies = new ArrayList<>(0);
        }
    }

    public boolean isAllowFreeTextPharmacy() {
        return allowFreeTextPharmacy;
    }

    public boolean shouldIncludeOwningPharmacy() {
        // When the pharmacy filtering flag is on, the result is false even if the response sent
        // true.
        boolean integrated = Session.hasFeature2018(AuthenticateResponse.MyChartFeatureFlags.PHARMACY_FILTERING);
        return includeOwningPharmacy && !integrated;
    }

    public boolean isIntegratedOnly() {
        return integratedOnly;
    }

    public ArrayList<Pharmacy> getPreferredPharmacies() {
        return preferredPharmacies;
    }

    public String getMailingAddress() {
        return mailingAddress;
    }

    public boolean isShowPickupDateTime() {
        return showPickupDateTime;
    }
}
