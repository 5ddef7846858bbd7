/*
 * Extends Appointment with the details of a visit that has already taken place: diagnoses,
 * medications, orders, reasons, vitals, visit sections, PDFs and admission data. parseXml fills
 * both the inherited fields, through superclass setters, and these details from one XML element.
 * Parcelling writes the superclass state first and then this class's fields, and the Parcel
 * constructor reads them back in the same sequence, so both sides must change together.
 * VisitSection maps the comma-separated numbers from the Avs_order tag to constants.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;

import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.medications.Medication;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** @exclude */
public class PastAppointment extends Appointment
{
	/**
	 * Keeps sections in the order their numbers appeared in Avs_order, and may contain null for a
	 * number without a matching constant.
	 */
	private ArrayList<VisitSection> visitSections;
	private List<AvsPdf> avsPdfs;
	private List<Diagnosis> diagnoses;
	private String followUpInstructions;
	private List<Medication> medications;
	private List<Order> orders;
	private List<String> reasons;
	private Vitals vitals;
	private boolean edVisit;
	private Date admissionDate;
	private String locationName;
	private boolean pastAdmission;

	public PastAppointment()
	{
		super();
	}

	/**
	 * Calls super(in) first because the superclass part was written first. The rest follows
	 * writeToParcel exactly: diagnoses, follow-up instructions, medications, orders, reasons,
	 * visit sections, vitals, PDFs, the two flags, admission date and location name.
	 */
	public PastAppointment(Parcel in)
	{
		super(in);

		diagnoses = new ArrayList<>();
		in.readTypedList(diagnoses, Diagnosis.CREATOR);

		followUpInstructions = in.readString();

		medications = new ArrayList<>();
		in.readTypedList(medications, Medication.CREATOR);

		orders = new ArrayList<>();
		in.readTypedList(orders, Order.CREATOR);

		reasons = new ArrayList<>();
		in.readStringList(reasons);

		visitSections = new ArrayList<>();
		// Visit sections are written with the untyped writeList, so they are read back with
		// readList and a class loader rather than a typed creator.
		in.readList(visitSections, VisitSection.class.getClassLoader());

		vitals = in.readParcelable(Vitals.class.getClassLoader());

		avsPdfs = new ArrayList<>();
		in.readTypedList(avsPdfs, AvsPdf.CREATOR);

		// The order is edVisit then pastAdmission.
		boolean[] flags = new boolean[2];
		in.readBooleanArray(flags);
		edVisit = flags[0];
		pastAdmission = flags[1];

		// Only a positive millisecond value rebuilds a Date, so the -1 written for a missing
		// admission date comes back as null.
		long aDate = in.readLong();
		if (aDate > 0)
		{
			admissionDate = new Date(aDate);
		}
		locationName = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Writing the superclass first matches the Parcel constructor, whose super(in) reads that
		// part before this class's fields.
		super.writeToParcel(dest, flags);

		dest.writeTypedList(diagnoses);
		dest.writeString(followUpInstructions);
		dest.writeTypedList(medications);
		dest.writeTypedList(orders);
		dest.writeStringList(reasons);
		dest.writeList(visitSections);
		dest.writeParcelable(vitals, flags);
		dest.writeTypedList(avsPdfs);
		dest.writeBooleanArray(new boolean[] {edVisit, pastAdmission});

		dest.writeLong(admissionDate == null ? -1 : admissionDate.getTime());
		dest.writeString(locationName);
	}

	@SuppressWarnings("UseOfObsoleteCollectionType")
	public void setDiagnoses(List<Diagnosis> diagnoses)
	{
		this.diagnoses = diagnoses;
	}

	public List<Diagnosis> getDiagnoses()
	{
		return diagnoses;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setFollowUpInstructions(String instructions)
	{
		this.followUpInstructions = instructions;
	}

	public String getFollowUpInstructions()
	{
		return followUpInstructions;
	}

	@SuppressWarnings("UseOfObsoleteCollectionType")
	public void setMedications(List<Medication> medications)
	{
		this.medications = medications;
	}

	public List<Medication> getMedications()
	{
		return this.medications;
	}

	@SuppressWarnings("UseOfObsoleteCollectionType")
	public void setOrders(List<Order> orders)
	{
		this.orders = orders;
	}

	@SuppressWarnings("UseOfObsoleteCollectionType")
	public void setReasons(List<String> reasons)
	{
		this.reasons = reasons;
	}

	@SuppressWarnings("UseOfObsoleteCollectionType")
	public List<String> getReasons()
	{
		return this.reasons;
	}

	public void setVitals(Vitals vitals)
	{
		this.vitals = vitals;
	}

	@SuppressWarnings("UnusedDeclaration")
	public Vitals getVitals()
	{
		return this.vitals;
	}

	public void setEDVisit(boolean edVisit)
	{
		this.edVisit = edVisit;
	}

	public boolean isEDVisit()
	{
		return edVisit;
	}

	public void setAdmissionDate(Date date)
	{
		admissionDate = date;
	}

	public Date getAdmissionDate()
	{
		return admissionDate;
	}

	public String getLocationName()
	{
		return locationName;
	}

	public void setLocationName(String locationName)
	{
		this.locationName = locationName;
	}

	/**
	 * Splits on commas and keeps each part that parses as an integer, mapped through
	 * VisitSection.getEnum. For "1,3,x,7" the result is ReasonForVisit, PatientInstructions, null:
	 * "x" is dropped, and 7 has no constant. Parts with spaces, as in "1, 3", also fail
	 * Integer.parseInt and are dropped, and an empty string yields an empty list.
	 */
	private void parseVisitSections(String rawData)
	{
		visitSections = new ArrayList<>();
		String[] parts = rawData.split(",");
		for (String value : parts)
		{
			try
			{
				int intValue = Integer.parseInt(value);
				visitSections.add(VisitSection.getEnum(intValue));
			}
			catch (NumberFormatException ex)
			{
				// Just ignore the value
			}
		}
	}

	@SuppressWarnings("UseOfObsoleteCollectionType")
	public ArrayList<VisitSection> getVisitSections()
	{
		return visitSections;
	}

	public List<AvsPdf> getAvsPdfs()
	{
		return avsPdfs;
	}

	public void setAvsPdfs(List<AvsPdf> avsPdfs)
	{
		this.avsPdfs = avsPdfs;
	}

	public boolean getPastAdmission()
	{
		return pastAdmission;
	}

	public void setPastAdmission(boolean pastAdmission)
	{
		this.pastAdmission = pastAdmission;
	}

	@SuppressWarnings({"MethodWithMoreThanThreeNegations", "LoopStatementThatDoesntLoop", "IfCanBeSwitch"})
	@Override
	public void parseXml(XmlPullParser pullParser, String wrapper) throws XmlPullParserException, IOException
	{
		// Diagnosis, Medication and Order tags add to these fields one at a time. Starting from
		// fresh lists means the first add never meets a null list and a repeated parse keeps no
		// earlier entries.
		setMedications(new ArrayList<Medication>());
		setOrders(new ArrayList<Order>());
		setDiagnoses(new ArrayList<Diagnosis>());
		// Tags are compared case-insensitively and unknown ones are skipped. Nested objects such
		// as Provider, Diagnosis, Medication, Order, Vitals and orgInfo are handed to their own
		// parseXml with their tag name as the wrapper. Reading ends when
		// XmlUtils.shouldContinueReading, given this element's wrapper name, returns false.
		for (int eventType = pullParser.next(); XmlUtils.shouldContinueReading(pullParser, eventType, wrapper); eventType = pullParser.next())
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String tagName = XmlUtils.getLocalName(pullParser);
				if (tagName.equalsIgnoreCase("CancelDirectAllowed"))
				{
					// Boolean.valueOf returns true only for "true" in any letter case; any other
					// text, including an empty element, gives false.
					setCancelDirectAllowed(Boolean.valueOf(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("CancelRequestAllowed"))
				{
					setCancelRequestAllowed(Boolean.valueOf(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("CancelRequestSent"))
				{
					setCancelDirectAllowed(Boolean.valueOf(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("ConfirmStatus"))
				{
					setConfirmStatus(ConfirmStatus.getEnum(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("Dat"))
				{
					setAppointmentDate(pullParser.nextText());
				}
				else if (tagName.equalsIgnoreCase("Date"))
				{
					setDateTime(DateUtil.parseServer(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("IsClinicalInformationAvailable"))
				{
					setClinicalInformationAvailable(Boolean.valueOf(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("IsClinicalNoteAvailable"))
				{
					setClinicalNoteAvailable(Boolean.valueOf(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("IsEDVisit"))
				{
					// IsEDVisit sets edVisit.
					setEDVisit(Boolean.valueOf(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("IsSurgery"))
				{
					setSurgery(Boolean.valueOf(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("IsTimeNull"))
				{
					setTimeNull(Boolean.valueOf(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("PatientInstruction"))
				{
					setPatientInstructions(TextHelper.removeCarriageReturns(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("Provider"))
				{
					Provider primaryProvider = new Provider(true);
					primaryProvider.parseXml(pullParser, "Provider");
					setPrimaryProvider(primaryProvider);
				}
				else if (tagName.equalsIgnoreCase("SurgeryTimeOfDay"))
				{
					setSurgeryTimeOfDay(pullParser.nextText());
				}
				else if (tagName.equalsIgnoreCase("VisitType"))
				{
					parseVisitType(pullParser);
				}
				else if (tagName.equalsIgnoreCase("Diagnosis"))
				{
					Diagnosis diag = new Diagnosis();
					diag.parseXml(pullParser, "Diagnosis");
					diagnoses.add(diag);
				}
				else if (tagName.equalsIgnoreCase("FollowUpInstructions"))
				{
					setFollowUpInstructions(TextHelper.removeCarriageReturns(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("Medication"))
				{
					Medication med = new Medication();
					med.parseXml(pullParser, "Medication");
					medications.add(med);
				}
				else if (tagName.equalsIgnoreCase("Order"))
				{
					Order order = new Order();
					order.parseXml(pullParser, "Order");
					orders.add(order);
				}
				else if (tagName.equalsIgnoreCase("Reasons"))
				{
					ArrayList<String> reasons = new ArrayList<>();
					//noinspection ObjectAllocationInLoop
					XmlUtils.readStringsUntil(pullParser, eventType, reasons, "Reasons");
					setReasons(reasons);
				}
				else if (tagName.equalsIgnoreCase("Vitals"))
				{
					Vitals vitals = new Vitals();
					vitals.parseXml(pullParser, "Vitals");
					setVitals(vitals);
				}
				else if (tagName.equalsIgnoreCase("Avs_order"))
				{
					parseVisitSections(pullParser.nextText());
				}
				else if (tagName.equalsIgnoreCase("AvsPdfs"))
				{
					List<AvsPdf> pdfs = new ArrayList<>();
					// The container's objects are copied into a new ArrayList so the field holds a
					// plain List.
					DataContainer<AvsPdf> avsPdfs = XmlUtils.readTypedList(pullParser, "AvsPdf", "AvsPdfs", AvsPdf.class);
					pdfs.addAll(avsPdfs.getObjects());
					setAvsPdfs(pdfs);
				}
				else if (tagName.equalsIgnoreCase("hasmoavs"))
				{
					setHasMoAvs(Boolean.valueOf(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("csn"))
				{
					setCsn(pullParser.nextText());
				}
				else if (tagName.equalsIgnoreCase("ispastadmission"))
				{
					setPastAdmission(Boolean.valueOf(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("admissiondateiso"))
				{
					setAdmissionDate(DateUtil.parseServer(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("dischargedateiso"))
				{
					setDischargeDate(DateUtil.parseServer(pullParser.nextText()));
				}
				else if (tagName.equalsIgnoreCase("locationname"))
				{
					setLocationName(pullParser.nextText());
				}
				else if (tagName.equalsIgnoreCase("orginfo"))
				{
					OrganizationInfo orgInfo = new OrganizationInfo();
					orgInfo.parseXml(pullParser, "orgInfo");
					setOrgInfo(orgInfo);
				}
			}
		}
	}

	/** @exclude */
	@SuppressWarnings("ConstantNamingConvention")
	public static final Creator<PastAppointment> CREATOR = new Creator<PastAppointment>()
	{
		// Rebuilds through the Parcel constructor, which reads the superclass part first.
		@SuppressWarnings("CloneDoesntCallSuperClone")
		public PastAppointment createFromParcel(Parcel in)
		{
			return new PastAppointment(in);
		}

		public PastAppointment[] newArray(int size)
		{
			return new PastAppointment[size];
		}
	};

	public enum VisitSection
	{
		ReasonForVisit(1),
		Diagnosis(2),
		PatientInstructions(3),
		FollowUp(4),
		Medications(5),
		Vitals(6);

		private int _value;

		VisitSection(int value)
		{
			_value = value;
		}

		public int getValue()
		{
			return _value;
		}

		/**
		 * Searches the constants linearly by number and returns null, not an exception, for
		 * numbers outside 1 to 6, such as 0 or 7.
		 */
		public static VisitSection getEnum(int value)
		{
			for (VisitSection v : values())
			{
				if (v.getValue() == value)
				{
					return v;
				}
			}

			return null;
		}
	}
}
