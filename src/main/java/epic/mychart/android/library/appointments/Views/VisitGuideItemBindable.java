package epic.mychart.android.library.appointments.Views;

import epic.mychart.android.library.appointments.viewmodels.SectionItem;

/**
 * A row view of the appointment list. Each class is created by reflection through a constructor
 * that takes a single Context, then given the row's section item.
 */
public interface VisitGuideItemBindable {
    /**
     * Called after reflective construction; the argument may be any SectionItem subtype.
     */
    void setViewModel(SectionItem item);
}
