package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains the details of a delivery method.
 */
public class DeliveryMethod implements IParcelable {
	private DeliveryType type;
	/**
	 * Null until parsed or unparceled, and stays null if no paymentmethods tag is read.
	 */
	private ArrayList<Category> paymentMethods;

	///////////////////////////////////////////////////////////////////////
	// region Constructors
	///////////////////////////////////////////////////////////////////////

	public DeliveryMethod() {}

	public DeliveryMethod(DeliveryType type) {
		this.type = type;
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
	 * @param parser The XML parser, which should be in the position to parse some details about a delivery method.
	 * @param breakTag The XML tag indicating that parsing is over.
	 */
	@Override
	public void parseXml(XmlPullParser parser, String breakTag) throws XmlPullParserException, IOException {
		int eventType = parser.next();
		while (XmlUtils.shouldContinueReading(parser, eventType, breakTag)) {
			if (eventType == XmlPullParser.START_TAG) {
				// Lowercased with Locale.US so tag matching does not depend on the device
				// language.
				String tag = XmlUtils.getLocalName(parser).toLowerCase(Locale.US);

				if (tag.equals("type")) {
					// Unknown type codes leave type null.
					this.setType(DeliveryMethod.DeliveryType.getEnum(parser.nextText()));
				}
				else if (tag.equals("paymentmethods")) {
					this.setPaymentMethods(XmlUtils.readObjectList(parser, "WPObject", "PaymentMethods", Category.class).getObjects());
				}
			}

			eventType = parser.next();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The enum name is written, not its ID, so the reader uses valueOf; a null type is written
		// as "", which valueOf rejects and the reader turns back into null.
		dest.writeString(type == null ? "" : type.name());
		dest.writeList(paymentMethods);
	}

	public static final Parcelable.Creator<DeliveryMethod> CREATOR = new Parcelable.Creator<DeliveryMethod>() {
		@Override
		public DeliveryMethod createFromParcel(Parcel parcel) {
			return new DeliveryMethod(parcel);
		}

		@Override
		public DeliveryMethod[] newArray(int size) {
			return new DeliveryMethod[size];
		}
	};

	public DeliveryMethod(Parcel parcel) {
		try {
			type = DeliveryType.valueOf(parcel.readString());
		}
		catch (IllegalArgumentException e) {
			type = null;
		}

		// After unparceling the list is never null, only possibly empty.
		paymentMethods = new ArrayList<>();
		parcel.readList(paymentMethods, Category.class.getClassLoader());
	}
	///////////////////////////////////////////////////////////////////////
	// endregion IParcelable Methods
	///////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////
	// region Getters and Setters
	///////////////////////////////////////////////////////////////////////

	/**
	 * Gets the type of the delivery method.
	 *
	 * @return The type of the delivery method.
	 */
	public DeliveryType getType() {
		return type;
	}

	public void setType(DeliveryType type) {
		this.type = type;
	}

	/**
	 * Gets the list of payment methods for the delivery method.
	 *
	 * @return A list of payment methods.
	 */
	public ArrayList<Category> getPaymentMethods() {
		return paymentMethods;
	}

	public void setPaymentMethods(ArrayList<Category> paymentMethods) {
		this.paymentMethods = paymentMethods;
	}

	///////////////////////////////////////////////////////////////////////
	// endregion Getters and Setters
	///////////////////////////////////////////////////////////////////////

	public enum DeliveryType {
		/**
		 * These IDs must match the strings in getEnum, which compares text and never reads this
		 * field; a new constant needs both.
		 */
		Pickup(1),
		Mail(2),
		Courier(3);

		private int id;
		DeliveryType(int id) {
			this.id = id;
		}

		/**
		 * Gets the delivery type that corresponds with the given id.
		 *
		 * @param id The id of the delivery type.
		 * @return The delivery type, or {@code null} if a corresponding value is not found.
		 */
		public static DeliveryType getEnum(String id) {
			// id must not be null. Matching is exact: "2" gives Mail, but " 2" or "02" give null.
			if (id.equals("1")) {
				return DeliveryType.Pickup;
			}
			else if (id.equals("2")) {
				return DeliveryType.Mail;
			}
			else if (id.equals("3")) {
				return DeliveryType.Courier;
			}
			return null;
		}

		/**
		 * Gets the ID of the delivery type.
		 *
		 * @return The ID of the delivery type.
		 */
		public int getID() {
			return id;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
