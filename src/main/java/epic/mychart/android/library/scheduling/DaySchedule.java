package epic.mychart.android.library.scheduling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Holds one calendar day and the slots loaded for it; availability starts as Unknown until slots
 * arrive.
 */
public class DaySchedule
{
	public enum Availability
	{
		Available, Unavailable, Loading, Unknown;				
	}
	
	
	private Availability availability;
	private Date date;	
	/**
	 * Final and handed out by getSlots, so callers see in place every later updateSlots change.
	 */
	private final ArrayList<Slot> slots;
	
	
	public DaySchedule(Date day) 
	{
		date = day;	
		availability = Availability.Unknown;
		slots = new ArrayList<Slot>();
	}
	
	
	public Availability getAvailability()
	{
		return availability;
	}
	public void setAvailability(Availability availability)
	{
		this.availability = availability;
	}
	public Date getDate()
	{
		return date;
	}
	public ArrayList<Slot> getSlots()
	{
		return slots;
	}
		
	
	public void updateSlots(Collection<Slot> slots)
	{
		//Update the availability information based on the returned slots.  If we weren't able to get any slots 
		//for a particular day, mark it as being unavailable
		this.slots.clear();	
		// A null collection throws here after the list was already cleared, leaving the day empty
		// but its availability unchanged.
		this.slots.addAll(slots);
		// An empty result means the day was loaded and has no slots, so it is Unavailable rather
		// than Unknown.
		if (this.slots.isEmpty())
			setAvailability(Availability.Unavailable);
		else
			setAvailability(Availability.Available);
	}		
}
