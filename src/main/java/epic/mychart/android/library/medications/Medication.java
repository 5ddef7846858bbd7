/*
 * Models one medication read from the medications XML and passed between Android components as a
 * Parcel. parseXml walks the element's children until its end tag and fills scalar fields from
 * lower-cased tag names. It hands nested prescriber, pharmacy and refill request elements to their
 * own parsers. The Parcel constructor reads fields back in exactly the order writeToParcel writes
 * them, and the prescriber backs the image methods. The organization is not parsed;
 * MedicationListResponse sets it afterwards.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.ProviderImage;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A medication of the patient as returned by the medications services. Its image is the picture
 * of the prescriber.
 */
public class Medication implements IParcelable, ProviderImage {

    /**
     * The state of the latest refill request of a medication.
     */
    public enum RefillStatus {
        kWPMedRefillNone(0),
        kWPMedRefillSent(1),
        kWPMedRefillInProgress(2),
        kWPMedRefillReadyForDispense(3),
        kWPMedRefillDispensed(4);

        private final int value;

        RefillStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unknown values read as no refill.
         */
        public static RefillStatus fromValue(int value) {
            // Linear scan over the five constants: for example, 3 yields
            // kWPMedRefillReadyForDispense, while 9 matches none and falls through to the default.
            for (RefillStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            return kWPMedRefillNone;
        }
    }

    /**
     * Who reported the medication.
     */
    public enum ReportSource {
        kWPMedReportedProvider(1),
        kWPMedReportedPatient(2);

        private final int value;

        ReportSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * @return The source, or null for an unknown value.
         */
        public static ReportSource fromValue(int value) {
            for (ReportSource source : values()) {
                if (source.value == value) {
                    return source;
                }
            }
            // No constant has the value 0. So the 0 that parseInt returns for unreadable text, and
            // the 0 that writeToParcel writes for a null source, both come back as null here.
            return null;
        }
    }

    /**
     * The kind of order a medication comes from.
     */
    public enum MedicationType {
        kWPMedTypeOutpatient(0, false),
        /**
         * Prescriptions written for the patient's discharge may be refilled while the patient is
         * admitted or a proxy looks at the record.
         */
        kWPMedTypeDischarge(1, true);

        private final int value;
        /**
         * Fixed per constant: true only for discharge orders.
         */
        private final boolean refillAllowedWhenRestricted;

        MedicationType(int value, boolean refillAllowedWhenRestricted) {
            this.value = value;
            this.refillAllowedWhenRestricted = refillAllowedWhenRestricted;
        }

        public int getValue() {
            return value;
        }

        public boolean isRefillAllowedWhenRestricted() {
            return refillAllowedWhenRestricted;
        }

        /**
         * Unknown values read as an outpatient order.
         */
        public static MedicationType fromValue(int value) {
            for (MedicationType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            // Values such as 5 fall back here; 0 already matches kWPMedTypeOutpatient directly.
            return kWPMedTypeOutpatient;
        }
    }

    /**
     * Text fields start empty, so getters return "" rather than null for tags the XML omits.
     */
    private String id = "";
    private String name = "";
    private String primaryName = "";
    private String orderName = "";
    private String commonName = "";
    private String dosageText = "";
    private String instructions = "";
    private String directions = "";
    private String prescriptionNumber = "";
    private String refillsRemaining = "";
    /**
     * Dates stay null until parsed; writeDate encodes null as -1 so it survives a Parcel round
     * trip.
     */
    private Date startDate;
    private Date expirationDate;
    private Date approvedDate;
    /**
     * Starts as an empty Provider, and parseXml replaces it with a fresh instance for each
     * Prescriber element. The name and image getters still check for null.
     */
    private Provider prescriber = new Provider();
    private Pharmacy pharmacy;
    private MedRefillOrder refillRequest;
    private RefillStatus refillStatus = RefillStatus.kWPMedRefillNone;
    /**
     * Unlike the other enum fields, this one has no default and stays null until the server sends
     * a known value.
     */
    private ReportSource reportSource;
    private MedicationType medicationType = MedicationType.kWPMedTypeOutpatient;
    private boolean refillable;
    private boolean refillRequested;
    private boolean possibleDuplicate;
    private boolean pendingUpdate;
    private boolean pendingEntry;
    private boolean pendingAuthorization;
    private boolean priorAuthorizationNeeded;
    private boolean anticoagulant;
    /**
     * Defaults to true, so a medication whose XML has no HasStarted tag counts as started.
     */
    private boolean started = true;
    private boolean expired;
    /**
     * Final, so parseXml and the Parcel constructor fill this list in place rather than
     * reassigning it.
     */
    private final ArrayList<PatientFriendlyName> patientFriendlyNames = new ArrayList<>();
    /**
     * Not parsed; set from the community entry that holds this medication.
     */
    private OrganizationInfo organizationInfo;

    public Medication() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field in one place without the other shifts every later read.
     */
    public Medication(Parcel in) {
        id = in.readString();
        name = in.readString();
        primaryName = in.readString();
        orderName = in.readString();
        commonName = in.readString();
        dosageText = in.readString();
        instructions = in.readString();
        directions = in.readString();
        prescriptionNumber = in.readString();
        refillsRemaining = in.readString();
        startDate = readDate(in);
        expirationDate = readDate(in);
        approvedDate = readDate(in);
        prescriber = in.readParcelable(Provider.class.getClassLoader());
        pharmacy = in.readParcelable(Pharmacy.class.getClassLoader());
        refillRequest = in.readParcelable(MedRefillOrder.class.getClassLoader());
        refillStatus = RefillStatus.fromValue(in.readInt());
        reportSource = ReportSource.fromValue(in.readInt());
        medicationType = MedicationType.fromValue(in.readInt());
        // The length must equal the ten values writeToParcel packs, because readBooleanArray
        // throws when the stored length differs. Indexes 0 to 9 follow the same order as the
        // written array.
        boolean[] flags = new boolean[10];
        in.readBooleanArray(flags);
        refillable = flags[0];
        refillRequested = flags[1];
        possibleDuplicate = flags[2];
        pendingUpdate = flags[3];
        pendingEntry = flags[4];
        pendingAuthorization = flags[5];
        priorAuthorizationNeeded = flags[6];
        anticoagulant = flags[7];
        started = flags[8];
        expired = flags[9];
        in.readTypedList(patientFriendlyNames, PatientFriendlyName.CREATOR);
        organizationInfo = in.readParcelable(OrganizationInfo.class.getClassLoader());
    }

    /**
     * Example: a null date was written as -1 and reads back as null; any other long becomes a Date
     * that many milliseconds after the epoch.
     */
    private static Date readDate(Parcel in) {
        long value = in.readLong();
        return value == -1 ? null : new Date(value);
    }

    private static void writeDate(Parcel dest, Date date) {
        dest.writeLong(date == null ? -1 : date.getTime());
    }

    /**
     * Trims before parsing: "  2 " gives 2, while "" or "two" gives defaultValue.
     */
    private static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Reads events after the Medication start tag until XmlUtils says to stop at endTag, and acts
     * only on START_TAG events. nextText leaves the parser on the element's end tag, so the next()
     * at the bottom of the loop moves past it.
     */
    @Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lower-casing lets tags match whatever case the server uses, which is why every
                // case label below is lower case.
                String tag = TextHelper.toLowerCase(XmlUtils.getLocalName(parser));
                switch (tag) {
                    case "id":
                        id = parser.nextText();
                        break;
                    case "name":
                        name = parser.nextText();
                        break;
                    case "primaryname":
                        primaryName = parser.nextText();
                        break;
                    case "ordername":
                        orderName = parser.nextText();
                        break;
                    case "commonname":
                        commonName = parser.nextText();
                        break;
                    case "dosagetext":
                        dosageText = parser.nextText();
                        break;
                    case "instructions":
                        instructions = parser.nextText();
                        break;
                    case "directions":
                        directions = parser.nextText();
                        break;
                    case "prescriptionnumber":
                        prescriptionNumber = parser.nextText();
                        break;
                    case "refillsremaining":
                        refillsRemaining = parser.nextText();
                        break;
                    case "startdate":
                        startDate = DateUtil.parse(parser.nextText(), DateUtil.DateStyle.SERVER_DATE);
                        break;
                    case "expirationdate":
                        expirationDate = DateUtil.parse(parser.nextText(), DateUtil.DateStyle.SERVER_DATE);
                        break;
                    case "approveddate":
                        approvedDate = DateUtil.parse(parser.nextText(), DateUtil.DateStyle.SERVER_DATE);
                        break;
                    case "prescriber":
                        // The nested parser reads up to the Prescriber end tag. Its child tags are
                        // therefore consumed there and never reach this switch, where they could
                        // be misread as medication tags such as name or id.
                        prescriber = new Provider();
                        prescriber.parseXml(parser, "Prescriber");
                        break;
                    case "pharmacy":
                        pharmacy = new Pharmacy();
                        pharmacy.parseXml(parser, "Pharmacy");
                        break;
                    case "refillrequest":
                        refillRequest = new MedRefillOrder();
                        refillRequest.parseXml(parser, "RefillRequest");
                        break;
                    case "refillstatus":
                        // Unparsable text becomes 0, which maps to kWPMedRefillNone here, to null
                        // for reportSource and to kWPMedTypeOutpatient for medicationType.
                        refillStatus = RefillStatus.fromValue(parseInt(parser.nextText(), 0));
                        break;
                    case "reportsource":
                        reportSource = ReportSource.fromValue(parseInt(parser.nextText(), 0));
                        break;
                    case "medicationtype":
                        medicationType = MedicationType.fromValue(parseInt(parser.nextText(), 0));
                        break;
                    case "isrefillable":
                        // Boolean.parseBoolean is true only for "true" in any case; "1", "yes" or
                        // empty text all give false.
                        refillable = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "isrefillrequested":
                        refillRequested = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "ispossibleduplicate":
                        possibleDuplicate = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "ispendingupdate":
                        pendingUpdate = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "ispendingentry":
                        pendingEntry = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "ispendingauthorization":
                        pendingAuthorization = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "needspriorauthorization":
                        priorAuthorizationNeeded = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "isanticoagorder":
                        anticoagulant = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "hasstarted":
                        started = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "isexpired":
                        expired = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "patientfriendlynames":
                        // Clearing first means a repeated PatientFriendlyNames element replaces
                        // the list instead of appending to it.
                        patientFriendlyNames.clear();
                        patientFriendlyNames.addAll(XmlUtils.readTypedList(parser, "PatientFriendlyName", "PatientFriendlyNames", PatientFriendlyName.class).getObjects());
                        break;
                    // Unknown tags are skipped one event at a time, so any child elements they
                    // contain are still seen by this switch.
                    default:
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    //region Getters

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrimaryName() {
        return primaryName;
    }

    public String getOrderName() {
        return orderName;
    }

    public String getCommonName() {
        return commonName;
    }

    public String getDosageText() {
        return dosageText;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getDirections() {
        return directions;
    }

    public String getPrescriptionNumber() {
        return prescriptionNumber;
    }

    /**
     * The refills left as the server sends them: a count or free text.
     */
    public String getRefillsRemaining() {
        return refillsRemaining;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public Date getApprovedDate() {
        return approvedDate;
    }

    public String getPrescriberName() {
        // Returns "" rather than null when there is no prescriber.
        return prescriber == null ? "" : prescriber.getName();
    }

    public Pharmacy getPharmacy() {
        return pharmacy;
    }

    public MedRefillOrder getRefillRequest() {
        return refillRequest;
    }

    public RefillStatus getRefillStatus() {
        return refillStatus;
    }

    /**
     * @return Who reported the medication, or null when the server did not say.
     */
    public ReportSource getReportSource() {
        return reportSource;
    }

    public MedicationType getMedicationType() {
        return medicationType;
    }

    public boolean isRefillable() {
        return refillable;
    }

    public boolean isRefillRequested() {
        return refillRequested;
    }

    /**
     * Whether a refill of this medication is on its way.
     */
    public boolean hasRefill() {
        // True for every status other than kWPMedRefillNone, including kWPMedRefillDispensed.
        return refillStatus != RefillStatus.kWPMedRefillNone;
    }

    public boolean isPossibleDuplicate() {
        return possibleDuplicate;
    }

    public boolean hasPendingUpdate() {
        return pendingUpdate;
    }

    public boolean isPendingEntry() {
        return pendingEntry;
    }

    public boolean isPendingAuthorization() {
        return pendingAuthorization;
    }

    public boolean needsPriorAuthorization() {
        return priorAuthorizationNeeded;
    }

    public boolean isAnticoagulant() {
        return anticoagulant;
    }

    public boolean hasStarted() {
        return started;
    }

    public boolean isExpired() {
        return expired;
    }

    public ArrayList<PatientFriendlyName> getPatientFriendlyNames() {
        // Returns the field itself, so a caller that modifies the list changes this medication.
        return patientFriendlyNames;
    }

    public OrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    public void setOrganizationInfo(OrganizationInfo organizationInfo) {
        this.organizationInfo = organizationInfo;
    }

    //endregion

    //region ProviderImage (the prescriber's picture)

    @Override
    public String getImageId() {
        // The image methods delegate to the prescriber and return null, or false for
        // isBlobSupported, when there is none.
        return prescriber == null ? null : prescriber.getImageId();
    }

    @Override
    public String getCacheKey() {
        return prescriber == null ? null : prescriber.getCacheKey();
    }

    @Override
    public boolean isBlobSupported() {
        return prescriber != null && prescriber.isBlobSupported();
    }

    @Override
    public String getProviderId() {
        return prescriber == null ? null : prescriber.getProviderId();
    }

    @Override
    public OrganizationInfo getOrganization() {
        // Comes from this medication's organizationInfo, not from the prescriber, so it stays null
        // until setOrganizationInfo is called.
        return organizationInfo;
    }

    //endregion

    /**
     * The medication's name, as shown in lists of medications.
     */
    @Override
    public String toString() {
        // An empty string stands in for a null name, so list displays never show "null".
        return name == null ? "" : name;
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(primaryName);
        dest.writeString(orderName);
        dest.writeString(commonName);
        dest.writeString(dosageText);
        dest.writeString(instructions);
        dest.writeString(directions);
        dest.writeString(prescriptionNumber);
        dest.writeString(refillsRemaining);
        writeDate(dest, startDate);
        writeDate(dest, expirationDate);
        writeDate(dest, approvedDate);
        dest.writeParcelable(prescriber, flags);
        dest.writeParcelable(pharmacy, flags);
        dest.writeParcelable(refillRequest, flags);
        // Enums travel as their int values and are mapped back through fromValue on read.
        dest.writeInt(refillStatus.getValue());
        // A null source is written as 0, which ReportSource.fromValue reads back as null.
        dest.writeInt(reportSource == null ? 0 : reportSource.getValue());
        dest.writeInt(medicationType.getValue());
        // Element order here must match the flags indexes in the Parcel constructor: refillable is
        // 0 and expired is 9.
        dest.writeBooleanArray(new boolean[]{refillable, refillRequested, possibleDuplicate, pendingUpdate, pendingEntry,
                pendingAuthorization, priorAuthorizationNeeded, anticoagulant, started, expired});
        dest.writeTypedList(patientFriendlyNames);
        // Written last, so it must also be read last.
        dest.writeParcelable(organizationInfo, flags);
    }

    public static final Parcelable.Creator<Medication> CREATOR = new Parcelable.Creator<Medication>() {
        @Override
        public Medication createFromParcel(Parcel in) {
            return new Medication(in);
        }

        @Override
        public Medication[] newArray(int size) {
            return new Medication[size];
        }
    };

    //endregion
}
