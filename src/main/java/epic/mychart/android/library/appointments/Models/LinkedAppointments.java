/*
 * Holds a set of linked appointments with their cancellation options. It is filled either from a
 * server XML response by parseXml or from a Parcel, and it also builds the XML request that asks
 * for this data. parseXml fills the two flags and two containers as their tags appear.
 * writeToParcel and the Parcel constructor keep the same field order so an instance survives a
 * parcel round trip. buildGetLinkedAppointmentsRequest is static and uses no instance state.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ParcelableContainer;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.XmlWriter;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LinkedAppointments implements IParcelable
{
	private boolean allowComments;
	/**
	 * Assigned by setAppointments, the Parcel constructor or parseXml, and null until one of them
	 * runs.
	 */
	private ParcelableContainer<Appointment> appointments;
	private boolean cancelReasonRequired;
	private ParcelableContainer<CancelReason> cancelReasons;

	public LinkedAppointments()
	{
	}

	/**
	 * Reads in the exact order writeToParcel writes: a two-element boolean array (allowComments,
	 * cancelReasonRequired), then the appointments bundle, then the cancel reasons bundle.
	 * Changing either side alone shifts every later read.
	 */
	public LinkedAppointments(Parcel in)
	{
		boolean[] booleans = new boolean[2];
		in.readBooleanArray(booleans);
		setAllowComments(booleans[0]);
		setCancelReasonRequired(booleans[1]);
		ParcelableContainer<Appointment> appts = new ParcelableContainer<>(in.readBundle());
		setAppointments(appts);
		ParcelableContainer<CancelReason> reasons = new ParcelableContainer<>(in.readBundle());
		setCancelReasons(reasons);
	}

	public boolean getAllowComments()
	{
		return allowComments;
	}

	public void setAllowComments(boolean allowComments)
	{
		this.allowComments = allowComments;
	}

	public DataContainer<Appointment> getAppointments()
	{
		return appointments;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setAppointments(ParcelableContainer<Appointment> appointments)
	{
		this.appointments = appointments;
	}

	public boolean getCancelReasonRequired()
	{
		return cancelReasonRequired;
	}

	public void setCancelReasonRequired(boolean cancelReasonRequired)
	{
		this.cancelReasonRequired = cancelReasonRequired;
	}

	public DataContainer<CancelReason> getCancelReasons()
	{
		return cancelReasons;
	}

	public void setCancelReasons(ParcelableContainer<CancelReason> cancelReasons)
	{
		this.cancelReasons = cancelReasons;
	}

	@SuppressWarnings({"LoopStatementThatDoesntLoop", "MethodWithMoreThanThreeNegations"})
	@Override
	public void parseXml(XmlPullParser xpp, String wrapper) throws XmlPullParserException, IOException
	{
		// Each START_TAG name is matched case-insensitively, and reading ends when
		// XmlUtils.shouldContinueReading, given the wrapper tag name, returns false. Tags with
		// other names are skipped, and a tag missing from the response leaves its field as it was.
		for (int eventType = xpp.next(); XmlUtils.shouldContinueReading(xpp, eventType, wrapper); eventType = xpp.next())
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String tagName = XmlUtils.getLocalName(xpp);
				//noinspection IfCanBeSwitch
				if (tagName.equalsIgnoreCase("AllowComments"))
				{
					// Boolean.parseBoolean yields true only for "true" in any letter case; any
					// other text, such as "1" or "yes", gives false.
					setAllowComments(Boolean.parseBoolean(xpp.nextText()));
				}
				else if (tagName.equalsIgnoreCase("Appointments"))
				{
					// Replaces the whole container with the Appointment children read up to the
					// closing Appointments tag, rather than appending to the previous one.
					appointments = XmlUtils.readObjectList(xpp, "Appointment", "Appointments", Appointment.class);
				}
				else if (tagName.equalsIgnoreCase("CancelReasonRequired"))
				{
					setCancelReasonRequired(Boolean.parseBoolean(xpp.nextText()));
				}
				else if (tagName.equalsIgnoreCase("CancelReasons"))
				{
					// Cancel reasons arrive as WPObject child elements inside CancelReasons, so
					// the item tag name differs from the type name.
					cancelReasons = XmlUtils.readObjectList(xpp, "WPObject", "CancelReasons", CancelReason.class);
				}
			}
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The booleans go first as one array so the Parcel constructor can read them into a fixed
		// array of two.
		dest.writeBooleanArray(new boolean[]{allowComments, cancelReasonRequired});
		// Both containers must be set before writing, since toBundle is called directly on each.
		dest.writeBundle(appointments.toBundle());
		dest.writeBundle(cancelReasons.toBundle());
	}

	/** Creator for the LinkedAppointments object */
	public static final Creator<LinkedAppointments> CREATOR = new Creator<LinkedAppointments>()
	{
		public LinkedAppointments createFromParcel(Parcel in)
		{
			return new LinkedAppointments(in);
		}

		public LinkedAppointments[] newArray(int size)
		{
			return new LinkedAppointments[size];
		}
	};

	/**
	 * Dat is always written, while IsExternal and OrganizationId are written only when orgInfo is
	 * non-null, so a null orgInfo gives a request carrying just Dat. The document and root element
	 * are opened before any child and closed before toString returns the text.
	 */
	public static String buildGetLinkedAppointmentsRequest(String dat, OrganizationInfo orgInfo) throws IOException
	{
		XmlWriter writer = new XmlWriter(ServiceTask.ServiceVersion.MyChart_2018_Service);
		writer.startUtf8Document();
		writer.startElement("GetLinkedAppointmentsRequest");
		writer.writeElement("Dat", dat);
		if (orgInfo != null)
		{
			writer.writeElement("IsExternal", String.valueOf(orgInfo.isExternal()));
			writer.writeElement("OrganizationId", orgInfo.getOrganizationId());
		}

		writer.endElement("GetLinkedAppointmentsRequest");
		writer.endDocument();
		return writer.toString();
	}
}
