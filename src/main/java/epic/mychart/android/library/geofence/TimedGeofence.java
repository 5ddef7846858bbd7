package epic.mychart.android.library.geofence;

import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.general.BrandingStrings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * A geofence that is only valid within a start and end time.
 */
public class TimedGeofence extends Geofence
{
    protected Date startTime, endTime;

    /**
     * This is the date time to display to the user when dwell events are triggered.  This will default internally
     * to the {@link #endTime} value if not set within the constructor.
     */
    protected Date displayTime;

    public TimedGeofence(String id, LatLng location, Date startTime)
    {
        // Passing no end time makes the fence last 15 minutes from startTime. The radius is 100 m,
        // the minimum.
        this(id, BrandingStrings.getCurrentKey(), location, startTime, null, 100.0f);
    }

    TimedGeofence(String id, String orgId, LatLng location, Date startTime, Date endTime, float radius)
    {
        this(id, orgId, location, startTime, endTime, endTime, radius);
    }

    /*
     * Constructs a timed fence with the specified start, end and display time.
     */
    TimedGeofence(String id, String orgId, LatLng location, Date startTime, Date endTime, Date displayTime, float radius)
    {
        super(id, orgId, location, radius);
        this.startTime = startTime;

        // without an end time, the fence ends 15 minutes after the start time
        if (endTime == null)
        {
            Calendar fenceEndTime = Calendar.getInstance();
            fenceEndTime.setTime(startTime);
            // For example, a start of 9:00 gives an end of 9:15.
            fenceEndTime.add(Calendar.MINUTE, 15);

            this.endTime = fenceEndTime.getTime();
        }
        else
        {
            this.endTime = endTime;
        }

        // Defaults to the computed endTime, so the display time is set even when endTime was
        // derived.
        if (displayTime == null)
        {
            this.displayTime = this.endTime;
        }
        else
        {
            this.displayTime = displayTime;
        }
    }

    /*
     * Constructor for fences restored from JSON.
     */
    protected TimedGeofence(java.lang.String id, JSONObject fenceJson)
    {
        super(id, fenceJson);

        try
        {
            // If either date is missing or unparsable, both become null, and isValidForCurrentOrg
            // then always returns false.
            startTime = dateFormat.parse(fenceJson.getString("fence.startTime"));
            endTime = dateFormat.parse(fenceJson.getString("fence.endTime"));
        }
        catch (Exception e)
        {
            startTime = null;
            endTime = null;
        }

        try
        {
            displayTime = dateFormat.parse(fenceJson.getString("fence.displayTime"));
        }
        catch (Exception e)
        {
            displayTime = null;
        }
    }

    @Override
    public FenceType getFenceType()
    {
        return FenceType.TIMED;
    }

    public Date getFenceStartTime()
    {
        return startTime;
    }

    public Date getEndTime()
    {
        return endTime;
    }

    public Date getFenceDisplayTime()
    {
        return (displayTime == null) ? endTime : displayTime;
    }

    /**
     * Geofence is valid if the organization matches and the current time lies between
     * startTime (inclusive) and endTime (exclusive).
     */
    @Override
    public boolean isValidForCurrentOrg()
    {
        Date now = Calendar.getInstance().getTime();

        // The start time is inclusive and the end time exclusive. At exactly endTime the fence is
        // no longer valid.
        return super.isValidForCurrentOrg() &&
               (startTime != null) &&
               (endTime != null) &&
               (now.after(startTime) || now.equals(startTime)) &&
               now.before(endTime);
    }

    /**
     * Method to populate the JSON representation of this geofence.
     */
    @Override
    protected void populateJson()
    {
        super.populateJson();

        if (json != null)
        {
            try
            {
                json.put("fence.startTime", dateFormat.format(startTime));
                json.put("fence.endTime", dateFormat.format(endTime));
                json.put("fence.displayTime", dateFormat.format(displayTime));
            }
            catch (JSONException e)
            {
                json = null;
            }
        }
    }

    /**
     * The pattern carries no time zone, so dates are written and read in the device's default
     * zone.
     */
    protected final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
}
