package epic.mychart.android.library.trackmyhealth;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.graphics.BarData;
import epic.mychart.android.library.graphics.DataPoint;
import epic.mychart.android.library.graphics.GraphDataSet;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;
import java.util.List;

/**
 * The class in charge of taking a Flowsheet row and building a graph out of it
 */
final class FlowsheetGraphBuilder {

    /**
     * Sums together the values on dates for a graph, instead of drawing a line through them.
     *
     * Creates a bar chart for the given flowsheet row. Can limit the readings used based on start point
     * @param row The row containing the readings that the bar chart should be constructed from
     * @param start The earliest date where readings can be used to construct the chart from
     * @return A BarData which represents the data.
     */
    static BarData createBarChart(FlowsheetRowWithReadings row, Date start) {
        String label = row.getName();
        String unit = row.getUnit();
        Date today = new Date();
        // Without a start date the last reading sets the range, so the code relies on readings
        // sorted newest first and the list must not be empty.
        int size = start == null ? DateUtil.daysBetween(row.getReadings().get(row.getReadings().size() - 1).getInstantTaken(), today) : DateUtil.daysBetween(start, today);
        double[] values = new double[size + 1];

        for (FlowsheetReading reading : row.getReadings()) {
            Date date = reading.getInstantTaken();

            // Readings are taken as newest first, so the first one before start ends the loop.
            if (start != null && date.before(start)) {
                break;
            }

            // The index counts back from today; a reading today has offset 0 and gives index size,
            // the last slot of the array. With size 7, a
            // reading 3 days back goes to index 4.
            values[size - DateUtil.daysBetween(reading.getInstantTaken(), today)] += reading.getNumericValue();
        }

        BarData.Builder builder = new BarData.Builder(label, values);

        if (!StringUtils.isNullOrEmpty(unit)) {
            builder.setUnit(unit);
        }

        if (row.hasWarningMaxValue()) {
            builder.setWarningMax(row.getWarningMaxValue());
        }

        if (row.hasWarningMinValue()) {
            builder.setWarningMin(row.getWarningMinValue());
        }

        return builder.build();
    }

    /**
     * Creates a graph with all readings
     *
     * @param row The row containing the readings that the graph should be constructed from
     * @return A GraphDataSet that can be used to create a graph display of the row
     */
    static GraphDataSet[] createDefaultGraphs(FlowsheetRowWithReadings row) {
        return createGraphs(row, null);
    }

    /**
     * Creates a graph for the row, plus one for its second row if it has one
     *
     * @param row The row containing the readings that the graph should be constructed from
     * @param start The earliest date where readings can be used to construct the graph from
     * @return A GraphDataSet that can be used to create a graph display of the row
     */
    static GraphDataSet[] createGraphs(FlowsheetRowWithReadings row, Date start) {
        String label = row.getName();
        String unit = row.getUnit();
        // Warning limits apply only to numeric rows.
        boolean isNumeric = row.isNumeric();
        GraphDataSet.Builder builder1 = new GraphDataSet.Builder(label);

        if (!StringUtils.isNullOrEmpty(unit)) {
            builder1.setUnit(unit);
        }

        if (isNumeric) {
            if (row.hasWarningMaxValue()) {
                builder1.setWarningMax(row.getWarningMaxValue());
            }

            if (row.hasWarningMinValue()) {
                builder1.setWarningMin(row.getWarningMinValue());
            }
        }

        GraphDataSet gds1 = builder1.build();

        if (row.isAccumulationPeriod3()) {
            addAggregatedPoints(gds1, row.getReadings(), start);
        } else {
            addPoints(gds1, row.getReadings(), start);
        }

        // If we have a second row, add it to this graph
        if (row instanceof FlowsheetTwoRowsWithReadings) {
            FlowsheetTwoRowsWithReadings row2 = (FlowsheetTwoRowsWithReadings) row;
            String label2 = row2.getRow2Name();
            String unit2 = row2.getRow2Unit();
            GraphDataSet.Builder builder2 = new GraphDataSet.Builder(label2);

            if (!StringUtils.isNullOrEmpty(unit2)) {
                builder2.setUnit(unit2);
            }

            if (isNumeric) {
                if (row2.hasRow2WarningMaxValue()) {
                    builder2.setWarningMax(row2.getRow2WarningMaxValue());
                }

                if (row2.hasRow2WarningMinValue()) {
                    builder2.setWarningMin(row2.getRow2WarningMinValue());
                }
            }

            GraphDataSet gds2 = builder2.build();

            // A systolic second row gets aggregated points.
            if (row2.isRow2Systolic()) {
                addAggregatedPoints(gds2, row2.getReadings2(), start);
            } else {
                addPoints(gds2, row2.getReadings2(), start);
            }

            return new GraphDataSet[]{gds1, gds2};
        } else {
            return new GraphDataSet[]{gds1};
        }
    }

    /**
     * Finds readings for gdSet including the beginning of the period first and adds them
     * @param gdSet The graph set to add points to
     * @param readings The readings to generate points from
     * @param start The earliest date where readings can be used to construct points from
     */
    private static void addPoints(GraphDataSet gdSet, List<FlowsheetReading> readings, Date start) {
        // Walks from the oldest usable reading toward index 0, so points are added in ascending
        // time order.
        int i = findStartIndex(readings, start);

        while (i >= 0) {
            FlowsheetReading fr = readings.get(i);
            double date = fr.getInstantTaken().getTime();

            if (fr.isNumeric()) {
                double value = fr.getNumericValue();
                boolean accumulationDate = fr.isAccumulationDate();
                gdSet.addPoint(new DataPoint(date, value, accumulationDate));
            } else {
                gdSet.addPoint(new DataPoint(date, fr.isAccumulationDate()));
            }

            i--;
        }

    }

    /**
     * Starts from the end of readings and adds numerical readings to the graph, saving dates and only adding a new
     * point when it's a new date. The value added to a date's sum is added before the next date's result is added.
     * @param gdSet The graph to add points to
     * @param readings The readings to base these points on
     * @param start The earliest date to make points from
     */
    private static void addAggregatedPoints(GraphDataSet gdSet, List<FlowsheetReading> readings, Date start) {
        // Start at the date specified
        int i = findStartIndex(readings, start);
        // Sums the values of readings on the same day into one point. For readings of 2 and 3 on
        // one day and 5 on the next, the points are 5 and then 5.
        Date prevDate = null;
        double aggregate = 0;
        boolean aggregateDate = false;

        while (i >= 0) {
            FlowsheetReading fr = readings.get(i);
            Date date = fr.getInstantTaken();

            if (prevDate != null && !DateUtil.isSameDay(prevDate, date)) { // Add a new point
                // The finished day's point takes its accumulation flag from the current reading,
                // which belongs to the next day.
                DataPoint point = new DataPoint(prevDate.getTime(), aggregate, fr.isAccumulationDate());
                gdSet.addPoint(point);
                aggregate = fr.getNumericValue();
            } else { // Update the existing point
                aggregate += fr.getNumericValue();
            }

            aggregateDate = fr.isAccumulationDate();
            prevDate = date;
            i--;
        }

        // The last day is never emitted inside the loop, so it is added here; an empty range adds
        // nothing.
        if (prevDate != null) {
            DataPoint point = new DataPoint(prevDate.getTime(), aggregate, aggregateDate);
            gdSet.addPoint(point);
        }
    }

    /**
     * Expects readings sorted newest first; returns the highest index whose date is not before
     * start, -1 when none are, and size-1 when start is null.
     */
    private static int findStartIndex(List<FlowsheetReading> readings, Date start) {
        if (start == null) {
            return readings.size() - 1;
        } else {
            for (int i = readings.size() - 1; i >= 0; i--) {
                FlowsheetReading fr = readings.get(i);
                Date date = fr.getInstantTaken();

                if (!date.before(start)) {
                    return i;
                }
            }

            return -1;
        }
    }
}
