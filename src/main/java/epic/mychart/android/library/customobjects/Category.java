/*
 * Holds a category's string ID, its numeric form when the ID parses as a long, and a display name.
 * Values arrive through parseXml, which sends any of four ID tags through setIdString, or through
 * the setters. They leave as XML through appendXml, or through a Parcel that the parcel
 * constructor reads back in the same order it was written. Equality and hash code depend only on
 * the string ID, so two categories with the same ID but different names are equal.
 */
package epic.mychart.android.library.customobjects;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.Named;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A category with an ID and a name.
 */
public class Category implements IParcelable, Named{

    ////////////
    // FIELDS //
    ////////////
    private long numericId = -1;
    /**
     * Must stay non-null, because hashCode calls hashCode on it directly; setIdString(null) would
     * store null here.
     */
    private String idString = "";
    private String name = "";
    /**
     * Becomes true only when setIdString parses the ID as a long.
     */
    private boolean hasNumericId;

    ///////////////////
    // CONSTRUCTORS //
    /////////////////

    /**
     * Default constructor.
     */
    public Category(){
    }

    /**
     * Constructor that takes parcel to retrieve data.
     * @param parcel    The parcel to retrieve data from
     */
    public Category(Parcel parcel){
        // The flag travels as a one-element boolean array, matching writeToParcel.
        boolean[] booleanArray = new boolean[1];

        // Reads must follow the exact order writeToParcel writes: long, ID string, name, flag
        // array.
        numericId = parcel.readLong();
        idString = parcel.readString();
        name = parcel.readString();

        parcel.readBooleanArray(booleanArray);
        hasNumericId = booleanArray[0];
    }

    ///////////////////////
    // GETTERS / SETTERS //
    ///////////////////////
    public String getIdString(){
        return idString;
    }

    public long getNumericId(){
        return numericId;
    }

    public void setIdString(String idString){
        this.idString = idString;
        try{
            // A failed parse leaves numericId and hasNumericId as they were. For example, "A12"
            // after "42" keeps 42 and true, while idString becomes "A12".
            this.numericId = Long.parseLong(idString);
            this.hasNumericId = true;
        }
        catch(Exception e){
            // We can't parse the id.
        }
    }

    @Override
    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    /////////////////////
    // IPARCELABLE CODE //
    /////////////////////

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<Category> CREATOR =
            new Creator<Category>() {
                public Category createFromParcel(Parcel parcel) {
                    return new Category(parcel);
                }

                public Category[] newArray(int size) {
                    return new Category[size];
                }
            };

    @Override
    public void parseXml(XmlPullParser parser, String parentTagName) throws XmlPullParserException, IOException, NumberFormatException
    {
        // Loops until XmlUtils reports the parent element has ended. nextText consumes a child's
        // text, so the following event comes after its end tag. Tags are checked at any depth, so
        // a Name nested inside an unknown child is still picked up. When several ID tags appear,
        // the last one wins.
        int eventType = parser.next();
        while(XmlUtils.shouldContinueReading(parser, eventType, parentTagName))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                String localName = XmlUtils.getLocalName(parser);
                switch (localName) {
                    case "Index":
                    case "Value":
                    case "ID":
                    case "ObjectID":
                        this.setIdString(parser.nextText());
                        break;
                    case "Name":
                        this.setName(parser.nextText());
                        break;
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(numericId);
        dest.writeString(idString);
        dest.writeString(name);
        dest.writeBooleanArray(new boolean[]{hasNumericId});
    }

    //////////////////
    // EQUALS / HASHCODE //
    //////////////////
    @Override
    public boolean equals(Object o){
        if(o == null){
            return false;
        }
        else if(o == this){
            return true;
        }
        else if(o instanceof Category){
            return ((Category)o).getIdString().equals(this.idString);
        }
        else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Gives a fixed 155 (31 * 5) plus the ID's hash, consistent with equals comparing only the
        // ID.
        return 31 * 5 + this.idString.hashCode();
    }

    /////////////
    // METHODS //
    /////////////
    public void appendXml(String categoryElementString, String categoryIdElementString, StringBuilder stringBuilder, boolean includeName){
        // With includeName false the Name element is still written, just with empty text. For
        // example, element "Cat", ID element "ID" and ID "7" produce an open Cat tag, an ID
        // element holding 7, an empty Name element, then the close tag.
        String categoryNameString = "";
        if(includeName){
            categoryNameString = this.name;
        }
        stringBuilder.append(XmlUtils.formatOpenTag(categoryElementString));
        stringBuilder.append(XmlUtils.formatElement(categoryIdElementString, this.idString));
        stringBuilder.append(XmlUtils.formatElement("Name", categoryNameString));
        stringBuilder.append(XmlUtils.formatCloseTag(categoryElementString));
    }

    /**
     * Get the title of the Category.
     * @return The title of Category.
     */
    @Override
    public String toString(){
        return this.name;
    }
}
