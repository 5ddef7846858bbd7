/*
 * Holds one order's name, object ID, code type, procedure code and type as strings, filled by
 * parseXml from a server response or by the Parcel constructor. A Parcel stores values by position
 * only, so the Parcel constructor and writeToParcel must list the five strings in the same order.
 * PastAppointment builds a list of these for each visit.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Order implements IParcelable
{
	private String name;
	private String objectId;
	private String codeType;
	private String procedureCode;
	private String type;

	public Order()
	{
	}

	public Order(Parcel in)
	{
		name = in.readString();
		objectId = in.readString();
		codeType = in.readString();
		procedureCode = in.readString();
		type = in.readString();
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setObjectId(String objectId)
	{
		this.objectId = objectId;
	}

	public void setCodeType(String codeType)
	{
		this.codeType = codeType;
	}

	public void setProcedureCode(String procedureCode)
	{
		this.procedureCode = procedureCode;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	@SuppressWarnings("UseOfObsoleteCollectionType")
	@Override
	public void parseXml(XmlPullParser xpp, String wrapper) throws XmlPullParserException, IOException
	{
		// Tag names are matched case-insensitively, so ObjectID, objectid and OBJECTID all fill
		// objectId. Unrecognized tags are ignored, and fields whose tags never appear stay null.
		// Reading ends when XmlUtils.shouldContinueReading, given the wrapper tag name, returns
		// false.
		for (int eventType = xpp.next(); XmlUtils.shouldContinueReading(xpp, eventType, wrapper); eventType = xpp.next())
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String tagName = XmlUtils.getLocalName(xpp);
				//noinspection IfCanBeSwitch
				if (tagName.equalsIgnoreCase("Name"))
				{
					setName(xpp.nextText());
				}
				else if (tagName.equalsIgnoreCase("ObjectID"))
				{
					setObjectId(xpp.nextText());
				}
				else if (tagName.equalsIgnoreCase("CodeType"))
				{
					setCodeType(xpp.nextText());
				}
				else if (tagName.equalsIgnoreCase("ProcedureCode"))
				{
					setProcedureCode(xpp.nextText());
				}
				else if (tagName.equalsIgnoreCase("Type"))
				{
					setType(xpp.nextText());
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
		dest.writeString(name);
		dest.writeString(objectId);
		dest.writeString(codeType);
		dest.writeString(procedureCode);
		dest.writeString(type);
	}

	/**
	 * Rebuilds an Order through the Parcel constructor; PastAppointment passes it to readTypedList
	 * to restore its list of orders.
	 */
	@SuppressWarnings({"ConstantNamingConvention", "PublicStaticCollectionField", "UtilityClass", "UtilityClassWithoutPrivateConstructor"})
	public static final Parcelable.Creator<Order> CREATOR = new Creator<Order>()
	{
		@Override
		public Order createFromParcel(Parcel in)
		{
			return new Order(in);
		}

		@Override
		public Order[] newArray(int size)
		{
			return new Order[size];
		}
	};
}
