/*
 * Bundles the result of responding to an offer, namely the service response, the affected offer
 * and a message, so they travel together in a Parcel. The constructor reads the three fields in
 * the order writeToParcel writes them, and any of them may be null.
 */
package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;

public class OfferUpdate implements Parcelable
{
	@SuppressWarnings("ConstantNamingConvention")
	public static final Creator<OfferUpdate> CREATOR = new Creator<OfferUpdate>()
	{
		@Override
		public OfferUpdate createFromParcel(Parcel in)
		{
			return new OfferUpdate(in);
		}

		@Override
		public OfferUpdate[] newArray(int size)
		{
			return new OfferUpdate[size];
		}
	};
	public RespondToOfferResponse response;
	public Offer offer;
	public String message;

	public OfferUpdate()
	{
	}

	public OfferUpdate(Parcel in)
	{
		response = in.readParcelable(RespondToOfferResponse.class.getClassLoader());
		offer = in.readParcelable(Offer.class.getClassLoader());
		message = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(response, flags);
		dest.writeParcelable(offer, flags);
		dest.writeString(message);
	}
}
