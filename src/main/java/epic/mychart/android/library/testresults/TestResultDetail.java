/*
 * Holds the full detail of one test result on top of the header data inherited from
 * TestResultHeader: comments, components, recipients, transcriptions, addenda, specimens and
 * scans, plus several display flags and text blocks. An instance is filled either by parseXml,
 * which walks the server's XML until the outer tag ends, or by the Parcel constructor, which reads
 * back exactly what writeToParcel wrote, in the same order. The getters and the has…Text checks
 * feed display code, and getType and getKey let the object act as an inline education source keyed
 * by its result id.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ParcelableContainer;
import epic.mychart.android.library.messages.MessageRecipient;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.TextHelper;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * TestResultDetail represents the detail information for a test result.
 */
public class TestResultDetail extends TestResultHeader implements IInlineEducationSource, IParcelable, XmlParsable
{
    /**
     * Every container starts as an empty ParcelableContainer, so the getters return a non-null
     * container before parsing; parseXml replaces a container only when the matching element
     * appears.
     */
    private ParcelableContainer<TestComment> comments = new ParcelableContainer<>(0);
    private ParcelableContainer<TestComponent> components = new ParcelableContainer<>(0);
    private boolean hasScans;
    private String impression;
    private boolean isEcg;
    private String narrative;
    private ParcelableContainer<MessageRecipient> recipients = new ParcelableContainer<>(0);
    private String resultNote;
    private boolean showFlag;
    private ParcelableContainer<TestTranscription> transcriptions = new ParcelableContainer<>(0);
    private ParcelableContainer<TestTranscription> htmlTranscriptions = new ParcelableContainer<>(0);
    private ParcelableContainer<TestResultAddenda> addenda = new ParcelableContainer<>(0);
    private ParcelableContainer<TestResultAddenda> htmlAddenda = new ParcelableContainer<>(0);
    private ParcelableContainer<TestSpecimen> specimens = new ParcelableContainer<>(0);
    private boolean hasRtfComponents;
    private String htmlNarrativeImpression;
    private String fdiid;
    private String encryptedOrderId;
    private ParcelableContainer<TestScan> scans = new ParcelableContainer<>(0);
    /**
     * Set only from the HasEducationSource element or a Parcel; it is separate from getType and
     * getKey, which answer even when this flag is false.
     */
    private boolean hasEducationSource;
    private boolean shouldUseCustomReport;

    /**
     * Base constructor for a TestResultDetail object
     */
    public TestResultDetail()
    {
    }

    /**
     * Creates a TestResultDetail from a Parcel.
     *
     * @param in The Parcel from which to read the object's data.
     */
    public TestResultDetail(Parcel in)
    {
        // Delegates to the empty constructor so the field initializers run first. The rest of this
        // constructor must read in exactly the order writeToParcel writes, because a Parcel has no
        // field names and a shifted read would put one value into another field.
        this();
        // Each container travels as a Bundle. The class loader of this class is passed so that the
        // element types inside the Bundle can be rebuilt.
        comments = new ParcelableContainer<>(in.readBundle(getClass().getClassLoader()));
        components = new ParcelableContainer<>(in.readBundle(getClass().getClassLoader()));

        // booleans
        boolean[] b = new boolean[6];
        // The array must have the same length as the one writeToParcel writes, six entries, and
        // index i here matches position i there. Adding a flag means changing both places and
        // keeping the order.
        in.readBooleanArray(b);
        hasScans = b[0];
        isEcg = b[1];
        showFlag = b[2];
        hasRtfComponents = b[3];
        hasEducationSource = b[4];
        shouldUseCustomReport = b[5];

        impression = in.readString();
        narrative = in.readString();
        htmlNarrativeImpression = in.readString();
        recipients = new ParcelableContainer<>(in.readBundle(getClass().getClassLoader()));
        resultNote = in.readString();
        transcriptions = new ParcelableContainer<>(in.readBundle(getClass().getClassLoader()));
        htmlTranscriptions = new ParcelableContainer<>(in.readBundle(getClass().getClassLoader()));
        addenda = new ParcelableContainer<>(in.readBundle(getClass().getClassLoader()));
        htmlAddenda = new ParcelableContainer<>(in.readBundle(getClass().getClassLoader()));
        // These preview fields belong to the superclass but are carried in this Parcel between the
        // html addenda and the specimens, so their position must stay the same on both sides.
        previewBody = in.readString();
        previewName = in.readString();
        previewProviderPhotoUrl = in.readString();
        specimens = new ParcelableContainer<>(in.readBundle(getClass().getClassLoader()));
        fdiid = in.readString();
        scans = new ParcelableContainer<>(in.readBundle(getClass().getClassLoader()));
        encryptedOrderId = in.readString();
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written into the Parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // containers
        dest.writeBundle(comments.toBundle());
        // Write order from here to the end is the contract the Parcel constructor reads against.
        // Containers go out as Bundles, booleans as one packed array, and the remaining fields as
        // strings that may be null.
        dest.writeBundle(components.toBundle());

        // booleans
        dest.writeBooleanArray(new boolean[]{hasScans, isEcg, showFlag, hasRtfComponents, hasEducationSource, shouldUseCustomReport});

        dest.writeString(impression);
        dest.writeString(narrative);
        dest.writeString(htmlNarrativeImpression);
        dest.writeBundle(recipients.toBundle());
        dest.writeString(resultNote);
        dest.writeBundle(transcriptions.toBundle());
        dest.writeBundle(htmlTranscriptions.toBundle());
        dest.writeBundle(addenda.toBundle());
        dest.writeBundle(htmlAddenda.toBundle());
        dest.writeString(previewBody);
        dest.writeString(previewName);
        dest.writeString(previewProviderPhotoUrl);
        dest.writeBundle(specimens.toBundle());
        dest.writeString(fdiid);
        dest.writeBundle(scans.toBundle());
        dest.writeString(encryptedOrderId);
    }

    /**
     * Parcelable.Creator that instantiates TestResultDetail objects
     */
    public static final Parcelable.Creator<TestResultDetail> CREATOR = new Parcelable.Creator<TestResultDetail>()
    {
        // Used by the Android framework to rebuild a detail from a Parcel; it delegates to the
        // Parcel constructor.
        public TestResultDetail createFromParcel(Parcel in)
        {
            return new TestResultDetail(in);
        }

        public TestResultDetail[] newArray(int size)
        {
            return new TestResultDetail[size];
        }
    };

    @Override
    public void parseXml(XmlPullParser parser, String outerTag) throws XmlPullParserException, IOException
    {
        // Reads events until XmlUtils.shouldContinueReading reports that the element named
        // outerTag has closed. Only start tags are acted on, and element names are lower-cased
        // first, so "IsEcg" and "isecg" match the same case. Unknown elements fall through the
        // switch and are skipped.
        for (int type = parser.next(); XmlUtils.shouldContinueReading(parser, type, outerTag); type = parser.next())
        {
            if (type == XmlPullParser.START_TAG)
            {
                switch (TextHelper.toLowerCase(XmlUtils.getLocalName(parser)))
                {
                    case "name":
                        setOrderName(parser.nextText());
                        break;
                    case "objectid":
                        setResultId(parser.nextText());
                        break;
                    case "status":
                        setStatus(parser.nextText());
                        break;
                    case "dat":
                        setDateText(parser.nextText());
                        break;
                    case "shouldusecustomreport":
                        // Boolean.parseBoolean gives true only for "true" in any letter case. For
                        // example "True" gives true, while "1", "yes" or an empty text give false.
                        shouldUseCustomReport = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "isabnormal":
                        setAbnormal(Boolean.parseBoolean(parser.nextText()));
                        break;
                    case "isresulttimenull":
                        setResultTimeNull(Boolean.parseBoolean(parser.nextText()));
                        break;
                    case "read":
                        setRead(Boolean.parseBoolean(parser.nextText()));
                        break;
                    case "orderedby":
                        setOrderedBy(parser.nextText());
                        break;
                    case "resultdate":
                        // The result date is converted by DateUtil.parseServer; the raw text is
                        // not kept.
                        setResultDate(DateUtil.parseServer(parser.nextText()));
                        break;
                    case "comments":
                        // readObjectList is given the tag of each item and the tag that closes the
                        // list. For example, a Comments element holding two Comment elements
                        // yields a container of two TestComment objects.
                        comments = XmlUtils.readObjectList(parser, "Comment", "Comments", TestComment.class);
                        break;
                    case "components":
                        components = XmlUtils.readObjectList(parser, "Component", "Components", TestComponent.class);
                        break;
                    case "hasscans":
                        hasScans = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "impression":
                        // Carriage returns are stripped from impression, narrative and result
                        // note. htmlNarrativeImpression further down is stored as received.
                        impression = TextHelper.removeCarriageReturns(parser.nextText());
                        break;
                    case "isecg":
                        isEcg = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "narrative":
                        narrative = TextHelper.removeCarriageReturns(parser.nextText());
                        break;
                    case "recipients":
                        recipients = XmlUtils.readObjectList(parser, "WPMessageRecipient", "Recipients", MessageRecipient.class);
                        break;
                    case "resultnote":
                        resultNote = TextHelper.removeCarriageReturns(parser.nextText());
                        break;
                    case "showflag":
                        showFlag = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "transcriptions":
                        transcriptions = XmlUtils.readObjectList(parser, "Transcription", "Transcriptions", TestTranscription.class);
                        break;
                    case "htmltranscriptions":
                        // The plain and html transcription lists share the item tag
                        // "Transcription" and differ only in the closing tag, so the closing tag
                        // passed here must be "HtmlTranscriptions" or the read would stop at the
                        // wrong element. The addenda pair below follows the same pattern.
                        htmlTranscriptions = XmlUtils.readObjectList(parser, "Transcription", "HtmlTranscriptions", TestTranscription.class);
                        break;
                    case "addenda":
                        addenda = XmlUtils.readObjectList(parser, "Addendum", "Addenda", TestResultAddenda.class);
                        break;
                    case "htmladdenda":
                        htmlAddenda = XmlUtils.readObjectList(parser, "Addendum", "HtmlAddenda", TestResultAddenda.class);
                        break;
                    case "previewbody":
                        setPreviewBody(parser.nextText());
                        break;
                    case "previewname":
                        setPreviewName(parser.nextText());
                        break;
                    case "previewproviderphotourl":
                        setPreviewProviderPhotoUrl(parser.nextText());
                        break;
                    case "hasrtfcomponents":
                        hasRtfComponents = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "haseducationsource":
                        hasEducationSource = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "htmlnarrativeimpression":
                        htmlNarrativeImpression = parser.nextText();
                        break;
                    case "specimens":
                        specimens = XmlUtils.readObjectList(parser, "Specimen", "Specimens", TestSpecimen.class);
                        break;
                    case "fdiid":
                        fdiid = parser.nextText();
                        break;
                    case "scans":
                        scans = XmlUtils.readObjectList(parser, "Scan", "Scans", TestScan.class);
                        break;
                    case "encryptedorderid":
                        encryptedOrderId = parser.nextText();
                        break;
                    case "organization":
                        // A new OrganizationInfo parses its own subtree up to the closing
                        // Organization tag. Going through setOrganization copies it onto the
                        // comments already read, so comments that appear after the Organization
                        // element in the XML do not receive it.
                        OrganizationInfo organizationInfo = new OrganizationInfo();
                        organizationInfo.parseXml(parser, "Organization");
                        setOrganization(organizationInfo);
                        break;
                }
            }
        }
    }

    public DataContainer<TestComment> getComments()
    {
        return comments;
    }

    public DataContainer<TestComponent> getComponents()
    {
        return components;
    }

    public boolean hasScans()
    {
        return hasScans;
    }

    public String getHtmlNarrativeImpression()
    {
        return htmlNarrativeImpression;
    }

    public String getImpression()
    {
        return impression;
    }

    public boolean isEcg()
    {
        return isEcg;
    }

    public String getNarrative()
    {
        return narrative;
    }

    public DataContainer<MessageRecipient> getRecipients()
    {
        return recipients;
    }

    public String getResultNote()
    {
        return resultNote;
    }

    public boolean hasTranscriptionText()
    {
        // Returns false for a null or empty container. Otherwise it stops at the first
        // transcription whose text is neither null nor empty, so entries "" and "Normal" return
        // true at the second item. The other three has…Text methods below use the same scan on
        // their own container.
        if(transcriptions == null || !transcriptions.hasObjects())
        {
            return false;
        }
        for (TestTranscription transcription : transcriptions.getObjects())
        {
            if (!StringUtils.isNullOrEmpty(transcription.getText()))
            {
                return true;
            }
        }
        return false;
    }

    public DataContainer<TestTranscription> getTranscriptionList()
    {
        return transcriptions;
    }

    public DataContainer<TestTranscription> getHtmlTranscriptions()
    {
        return htmlTranscriptions;
    }

    public boolean hasHtmlTranscriptionText()
    {
        // Same check as hasTranscriptionText, but on the html list. One list can have text while
        // the other is empty, so callers check each list separately.
        if(htmlTranscriptions == null || !htmlTranscriptions.hasObjects())
        {
            return false;
        }
        for (TestTranscription transcription : htmlTranscriptions.getObjects())
        {
            if (!StringUtils.isNullOrEmpty(transcription.getText()))
            {
                return true;
            }
        }
        return false;
    }

    public DataContainer<TestResultAddenda> getAddenda()
    {
        return addenda;
    }

    /**
     * Only addendum text counts. An addenda list whose entries all have null or empty text reports
     * false even though hasObjects is true.
     */
    public boolean hasAddendaText()
    {
        if(addenda == null || !addenda.hasObjects())
        {
            return false;
        }
        for(TestResultAddenda addendum : addenda.getObjects())
        {
            if(!StringUtils.isNullOrEmpty(addendum.getText()))
            {
                return true;
            }
        }
        return false;
    }

    public DataContainer<TestResultAddenda> getHtmlAddenda()
    {
        return htmlAddenda;
    }

    /**
     * Scans htmlAddenda with the same rule as hasAddendaText, returning at the first entry with
     * non-empty text.
     */
    public boolean hasHtmlAddendaText()
    {
        if(htmlAddenda == null || !htmlAddenda.hasObjects())
        {
            return false;
        }
        for(TestResultAddenda addendum : htmlAddenda.getObjects())
        {
            if(!StringUtils.isNullOrEmpty(addendum.getText()))
            {
                return true;
            }
        }
        return false;
    }

    public DataContainer<TestSpecimen> getSpecimens()
    {
        return specimens;
    }

    @Override
    public void setOrganization(OrganizationInfo organization)
    {
        // The superclass stores the organization first. The loop then pushes the same
        // OrganizationInfo instance onto each comment so comments carry the organization of their
        // result.
        super.setOrganization(organization);

        // Update the organization on the comments as well
        if (getComments() != null)
        {
            // Only comments present at the time of the call are updated. If the comments container
            // is later replaced, for example by a Comments element read after Organization, the
            // new comments are not updated.
            for (TestComment comment : getComments().getObjects())
            {
                comment.setOrganization(organization);
            }
        }
    }

    public String getFdiid()
    {
        return fdiid;
    }

    public DataContainer<TestScan> getScans()
    {
        return scans;
    }

    public boolean hasEducationSource()
    {
        return hasEducationSource;
    }

    @Override
    public InlineEducationType getType()
    {
        // Every detail reports the lab results education type, whatever isEcg or the other flags
        // say.
        return InlineEducationType.LAB_RESULTS;
    }

    /**
     * The inline education key is the result id (the ObjectID element), so a null id gives a null
     * key.
     */
    @Override
    public String getKey()
    {
        return this.getResultId();
    }

    public String getEncryptedOrderId()
    {
        // The encrypted order id is kept as the text read from XML or the Parcel; nothing in this
        // class decodes it.
        return encryptedOrderId;
    }

    public boolean shouldUseCustomReport()
    {
        // Set only from the ShouldUseCustomReport element or the sixth packed boolean of a Parcel,
        // and false by default.
        return shouldUseCustomReport;
    }
}
