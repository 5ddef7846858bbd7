package epic.mychart.android.library.utilities;

import android.util.Log;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ParcelableContainer;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Contains utilities for parsing XML
 */

public final class XmlUtils
{
    /**
     * Each namespace constant is combined into a full URI only by namespaceUri, which prefixes
     * "urn:Epic-com:". Any value assigned here must therefore hold just the suffix, without that
     * prefix.
     */
    public static String namespace2010 = "MyChartMobile.2010.Services";
    public static String namespace2011 = "MyChartMobile.2011.Services";
    public static String namespace2012 = "MyChartMobile.2012.Services";
    public static String namespace2013 = "MyChartMobile.2013.Services";
    public static String namespace2014 = "MyChartMobile.2014.Services";
    public static String namespace2015 = "MyChartMobile.2015.Services";
    public static String namespace2016 = "MyChartMobile.2016.Services";
    public static String namespace2017 = "MyChartMobile.2017.Services";
    public static String namespace2018 = "MyChartMobile.2018.Services";
    public static String namespace2019 = "MyChartMobile.2019.Services";

    /**
     * Creates a namespace-aware XmlPullParser for a string of XML. A null string is treated as empty.
     *
     * @return An XmlPullParser object reading the given string
     */
    public static XmlPullParser createParser(String xmlString) throws XmlPullParserException
    {
        if (xmlString == null)
        {
            xmlString = "";
        }

        // The factory is created fresh on every call and set to be namespace aware, so getName
        // returns local names and prefixed tags still match through getLocalName.
        XmlPullParserFactory pullParserFactory;
        pullParserFactory = XmlPullParserFactory.newInstance();
        pullParserFactory.setNamespaceAware(true);
        XmlPullParser parser = pullParserFactory.newPullParser();
        parser.setInput(new StringReader(xmlString));

        return parser;
    }

    /**
     * The cast below holds because readDataContainer fills and returns the same container instance
     * it was given, and that instance is a ParcelableContainer.
     */
    public static <T extends IParcelable> ParcelableContainer<T> readObjectList(XmlPullParser xmlData, String sObjectKey, String sAttributeKey, Class<T> cObject)
    {
        ParcelableContainer<T> result = new ParcelableContainer<>();
        return (ParcelableContainer<T>) readDataContainer(result, xmlData, sObjectKey, sAttributeKey, cObject);
    }

    /**
     * Reads a list of objects from XML and unmarshals and returns a DataContainer.
     *
     * @param xmlData The XmlPullParser that is processing the XML Data
     * @param sObjectKey The root node key for each object being parsed
     * @param sAttributeKey The key specifying the attributes of interest
     * @param cObject The class of object to be parsed
     * @param <T> The class of object to be parsed
     * @return A DataContainer of objects of type T
     */
    public static <T extends XmlParsable> DataContainer<T> readTypedList(XmlPullParser xmlData, String sObjectKey, String sAttributeKey, Class<T> cObject)
    {
        DataContainer<T> result = new DataContainer<>();
        return readDataContainer(result, xmlData, sObjectKey, sAttributeKey, cObject);
    }

    /**
     * Scans forward from the parser's current position. Each START_TAG that matches sObjectKey,
     * ignoring case, is parsed into a new T and appended to the container's list. Any other
     * element is read as flat text into extras under its tag name. The scan stops at END_DOCUMENT,
     * or at the END_TAG of sAttributeKey when one is given. Exceptions are logged and swallowed,
     * so a parse failure returns whatever was collected up to that point.
     */
    private static <T extends XmlParsable> DataContainer<T> readDataContainer(DataContainer<T> dataContainer,
                                                                              XmlPullParser xmlData, String sObjectKey,
                                                                              String sAttributeKey, Class<T> cObject)
    {
        int nTagType;

        List<T> list = dataContainer.getObjects();
        Map<String, String> extras = dataContainer.getExtras();
        // The first event read is normally the enclosing element. Because of this flag, that first
        // element is never captured as an extra, even though its name does not match the object
        // key.
        boolean bFirstLoop = true;
        boolean bStayInLoop = true;
        StringBuilder stringBuilder = new StringBuilder();
        // With a null or empty attribute key, only END_DOCUMENT ends the scan. parseListFromString
        // relies on this by passing null.
        boolean hasAttributes = sAttributeKey != null && sAttributeKey.length() > 0;

        try
        {
            nTagType = xmlData.next();

            while ((nTagType != XmlPullParser.END_DOCUMENT) && (bStayInLoop))
            {
                boolean bReadNext;

                switch (nTagType)
                {
                    case XmlPullParser.START_TAG:
                        bReadNext = true;
                        String tagName = getLocalName(xmlData);

                        if (tagName.equalsIgnoreCase(sObjectKey))
                        {
                            // newInstance requires T to have an accessible no-argument
                            // constructor. If it does not, the exception falls to the catch blocks
                            // below and parsing stops.
                            T pObject = cObject.newInstance();
                            // parseXml is expected to consume the object's subtree. The outer
                            // next() then continues after it.
                            pObject.parseXml(xmlData, sObjectKey);
                            list.add(pObject);
                        }
                        else if (!bFirstLoop)
                        {
                            // The builder is reused across elements, so it is cleared before each
                            // new extra.
                            if (stringBuilder.length() > 0)
                            {
                                stringBuilder.delete(0, stringBuilder.length());
                            }

                            boolean bDoneReading = false;
                            while ((nTagType != XmlPullParser.END_DOCUMENT) && !bDoneReading)
                            {
                                nTagType = xmlData.next();
                                switch (nTagType)
                                {
                                    // For a child element, the START_TAG is left as the current
                                    // event so the outer switch handles it on the next pass. A
                                    // parent with children therefore never gets an extra of its
                                    // own.
                                    case XmlPullParser.START_TAG:
                                        // A nested element starts; handle it in the outer loop without advancing
                                        bDoneReading = true;
                                        // This skips the outer next() so that the START_TAG just
                                        // read is not lost.
                                        bReadNext = false;
                                        break;

                                    case XmlPullParser.END_TAG:
                                        // If we hit a non-nested tag where the begin and end tag is the same
                                        String localName = getLocalName(xmlData);
                                        if (localName.equalsIgnoreCase(tagName))
                                        {
                                            // A later element with the same name overwrites an
                                            // earlier value. For example, two <Note> elements
                                            // leave only the last text.
                                            extras.put(tagName, stringBuilder.toString());
                                            bDoneReading = true;
                                        }
                                        else
                                        {
                                            // An unrelated END_TAG adds its text to the buffer.
                                            // For END_TAG events, getText is not guaranteed to be
                                            // null, so the buffer may pick up extra content here.
                                            stringBuilder.append(xmlData.getText());
                                        }
                                        break;

                                    default:
                                        stringBuilder.append(xmlData.getText());
                                        break;
                                }
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        bReadNext = true;
                        if (hasAttributes && getLocalName(xmlData).equalsIgnoreCase(sAttributeKey))
                        {
                            // Stopping here leaves the parser positioned on this END_TAG for the
                            // caller.
                            bStayInLoop = false;
                            bReadNext = false;
                        }
                        break;

                    default:
                        bReadNext = true;
                        break;
                }

                if (bReadNext)
                {
                    nTagType = xmlData.next();
                }
                bFirstLoop = false;
            }
        }
        catch (XmlPullParserException xmlPullParserException) { Log.d("XML", "XmlPullParserException " + xmlPullParserException.getMessage()); }
        catch (IOException ioException) { Log.d("XML", "IOException " + ioException.getMessage()); }
        catch (InstantiationException e) {e.printStackTrace();}
        catch (IllegalAccessException e) {e.printStackTrace();}

        return dataContainer;
    }

    /**
     * Parses a list of objects from a string XML that will be made into typedObjects
     * @param xmlRawData The raw XML in string form
     * @param sObjectKey The root node key for each object being parsed
     * @param cObject The class of object to be parsed
     * @param <T> The class of object to be parsed
     * @return A DataContainer of objects of type T
     */
    public static <T extends XmlParsable> DataContainer<T> parseListFromString(String xmlRawData, String sObjectKey, Class<T> cObject)
    {
        DataContainer<T> result = new DataContainer<>();

        // Null or empty input skips parsing and returns an empty container, never null.
        if ((xmlRawData != null) && (xmlRawData.length() != 0))
        {
            try
            {
                XmlPullParser xmlData = createParser(xmlRawData);
                result = readTypedList(xmlData, sObjectKey, null, cObject);
            }
            catch (XmlPullParserException e)
            {
                Log.d("XML", "XmlPullParserException " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Parses an object from a string XML that will be made into a typedObject
     * @param xmlRawData The raw XML in string form
     * @param sObjectKey The root node key for each object being parsed
     * @param cObject The class of object to be parsed
     * @param <T> The class of object to be parsed
     * @return a type T object that was parsed
     */
    public static <T extends XmlParsable> T parseObject(String xmlRawData, String sObjectKey, Class<T> cObject)
    {
        // Returns null for null or empty input. Otherwise it returns an instance even when the key
        // is never found. In that case the instance is left as newly constructed, and it is null
        // if instantiation failed.
        if ((xmlRawData != null) && (xmlRawData.length() != 0))
        {
            T result = null;
            XmlPullParser xmlData;
            try
            {
                result = cObject.newInstance();
                xmlData = createParser(xmlRawData);

                int tagType = xmlData.next();
                // The search stops at the first END_TAG of any element, so sObjectKey must start
                // before any element closes. Unlike the list readers, this comparison is case
                // sensitive.
                while(tagType != XmlPullParser.END_TAG && tagType != XmlPullParser.END_DOCUMENT)
                {
                    if(tagType == XmlPullParser.START_TAG && getLocalName(xmlData).equals(sObjectKey))
                    {
                        break;
                    }
                    tagType = xmlData.next();
                }

                // This check runs again because the loop can also end on an END_TAG.
                if(tagType == XmlPullParser.START_TAG && getLocalName(xmlData).equals(sObjectKey))
                {
                    result.parseXml(xmlData, sObjectKey);
                }
            }
            catch (InstantiationException e) { e.printStackTrace(); }
            catch (IllegalAccessException e) { e.printStackTrace(); }
            catch (XmlPullParserException e) { e.printStackTrace(); }
            catch (IOException e) { e.printStackTrace(); }

            return result;
        }

        return null;
    }

    /**
     * Returns the inner text of a tag located inside a given string of xml.
     *
     * @param xmlRawData String xml to search.
     * @param tagName Tag whose text we want.
     * @return The inner text of the given tag within the given string of xml. Non-null; empty if the tag is not found.
     */
    public static String getElementText(String xmlRawData, String tagName)
    {
        if ((TextHelper.isNullOrEmpty(xmlRawData)) || (TextHelper.isNullOrEmpty(tagName)))
        {
            return "";
        }

        // Both names are lower-cased with Locale.US so the match ignores case without depending on
        // the device locale, such as the Turkish dotless i.
        tagName = tagName.toLowerCase(Locale.US);

        try
        {
            XmlPullParser xmlData = createParser(xmlRawData);

            int tagType = xmlData.next();
            while ((tagType != XmlPullParser.END_DOCUMENT)
                    && (!((tagType == XmlPullParser.START_TAG) && (getLocalName(xmlData).toLowerCase(Locale.US).equals(tagName)))))
            {
                tagType = xmlData.next();
            }

            // When the tag is not found, the parser is at END_DOCUMENT. There getLocalName returns
            // "" because getName is null, so this test fails safely.
            String curName = getLocalName(xmlData).toLowerCase(Locale.US);
            if (tagType == XmlPullParser.START_TAG && curName.equals(tagName))
            {
                // nextText throws if the element contains child elements. That exception is
                // suppressed, which makes the method return "".
                return xmlData.nextText();
            }
        }
        // Suppress parsing exceptions.
        catch (XmlPullParserException | IOException e)
        {
        }

        return "";
    }

    /**
     *  Wraps the open tag version of a string with an XML namespace definition that is appropriate to
     *  the provided version of the mobile services library.
     *
     * @param openTag The name of the desired tag (i.e. &lt;TagName&gt;).
     * @param version The version of the MyChart service.
     * @return A concatenated string
     */
    @Deprecated
    public static String openTagWithNamespace(String openTag, ServiceTask.ServiceVersion version)
    {
        return String.format("<%1$s %2$s>", openTag, xmlnsAttribute(version));
    }

    /**
     * Wraps the tag in angle brackets, creating an open tag.
     * <br> Example: tag - &lt;tag&gt;
     * @param tag The name of the element.
     * @return A string in the form of a <strong>'&lt;element&gt;'</strong>.
     */
    @Deprecated
    public static String formatOpenTag(String tag)
    {
        return formatOpenTagWithAttributes(tag, "");
    }

    /**
     * Wraps the tag in angle brackets, creating an open tag, and injecting xml attributes
     * <br> Example: tag, "Attribute" - &lt;tag Attribute&gt;
     * @param tag The name of the element
     * @param attributes A string containing all the attributes to be added to the open tag.
     * @return A string in the form of a <strong>'&lt;element attr = "value"&gt;'</strong>.
     */
    @Deprecated
    public static String formatOpenTagWithAttributes(String tag, String attributes)
    {
        // attributes must be non-null here. The three-argument formatElement accepts null, but
        // this method does not.
        if(attributes.isEmpty())
        {
            return String.format("<%s>",tag);
        }
        else
        {
            return String.format("<%s %s>",tag,attributes);
        }
    }

    /**
     * Wraps a string in angle brackets and slash, ie. a closing tag.
     * <br> Example: tag - &lt;/tag&gt;
     * @param tag The name of the element.
     * @return A string in the form of a <strong>'&lt;/element&gt;'</strong>.
     */
    @Deprecated
    public static String formatCloseTag(String tag)
    {
        return String.format("</%s>", tag);
    }

    /**
     * Wraps a string in the open tag and close tag of the specified element, without attributes.
     * @param tag The name of the element.
     * @param content The content within the open and close tags.
     * @return Returns the wrapped string in the form of '&lt;element&gt;content&lt;/element&gt;'.
     */
    @Deprecated
    public static String formatElement(String tag, String content)
    {
        return formatElement(tag, content, "");
    }

    /**
     * Wraps a string in the open tag and close tag of the specified element and attributes.
     * @param tag The name of the element.
     * @param content The content within the open and close tags.
     * @param attributes xml attributes to be injected into the open tag. Can be null or empty.
     * @return Returns the wrapped string in the form of '&lt;element attr = "value"&gt;content&lt;/element&gt;'.
     */
    @Deprecated
    public static String formatElement(String tag, String content, String attributes)
    {
        if(StringUtils.isNullOrEmpty(attributes))
        {
            return String.format("<%s>%s</%s>", tag, content, tag);
        }
        else
        {
            return String.format("<%s %s>%s</%s>", tag, attributes, content, tag);
        }
    }

    /**
     * Returns the string within an xmlns attribute based on the specified {@link ServiceTask.ServiceVersion}.
     * @param version The service version to pull the xml namespace from.
     * @return The xmlns attribute.
     */
    public static String xmlnsAttribute(ServiceTask.ServiceVersion version)
    {
        // For example, the 2019 version gives xmlns="urn:Epic-com:MyChartMobile.2019.Services".
        return String.format("xmlns=\"%1$s\"", namespaceUri(version));
    }

    /**
     * Retrieves a string in the form of <strong>urn:Epic-com:{service-year}.Services</strong>
     * that best fits the given {@link ServiceTask.ServiceVersion}.
     * @param version The service version to pull the namespace Uri from.
     * @return A formatted namespace Uri.
     */
    public static String namespaceUri(ServiceTask.ServiceVersion version)
    {
        String namespaceReadyUri;
        switch (version)
        {
            case MyChart_2019_Service:  namespaceReadyUri = namespace2019; break;
            case MyChart_2018_Service:  namespaceReadyUri = namespace2018; break;
            case MyChart_2017_Service:  namespaceReadyUri = namespace2017; break;
            case MyChart_2016_Service:  namespaceReadyUri = namespace2016; break;
            case MyChart_2015_Service:  namespaceReadyUri = namespace2015; break;
            case MyChart_2014_Service:  namespaceReadyUri = namespace2014; break;
            case MyChart_2013_Service:  namespaceReadyUri = namespace2013; break;
            case MyChart_2012_Service:  namespaceReadyUri = namespace2012; break;
            case MyChart_2011_Service:  namespaceReadyUri = namespace2011; break;
            // Any version not listed, including versions newer than 2019, falls back to the 2010
            // namespace.
            default:                    namespaceReadyUri = namespace2010; break;
        }

        return String.format("urn:Epic-com:%1$s", namespaceReadyUri);
    }

    /**
     * Reads a map from the an xml elements children. The elements embedded within the parent should have a key and a
     * value.
     *
     * @param parentName name of the parent element
     * @param keyName name of the key in all its children elements
     * @param valueName name of the value in all its children elements
     * @param xmlData the XmlPullParser
     * @param passedInMap the map to add to.  Can pass in null.
     *
     * @return Map that has keys with their corresponding values.  Keys are upper-cased when parsed.
     * @throws XmlPullParserException if there is an XML parsing error.
     * @throws IOException if the XML cannot be read.
     */
    public static Map<String, String> readChildMap(String parentName, String keyName, String valueName,
                                                   XmlPullParser xmlData, Map<String, String> passedInMap)
            throws XmlPullParserException, IOException
    {

        Map<String, String> map;
        // A map passed in is cleared first, so its previous entries never survive. The same
        // instance is also returned.
        if (passedInMap == null)
        {
            map = new HashMap<>();
        }
        else
        {
            map = passedInMap;
            map.clear();
        }

        int tagType = xmlData.next();

        // A value that appears before any key is stored under "". A key with no following value is
        // dropped.
        String subKey = "";

        // Reading stops at parentName's END_TAG, ignoring case, or at END_DOCUMENT. The parser is
        // left on that event.
        while((tagType != XmlPullParser.END_TAG || !getLocalName(xmlData).equalsIgnoreCase(parentName)) &&
                (tagType != XmlPullParser.END_DOCUMENT))
        {
            if (tagType == XmlPullParser.START_TAG && getLocalName(xmlData).equalsIgnoreCase(keyName))
            {
                subKey = xmlData.nextText();
            }
            else if (tagType == XmlPullParser.START_TAG && getLocalName(xmlData).equalsIgnoreCase(valueName))
            {
                // Keys are upper-cased with Locale.US. Keys that differ only in case collapse into
                // one entry, and the last value wins.
                map.put(subKey.toUpperCase(Locale.US), xmlData.nextText());
            }

            tagType = xmlData.next();
        }

        return map;
    }

    /**
     * Returns null on a parse or IO error, unlike the other string helpers, which return empty
     * results.
     */
    public static Map<String, String> readChildMapFromString(String parentName, String keyName, String valueName,
                                                             String xmlString, Map<String, String> passedInMap)
    {
        try
        {
            XmlPullParser xmlData = XmlUtils.createParser(xmlString);

            return XmlUtils.readChildMap(parentName, keyName, valueName, xmlData, passedInMap);
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the contents of all contiguous "string" elements and returns when the provided end tag is reached or the
     * document ended.
     *
     * @param xmlData The {@link XmlPullParser} data.
     * @param tagType The tag type to use to start reading, found using {@link XmlPullParser#next()}.
     * @param list The list to add the contents of each "string" element to.
     * @param endTag The end tag that signals when to stop reading.
     *
     * @return The tag type that caused the loop to stop, or {@link XmlPullParser#END_DOCUMENT} if the document ended.
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static int readStringsUntil(XmlPullParser xmlData, int tagType, Collection<String> list, String endTag)
            throws XmlPullParserException, IOException
    {
        // The tagType passed in is treated as the current event, so the caller must already have
        // called next().
        while(shouldContinueReading(xmlData, tagType, endTag))
        {
            if(tagType == XmlPullParser.START_TAG && getLocalName(xmlData).toLowerCase(Locale.US).equals("string"))
            {
                list.add(xmlData.nextText());
            }

            tagType = xmlData.next();
        }

        return tagType;
    }

    /**
     * Returns the local name of the current element without the prefix, unlike {@link XmlPullParser#getName()} which includes the
     * prefix (namespace).  This is useful when only checking whether the element equals a certain value, as this method
     * allows elements with prefixes or namespaces as long as their local name matches the expected value.
     *
     * @param parser The {@link XmlPullParser} to get the name from.
     * @return The current element's name, without the prefix (namespace).
     */
    public static String getLocalName(XmlPullParser parser)
    {
        String name = parser.getName();

        if (name != null)
        {
            // Only the text after the last colon is kept. For example, "s:Name" becomes "Name".
            String[] split = name.split(":");

            if (split.length > 1)
            {
                name = split[split.length - 1];
            }
        }
        else
        {
            name = "";
        }

        return name;
    }

    /**
     * Checks whether the event type is END_DOCUMENT or the tag for the parser is a closing tag matching endTag.
     *
     * @param xmlData The {@link XmlPullParser} data.
     * @param type The event type.
     * @param tagName The name of the end tag.
     * @return False if the event type is END_DOCUMENT or the tag is a closing tag with name endTag, ignoring case; true
     *         otherwise.
     */
    public static boolean shouldContinueReading(XmlPullParser xmlData, int type, String tagName)
    {
        if (type == XmlPullParser.END_DOCUMENT)
        {
            return false;
        }

        return !(type == XmlPullParser.END_TAG && getLocalName(xmlData).equalsIgnoreCase(tagName));
    }

    /**
     * Determines whether the given XML parsing tool is currently parsing an element with the "nil" attribute or if the
     * element is empty.
     *
     * @param xmlData The {@link XmlPullParser} to parse the data.
     * @return True if the current tag has a nil attribute or is empty.
     * @throws XmlPullParserException
     */
    public static boolean isNilElement(XmlPullParser xmlData)
            throws XmlPullParserException
    {
        // Boolean.valueOf is true only for "true" in any case. A missing attribute yields null,
        // which gives false.
        return Boolean.valueOf(xmlData.getAttributeValue("http://www.w3.org/2001/XMLSchema-instance", "nil")) ||
                xmlData.isEmptyElementTag();
    }

    /**
     * Converts between plain strings and strings with xml entities.
     * @param input The string to be converted (example: &#60Simple&#62)
     * @param unescape A flag used to indicate if the string will be converted from xml entities to plain strings (true),
     *                 or from plain strings to xml entities (false).
     * @return Returns the converted string.
     */
    public static String convertXmlEntities(String input, boolean unescape)
    {
        // Null and empty input come back unchanged. This assumes StringUtils.a tests for null or
        // empty.
        if(StringUtils.isNullOrEmpty(input))
        {
            return input;
        }
        else if(unescape)
        {
            // "&amp;" is decoded after the other entities, so "&amp;lt;" becomes "&lt;" and is not
            // decoded twice.
            input = input.replace("&lt;", "<")
                         .replace("&gt;",">")
                         .replace("&quot;","\"")
                         .replace("&apos;","'")
                         .replace("&amp;","&");
        }
        else
        {
            // "&" must be escaped first. Otherwise the ampersands inside the entities added
            // afterwards would be escaped again.
            input = input.replace("&","&amp;")
                         .replace("<", "&lt;")
                         .replace(">","&gt;")
                         .replace("\"","&quot;")
                         .replace("'", "&apos;");
        }

        return input;
    }
}
