/*
 * Catalogues the optional sections of a future-appointment detail screen: each of the nine
 * constants ties together a view-model class, a view class that implements
 * VisitGuideDetailBindable, and a visibility test. The test is not computed here. Every constant
 * passes the AppointmentHolder to a static predicate on the same view-model class it returns, so
 * the class that backs a section also decides whether the section appears. Callers can walk
 * values() in declaration order, keep the constants whose shouldDisplayItem returns true, and use
 * the two class tokens to build and bind each section.
 */
package epic.mychart.android.library.appointments.viewmodels;

import epic.mychart.android.library.appointments.Views.CompositePatientInstructionsView;
import epic.mychart.android.library.appointments.Views.ConfirmationDetailView;
import epic.mychart.android.library.appointments.Views.CopayDetailView;
import epic.mychart.android.library.appointments.Views.CustomFeatureSectionView;
import epic.mychart.android.library.appointments.Views.EcheckinDetailView;
import epic.mychart.android.library.appointments.Views.HelloPatientDetailView;
import epic.mychart.android.library.appointments.Views.PatientInstructionView;
import epic.mychart.android.library.appointments.Views.QuestionnairesSectionView;
import epic.mychart.android.library.appointments.Views.VisitGuideDetailBindable;
import epic.mychart.android.library.appointments.Views.VisitGuideDetailView;

/**
 * Declaration order fixes ordinal() and the order of values(). Moving a constant therefore changes
 * the order of anything a caller builds from values().
 */
public enum AppointmentDetailSection {
    /**
     * AppointmentCheckInPresenter must extend FutureDetailItemViewModel for this return to
     * compile. The same holds for FeatureLinksProvider and VisitGuidePresenter further down.
     */
    ECHECKIN {
        @Override
        public Class<? extends FutureDetailItemViewModel> getItemViewModelClass() {
            return AppointmentCheckInPresenter.class;
        }

        @Override
        public Class<? extends VisitGuideDetailBindable> getItemViewClass() {
            return EcheckinDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder appointment) {
            return AppointmentCheckInPresenter.isEligibleWrapper(appointment);
        }
    },
    CONFIRMATION {
        @Override
        public Class<? extends FutureDetailItemViewModel> getItemViewModelClass() {
            return AppointmentConfirmViewModel.class;
        }

        @Override
        public Class<? extends VisitGuideDetailBindable> getItemViewClass() {
            return ConfirmationDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder appointment) {
            return AppointmentConfirmViewModel.canConfirm(appointment);
        }
    },
    COPAY {
        @Override
        public Class<? extends FutureDetailItemViewModel> getItemViewModelClass() {
            return CopaySelectionItemViewModel.class;
        }

        @Override
        public Class<? extends VisitGuideDetailBindable> getItemViewClass() {
            return CopayDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder appointment) {
            return CopaySelectionItemViewModel.shouldShowCopay(appointment);
        }
    },
    QUESTIONNAIRES {
        @Override
        public Class<? extends FutureDetailItemViewModel> getItemViewModelClass() {
            return QuestionnaireListViewModel.class;
        }

        @Override
        public Class<? extends VisitGuideDetailBindable> getItemViewClass() {
            return QuestionnairesSectionView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder appointment) {
            return QuestionnaireListViewModel.hasQuestionnaires(appointment);
        }
    },
    CUSTOM_FEATURES {
        @Override
        public Class<? extends FutureDetailItemViewModel> getItemViewModelClass() {
            return FeatureLinksProvider.class;
        }

        @Override
        public Class<? extends VisitGuideDetailBindable> getItemViewClass() {
            return CustomFeatureSectionView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder appointment) {
            return FeatureLinksProvider.isFeatureLinkAvailable(appointment);
        }
    },
    VISIT_GUIDE {
        @Override
        public Class<? extends FutureDetailItemViewModel> getItemViewModelClass() {
            return VisitGuidePresenter.class;
        }

        @Override
        public Class<? extends VisitGuideDetailBindable> getItemViewClass() {
            return VisitGuideDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder appointment) {
            return VisitGuidePresenter.isVisitGuideAvailable(appointment);
        }
    },
    HELLO_PATIENT {
        @Override
        public Class<? extends FutureDetailItemViewModel> getItemViewModelClass() {
            return HelloPatientViewModel.class;
        }

        @Override
        public Class<? extends VisitGuideDetailBindable> getItemViewClass() {
            return HelloPatientDetailView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder appointment) {
            return HelloPatientViewModel.shouldShowHelloPatient(appointment);
        }
    },
    /**
     * PATIENT_INSTRUCTIONS and COMPOSITE_INSTRUCTIONS are separate entries with different view
     * models, views and predicates. A single appointment shows both only if both predicates pass
     * for it.
     */
    PATIENT_INSTRUCTIONS {
        @Override
        public Class<? extends FutureDetailItemViewModel> getItemViewModelClass() {
            return InstructionsViewModel.class;
        }

        @Override
        public Class<? extends VisitGuideDetailBindable> getItemViewClass() {
            return PatientInstructionView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder appointment) {
            return InstructionsViewModel.isOfferWithInstructions(appointment);
        }
    },
    COMPOSITE_INSTRUCTIONS {
        @Override
        public Class<? extends FutureDetailItemViewModel> getItemViewModelClass() {
            return PatientInstructionsViewModel.class;
        }

        @Override
        public Class<? extends VisitGuideDetailBindable> getItemViewClass() {
            return CompositePatientInstructionsView.class;
        }

        @Override
        public boolean shouldDisplayItem(AppointmentHolder appointment) {
            return PatientInstructionsViewModel.hasInstructions(appointment);
        }
    };

    /**
     * Each constant body must implement all three abstract methods or the enum does not compile.
     * So a new section cannot be added without a view model, a view and a visibility rule.
     */
    public abstract Class<? extends FutureDetailItemViewModel> getItemViewModelClass();

    public abstract Class<? extends VisitGuideDetailBindable> getItemViewClass();

    /**
     * Every constant passes the holder unchanged to its predicate. How a null holder, or a holder
     * whose appointment is null, is handled depends entirely on that predicate.
     */
    public abstract boolean shouldDisplayItem(AppointmentHolder appointment);
}
