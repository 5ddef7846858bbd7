package epic.mychart.android.library.billing;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Contains information related to specific demographics that an organization may deem important. */
public class AccountDemographics implements IParcelable
{
	//region Private Members
	/** The textual identifier for the value. */
	private String label;

	/** The value entered by the user. */
	private String value;

	/** The description attached to the field. */
	private String description;

	/** Valid values that the user may choose from. */
	private List<String> entries;

	public static final Creator<AccountDemographics> CREATOR = new Creator<AccountDemographics>()
	{
		@Override
		public AccountDemographics createFromParcel(Parcel source)
		{
			return new AccountDemographics(source);
		}

		@Override
		public AccountDemographics[] newArray(int size)
		{
			return new AccountDemographics[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest,int flags)
	{
		// Order here must match the Parcel constructor: label, value, description, then the
		// entries list.
		dest.writeString(label);
		dest.writeString(value);
		dest.writeString(description);
		dest.writeStringList(entries);
	}

	//endregion

	//region Constructor

	public AccountDemographics()
	{
	}

	public AccountDemographics(Parcel in)
	{
		setLabel(in.readString());
		setValue(in.readString());
		setDescription(in.readString());
		// A null list written by writeStringList comes back as null, so entries may still be null
		// after unparceling.
		entries = in.createStringArrayList();
	}

	//endregion

	//region Public Methods

	/**
	 * Sets the textual identifier for the value.
	 *
	 * @param value The new label value.
	 */
	public void setLabel(String value)
	{
		label = value;
	}

	/**
	 * Sets the value entered by the user.
	 *
	 * @param value The new value entered by the user.
	 */
	public void setValue(String value)
	{
		this.value = value;
	}

	/**
	 * Sets the description attached to the field.
	 *
	 * @param value The new description for the field.
	 */
	public void setDescription(String value)
	{
		description = value;
	}

	/**
	 * Left empty: parsing leaves every field unset, so only parceled or setter-filled instances
	 * carry data.
	 */
	@Override
	public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
	{
	}

	//endregion

}
