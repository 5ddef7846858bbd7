/*
 * Enumerates the sections of the appointment details page. Each constant pairs a view model class
 * that implements AppointmentDetailItem, a view class that implements VideoVisitBindable, and a
 * predicate that decides from an AppointmentWrapper whether the section applies. Most predicates
 * delegate to a static check on the paired view model class. The declaration order is the order
 * that values() returns.
 */
package epic.mychart.android.library.appointments.viewmodels;

import epic.mychart.android.library.appointments.Views.BarcodeView;
import epic.mychart.android.library.appointments.Views.CancelledIndicatorView;
import epic.mychart.android.library.appointments.Views.CaseSectionView;
import epic.mychart.android.library.appointments.Views.ComponentVisitSectionView;
import epic.mychart.android.library.appointments.Views.FutureDetailsHeaderView;
import epic.mychart.android.library.appointments.Views.GetReadySectionView;
import epic.mychart.android.library.appointments.Views.InpatientDetailsView;
import epic.mychart.android.library.appointments.Views.LinkedOfferView;
import epic.mychart.android.library.appointments.Views.ProviderDepartmentView;
import epic.mychart.android.library.appointments.Views.TimeAndWaitListView;
import epic.mychart.android.library.appointments.Views.UpcomingAppointmentArrivalView;
import epic.mychart.android.library.appointments.Views.VideoVisitBannerView;
import epic.mychart.android.library.appointments.Views.VideoVisitBindable;
import epic.mychart.android.library.appointments.dialogs.AppointmentDisplayUtil;

/**
 * Specifies the possible section types.
 *
 */
public enum AppointmentSection {
    /**
     * Shown only when CancellationRequestViewModel reports that a cancellation can be requested
     * for the wrapped appointment.
     */
    CANCELLED_INDICATOR {
        @Override
        public Class<? extends AppointmentDetailItem> getSectionViewModelClass() {
            return CancellationRequestViewModel.class;
        }

        @Override
        public Class<? extends VideoVisitBindable> getSectionViewClass() {
            return CancelledIndicatorView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentWrapper wrapper) {
            return CancellationRequestViewModel.canRequestCancellation(wrapper);
        }
    },
    /**
     * FutureDetailsHeaderViewModel.shouldDisplay always returns true, so this section applies to
     * every wrapper.
     */
    HEADER {
        @Override
        public Class<? extends AppointmentDetailItem> getSectionViewModelClass() {
            return FutureDetailsHeaderViewModel.class;
        }

        @Override
        public Class<? extends VideoVisitBindable> getSectionViewClass() {
            return FutureDetailsHeaderView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentWrapper wrapper) {
            return FutureDetailsHeaderViewModel.shouldDisplay(wrapper);
        }
    },
    /**
     * The view model here is VideoVisitBannerPresenter, and it also decides whether the banner is
     * needed.
     */
    VIDEO_VISIT {
        @Override
        public Class<? extends AppointmentDetailItem> getSectionViewModelClass() {
            return VideoVisitBannerPresenter.class;
        }

        @Override
        public Class<? extends VideoVisitBindable> getSectionViewClass() {
            return VideoVisitBannerView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentWrapper wrapper) {
            return VideoVisitBannerPresenter.isVideoVisitBannerNeeded(wrapper);
        }
    },
    /**
     * Shown only when WaitListOfferViewModel finds an active offer; the view used is
     * LinkedOfferView.
     */
    WAIT_LIST_OFFER {
        @Override
        public Class<? extends AppointmentDetailItem> getSectionViewModelClass() {
            return WaitListOfferViewModel.class;
        }

        @Override
        public Class<? extends VideoVisitBindable> getSectionViewClass() {
            return LinkedOfferView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentWrapper wrapper) {
            return WaitListOfferViewModel.hasActiveOffer(wrapper);
        }
    },
    /**
     * Shown only when AppointmentBarcodeViewModel.canShowBarcode allows it.
     */
    BARCODE {
        @Override
        public Class<? extends AppointmentDetailItem> getSectionViewModelClass() {
            return AppointmentBarcodeViewModel.class;
        }

        @Override
        public Class<? extends VideoVisitBindable> getSectionViewClass() {
            return BarcodeView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentWrapper wrapper) {
            return AppointmentBarcodeViewModel.canShowBarcode(wrapper);
        }
    },
    /**
     * Visibility is left entirely to TimeAndWaitListViewModel.shouldDisplay.
     */
    TIME_AND_WAIT_LIST {
        @Override
        public Class<? extends AppointmentDetailItem> getSectionViewModelClass() {
            return TimeAndWaitListViewModel.class;
        }

        @Override
        public Class<? extends VideoVisitBindable> getSectionViewClass() {
            return TimeAndWaitListView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentWrapper wrapper) {
            return TimeAndWaitListViewModel.shouldDisplay(wrapper);
        }
    },
    /**
     * Pairs InpatientDetailsView with FutureAppointmentActionsViewModel, and visibility follows
     * that model's canShow.
     */
    INPATIENT {
        @Override
        public Class<? extends AppointmentDetailItem> getSectionViewModelClass() {
            return FutureAppointmentActionsViewModel.class;
        }

        @Override
        public Class<? extends VideoVisitBindable> getSectionViewClass() {
            return InpatientDetailsView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentWrapper wrapper) {
            return FutureAppointmentActionsViewModel.canShow(wrapper);
        }
    },
    /**
     * Shown when ProviderDepartmentViewModel.canShowDetails allows it for the wrapper.
     */
    PROVIDER_DEPARTMENT {
        @Override
        public Class<? extends AppointmentDetailItem> getSectionViewModelClass() {
            // This section uses the provider/department view model, not AppointmentDetailsViewModel.
            return ProviderDepartmentViewModel.class;
        }

        @Override
        public Class<? extends VideoVisitBindable> getSectionViewClass() {
            return ProviderDepartmentView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentWrapper wrapper) {
            return ProviderDepartmentViewModel.canShowDetails(wrapper);
        }
    },
    /**
     * Applies only when SurgicalCasesViewModel finds surgical cases on the wrapper.
     */
    CASES {
        @Override
        public Class<? extends AppointmentDetailItem> getSectionViewModelClass() {
            return SurgicalCasesViewModel.class;
        }

        @Override
        public Class<? extends VideoVisitBindable> getSectionViewClass() {
            return CaseSectionView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentWrapper wrapper) {
            return SurgicalCasesViewModel.hasSurgicalCases(wrapper);
        }
    },
    /**
     * Pairs GetReadySectionView with FutureAppointmentViewModel and is shown only when that model
     * has displayable items.
     */
    GET_READY {
        @Override
        public Class<? extends AppointmentDetailItem> getSectionViewModelClass() {
            return FutureAppointmentViewModel.class;
        }

        @Override
        public Class<? extends VideoVisitBindable> getSectionViewClass() {
            return GetReadySectionView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentWrapper wrapper) {
            return FutureAppointmentViewModel.hasDisplayableItems(wrapper);
        }
    },
    /**
     * Applies only when CompositeAppointmentsViewModel recognises the appointment as a composite
     * visit.
     */
    COMPONENT_APPOINTMENTS {
        @Override
        public Class<? extends AppointmentDetailItem> getSectionViewModelClass() {
            return CompositeAppointmentsViewModel.class;
        }

        @Override
        public Class<? extends VideoVisitBindable> getSectionViewClass() {
            return ComponentVisitSectionView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentWrapper wrapper) {
            return CompositeAppointmentsViewModel.isCompositeVisit(wrapper);
        }
    },
    /**
     * Uses CheckInStatus as its view model class.
     */
    USER_INITIATED_ARRIVAL {
        @Override
        public Class<? extends AppointmentDetailItem> getSectionViewModelClass() {
            return CheckInStatus.class;
        }

        @Override
        public Class<? extends VideoVisitBindable> getSectionViewClass() {
            return UpcomingAppointmentArrivalView.class;
        }

        @Override
        public boolean shouldDisplaySection(AppointmentWrapper wrapper) {
            // This is the only predicate here that checks for a null appointment itself; with no
            // appointment, the section never applies.
            if (wrapper.appointment == null) {
                return false;
            }
            return AppointmentDisplayUtil.hasCopayOrOffer(wrapper.appointment);
        }
    };
    /**
     * The bound limits each constant to a view type that implements VideoVisitBindable.
     */
    public abstract Class<? extends VideoVisitBindable> getSectionViewClass();
    /**
     * The bound limits each constant to a view model type that implements AppointmentDetailItem.
     */
    public abstract Class<? extends AppointmentDetailItem> getSectionViewModelClass();
    /**
     * Decides, per constant, whether the section belongs on the page for the given wrapper.
     */
    public abstract boolean shouldDisplaySection(AppointmentWrapper wrapper);
}
