package epic.mychart.android.library.appointments.viewmodels;

import java.util.Arrays;
import java.util.List;

/**
 * Enum listing of fixed sections in the appointments list.
 *
 * This enum is used to perform the following actions:
 *  * Get the SectionViewModel associated with this type of section
 *  * Determine the relative order of each section in the list
 *
 * This enum has values listed in order from top most section in the list to bottom most section.
 */
public enum AppointmentListSection {
    /**
     * Declaration order is the render order and the position in
     * AppointmentsViewModel.sectionViewModels. Reordering these constants moves both the displayed
     * section and the view model that index() looks up.
     */
    PVG {
        // PVG is declared first, so the single visit guide row renders above every appointment
        // section.
        @Override
        public Class<? extends SectionViewModel> getViewModelClass() {
            return VisitGuideSectionPresenter.class;
        }
    },
    OFFERS {
        @Override
        public Class<? extends SectionViewModel> getViewModelClass() {
            return OffersSectionPresenter.class;
        }
    },

    INPROGRESS {
        @Override
        public Class<? extends SectionViewModel> getViewModelClass() {
            return InProgressSectionPresenter.class;
        }
    },

    UPCOMING {
        @Override
        public Class<? extends SectionViewModel> getViewModelClass() {
            return UpcomingSectionPresenter.class;
        }
    },

    FUTURE {
        @Override
        public Class<? extends SectionViewModel> getViewModelClass() {
            return FutureSectionViewModel.class;
        }
    },

    /**
     * PAST is declared last, so past appointments render below all other sections.
     */
    PAST {
        @Override
        public Class<? extends SectionViewModel> getViewModelClass() {
            return PastSectionPresenter.class;
        }
    };

    /**
     * Determines the presentation order for this appointments section type.
     * THIS ASSUMES THE ENUM MEMBERS ARE ORDERED IN THE SAME ORDER THEY WILL BE RENDERED IN.
     */
    public final int index() {
        // Returns the ordinal position, e.g. PVG is 0 and PAST is 5. The list is rebuilt on every
        // call.
        return orderedSections().indexOf(this);
    }

    /**
     * Gets a list of this enumeration's members listed in declaration order.
     */
    public static List<AppointmentListSection> orderedSections() {
        // values() returns a fresh array on each call, and Arrays.asList wraps it in a fixed-size
        // list. Callers can replace elements but cannot add or remove them, and no change reaches
        // the enum itself.
        return Arrays.asList(AppointmentListSection.values());
    }

    /**
     * The returned class must have a public no-argument constructor, because AppointmentsViewModel
     * creates each section by reflection.
     */
    public abstract Class<? extends SectionViewModel> getViewModelClass();
}
