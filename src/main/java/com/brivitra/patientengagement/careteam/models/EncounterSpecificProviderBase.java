/*
 * Adds encounter-specific data to a parcelable provider: display color, roles, admitting and
 * attending flags, a time frame, a start instant and a last-in-room time. From these it builds
 * display text for a care team screen: a joined roles string, a last-in-room sentence and a
 * member-since sentence. The sentences use proxy wording when a switched patient has a nickname.
 * Its Parcel format appends its fields after the base fields and encodes a null time frame or date
 * as a sentinel.
 */
package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

/**
 * Parcelable provider tied to a specific encounter
 */
public class EncounterSpecificProviderBase extends BaseParcelableProvider
{
	@SerializedName("BackgroundColor") private final String backgroundColor;
	@SerializedName("Roles") private final String[] roles;
	@SerializedName("IsAdmitting") private final boolean isAdmitting;
	@SerializedName("IsAttending") private final boolean isAttending;
	/**
	 * This field is not final, unlike its neighbours.
	 */
	@SerializedName("TimeFrame") private TimeFrame timeFrame;
	@SerializedName("StartInstant") private final Date startInstant;
	@SerializedName("LastInRoom") private final Date lastInRoom;
	/**
	 * The serialized names map the JSON values "0", "1" and "2" to Past, Current and Future.
	 */
	private enum TimeFrame
	{
		@SerializedName("0")Past,
		@SerializedName("1")Current,
		@SerializedName("2")Future
	}

	/**
	 * Providers that are current or have ever been in the room use their own hex color, or black
	 * when none is set. All others are grey. The stored color carries no leading '#', so one is
	 * prepended before parsing.
	 */
	public int getColor(Context context)
	{
		if(isCurrent() || getLastInRoom() != null)
		{
			if(!StringUtils.isNullOrEmpty(backgroundColor))
			{
				return Color.parseColor('#' + backgroundColor);
			}
			else
			{
				return context.getResources().getColor(R.color.wp_Black);
			}
		}
		return context.getResources().getColor(R.color.wp_Grey);
	}

	/**
	 * Builds the text from the attending label, then the roles joined by the organization's
	 * separator. The admitting label is used only when both of those are absent. For example,
	 * attending with roles ["A","B"] and the default separator gives the attending label followed
	 * by ", A, B".
	 */
	public String getRolesText(Context context)
	{
		String returnString = "";
		if(isAttending)
		{
			returnString = context.getResources().getString(R.string.wp_care_team_roles_attending);
		}

		if(roles != null && roles.length > 0)
		{
			String separator = null;
			// Uses the organization's custom separator when an organization context and
			// organization exist. A null or empty result falls back to ", ".
			if(ContextProvider.getInstance().getOrganizationContext() != null && ContextProvider.getInstance().getOrganizationContext().getOrganization() != null)
			{
				separator = ContextProvider.getInstance().getOrganizationContext().getOrganization().getCustomString(context, IPEOrganization.OrganizationCustomString.ListSeparatorPrimary);
			}
			if(StringUtils.isNullOrEmpty(separator))
			{
				separator = ", ";
			}
			if(!StringUtils.isNullOrEmpty(returnString))
			{
				returnString += separator;
			}
			returnString += TextUtils.join(separator, roles);
		}

		if(StringUtils.isNullOrEmpty(returnString) && isAdmitting)
		{
			returnString = context.getResources().getString(R.string.wp_care_team_roles_admitting);
		}

		return returnString;
	}

	public boolean isCurrent()
	{
		// A missing time frame counts as current.
		return timeFrame == null || timeFrame == TimeFrame.Current;
	}

	Date getStartInstant() {
		return startInstant;
	}

	public Date getLastInRoom() {
		return lastInRoom;
	}

	/**
	 * Returns null when the provider was never recorded in the room. Otherwise it picks the today,
	 * yesterday or dated wording, each in a proxy form when a switched patient has a non-empty
	 * nickname.
	 */
	public String getLastInRoomText(Context context, PatientContext patientContext)
	{
		if(lastInRoom == null)
		{
			return null;
		}

		boolean switchedPatient = false;
		String patientName = null;
		if(patientContext.isPatientSwitched() && patientContext.getPatient() != null)
		{
			patientName = patientContext.getPatient().getNickname();
			switchedPatient = !StringUtils.isNullOrEmpty(patientName);
		}

		String dateString = DateUtil.getDateString(lastInRoom, DateUtil.DateFormatStyle.SHORT_HOURS_MINUTES);
		if(DateUtils.isToday(lastInRoom.getTime()))
		{
			if(switchedPatient)
			{
				return context.getString(R.string.wp_care_team_bio_last_in_room_today_proxy, patientName, dateString);
			}
			else
			{
				return context.getString(R.string.wp_care_team_bio_last_in_room_today, dateString);
			}
		}
		else if(DateUtil.isYesterday(lastInRoom))
		{
			if(switchedPatient)
			{
				return context.getString(R.string.wp_care_team_bio_last_in_room_yesterday_proxy, patientName, dateString);
			}
			else
			{
				return context.getString(R.string.wp_care_team_bio_last_in_room_yesterday, dateString);
			}
		}
		else
		{
			// Older dates get a long month-day label, with the year included only when it differs
			// from the current year, followed by the time.
			String dateStringShort = formatDate(lastInRoom);
			if(switchedPatient)
			{
				return context.getString(R.string.wp_care_team_bio_last_in_room_date_proxy, patientName, dateStringShort, dateString);
			}
			else
			{
				return context.getString(R.string.wp_care_team_bio_last_in_room_date, dateStringShort, dateString);
			}
		}
	}

	/**
	 * A non-current provider gets the past wording even when a start instant exists. Otherwise a
	 * null start returns null, a start today gets the today wording, and anything else gets the
	 * since-date wording.
	 */
	public String getMemberSinceText(Context context, PatientContext patientContext)
	{
		boolean switchedPatient = false;
		String patientName = null;
		if(patientContext.isPatientSwitched() && patientContext.getPatient() != null)
		{
			patientName = patientContext.getPatient().getNickname();
			switchedPatient = !StringUtils.isNullOrEmpty(patientName);
		}

		if(!isCurrent())
		{
			if(switchedPatient)
			{
				return context.getResources().getString(R.string.wp_care_team_bio_member_past_proxy, patientName);
			}
			else
			{
				return context.getResources().getString(R.string.wp_care_team_bio_member_past);
			}
		} else if(startInstant == null)
		{
			return null;
		} else if(DateUtils.isToday(startInstant.getTime()))
		{
			if(switchedPatient)
			{
				return context.getResources().getString(R.string.wp_care_team_bio_member_today_proxy, patientName);
			}
			else
			{
				return context.getResources().getString(R.string.wp_care_team_bio_member_today);
			}
		} else
		{
			String sinceDate = formatDate(startInstant);
			if(switchedPatient)
			{
				// In this proxy string the date comes before the patient name, the reverse of the
				// other proxy strings here.
				return context.getResources().getString(R.string.wp_care_team_bio_member_since_proxy, sinceDate, patientName);
			}
			else
			{
				return context.getResources().getString(R.string.wp_care_team_bio_member_since, sinceDate);
			}
		}
	}

	private String formatDate(Date date)
	{
		if(isSameYear(date))
		{
			return DateUtil.getDateString(date, DateUtil.DateFormatStyle.LONG_MONTH_DATE);
		}
		else
		{
			return DateUtil.getDateString(date, DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR);
		}
	}

	/**
	 * Compares calendar years in the default time zone. For example, a date of 31 December is not
	 * the same year once the clock reads 1 January.
	 */
	private boolean isSameYear(Date otherDate)
	{
		Calendar today = Calendar.getInstance();
		Calendar old = Calendar.getInstance();
		old.setTime(otherDate);
		return old.get(Calendar.YEAR) == today.get(Calendar.YEAR);
	}

	/**
	 * Copy constructor used by EncounterSpecificProviderBioDetails. The roles array reference is
	 * shared, not copied.
	 */
	EncounterSpecificProviderBase(EncounterSpecificProviderBase providerData)
	{
		super(providerData);
		this.backgroundColor = providerData.backgroundColor;
		this.roles = providerData.roles;
		this.isAdmitting = providerData.isAdmitting;
		this.isAttending = providerData.isAttending;
		this.timeFrame = providerData.timeFrame;
		this.startInstant = providerData.startInstant;
		this.lastInRoom = providerData.lastInRoom;
	}

	EncounterSpecificProviderBase(Parcel in)
	{
		super(in);
		this.backgroundColor = in.readString();
		this.roles = in.createStringArray();
		this.isAdmitting = in.readByte() != 0;
		this.isAttending = in.readByte() != 0;
		// A value of -1 stands for a null time frame. Any other value is an index into
		// TimeFrame.values(), so write and read depend on the same enum declaration order.
		int ordinal = in.readInt();
		this.timeFrame = ordinal == -1 ? null : TimeFrame.values()[ordinal];
		long temp = in.readLong();
		// Long.MIN_VALUE stands for a null date. A Date whose time is exactly Long.MIN_VALUE would
		// therefore come back as null.
		this.startInstant = temp == Long.MIN_VALUE ? null : new Date(temp);
		temp = in.readLong();
		this.lastInRoom = temp == Long.MIN_VALUE ? null : new Date(temp);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(backgroundColor);
		dest.writeStringArray(roles);
		dest.writeByte((byte) (isAdmitting ? 1 : 0));
		dest.writeByte((byte) (isAttending ? 1 : 0));
		dest.writeInt(timeFrame == null ? -1 : timeFrame.ordinal());
		dest.writeLong(startInstant == null ? Long.MIN_VALUE : startInstant.getTime());
		dest.writeLong(lastInRoom == null ? Long.MIN_VALUE : lastInRoom.getTime());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<EncounterSpecificProviderBase> CREATOR = new Creator<EncounterSpecificProviderBase>() {
		@Override
		public EncounterSpecificProviderBase createFromParcel(Parcel in) {
			return new EncounterSpecificProviderBase(in);
		}

		@Override
		public EncounterSpecificProviderBase[] newArray(int size) {
			return new EncounterSpecificProviderBase[size];
		}
	};

	/**
	 * Provider ids of this type are reported as not encrypted.
	 */
	@Override
	public boolean isProviderIdEncrypted() {
		return false;
	}
}
