package epic.mychart.android.library.geofence;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.utilities.AesEncryptor;
import epic.mychart.android.library.utilities.BuildInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that represents a generic geofence: a circle with an identifier, owning organization,
 * center coordinates, radius and dwell delay.
 */
public class Geofence
{
    protected java.lang.String id;

    /**
     * The organization this fence belongs to.
     */
    protected java.lang.String orgId;

    /**
     * The dwell delay in milliseconds.
     */
    protected int delay;

    /**
     * Geographical coordinates (location).
     */
    protected LatLng location;

    /**
     * In meters from the center coordinates.
     */
    protected float radius;

    /**
     * JSON representation of the fence, used for persistent storage.
     */
    protected JSONObject json;

    /**
     * Constructor for Geofence object.
     */
    public Geofence(java.lang.String id, java.lang.String orgId, LatLng location, float radius, int delay)
    {
        this.id = id;
        this.orgId = orgId;
        this.location = location;

        // don't allow radius less than 100 meters
        this.radius = (radius >= 100) ? radius : 100.0f;
        this.delay = delay;
    }

    /**
     * Constructor for geofence object.  This uses a 1 minute default delay.
     */
    public Geofence(java.lang.String id, java.lang.String orgId, LatLng location, float radius)
    {
        // DateUtils.MINUTE_IN_MILLIS is 60000, so these fences use a 60,000 ms dwell delay.
        this(id, orgId, location, radius, (int)DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Constructor for geofence object
     * This variation of the constructor should only be used for creating Geofences from persisted data where the data was parsed as a JSONObject
     * and passed in as the second argument.
     *
     * @param id - The id of the geofence.
     * @param fenceJson - The JSONObject representation of a geofence.
     */
    protected Geofence(java.lang.String id, JSONObject fenceJson)
    {
        this.id = id;

        try
        {
            // Fields parsed before a failure keep their values, and only location, radius and
            // delay get defaults. If the org id itself is missing, orgId stays null.
            orgId = fenceJson.getString("fence.orgid");
            double lat = fenceJson.getDouble("fence.lat");
            double lng = fenceJson.getDouble("fence.long");
            location = new LatLng(lat, lng);
            radius = (float)fenceJson.getDouble("fence.radius");
            delay = fenceJson.getInt("fence.delay");
        }
        catch (JSONException e)
        {
            location = new LatLng(0, 0);
            radius = 100.0f;
            delay = (int)DateUtils.MINUTE_IN_MILLIS;
        }
    }

    /**
     * Builds the actual Geofence object for interaction with the LocationServices.
     */
    com.google.android.gms.location.Geofence buildGeofencingRequest()
    {
        return new com.google.android.gms.location.Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(5)
                .setCircularRegion(location.latitude,
                        location.longitude,
                        radius)
                .setLoiteringDelay(delay)
                .setNotificationResponsiveness(30000)
                .build();
    }

    /**
     * Getter method for the id property.
     */
    public java.lang.String getId()
    {
        return id;
    }

    /**
     * Getter method for the fence type.
     */
    public FenceType getFenceType()
    {
        return FenceType.BASIC;
    }

    /**
     * Getter method for the orgId property.
     */
    public java.lang.String getOrgId()
    {
        return orgId;
    }

    /**
     * Getter method for the latitude property.
     */
    public double getLatitude()
    {
        return location.latitude;
    }

    /**
     * Getter method for the longitude property.
     */
    public double getLongitude()
    {
        return location.longitude;
    }

    /**
     * Getter method for the location object.
     */
    public LatLng getLatLng()
    {
        return location;
    }

    /**
     * Returns the encrypted JSON representation of the Geofence, rebuilt from the current fields,
     * or an empty string if it could not be built.
     */
    public java.lang.String getEncryptedJson()
    {
        // rebuild the json so it matches the current fields
        populateJson();

        // The JSON is encrypted with BuildInfo.encodedKey. An empty string means the JSON could
        // not be built.
        return (json != null) ? AesEncryptor.encrypt(json.toString(), BuildInfo.encodedKey) : "";
    }

    /**
     * Method to call when the geofence is triggered.
     */
    public void onTriggered(Context context)
    {

    }

    /**
     * Checks whether the current organization is unset or matches the one which the Geofence belongs to.
     */
    public boolean isValidForCurrentOrg()
    {
        // A null current key makes every fence valid, whatever its org.
        return (BrandingStrings.getCurrentKey() == null) ||
               TextUtils.equals(BrandingStrings.getCurrentKey(), orgId);
    }

    /**
     * Determines whether the current location provided is inside the circular region defined by the geofence.
     * @param location - The {@link Location} to compare to the {@link Geofence#location}.
     * @return {@code true} if the location is within the bounds and the fence is valid, {@code false} otherwise
     */
    public boolean isLocationInside(final Location location)
    {
        if ((location != null) && isValidForCurrentOrg())
        {
            // determine the distance between the given location and this geofence's specified location
            float[] dist = new float[1];
            // The distance is in meters. The comparison is strict, so a point exactly on the edge
            // counts as outside.
            Location.distanceBetween(this.location.latitude, this.location.longitude, location.getLatitude(), location.getLongitude(), dist);

            return (dist[0] < this.radius);
        }

        return false;
    }

    /**
     * Sends an ordered broadcast with the given intentAction and the fence type as an extra.
     */
    protected void sendBroadcast(java.lang.String intentAction, Context context)
    {
        Intent intent = new Intent(intentAction);
        intent.putExtra("epic.mychart.android.library.geofence.MyChartGeofence#EXTRA_GEOFENCE_TYPE", getFenceType().getType());
        // Sent as an ordered broadcast with no receiver permission required.
        context.sendOrderedBroadcast(intent, null);
    }

    /**
     * Method to populate the JSON representation of this geofence.
     */
    protected void populateJson()
    {
        try
        {
            // A fresh object is built every time, so values from earlier builds never linger.
            json = new JSONObject();
            json.put("fence.orgid", orgId);
            json.put("fence.type", getFenceType().getType());
            json.put("fence.lat", location.latitude);
            json.put("fence.long", location.longitude);
            json.put("fence.radius", radius);
            json.put("fence.delay", delay);
        }
        catch (JSONException e)
        {
            json = null;
        }
    }

    /**
     * Enumeration for distinguishing between the various types of {@link Geofence}s for serialization.
     */
    public enum FenceType
    {
        /**
         * These integers are persisted under "fence.type", so changing them would change the type
         * read back for stored fences.
         */
        BASIC(0),
        TIMED(1),
        APPOINTMENT(2);

        private int _type;

        FenceType(int type)
        {
            _type = type;
        }

        /**
         * Gets the integer-representation of the fence type.
         * @return - The type identifier.
         */
        public int getType()
        {
            return _type;
        }

        /**
         * Fetches the fence type from the value stored in the integer.
         */
        public static FenceType getValue(int type)
        {
            // An unknown stored integer falls back to BASIC instead of failing.
            for (FenceType fenceType : FenceType.values())
            {
                if (fenceType.getType() == type)
                {
                    return fenceType;
                }
            }

            // use the basic fence as the default
            return BASIC;
        }
    }
}
