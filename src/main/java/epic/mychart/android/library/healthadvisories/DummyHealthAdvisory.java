package epic.mychart.android.library.healthadvisories;

/**
 * A list entry that stands for a section header in the advisory list rather than an advisory.
 * Its status names the section it heads.
 */
public class DummyHealthAdvisory extends HealthAdvisory {

    private final Status headerStatus;

    /**
     * @param headerStatus The status of the section: Overdue, Due, NotDue or Pending.
     */
    public DummyHealthAdvisory(Status headerStatus) {
        this.headerStatus = headerStatus;
    }

    /**
     * Exactly one of these four tests is true for a header of a known section. A status outside
     * the four sections makes all of them false.
     */
    public boolean isOverdue() {
        return headerStatus == Status.Overdue;
    }

    public boolean isDue() {
        return headerStatus == Status.Due;
    }

    public boolean isNotDue() {
        return headerStatus == Status.NotDue;
    }

    public boolean isPending() {
        return headerStatus == Status.Pending;
    }
}
