package epic.mychart.android.library.billing;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Account implements IParcelable
{
	//region Private Members
	private String accountId;

	private String patientName;

	public void setServiceAreaName(String serviceAreaName)
	{
		this.serviceAreaName = serviceAreaName;
	}

	public String getServiceAreaName()
	{
		return serviceAreaName;
	}

	private String serviceAreaName;

	public void setServiceAreaId(String serviceAreaId)
	{
		this.serviceAreaId = serviceAreaId;
	}

	private String serviceAreaId;

	public static final Creator<Account> CREATOR = new Creator<Account>()
	{
		@Override
		public Account createFromParcel(android.os.Parcel source)
		{
			return new Account(source);
		}

		@Override
		public Account[] newArray(int size)
		{
			return new Account[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel dest, int flags)
	{
		// Fields are written in this order and the Parcel constructor reads them back in the same
		// order, so both lists must change together.
		dest.writeString(accountId);
		dest.writeString(patientName);
		dest.writeString(serviceAreaId);
		dest.writeString(serviceAreaName);
	}

	//endregion

	//region Constructors

	public Account(Parcel in)
	{
		// Read order must match writeToParcel: id, patient name, service area id, service area
		// name.
		accountId = in.readString();
		patientName = in.readString();
		serviceAreaId = in.readString();
		serviceAreaName = in.readString();
	}

	public Account()
	{
	}

	//endregion

	//region Public Methods

	/**
	 * Sets the account ID number.
	 *
	 * @param value The new account ID number.
	 */
	public void setAccountId(String value)
	{
		accountId = value;
	}

	/**
	 * Returns the account ID number.
	 *
	 * @return The account ID number.
	 */
	public String getAccountId()
	{
		return accountId;
	}

	/**
	 * Sets the patient name.
	 *
	 * @param value The new patient name.
	 */
	public void setPatientName(String value)
	{
		patientName = value;
	}

	/**
	 * Returns the patient name.
	 *
	 * @return The patient name
	 */
	public String getPatientName()
	{
		return patientName;
	}

	//endregion

	// Populates the object from an XML stream.
	@Override
	public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
	{
		// The parser is advanced past the caller's current tag before looping, so the element this
		// object was handed on is not read as a child.
		int eventType = parser.next();
		while (XmlUtils.shouldContinueReading(parser, eventType, endTag))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				// Tag names are lowercased with a fixed locale so matching does not depend on the
				// device language; unknown tags are skipped.
				String tag = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);

				if (tag.equals("patientname"))
				{
					setPatientName(parser.nextText());
				}
				else if (tag.equals("id"))
				{
					setAccountId(parser.nextText());
				}
				else if (tag.equals("serviceareaname"))
				{
					setServiceAreaName(parser.nextText());
				}
				else if (tag.equals("serviceareaid"))
				{
					setServiceAreaId(parser.nextText());
				}
			}
			// nextText leaves the parser on the end tag, so this advance moves on to the next
			// sibling.
			eventType = parser.next();
		}
	}

	@Override
	public String toString()
	{
		// May return null when no id has been set.
		return this.accountId;
	}
}
