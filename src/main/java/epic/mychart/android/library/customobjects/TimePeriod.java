/*
 * Lists four look-back periods, each with a start date from DateUtil and a shared end at the end
 * of today. Each constant keeps a fixed position from 0 to 3. getPosition mirrors that position
 * for right-to-left layouts, and get looks up a constant by the mirrored value.
 */
package epic.mychart.android.library.customobjects;

import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;

/**
 * An enum representing various time periods.
 */
public enum TimePeriod {
    DAY(0) {
        @Override
        public Date getStartDate() {
            return DateUtil.startOfDay(new Date());
        }
    },
    WEEK(1) {
        @Override
        public Date getStartDate() {
            return DateUtil.startOfLastWeek();
        }
    },
    MONTH(2) {
        @Override
        public Date getStartDate() {
            return DateUtil.startOfLastMonth();
        }
    },
    YEAR(3) {
        @Override
        public Date getStartDate() {
            return DateUtil.startOfLastYear();
        }
    };

    private int position;

    TimePeriod(int position){
        this.position = position;
    }

    public int getPosition(){
        // In right-to-left mode DAY reports 3 and YEAR reports 0; for example, WEEK's 1 becomes 2.
        return MyChartManager.isRightToLeft() ? 3 - position : position;
    }

    /**
     * Positions outside 0 to 3 match nothing and fall back to MONTH.
     */
    public static TimePeriod get(int position){
        //Go through each time period.
        for (TimePeriod timePeriod : TimePeriod.values()){
            if (timePeriod.getPosition() == position){
                return timePeriod;
            }
        }

        //Return month as a default.
        return MONTH;
    }

    public abstract Date getStartDate();

    public Date getEndDate() {
        return DateUtil.endOfDay(new Date());
    }
}
