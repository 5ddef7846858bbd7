package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains the details of a community medication.
 */
public class CommunityMedication implements IParcelable {
	/**
	 * Never reassigned: constructors and setMedications copy elements into it, while
	 * getMedications hands out this same list, so changes made by callers show up here.
	 */
	private final List<Medication> medications = new ArrayList<>();
	private boolean possiblyFiltered;
	private boolean admittedForMedRefill;
	private OrganizationInfo organizationInfo;

	///////////////////////////////////////////////////////////////////////
	// region Constructors
	///////////////////////////////////////////////////////////////////////

	public CommunityMedication() {}

	public CommunityMedication(Parcel parcel) {
		// Parcel order is the flag array {possiblyFiltered, admittedForMedRefill}, then the
		// medications, then the organization info; writeToParcel must write the same order.
		boolean[] array = new boolean[2];
		parcel.readBooleanArray(array);
		possiblyFiltered = array[0];
		admittedForMedRefill = array[1];
		parcel.readTypedList(medications, Medication.CREATOR);
		organizationInfo = parcel.readParcelable(OrganizationInfo.class.getClassLoader());
	}

	/**
	 * medications must not be null; admittedForMedRefill stays false with this constructor.
	 */
	public CommunityMedication(List<Medication> medications, boolean possiblyFiltered, OrganizationInfo organizationInfo) {
		this.medications.clear();
		this.medications.addAll(medications);
		this.possiblyFiltered = possiblyFiltered;
		this.organizationInfo = organizationInfo;
	}
	///////////////////////////////////////////////////////////////////////
	// endregion Constructors
	///////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////
	// region IParcelable Methods
	///////////////////////////////////////////////////////////////////////

	/**
	 * Parses the XML into the appropriate fields of this class.
	 *
	 * @param parser The XML parser, which should be in the position to parse some medications.
	 * @param breakTag The XML tag indicating that parsing is over.
	 */
	@Override
	public void parseXml(XmlPullParser parser, String breakTag) throws XmlPullParserException, IOException {
		int eventType = parser.next();
		while (XmlUtils.shouldContinueReading(parser, eventType, breakTag)) {
			if (eventType == XmlPullParser.START_TAG) {
				// Tags are matched lowercased, so the server's casing does not matter; unknown
				// tags are skipped.
				String tag = TextHelper.toLowerCase(XmlUtils.getLocalName(parser));

				switch (tag) {
					case "possiblyfiltered":
						// parseBoolean yields true only for "true" in any casing; any other text
						// gives false.
						setPossiblyFiltered(Boolean.parseBoolean(parser.nextText()));
						break;

					case "isadmittedformedrefill":
						setAdmittedForMedRefill(Boolean.parseBoolean(parser.nextText()));
						break;

					case "medications":
						// Reads Medication items until the closing Medications tag and replaces
						// the current list.
						setMedications(XmlUtils.readTypedList(parser, "Medication", "Medications", Medication.class).getObjects());
						break;

					case "orginfo":
						OrganizationInfo orgInfo = new OrganizationInfo();
						orgInfo.parseXml(parser, "orgInfo");
						setOrganizationInfo(orgInfo);
						break;
				}
			}

			// nextText leaves the parser on the element's end tag, so this advances past it before
			// the next check.
			eventType = parser.next();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		boolean[] boolArray = new boolean[2];
		boolArray[0] = possiblyFiltered;
		boolArray[1] = admittedForMedRefill;
		dest.writeBooleanArray(boolArray);
		dest.writeTypedList(medications);
		dest.writeParcelable(organizationInfo, flags);
	}

	public static final Parcelable.Creator<CommunityMedication> CREATOR = new Parcelable.Creator<CommunityMedication>() {
		@Override
		public CommunityMedication createFromParcel(Parcel parcel) {
			return new CommunityMedication(parcel);
		}

		@Override
		public CommunityMedication[] newArray(int size) {
			return new CommunityMedication[size];
		}
	};
	///////////////////////////////////////////////////////////////////////
	// endregion IParcelable Methods
	///////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////
	// region Getters and Setters
	///////////////////////////////////////////////////////////////////////

	/**
	 * Gets the list of medications.
	 *
	 * @return The list of medications.
	 */
	public List<Medication> getMedications() {
		return medications;
	}

	/**
	 * Determines whether the list is possibly filtered.
	 *
	 * @return True if the list is possibly filtered, or false otherwise.
	 */
	public boolean isPossiblyFiltered() {
		return possiblyFiltered;
	}

	/**
	 * Sets whether the list is possibly filtered.
	 *
	 * @param possiblyFiltered True if the list is possibly filtered, or false otherwise.
	 */
	public void setPossiblyFiltered(boolean possiblyFiltered) {
		this.possiblyFiltered = possiblyFiltered;
	}

	/**
	 * Replaces the contents rather than the list; a null argument throws from addAll.
	 */
	public void setMedications(List<Medication> medications) {
		this.medications.clear();
		this.medications.addAll(medications);
	}

	public void setOrganizationInfo(OrganizationInfo organizationInfo) {
		this.organizationInfo = organizationInfo;
	}

	public OrganizationInfo getOrganizationInfo() {
		return organizationInfo;
	}

	public void setAdmittedForMedRefill(boolean AdmittedForMedRefill) {
		this.admittedForMedRefill = AdmittedForMedRefill;
	}

	public boolean isAdmittedForMedRefill() {
		return admittedForMedRefill;
	}

	///////////////////////////////////////////////////////////////////////
	// endregion Getters and Setters
	///////////////////////////////////////////////////////////////////////

	@Override
	public int describeContents() {
		return 0;
	}
}
