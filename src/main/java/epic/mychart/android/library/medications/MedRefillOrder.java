package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains the details of a medication refill ordering.
 */
public class MedRefillOrder implements IParcelable {
	private String orderId;
	private BigDecimal estimatedPrice;
	private BigDecimal preauthorizationAmount;
	private boolean canOrder;

	///////////////////////////////////////////////////////////////////////
	// region Constructors
	///////////////////////////////////////////////////////////////////////

	public MedRefillOrder() {}

	/**
	 * Parcel layout: flags {canOrder, estimatedPrice is null, preauthorizationAmount is null},
	 * orderId, then each amount as a string only when its flag says it is non-null. writeToParcel
	 * must match this order.
	 */
	public MedRefillOrder(Parcel parcel) {
		boolean[] boolArray = new boolean[3];
		parcel.readBooleanArray(boolArray);
		setCanOrder(boolArray[0]);
		setOrderId(parcel.readString());
		if (boolArray[1]) {
			setEstimatedPrice((BigDecimal)null);
		}
		else {
			// The string round-trip keeps the BigDecimal exactly, scale included: 12.50 is written
			// as "12.50" and read back with scale 2.
			setEstimatedPrice(new BigDecimal(parcel.readString()));
		}

		if (boolArray[2]) {
			setPreauthorizationAmount(null);
		}
		else {
			setPreauthorizationAmount(new BigDecimal(parcel.readString()));
		}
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
	 * @param parser The XML parser, which should be in the position to parse some details about a medication refill order.
	 * @param breakTag The XML tag indicating that parsing is over.
	 */
	@Override
	public void parseXml(XmlPullParser parser, String breakTag) throws XmlPullParserException, IOException {
		int eventType = parser.next();
		while (XmlUtils.shouldContinueReading(parser, eventType, breakTag)) {
			if (eventType == XmlPullParser.START_TAG) {
				String tag = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);

				if (tag.equals("orderid")) {
					setOrderId(parser.nextText());
				}
				else if (tag.equals("estimatedprice")) {
					// Text that is not a number, such as "" or "$5.00", leaves the previous value,
					// which is null on a new object.
					try {
						setEstimatedPrice(new BigDecimal(parser.nextText()));
					}
					catch (NumberFormatException e) {
						// Do nothing.
					}
				}
				else if (tag.equals("preauthorizationamount")) {
					try {
						setPreauthorizationAmount(new BigDecimal(parser.nextText()));
					}
					catch (NumberFormatException e) {
						// Do nothing.
					}
				}
				else if (tag.equals("canorder")) {
					// Boolean.valueOf gives true only for "true" in any casing.
					setCanOrder(Boolean.valueOf(parser.nextText()));
				}
			}

			eventType = parser.next();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		boolean[] values = new boolean[3];
		values[0] = canOrder;
		// These flags tell the reader whether an amount string follows, since null amounts are not
		// written.
		values[1] = estimatedPrice == null;
		values[2] = preauthorizationAmount == null;
		dest.writeBooleanArray(values);
		// A null orderId is written and read back as null.
		dest.writeString(orderId);
		if (estimatedPrice != null) {
			dest.writeString(estimatedPrice.toString());
		}
		if (preauthorizationAmount != null) {
			dest.writeString(preauthorizationAmount.toString());
		}
	}

	public static final Parcelable.Creator<MedRefillOrder> CREATOR = new Parcelable.Creator<MedRefillOrder>() {
		@Override
		public MedRefillOrder createFromParcel(Parcel parcel) {
			return new MedRefillOrder(parcel);
		}

		@Override
		public MedRefillOrder[] newArray(int size) {
			return new MedRefillOrder[size];
		}
	};
	///////////////////////////////////////////////////////////////////////
	// endregion IParcelable Methods
	///////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////
	// region Getters and Setters
	///////////////////////////////////////////////////////////////////////

	/**
	 * Gets the ID of the order.
	 *
	 * @return The ID of the order.
	 */
	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	/**
	 * Gets the estimated price of the order.
	 *
	 * @return The estimated price of the order.
	 */
	public BigDecimal getEstimatedPrice() {
		return estimatedPrice;
	}

	public void setEstimatedPrice(BigDecimal estimatedPrice) {
		this.estimatedPrice = estimatedPrice;
	}

	/**
	 * Sets the preauthorization amount of the order.
	 *
	 * @param preauthorizationAmount The preauthorization amount of the order.
	 */
	public void setPreauthorizationAmount(BigDecimal preauthorizationAmount) {
		this.preauthorizationAmount = preauthorizationAmount;
	}

	public void setCanOrder(boolean canOrder) {
		this.canOrder = canOrder;
	}

	///////////////////////////////////////////////////////////////////////
	// endregion Getters and Setters
	///////////////////////////////////////////////////////////////////////

	@Override
	public int describeContents() {
		return 0;
	}
}
