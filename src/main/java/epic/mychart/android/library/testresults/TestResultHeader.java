/*
 * Holds the summary of one test result, filled from a server XML feed by parseXml and passed
 * between components through a Parcel; it also supplies the ids and keys used to look up a
 * provider image. The Parcel constructor and writeToParcel must agree on one order: five strings,
 * a five-element boolean array, the result date as milliseconds with -1 for none, four preview
 * strings, then the organization. parseXml walks the feed until XmlUtils reports the end of the
 * given element, matching tag names case-insensitively and skipping start tags it does not
 * recognise.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.images.BitmapCache;
import epic.mychart.android.library.images.ProviderImage;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TestResultHeader implements IParcelable, ProviderImage {

	private String resultId;
	private String orderName;
	private String dateText;
	private String orderedBy;
	private String status;
	private boolean abnormal;
	private boolean resultTimeNull;
	private boolean read;
	private boolean hideDetails;
	private boolean hasPreviewProviderPhotoOnBlob;
	private Date resultDate;
	protected String previewName;
	protected String previewBody;
	protected String previewProviderPhotoUrl;
	private String previewProviderId;
	private OrganizationInfo organization;

	public TestResultHeader(){
		// The empty OrganizationInfo is needed by parseXml, whose Organization branch parses into
		// this existing object in place rather than creating one.
		organization = new OrganizationInfo();
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; orderName precedes resultId
	 * and previewBody precedes previewName on both sides, so reordering either side shifts every
	 * later field.
	 */
	public TestResultHeader(Parcel in) {
		orderName = in.readString();
		resultId = in.readString();
		dateText = in.readString();
		orderedBy = in.readString();
		status = in.readString();

		// Five flags are packed in a fixed order that writeToParcel must match.
		boolean[] boolArray = new boolean[5];
		in.readBooleanArray(boolArray);
		abnormal = boolArray[0];
		resultTimeNull = boolArray[1];
		read = boolArray[2];
		hasPreviewProviderPhotoOnBlob = boolArray[3];
		hideDetails = boolArray[4];

		// A stored -1 means the date was null, so resultDate stays null; a real date of -1 ms
		// would also come back as null.
		long resultDateMillis = in.readLong();
		if (resultDateMillis != -1) {
			resultDate = new Date(resultDateMillis);
		}

		previewBody = in.readString();
		previewName = in.readString();
		previewProviderPhotoUrl = in.readString();
		previewProviderId = in.readString();
		// No default OrganizationInfo is created on this path, so organization is whatever was
		// written, which can be null.
		organization = in.readParcelable(OrganizationInfo.class.getClassLoader());
	}

	/**
	 * Android uses CREATOR to rebuild instances from a Parcel; newArray only allocates an array of
	 * nulls of the requested size.
	 */
	public static final Parcelable.Creator<TestResultHeader> CREATOR = new Parcelable.Creator<TestResultHeader>() {
		public TestResultHeader createFromParcel(Parcel in) {
			return new TestResultHeader(in);
		}

		public TestResultHeader[] newArray(int size) {
			return new TestResultHeader[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(orderName);
		out.writeString(resultId);
		out.writeString(dateText);
		out.writeString(orderedBy);
		out.writeString(status);

		// Write boolean array
		boolean[] boolArray = new boolean[5];
		boolArray[0] = abnormal;
		boolArray[1] = resultTimeNull;
		boolArray[2] = read;
		boolArray[3] = hasPreviewProviderPhotoOnBlob;
		boolArray[4] = hideDetails;
		out.writeBooleanArray(boolArray);


		// A null date is written as -1, the marker the Parcel constructor checks for.
		out.writeLong(resultDate == null ? -1 : resultDate.getTime());
		out.writeString(previewBody);
		out.writeString(previewName);
		out.writeString(previewProviderPhotoUrl);
		out.writeString(previewProviderId);
		out.writeParcelable(organization, flags);
	}

	public String getResultId() {
		return resultId;
	}

	public void setResultId(String resultId) {
		this.resultId = resultId;
	}

	public String getOrderName() {
		return orderName;
	}

	public void setOrderName(String orderName) {
		this.orderName = orderName;
	}

	public String getDateText() {
		return dateText;
	}

	public void setDateText(String dateText) {
		this.dateText = dateText;
	}

	public String getOrderedBy() {
		return orderedBy;
	}

	public void setOrderedBy(String orderedBy) {
		this.orderedBy = orderedBy;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isAbnormal() {
		return abnormal;
	}

	public void setAbnormal(boolean abnormal) {
		this.abnormal = abnormal;
	}

	public boolean isResultTimeNull() {
		return resultTimeNull;
	}

	public void setResultTimeNull(boolean resultTimeNull) {
		this.resultTimeNull = resultTimeNull;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public Date getResultDate() {
		return resultDate;
	}

	public void setResultDate(Date resultDate) {
		this.resultDate = resultDate;
	}

	/**
	 * The getter passes the value through TextHelper.trimToEmpty while the field keeps the text as
	 * parsed.
	 */
	public String getPreviewBody() {
		return TextHelper.trimToEmpty(previewBody);
	}

	public void setPreviewBody(String previewBody) {
		this.previewBody = previewBody;
	}

	public String getPreviewName() {
		return TextHelper.trimToEmpty(previewName);
	}

	public void setPreviewName(String previewName) {
		this.previewName = previewName;
	}

	@Override
	public String getImageId() {
		// Unlike getProviderId, the photo URL is returned untrimmed.
		return previewProviderPhotoUrl;
	}

	protected void setPreviewProviderPhotoUrl(String previewProviderPhotoUrl) {
		this.previewProviderPhotoUrl = previewProviderPhotoUrl;
	}

	@Override
	public String getProviderId() {
		return TextHelper.trimToEmpty(previewProviderId);
	}

	private void setPreviewProviderId(String previewProviderId) {
		this.previewProviderId = previewProviderId;
	}

	@Override
	public boolean isBlobSupported() {
		return hasPreviewProviderPhotoOnBlob;
	}

	private void setHasPreviewProviderPhotoOnBlob(boolean hasPreviewProviderPhotoOnBlob) {
		this.hasPreviewProviderPhotoOnBlob = hasPreviewProviderPhotoOnBlob;
	}

	@Override
	public String getCacheKey() {
		// Prefers the provider id: with provider id "123" the key is built from "123" and the
		// organization; with no provider id but a photo URL, from the URL alone; with neither, the
		// result is null.
		if (!StringUtils.isNullOrEmpty(getProviderId())) {
			return BitmapCache.buildProviderKey(getProviderId(), getOrganization());
		} else if (!StringUtils.isNullOrEmpty(getImageId())) {
			return BitmapCache.buildKey(getImageId());
		} else {
			return null;
		}
	}

	@Override
	public OrganizationInfo getOrganization() {
		return organization;
	}

	public void setOrganization(OrganizationInfo organization) {
		this.organization = organization;
	}

	public boolean isHideDetails() {
		return hideDetails;
	}

	private void setHideDetails(boolean hideDetails) {
		this.hideDetails = hideDetails;
	}

	/**
	 * Parses the unique properties of this object from the current element of the xml feed.
	 *
	 * @param xpp       Parser containing the current xml feed positioned at the start of one of the node.
	 * @param localName The local (not namespace qualified) name of the node or attribute.
	 * @throws org.xmlpull.v1.XmlPullParserException
	 * @throws java.io.IOException
	 */
	@Override
	public void parseXml(XmlPullParser xpp, String localName) throws XmlPullParserException, IOException {
		// The first xpp.next() moves past the opening element, so only its descendants are
		// examined; each matched branch calls nextText, which consumes the element's text up to
		// its end tag.
		for (int eventType = xpp.next(); XmlUtils.shouldContinueReading(xpp, eventType, localName); eventType = xpp.next()) {
			// Text, end tags and other events are skipped; only start tags carry fields.
			if (eventType != XmlPullParser.START_TAG) {
				continue;
			}

			String nodeName = XmlUtils.getLocalName(xpp);
			if (nodeName.equalsIgnoreCase("Name")) {
				setOrderName(xpp.nextText());
			} else if (nodeName.equalsIgnoreCase("ObjectID")) {
				setResultId(xpp.nextText());
			} else if (nodeName.equalsIgnoreCase("DAT")) {
				setDateText(xpp.nextText());
			} else if (nodeName.equalsIgnoreCase("IsAbnormal")) {
				// Boolean.valueOf returns true only for "true" in any letter case; empty or other
				// text gives false, and the same holds for every flag parsed below.
				setAbnormal(Boolean.valueOf(xpp.nextText()));
			} else if (nodeName.equalsIgnoreCase("IsResultTimeNull")) {
				setResultTimeNull(Boolean.valueOf(xpp.nextText()));
			} else if (nodeName.equalsIgnoreCase("OrderedBy")) {
				setOrderedBy(xpp.nextText());
			} else if (nodeName.equalsIgnoreCase("PreviewBody")) {
				setPreviewBody(xpp.nextText());
			} else if (nodeName.equalsIgnoreCase("PreviewName")) {
				setPreviewName(xpp.nextText());
			} else if (nodeName.equalsIgnoreCase("PreviewProviderPhotoURL")) {
				setPreviewProviderPhotoUrl(xpp.nextText());
			} else if (nodeName.equalsIgnoreCase("PreviewProviderID")) {
				setPreviewProviderId(xpp.nextText());
			} else if (nodeName.equalsIgnoreCase("HasPreviewProviderPhotoOnBlob")) {
				setHasPreviewProviderPhotoOnBlob(Boolean.valueOf(xpp.nextText()));
			} else if (nodeName.equalsIgnoreCase("Read")) {
				setRead(Boolean.valueOf(xpp.nextText()));
			} else if (nodeName.equalsIgnoreCase("ResultDate")) {
				// The date is stored as DateUtil.parseServer returns it, and it is the value
				// written to the Parcel as milliseconds.
				setResultDate(DateUtil.parseServer(xpp.nextText()));
			} else if (nodeName.equalsIgnoreCase("Status")) {
				setStatus(xpp.nextText());
			} else if (nodeName.equalsIgnoreCase("Organization")) {
				// The nested element is parsed into the current organization object, so this
				// relies on the field being non-null, as the no-argument constructor ensures; the
				// setter then stores the same reference again.
				organization.parseXml(xpp, "Organization");
				setOrganization(organization);
			} else if (nodeName.equalsIgnoreCase("HideDetails")) {
				setHideDetails(Boolean.valueOf(xpp.nextText()));
			}
		}
	}
}
