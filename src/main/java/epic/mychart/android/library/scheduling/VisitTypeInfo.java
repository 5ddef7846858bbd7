/*
 * Holds one visit type read from XML: parseXml walks the children of the element it is called on
 * and routes each known tag through a setter, ignoring unknown tags. String fields start as empty
 * strings in the constructor, so a tag that never appears leaves "" rather than null. The two
 * allowed dates stay null until their tags are read.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VisitTypeInfo implements XmlParsable
{
	/**
	 * Initialised to "" in the constructor; a setter later stores whatever nextText returns for
	 * its tag.
	 */
	private String id, name, externalId, myChartInstructions, preVisitForm, preVisitLqf;
	private Date allowedEndDate, allowedStartDate;
	private boolean canSchedule, isAdvanced;
	
	/**
	 * The chained assignment gives all six string fields the same empty string.
	 */
	public VisitTypeInfo()
	{
		this.id = this.name = this.externalId = this.myChartInstructions = this.preVisitForm = this.preVisitLqf = "";
	}
	
	@Override
	public void parseXml(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException 
	{
		//Read tags from the xml parser until we finish reading the tag this object is named after
		int event = parser.next();
		// The loop ends at the close of startTag, which lets this object be read from inside
		// another element, as SchedulingPreferences does with its VisitType tag.
		while (XmlUtils.shouldContinueReading(parser, event, startTag))
		{
			if (event == XmlPullParser.START_TAG)
			{
				String tagName = XmlUtils.getLocalName(parser);
				
				//Set each object based off the tag
				if (tagName.equals("ID"))
				{ setId(parser.nextText()); }
				else if (tagName.equals("Name"))
				{ setName(parser.nextText()); }
				else if (tagName.equals("AllowedEndDate"))
				{ setAllowedEndDate(parser.nextText()); }
				else if (tagName.equals("AllowedStartDate"))
				{ setAllowedStartDate(parser.nextText()); }
				else if (tagName.equals("CanSchedule"))
				{ setCanSchedule(parser.nextText()); }
				else if (tagName.equals("ExternalID"))
				{ setExternalId(parser.nextText()); }
				else if (tagName.equals("IsAdvanced"))
				{ setIsAdvanced(parser.nextText()); }
				else if (tagName.equals("MyChartInstructions"))
				{ setMyChartInstructions(parser.nextText()); }
				else if (tagName.equals("PreVisitForm"))
				{ setPreVisitForm(parser.nextText()); }
				else if (tagName.equals("PreVisitLQF"))
				{ setPreVisitLqf(parser.nextText()); }
			}
			event = parser.next();		
		}
	}
	
	
	public void setId(String id) 
	{
		this.id = id;
	}
	public void setName(String name) 
	{
		this.name = name;
	}
	
	public Date getAllowedEndDate() 
	{
		return allowedEndDate;
	}
	public void setAllowedEndDate(String allowedEndDate) 
	{
		// Parsed with the server date style; the result of a value that cannot be parsed depends
		// on DateUtil.parse.
		this.allowedEndDate = DateUtil.parse(allowedEndDate, DateUtil.DateStyle.SERVER_DATE);
	}
	public Date getAllowedStartDate() 
	{
		return allowedStartDate;
	}
	public void setAllowedStartDate(String allowedStartDate) 
	{
		// Parsed with the same server date style as allowedEndDate.
		this.allowedStartDate = DateUtil.parse(allowedStartDate, DateUtil.DateStyle.SERVER_DATE);
	}
	public boolean isCanSchedule() 
	{
		return canSchedule;
	}
	public void setCanSchedule(String canSchedule) 
	{
		// Only "true" in any letter case sets the flag; for example "True" gives true and "Y"
		// gives false.
		this.canSchedule = Boolean.parseBoolean(canSchedule);
	}
	public void setExternalId(String externalId) 
	{
		this.externalId = externalId;
	}
	public void setIsAdvanced(String isAdvanced) 
	{
		this.isAdvanced = Boolean.parseBoolean(isAdvanced);
	}
	public void setMyChartInstructions(String myChartInstructions) 
	{
		this.myChartInstructions = myChartInstructions;
	}
	public void setPreVisitForm(String preVisitForm) 
	{
		this.preVisitForm = preVisitForm;
	}
	public void setPreVisitLqf(String preVisitLqf) 
	{
		this.preVisitLqf = preVisitLqf;
	}
}
