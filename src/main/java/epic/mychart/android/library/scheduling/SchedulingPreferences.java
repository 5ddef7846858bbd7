/*
 * Parses the scheduling preferences element: parseXml reads its child tags, passing Error to a
 * Category and VisitType to a VisitTypeInfo, each of which consumes its own element. It turns the
 * numeric and flag tags into fields through the public setters. Only the visit type is exposed by
 * a getter.
 */
package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SchedulingPreferences implements XmlParsable
{
	/**
	 * Holds -1 when SchedulingPreferenceLogic is present but not a whole number, and 0 when the
	 * tag never appears.
	 */
	private long schedulingPreferenceLogic;
	private boolean verifyDemographics, verifyInsurance, verifyRel;
	
	private final Category error = new Category();
	private final VisitTypeInfo visitType = new VisitTypeInfo();
	
	
	@Override
	public void parseXml(XmlPullParser parser, String startTag) throws XmlPullParserException, IOException 
	{
		//Read tags from the xml parser until we finish reading the tag this object is named after
		int event = parser.next();
		while (XmlUtils.shouldContinueReading(parser, event, startTag))
		{
			if (event == XmlPullParser.START_TAG)
			{
				String tagName = XmlUtils.getLocalName(parser);
				
				//Set each object based off the tag
				if (tagName.equals("Error"))
				{ error.parseXml(parser, "Error"); }
				else if (tagName.equals("SchedulingPreferenceLogic"))
				{ setSchedulingPreferenceLogic(parser.nextText()); }
				else if (tagName.equals("VerifyDemographics"))
				{ setVerifyDemographics(parser.nextText()); }
				else if (tagName.equals("VerifyInsurance"))
				{ setVerifyInsurance(parser.nextText()); }
				else if (tagName.equals("VerifyREL"))
				{ setVerifyRel(parser.nextText()); }
				else if (tagName.equals("VisitType"))
				{ visitType.parseXml(parser, "VisitType"); }
			}
			event = parser.next();		
		}
	}
	
	public void setSchedulingPreferenceLogic(String schedulingPrefLogic) 
	{
		// For example "3" stores 3, while "abc" or null throw and fall back to -1.
		try
		{ this.schedulingPreferenceLogic = Long.parseLong(schedulingPrefLogic); }
		catch (Exception e)
		{ this.schedulingPreferenceLogic = -1L; }
	}
	public void setVerifyDemographics(String verifyDemo) 
	{
		// Any text other than "true", ignoring case, leaves the flag false.
		this.verifyDemographics = Boolean.parseBoolean(verifyDemo);
	}
	public void setVerifyInsurance(String verifyInsurance) 
	{
		this.verifyInsurance = Boolean.parseBoolean(verifyInsurance);
	}
	public void setVerifyRel(String verifyRel) 
	{
		this.verifyRel = Boolean.parseBoolean(verifyRel);
	}
	
	public VisitTypeInfo getVisitType()
	{
		return visitType;
	}
}
