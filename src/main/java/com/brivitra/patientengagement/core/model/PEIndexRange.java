package com.brivitra.patientengagement.core.model;

/**
 * A contiguous range of list indices: a start index and a count of items. The end index is one past
 * the last index in the range, so the range (3, 2) holds indices 3 and 4 and ends at 5.
 */
public class PEIndexRange {
    private final int start;
    private final int count;

    /**
     * @param start The first index in the range.
     * @param count The number of indices in the range.
     */
    public PEIndexRange(int start, int count) {
        this.start = start;
        this.count = count;
    }

    /**
     * @return The first index in the range.
     */
    public int getStart() {
        return start;
    }

    /**
     * @return The first index in the range.
     */
    public int getStartIndex() {
        return start;
    }

    /**
     * @return The number of indices in the range.
     */
    public int getCount() {
        return count;
    }

    /**
     * @return The number of indices in the range.
     */
    public int getLength() {
        return count;
    }

    /**
     * @return The index one past the last index in the range: start plus count.
     */
    public int getEnd() {
        return start + count;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PEIndexRange)) {
            return false;
        }
        PEIndexRange range = (PEIndexRange) other;
        // Equality compares start and count only, so equal ranges also have equal ends.
        return start == range.start && count == range.count;
    }

    @Override
    public int hashCode() {
        // Both fields are mixed, so ranges that are equal hash alike; for example (3, 2) hashes to
        // 31 * 3 + 2 = 95.
        return 31 * start + count;
    }

    @Override
    public String toString() {
        // Half-open notation: the range (3, 2) prints as "[3, 5)".
        return "[" + start + ", " + getEnd() + ")";
    }
}
