/*
 * Models a wait-list offer of an appointment that is parsed from server XML, passed along as a
 * Parcel and sorted for display. The Parcel constructor and writeToParcel mirror each other field
 * by field. The linked WaitListEntry is set separately and is not parcelled, so setWaitListEntry
 * copies its CSN into entryId, which getEntryId falls back to. equals, hashCode and compareToOffer
 * all depend on the offer ID and entry ID.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Offer implements IParcelable, Comparable
{
	@SuppressWarnings("ConstantNamingConvention")
	public static final Creator<Offer> CREATOR = new Creator<Offer>()
	{
		@Override
		public Offer createFromParcel(Parcel in)
		{
			return new Offer(in);
		}

		@Override
		public Offer[] newArray(int size)
		{
			return new Offer[size];
		}
	};
	/**
	 * Defaults to Error, so an offer whose XML has no status tag, or whose parcelled status is -1,
	 * reports Error.
	 */
	private OfferStatus status = OfferStatus.Error;
	private Date sentInstant;
	private Date expirationInstant;
	private String offerId;
	private WaitListEntry waitListEntry;
	private String entryId;
	private AutoWaitListAppointment offeredAppointment;
	private RespondingMyChartUser respondingUser;
	private boolean canAccept;
	private boolean canCancel;

	public Offer()
	{
	}

	/**
	 * Reads fields in the order writeToParcel writes them. Only positive millisecond values
	 * rebuild a Date, so the -1 written for a null date comes back as null. A status of -1 keeps
	 * the default Error, and any other value goes through OfferStatus.valueOf.
	 */
	@SuppressWarnings("BooleanArrayMayBeArray")
	public Offer(Parcel in)
	{
		offerId = in.readString();
		offeredAppointment = in.readParcelable(AutoWaitListAppointment.class.getClassLoader());
		long sentInstantMilliseconds = in.readLong();
		if (sentInstantMilliseconds > 0)
		{
			sentInstant = new Date(sentInstantMilliseconds);
		}

		long expirationInstantMilliseconds = in.readLong();
		if (expirationInstantMilliseconds > 0)
		{
			expirationInstant = new Date(expirationInstantMilliseconds);
		}

		int statusValue = in.readInt();
		if (statusValue >= 0)
		{
			status = OfferStatus.valueOf(statusValue);
		}

		respondingUser = in.readParcelable(RespondingMyChartUser.class.getClassLoader());
		entryId = in.readString();

		boolean[] values = new boolean[2];
		in.readBooleanArray(values);
		canCancel = values[0];
		canAccept = values[1];
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(offerId);
		dest.writeParcelable(offeredAppointment, flags);
		dest.writeLong(sentInstant == null ? -1 : sentInstant.getTime());
		dest.writeLong(expirationInstant == null ? -1 : expirationInstant.getTime());
		// Error's own value is -1, so writing Error or null both read back as Error.
		dest.writeInt(status == null ? -1 : status.getValue());
		dest.writeParcelable(respondingUser, flags);
		dest.writeString(entryId);
		dest.writeBooleanArray(new boolean[] {canCancel, canAccept});
	}

	@SuppressWarnings({"MethodWithMoreThanThreeNegations", "LoopStatementThatDoesntLoop"})
	@Override
	public void parseXml(XmlPullParser pullParser, String wrapper) throws XmlPullParserException, IOException
	{
		for (int eventType = pullParser.next(); XmlUtils.shouldContinueReading(pullParser, eventType, wrapper); eventType = pullParser.next())
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				// Lowercasing with Locale.US makes the switch case-insensitive without
				// locale-specific letter rules altering tag names.
				String tagName = XmlUtils.getLocalName(pullParser).toLowerCase(Locale.US);
				switch (tagName)
				{
					case "id":
						offerId = pullParser.nextText();
						break;
					case "offeredappointment":
					{
						offeredAppointment = new AutoWaitListAppointment();
						offeredAppointment.parseXml(pullParser, "OfferedAppointment");
						break;
					}
					case "sentinstantutc":
						sentInstant = DateUtil.parse(pullParser.nextText(), DateUtil.DateStyle.ISO_8601);
						break;
					case "expirationinstantutc":
						expirationInstant = DateUtil.parse(pullParser.nextText(), DateUtil.DateStyle.ISO_8601);
						break;
					case "status":
						try
						{
							// Non-numeric text makes Integer.valueOf throw and becomes Error here,
							// and a number with no matching constant, such as 9, becomes Error
							// through OfferStatus.valueOf.
							status = OfferStatus.valueOf(Integer.valueOf(pullParser.nextText()));
						}
						catch (Exception ex)
						{
							// Invalid status value
							status = OfferStatus.Error;
						}

						break;
					case "respondingmychartuser":
						// A nil element leaves respondingUser null rather than creating an empty
						// user.
						if (!XmlUtils.isNilElement(pullParser))
						{
							respondingUser = new RespondingMyChartUser();
							respondingUser.parseXml(pullParser, "RespondingMyChartUser");
						}

						break;
					default:
						// Do nothing
						break;
				}
			}
		}
	}

	@SuppressWarnings("ReturnOfCollectionOrArrayField")
	public AutoWaitListAppointment getOfferedAppointment()
	{
		return offeredAppointment;
	}

	@SuppressWarnings("ReturnOfCollectionOrArrayField")
	public WaitListEntry getWaitListEntry()
	{
		return waitListEntry;
	}

	/**
	 * Copies the entry's CSN into entryId because only entryId is parcelled; the entry passed must
	 * not be null.
	 */
	public void setWaitListEntry(WaitListEntry waitListEntry)
	{
		this.waitListEntry = waitListEntry;
		entryId = waitListEntry.getCsn();
	}

	/**
	 * Prefers the attached entry's CSN and uses the stored entryId only when no entry is attached,
	 * as after unparcelling.
	 */
	public String getEntryId()
	{
		if (waitListEntry != null)
		{
			return waitListEntry.getCsn();
		}

		return entryId;
	}

	public OfferStatus getStatus()
	{
		return status;
	}

	public RespondingMyChartUser getRespondingUser()
	{
		return respondingUser;
	}

	public String getOfferId()
	{
		return offerId;
	}

	public Date getExpirationInstant()
	{
		return expirationInstant;
	}

	public Date getSentInstant()
	{
		return sentInstant;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}

		if (!(obj instanceof Offer))
		{
			return false;
		}

		Offer otherObj = (Offer)obj;
		// Equal offers share both IDs, and hashCode combines the same two values so equal offers
		// hash alike.
		return getOfferId().equals(otherObj.getOfferId()) && getEntryId().equals(otherObj.getEntryId());
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		result = 31 * result + getOfferId().hashCode();
		result = 31 * result + getEntryId().hashCode();
		return result;
	}

	/**
	 * Each tie falls through to the next key. For two Active offers expiring at the same instant,
	 * the one sent later sorts first because sent date is compared descending. A null other sorts
	 * after this offer.
	 */
	public int compareToOffer(Offer other)
	{
		// Order:
		//  Active first, then expiration date ascending, then sent date descending, then appointment date ascending.
		if (equals(other))
		{
			return 0;
		}

		if (other == null)
		{
			return -1;
		}

		// Active first.
		OfferStatus thisStatus = getStatus();
		OfferStatus otherStatus = other.getStatus();
		if (thisStatus == OfferStatus.Active)
		{
			if (otherStatus != OfferStatus.Active)
			{
				return -1;
			}
		}
		else if (otherStatus == OfferStatus.Active)
		{
			return 1;
		}

		// Ok, expiration date next.
		int dateComp = compareDates(getExpirationInstant(), other.getExpirationInstant(), true);
		if (dateComp != 0)
		{
			return dateComp;
		}

		// That didn't sort it, how about sent date.
		dateComp = compareDates(getSentInstant(), other.getSentInstant(), false);
		if (dateComp != 0)
		{
			return dateComp;
		}

		// Appt date last.
		dateComp = compareDates(getOfferedAppointment().getDateTime(), other.getOfferedAppointment().getDateTime(), true);
		if (dateComp != 0)
		{
			return dateComp;
		}

		// They're equal.
		return 0;
	}

	/**
	 * Null dates sort last in either direction: null against a date returns 1, and a date against
	 * null returns -1. When ascending, an earlier date1 returns -1; when descending, the non-null
	 * signs flip, so an earlier date1 returns 1.
	 */
	private int compareDates(Date date1, Date date2, boolean ascending)
	{
		int a = -1;
		int b = 1;
		if (!ascending)
		{
			a = 1;
			b = -1;
		}

		if (date1 == null)
		{
			if (date2 == null)
			{
				return 0;
			}

			return 1;
		}

		if (date2 == null)
		{
			return -1;
		}

		if (date1.before(date2))
		{
			return a;
		}

		if (date1.after(date2))
		{
			return b;
		}

		return 0;
	}

	@Override
	public int compareTo(Object obj)
	{
		// The cast is unchecked, so a non-Offer argument throws ClassCastException.
		return this.compareToOffer((Offer)obj);
	}

	public enum OfferStatus
	{
		Error(-1),
		Active(0),
		Accepted(1),
		Declined(2),
		Expired(3),
		Unavailable(4),
		Deleted(5);

		private final int value;

		OfferStatus(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Looks up by numeric value rather than by name, and returns Error for any number without
		 * a matching constant.
		 */
		public static OfferStatus valueOf(int value)
		{
			for (OfferStatus status : OfferStatus.values())
			{
				if (status.getValue() == value)
				{
					return status;
				}
			}

			return Error;
		}
	}
}
