package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Class to store and get information on different timezones
 */

public class TimeZoneInfo implements Comparable<Object> {

    //The raw timezone string
    @SerializedName("Title")
    private String title;

    //The timezone object looked up from the title
    private transient TimeZone timeZone;

    //Indicates whether or not a timezone has been pinned to the top of the list by the user
    //Defaults to false
    private boolean pinned = false;
    //Indicates whether or not a timezone is the default timezone
    private boolean defaultZone = false;

    //Name of the city, taken from the last part of the timezone ID
    private String cityName;
    //Long name of the timezone
    private String longName;
    //Short name of the timezone
    private String shortName;
    //The GMT offset of the timezone, as a String
    private String gmtOffsetName;
    //Current date depending on the timezone
    private Date referenceDate;

    /**
     * Creates using the current date in the given timezone
     * @param title The timezone ID
     */
    public TimeZoneInfo(String title) {
        this.title = title;
        initialize();
    }

    /**
     * A fixed reference date makes the daylight-time decisions, and so the names and offsets,
     * depend on that date rather than on now.
     */
    public TimeZoneInfo(String title, Date date) {
        this.title = title;
        referenceDate = date;
        initialize();
    }

    public boolean isPinned() { return pinned; }

    public boolean isDefaultZone() { return defaultZone; }

    public void setPinned(boolean pinned) { this.pinned = pinned; }

    public void setDefaultZone(boolean defaultZone) { this.defaultZone = defaultZone; }

    public String getTitle() { return title; }

    public TimeZone getTimeZone() {
        // Re-initializing recomputes every derived field, not just the one that was requested.
        if(timeZone == null) initialize();
        return timeZone;
    }

    /**
     * Gets the name of the city with the underscores replaced by spaces
     * @return The name of the city
     */
    public String getCityName() {
        if(cityName == null || cityName.isEmpty()) initialize();
        return cityName;
    }

    public String getLongName() {
        if(longName == null || longName.isEmpty()) initialize();
        return longName;
    }

    public String getShortName() {
        if(shortName == null || shortName.isEmpty()) initialize();
        return shortName;
    }

    public String getGmtOffsetName() {
        if(gmtOffsetName == null || gmtOffsetName.isEmpty()) initialize();
        return gmtOffsetName;
    }

    /**
     * Get current time offset
     * @return The offset in milliseconds at the reference date
     */
    public int getCurrentOffset() {
        // timeZone must already be set, which initialize guarantees.
        if(timeZone.getID().equals("GMT")) return 0;
        boolean daylightTime = timeZone.inDaylightTime(referenceDate);
        int rawOffset = timeZone.getRawOffset();
        // Assumes the daylight shift is exactly one hour. For example, New York in summer gives
        // -18000000 + 3600000 = -14400000 ms.
        return daylightTime ? (int)(rawOffset + TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS)) : rawOffset;
    }

    /**
     * Initializes the appropriate values
     */
    private void initialize() {
        // Initialize the timeZone
        timeZone = TimeZone.getTimeZone(title);

        // If reference date not given, get the current date of the timezone
        if(referenceDate == null) {
            Calendar timeZoneCal = Calendar.getInstance(timeZone);
            referenceDate = timeZoneCal.getTime();
        }

        // Get the city name with spaces instead of underscores
        String[] array = timeZone.getID().split("/");
        // For example, "America/New_York" gives "New York". An ID with no slash is used whole.
        cityName = array[array.length - 1].replace('_', ' ');

        // Check to see if the current timezone is in daylight time
        boolean daylightTime = timeZone.inDaylightTime(referenceDate);

        // Get the long name
        longName = timeZone.getDisplayName(daylightTime, TimeZone.LONG);

        // Get the short name
        shortName = timeZone.getDisplayName(daylightTime, TimeZone.SHORT);

        // If the timezone doesn't have a "GMT<offset>" name
        if(!shortName.startsWith("GMT")) {
            // Create the GMT name
            gmtOffsetName = "GMT" + formatOffset(getCurrentOffset());
        }
        // If it has a "GMT<offset>" name, use it
        else {
            // Reuses names already shaped like "GMT+05:30".
            gmtOffsetName = shortName;
        }

        // Shorten it down if necessary
        shortName = shortName.replace("+0", "+");
        // For example, "GMT+05:00" becomes "GMT+5". This runs after gmtOffsetName is set, so the
        // offset name keeps its full form.
        shortName = shortName.replace(":00", "");
    }

    /**
     * Format an offset into a string with style "-/+XX:XX"
     * @param offset The offset in milliseconds
     * @return The formatted offset
     */
    private String formatOffset(int offset) {
        // Recurses once on the absolute value. For example, -19800000 ms gives "-05:30".
        if(offset < 0) return "-" + formatOffset(-1 * offset);

        long hours = TimeUnit.MILLISECONDS.toHours(offset);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(offset) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(offset));

        // Positive offsets get no "+" sign.
        return String.format("%02d:%02d", hours, minutes);
    }

    // Compare by cityName comparison, but moves pinned and default zones to the top
    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for a different type. Zones that are alike in being default
        // and pinned are ordered by city name.
        TimeZoneInfo that = (TimeZoneInfo) o;

        // Move default zone to top
        if(this.isDefaultZone() && !that.isDefaultZone())
            return -1;
        else if(that.isDefaultZone() && !this.isDefaultZone())
            return 1;

        // Move pinned zones to top
        if(this.isPinned() && !that.isPinned())
            return -1;
        else if(that.isPinned() && !this.isPinned())
            return 1;

        return this.getCityName().compareTo(that.getCityName());
    }

    // Compare a timezone by the raw name
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeZoneInfo that = (TimeZoneInfo) o;
        return Objects.equals(title, that.title);
    }

    // Hashcode is generated using the raw name
    @Override
    public int hashCode() {
        return Objects.hash(title);
    }
}
