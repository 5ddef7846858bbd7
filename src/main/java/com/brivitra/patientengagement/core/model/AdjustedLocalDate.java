package com.brivitra.patientengagement.core.model;

import java.util.Date;

/**
 * A {@link Date} holding a local date and time that has already been adjusted to the device's time
 * zone. It is kept apart from a plain Date so that it is not adjusted a second time.
 */
public class AdjustedLocalDate extends Date {

    /**
     * @param adjustedMillis The adjusted time, in milliseconds since the epoch.
     */
    public AdjustedLocalDate(long adjustedMillis) {
        // The milliseconds are stored exactly as given; no time zone shift is applied here.
        super(adjustedMillis);
    }
}
