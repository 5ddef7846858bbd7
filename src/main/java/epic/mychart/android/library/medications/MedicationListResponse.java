/*
 * Parses a medications list response in one of two shapes, chosen once per parse by a session
 * feature flag. The plain shape carries a PossiblyFiltered flag and a Medications list. The
 * community shape carries CommunityMedication entries, each holding medications from one
 * organization. In the community shape, every medication receives the OrganizationInfo of the
 * entry that contains it, which Medication.getOrganization later reports.
 */
package epic.mychart.android.library.medications;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the parsed response of a medications list.
 */
public class MedicationListResponse implements XmlParsable {
    /**
     * Stays null unless a Medications element is parsed, which only happens on the non-community
     * path.
     */
    private DataContainer<Medication> medicationList;
    private boolean possiblyFiltered;
    private final List<CommunityMedication> communityMedications = new ArrayList<>();
    /**
     * False when the list came from a service that returns only this organization's medications.
     */
    private boolean includeExternal = true;

    @Override
    public void parseXml(XmlPullParser parser, String parentTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();

        // The flag is read once before the loop, so every tag in this response goes to the same
        // branch.
        boolean areCommunityOrgsEnabled = Session.hasFeature2017(AuthenticateResponse.PatientFeatureFlags.H2G_ENABLED);
        while (XmlUtils.shouldContinueReading(parser, eventType, parentTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = TextHelper.toLowerCase(XmlUtils.getLocalName(parser));
                if (areCommunityOrgsEnabled) {
                    parseCommunityElement(parser, tagName);
                } else {
                    parseMedicationsElement(parser, tagName);
                }
            }
            eventType = parser.next();
        }
    }

    private void parseMedicationsElement(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        switch (tagName) {
            case "possiblyfiltered":
                setPossiblyFiltered(Boolean.parseBoolean(parser.nextText()));
                break;
            case "medications":
                setMedicationList(XmlUtils.readTypedList(parser, "Medication", "Medications", Medication.class));
                break;
            default: break;
        }
    }

    /**
     * The organization assignment below runs after every start tag, not only after
     * CommunityMedications, and reassigns from whatever entries are held at that point.
     */
    private void parseCommunityElement(XmlPullParser parser, String tagName) {
        switch (tagName) {
            case "communitymedications":
                setCommunityMedications(XmlUtils.readTypedList(parser, "CommunityMedication", "CommunityMedications", CommunityMedication.class).getObjects());
                break;
            default:break;
        }
        // Relationship of CommunityMedication:Medication = 1:n
        // Place each org info in its corresponding medication
        if (getCommunityMedications() != null) {
            for (CommunityMedication communityMedication : getCommunityMedications()) {
                OrganizationInfo organizationInfo = communityMedication.getOrganizationInfo();
                if (communityMedication.getMedications() != null) {
                    for (Medication medication : communityMedication.getMedications()) {
                        medication.setOrganizationInfo(organizationInfo);
                    }
                }
            }
        }
    }

    public DataContainer<Medication> getMedicationList(){
        return medicationList;
    }

    public boolean isPossiblyFiltered(){
        return possiblyFiltered;
    }

    public void setPossiblyFiltered(boolean possiblyFiltered) {
        this.possiblyFiltered = possiblyFiltered;
    }

    public void setMedicationList(DataContainer<Medication> medications) { this.medicationList = medications; }

    public void setIncludeExternal(boolean includeExternal) {
        this.includeExternal = includeExternal;
    }

    /**
     * Replaces contents in place, so the final list instance is kept and anyone holding it sees
     * the new entries.
     */
    public void setCommunityMedications(List<CommunityMedication> communityMedications) {
        this.communityMedications.clear();
        this.communityMedications.addAll(communityMedications);
    }

    public List<CommunityMedication> getCommunityMedications() {
        return communityMedications;
    }
}
