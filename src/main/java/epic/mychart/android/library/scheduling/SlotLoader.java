package epic.mychart.android.library.scheduling;

import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.custominterfaces.ItemResultCallback;
import epic.mychart.android.library.customobjects.DataContainer;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ServiceCallback;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Requests the slots of one DaySchedule and writes the result back into that same object.
 */
public class SlotLoader
{
	private DaySchedule day;
	/**
	 * Kept so cancelLoad can reach the most recent request; each loadSlots call replaces it.
	 */
	private ServiceTask<String> request;
	
	private final long reasonForVisitIndex;
	private final boolean useTeams;
	private final HashMap<String, ArrayList<String>> providerDepartments;
	
	
	public SlotLoader(long reasonForVisitIndex, DaySchedule day, boolean useTeams, HashMap<String, ArrayList<String>> providerDepartments)
	{
		this.reasonForVisitIndex = reasonForVisitIndex;
		this.useTeams = useTeams;
		this.providerDepartments = providerDepartments;
		
		this.day = day;
	}
	
	
	/**
	 * Sets the DaySchedule associated with this SlotLoader.
	 * @param day The DaySchedule to be used to request slots from.
	 */
	public void setDay(DaySchedule day) 
	{
		this.day = day;
	}
	
	/**
	 * Gets the DaySchedule associated with this SlotLoader.
	 * @return The DaySchedule used for this SlotLoader.
	 */
	public DaySchedule getDay() 
	{
		return day;
	}
	
	/**
	 * Loads appointment slots for the current date stored by the SlotLoader using the given activity for service callbacks.
	 * @param activity The activity to send service callbacks to.
	 * @param callback The ItemCallback to call with the DaySchedule upon completion of the request.
	 */
	public void loadSlots(final MyChartActivity activity, final ItemResultCallback callback)
	{
		final DaySchedule day = this.day;
		request = new ServiceTask<String>(new ServiceCallback<String>() 
		{
			@Override
			public void onSuccess(String result) throws XmlPullParserException   
			{
				XmlPullParser parser = XmlUtils.createParser(result);							
				DataContainer<Slot> slots = XmlUtils.readTypedList(parser, "Slot", "Slots", Slot.class);				
				// The day was taken when the request was made, so a setDay call before the response
				// leaves the results with the day that was asked for.
				day.updateSlots(slots.getObjects());
				callback.onResult(day);
			}
			@Override
			public void onFailure(ServiceResult result) 
			{
				// A failed call puts the day back to Unknown so it is neither shown as loading nor
				// as empty.
				day.setAvailability(DaySchedule.Availability.Unknown);
				activity.handleResult(result, false);
			}
		});
		
		//Set up and make the request based on the day for the current date stored in the SlotLoader
		request.setShowLoading(false);
		request.setService(ServiceTask.ServiceVersion.MyChart_2011_Service);
		// The posted body is built now from the current day, the same day that the callbacks fill.
		request.post("scheduling/slots", buildSlotsRequest(), Session.getLocalUserIndex());
	}
	
	/**
	 * Creates the SlotsRequest XML request to retrieve the available slots for the stored day.
	 * @return XML request string for the slots service.
	 */
	private String buildSlotsRequest() 
	{
		StringBuilder builder = new StringBuilder(); 
		
		builder.append(XmlUtils.openTagWithNamespace("SlotsRequest", ServiceTask.ServiceVersion.MyChart_2011_Service));
			builder.append(XmlUtils.formatElement("ReasonForVisitIndex", Long.toString(reasonForVisitIndex)));
			// Start and end use the same date, so the request covers exactly one day.
			builder.append(XmlUtils.formatElement("StartDate", 
					DateUtil.formatStyled(null, day.getDate(), DateUtil.DateStyle.SERVER_DATE)));
			builder.append(XmlUtils.formatElement("EndDate", 
					DateUtil.formatStyled(null, day.getDate(), DateUtil.DateStyle.SERVER_DATE)));
			builder.append(XmlUtils.formatElement("UseTeams", useTeams ? "true" : "false"));
			
			builder.append(XmlUtils.formatOpenTag("ProviderDepartments"));				
				for (String providerID : providerDepartments.keySet())
				{
					builder.append(XmlUtils.formatOpenTag("SlotRequestProvider"));					
						builder.append(XmlUtils.formatElement("ProviderID", providerID));
						builder.append(XmlUtils.formatOpenTag("Departments"));							
							for (String department : providerDepartments.get(providerID))
							{
								builder.append(XmlUtils.formatOpenTag("SlotDepartment"));
									builder.append(XmlUtils.formatElement("ID", department));
									// Only the ID is sent; the department name is always empty.
									builder.append(XmlUtils.formatElement("Name", ""));
								builder.append(XmlUtils.formatCloseTag("SlotDepartment"));
							}
						builder.append(XmlUtils.formatCloseTag("Departments"));
					builder.append(XmlUtils.formatCloseTag("SlotRequestProvider"));
				}
			builder.append(XmlUtils.formatCloseTag("ProviderDepartments"));
		builder.append(XmlUtils.formatCloseTag("SlotsRequest"));
		return builder.toString();
	}
	
	
	/**
	 * Cancels the wrapped service task and, if it was cancelled, sets the availability of the wrapped day schedule to be unknown. 
	 */
	public void cancelLoad()	
	{
		// Availability resets only if the task was actually cancelled; a finished task leaves the
		// day as its callback set it.
		if (request != null && request.cancel(false) && day != null)
			day.setAvailability(DaySchedule.Availability.Unknown);
	}	
}
