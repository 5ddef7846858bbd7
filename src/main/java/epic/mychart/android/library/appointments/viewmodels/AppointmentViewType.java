/*
 * Ties each kind of appointment list row to an integer code, the class of view that draws it and
 * the class of item model that feeds it. Each constant overrides the two abstract class getters,
 * so a new row kind needs a constant with a new code and both overrides. Callers turn a code back
 * into a constant with get, and pick the constant for an existing item with typeForItemViewModel,
 * which tests the item against each constant's model class. Both lookups scan values() and return
 * null when nothing matches.
 */
package epic.mychart.android.library.appointments.viewmodels;

import epic.mychart.android.library.appointments.Views.FooterSpacerItemView;
import epic.mychart.android.library.appointments.Views.FutureAppointmentItemView;
import epic.mychart.android.library.appointments.Views.GenericMessageItemView;
import epic.mychart.android.library.appointments.Views.InactiveOfferView;
import epic.mychart.android.library.appointments.Views.LinkedOfferView;
import epic.mychart.android.library.appointments.Views.LoadMoreItemView;
import epic.mychart.android.library.appointments.Views.LoadingItemView;
import epic.mychart.android.library.appointments.Views.PastAppointmentItemView;
import epic.mychart.android.library.appointments.Views.StandAloneOfferView;
import epic.mychart.android.library.appointments.Views.UpcomingAppointmentItemView;
import epic.mychart.android.library.appointments.Views.VisitGuideItemBindable;
import epic.mychart.android.library.appointments.Views.VisitGuideItemView;
import epic.mychart.android.library.shared.Views.SectionHeaderView;
import epic.mychart.android.library.shared.picker.OrganizationPicker;

public enum AppointmentViewType {

    /**
     * Constants are declared with codes 0 to 11 in order, so each code currently equals the
     * constant's ordinal. The declaration order is also the order in which typeForItemViewModel
     * tests model classes.
     */
    VISIT_GUIDE(0) {
        @Override
        public Class<? extends SectionItem> getViewModelClass() {
            return VisitGuideItemPresenter.class;
        }

        @Override
        public Class<? extends VisitGuideItemBindable> getViewClass() {
            return VisitGuideItemView.class;
        }
    },

    UPCOMING_APPOINTMENT(1) {
        @Override
        public Class<? extends VisitGuideItemBindable> getViewClass() {
            return UpcomingAppointmentItemView.class;
        }

        @Override
        public Class<? extends SectionItem> getViewModelClass() {
            return AppointmentDetailsPresenter.class;
        }
    },

    FUTURE_APPOINTMENT(2) {
        @Override
        public Class<? extends VisitGuideItemBindable> getViewClass() {
            return FutureAppointmentItemView.class;
        }

        @Override
        public Class<? extends SectionItem> getViewModelClass() {
            return AppointmentDetailsViewModel.class;
        }
    },

    PAST_APPOINTMENT(3) {
        @Override
        public Class<? extends VisitGuideItemBindable> getViewClass() {
            return PastAppointmentItemView.class;
        }

        @Override
        public Class<? extends SectionItem> getViewModelClass() {
            return PastAppointmentViewModel.class;
        }
    },

    STANDALONE_OFFER(4) {
        @Override
        public Class<? extends VisitGuideItemBindable> getViewClass() {
            return StandAloneOfferView.class;
        }

        @Override
        public Class<? extends SectionItem> getViewModelClass() {
            return StandAloneOfferViewModel.class;
        }
    },

    LINKED_OFFER(5) {
        @Override
        public Class<? extends VisitGuideItemBindable> getViewClass() {
            return LinkedOfferView.class;
        }

        @Override
        public Class<? extends SectionItem> getViewModelClass() {
            return WaitListOfferViewModel.class;
        }
    },

    INACTIVE_OFFER(6) {
        @Override
        public Class<? extends VisitGuideItemBindable> getViewClass() {
            return InactiveOfferView.class;
        }

        @Override
        public Class<? extends SectionItem> getViewModelClass() {
            return WaitListEntryViewModel.class;
        }
    },

    LOADING(7) {
        @Override
        public Class<? extends VisitGuideItemBindable> getViewClass() {
            return LoadingItemView.class;
        }

        @Override
        public Class<? extends SectionItem> getViewModelClass() {
            return EmptyWaitListItem.class;
        }
    },

    LOAD_MORE(8) {
        @Override
        public Class<? extends VisitGuideItemBindable> getViewClass() {
            return LoadMoreItemView.class;
        }

        @Override
        public Class<? extends SectionItem> getViewModelClass() {
            return WaitListActionViewModel.class;
        }
    },
    GENERIC_MESSAGE(9) {
        @Override
        public Class<? extends VisitGuideItemBindable> getViewClass() {
            return GenericMessageItemView.class;
        }

        @Override
        public Class<? extends SectionItem> getViewModelClass() {
            return BannerTextProvider.class;
        }
    },
    SECTION_HEADER(10) {
        @Override
        public Class<? extends VisitGuideItemBindable> getViewClass() {
            return SectionHeaderView.class;
        }

        @Override
        public Class<? extends SectionItem> getViewModelClass() {
            return OrganizationPicker.class;
        }
    },
    FOOTER_SPACER(11) {
        @Override
        public Class<? extends VisitGuideItemBindable> getViewClass() {
            return FooterSpacerItemView.class;
        }

        @Override
        public Class<? extends SectionItem> getViewModelClass() {
            return IntChangeHolder.class;
        }
    }
    ;

    /**
     * Code passed in by the constructor and compared by get, so codes must stay unique; with a
     * duplicate, get would return only the first constant declared with it.
     */
    private int _viewType;

    AppointmentViewType(final int viewTypeVal) {
        _viewType = viewTypeVal;
    }

    /**
     * Returns the code given at construction, e.g. 3 for PAST_APPOINTMENT, which get(3) maps back
     * to the same constant.
     */
    public final int intValue() {
        return _viewType;
    }

    /**
     * Linear scan over all constants; a code not declared, such as 12 or -1, yields null, so
     * callers must handle a null result.
     */
    public static AppointmentViewType get(final int viewTypeIndex) {
        for (AppointmentViewType itemType : values())
            if (itemType._viewType == viewTypeIndex) {
                return itemType;
            }
        return null;
    }

    /**
     * Returns the first constant, in declaration order, whose model class accepts the item through
     * Class.isInstance, so an instance of a subclass also matches its superclass's constant. A
     * null item matches nothing, because isInstance is false for null, and the result is then
     * null.
     */
    public static AppointmentViewType typeForItemViewModel(SectionItem itemViewModel) {
        for (AppointmentViewType itemType : values()) {
            if (itemType.getViewModelClass().isInstance(itemViewModel)) {
                return itemType;
            }
        }
        return null;
    }

    /**
     * View class that renders rows of this kind; every constant overrides it.
     */
    public abstract Class<? extends VisitGuideItemBindable> getViewClass();
    /**
     * Item model class for which typeForItemViewModel chooses this kind.
     */
    public abstract Class<? extends SectionItem> getViewModelClass();
}
