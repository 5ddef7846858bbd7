/*
 * Carries the current patient's paperless billing state: sign-up status, contact email and phone
 * on file, whether notification sign-up is required, and which contact channels are allowed.
 * parseXml fills it from a server response, reading each known child tag case-insensitively and
 * ignoring others, while the Parcel constructor and writeToParcel move it between Android
 * components. Both Parcel methods use one order: status name, email, phone, then the three flags
 * as a single boolean array.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PaperlessBillingSignupSettings implements IParcelable {
    /**
     * Null when the response had no PaperlessStatus tag or when a parceled name did not match a
     * constant.
     */
    private SignUpStatus paperlessStatus;
    private String patientEmail;
    private String patientPhone;
    /**
     * When true, PaperlessSignupActivity requires at least one notification channel and a valid
     * entry for it before sign-up.
     */
    private boolean ticklerSignupRequired;

    private boolean emailAllowed;
    private boolean phoneAllowed;

    public PaperlessBillingSignupSettings() {

    }

    public PaperlessBillingSignupSettings(Parcel source) {
        try {
            // writeToParcel stores an empty string for a null status; no constant has that name,
            // so valueOf throws IllegalArgumentException and the catch restores null. An
            // unrecognised name ends the same way.
            paperlessStatus = SignUpStatus.valueOf(source.readString());
        } catch (IllegalArgumentException e) {
            paperlessStatus = null;
        }

        setPatientEmail(source.readString());
        setPatientPhone(source.readString());

        // Sized to the three flags writeToParcel writes; Parcel.readBooleanArray rejects a
        // different length.
        boolean[] values = new boolean[3];
        source.readBooleanArray(values);

        setTicklerSignupRequired(values[0]);
        setEmailAllowed(values[1]);
        setPhoneAllowed(values[2]);
    }

    @Override
    public void parseXml(XmlPullParser parser,
                         String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Tags compare in lowercase under Locale.US, so "IsEmailAllowed" and
                // "isemailallowed" both match whatever the device locale.
                String tagName = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);

                if (tagName.equals("paperlessstatus")) {
                    setPaperlessStatus(SignUpStatus.getEnum(parser.nextText()));
                } else if (tagName.equals("patientemail")) {
                    setPatientEmail(parser.nextText());
                } else if (tagName.equals("patientphone")) {
                    setPatientPhone(parser.nextText());
                } else if (tagName.equals("ticklersignuprequired")) {
                    // Boolean.valueOf gives true only for "true", ignoring case; anything else,
                    // including empty text, gives false.
                    setTicklerSignupRequired(Boolean.valueOf(parser.nextText()));
                } else if (tagName.equals("isemailallowed")) {
                    setEmailAllowed(Boolean.valueOf(parser.nextText()));
                } else if (tagName.equals("isphoneallowed")) {
                    setPhoneAllowed(Boolean.valueOf(parser.nextText()));
                }
            }
            eventType = parser.next();
        }
    }

    public SignUpStatus getPaperlessStatus() {
        return paperlessStatus;
    }

    public void setPaperlessStatus(SignUpStatus paperlessStatus) {
        this.paperlessStatus = paperlessStatus;
    }

    public String getPatientEmail() {
        return patientEmail;
    }

    public void setPatientEmail(String patientEmail) {
        this.patientEmail = patientEmail;
    }

    public String getPatientPhone() {
        return patientPhone;
    }

    public void setPatientPhone(String patientPhone) {
        this.patientPhone = patientPhone;
    }

    public boolean getTicklerSignupRequired() {
        return ticklerSignupRequired;
    }

    public void setTicklerSignupRequired(boolean required) {
        this.ticklerSignupRequired = required;
    }

    public boolean getEmailAllowed() {
        return emailAllowed;
    }

    public void setEmailAllowed(boolean allowed) {
        emailAllowed = allowed;
    }

    public boolean getPhoneAllowed() {
        return phoneAllowed;
    }

    public void setPhoneAllowed(boolean allowed) {
        phoneAllowed = allowed;
    }

    public static final Parcelable.Creator<PaperlessBillingSignupSettings>
            CREATOR = new Parcelable.Creator<PaperlessBillingSignupSettings>() {
        @Override
        public PaperlessBillingSignupSettings[] newArray(int size) {
            return new PaperlessBillingSignupSettings[size];
        }

        @Override
        public PaperlessBillingSignupSettings createFromParcel(Parcel source) {
            return new PaperlessBillingSignupSettings(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //We might pass back null, so make it not null and we can tell.
        dest.writeString(paperlessStatus == null ? "" : paperlessStatus.name());
        // Email and phone are written as they are and may be null; the constructor reads them back
        // in this position.
        dest.writeString(patientEmail);
        dest.writeString(patientPhone);
        // Order here is tickler-required, email-allowed, phone-allowed, matching indices 0, 1 and
        // 2 read in the constructor.
        dest.writeBooleanArray(new boolean[] {
                ticklerSignupRequired,
                emailAllowed,
                phoneAllowed
        });
    }
}
