/*
 * Holds the server's answer to a refill request: a status, a shadow flag, lists of refilled and
 * RAR medications, and an optional payment response. parseXml walks the child elements up to the
 * given end tag, matching names without regard to case, and leaves both lists non-null. The object
 * can also be parceled, with the constructor reading the fields back in the order writeToParcel
 * writes them.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.billing.PaymentResponse;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MedicationRefillResponse implements IParcelable
{
	private String status;
	private ArrayList<Medication> rarMedications;
	private ArrayList<Medication> refilledMedications;
	private boolean onShadow;
	private PaymentResponse paymentResponse;

    public MedicationRefillResponse()
	{
	}

	public String getStatus()
	{
		return status;
	}
	
	public void setStatus(String status)
	{
		this.status = status;
	}
	
	public void setOnShadow(boolean shadow)
	{
		onShadow = shadow;
	}
	
	public ArrayList<Medication> getRefilledMedications()
	{
		return refilledMedications;
	}
	
	public ArrayList<Medication> getRarMedications()
	{
		return rarMedications;
	}

	@Override
    public void parseXml(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
	{
		// The first next() moves past the opening tag. After each handled element, next() again
		// moves past the END_TAG that nextText or the nested parsers leave the parser on.
		int eventType = parser.next();
        while (XmlUtils.shouldContinueReading(parser, eventType, endTag))
		{
			if(eventType == XmlPullParser.START_TAG)
			{	
				// Lowercasing with Locale.US keeps the match the same on every device locale, so
				// "OnShadow" and "onshadow" both match.
				String nodeName = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);
				if(nodeName.equals("status"))
				{
					setStatus(parser.nextText());	
				}
				else if(nodeName.equals("onshadow"))
				{
					// parseBoolean returns true only for "true" in any letter case. Any other
					// text, empty included, gives false.
					setOnShadow(Boolean.parseBoolean(parser.nextText()));
				}
				else if(nodeName.equals("refilledmedications"))
				{
					refilledMedications = XmlUtils.readTypedList(parser, "RefillMedication", "RefilledMedications", Medication.class).getObjects();
				}
				else if(nodeName.equals("rarmedications"))
				{
					rarMedications = XmlUtils.readTypedList(parser, "RefillMedication", "RARMedications", Medication.class).getObjects();
				}
				else if(nodeName.equals("paymentresponse"))
				{
					PaymentResponse response = new PaymentResponse();
					response.parseXml(parser, "PaymentResponse");
					// The result code defaults to Undefined, so a parsed payment response never
					// has a null result code.
					if (response.getResultCode() == null)
					{
						// Default the result code when none was parsed
						response.setResultCode(PaymentResponse.ResultCode.Undefined);
					}
					setPaymentResponse(response);
				}
			}
			eventType = parser.next();
		}
		
		// Absent lists become empty lists, so the getters return non-null after parseXml.
		if (refilledMedications == null)
		{
			refilledMedications = new ArrayList<>();
		}
		if (rarMedications == null)
		{
			rarMedications = new ArrayList<>();
		}
	}
	
	/**
	 * Get the payment response for this refill request
	 * 
	 * @return The payment response if one exists; Null otherwise
	 */
	public PaymentResponse getPaymentResponse()
	{
		return paymentResponse;
	}
	
	/**
	 * Set the payment response for this refill request
	 * 
	 * @param response The payment response object to set
	 */
	public void setPaymentResponse(PaymentResponse response)
	{
		paymentResponse = response;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(status);
		// The boolean is written as a one-element array, and the parcel constructor reads it back
		// the same way. The field order here is status, onShadow, payment, RAR, refilled.
		dest.writeBooleanArray(new boolean[] {onShadow});
		dest.writeParcelable(getPaymentResponse(), flags);
		dest.writeList(rarMedications);
		dest.writeList(refilledMedications);
	}

	public static final Parcelable.Creator<MedicationRefillResponse> CREATOR = new Parcelable.Creator<MedicationRefillResponse>(){
		@Override
		public MedicationRefillResponse createFromParcel(Parcel source) { return new MedicationRefillResponse(source); }

		@Override
		public MedicationRefillResponse[] newArray(int size) { return new MedicationRefillResponse[size];}
	};
	
	public MedicationRefillResponse(Parcel source)
	{
		status = source.readString();
		boolean[] boolArray = new boolean[1];
		source.readBooleanArray(boolArray);
		setOnShadow(boolArray[0]);
		paymentResponse = source.readParcelable(PaymentResponse.class.getClassLoader());
		// Each list is created before readList fills it, using the Medication class loader for the
		// elements.
		rarMedications = new ArrayList<>();
		source.readList(rarMedications, Medication.class.getClassLoader());
		refilledMedications = new ArrayList<>();
		source.readList(refilledMedications, Medication.class.getClassLoader());
	}
}
