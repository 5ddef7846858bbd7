/*
 * Drives the get-ready section of a future appointment: bind sets an uppercase section header and
 * fills a list of item entries chosen by the appointment's layout. It implements the listener
 * interfaces of the item view models. Each item created by GetReadyItems receives this object
 * through setListener, so item callbacks arrive here and are forwarded under
 * FutureAppointmentListener names to whichever listener setListener stored. The constructor links
 * GetReadyItems back to this object before any bind, because item creation passes that parent to
 * each item. Callers use hasDisplayableItems to decide whether to show the section, and bind
 * applies the same test.
 */
package epic.mychart.android.library.appointments.viewmodels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.general.BrandingStrings;
import epic.mychart.android.library.shared.picker.OrganizationPicker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.ContextItem;
import epic.mychart.android.library.springboard.CustomFeature;

import java.util.ArrayList;
import java.util.List;

public class FutureAppointmentViewModel implements
        AppointmentCheckInPresenter.CheckInListener,
        HelloPatientViewModel.HelloPatientListener,
        AppointmentDetailItem,
        QuestionnaireListViewModel.QuestionnaireListListener,
        VisitGuidePresenter.VisitGuideListener,
        AppointmentConfirmViewModel.ConfirmListener,
        CopaySelectionItemViewModel.CopaySelectionListener,
        FeatureLinksProvider.FeatureLinksListener {

    /**
     * Header picker whose text is resolved lazily from a context; null until bind succeeds.
     */
    public final PEChangeObservable<OrganizationPicker> sectionHeader = new PEChangeObservable<>(null);
    public final GetReadyItems getReadyItems = new GetReadyItems();
    /**
     * Stays null unless setListener gets a FutureAppointmentListener; every forwarding method
     * checks it and drops the event while it is null.
     */
    private FutureAppointmentListener listener;

    public FutureAppointmentViewModel() {
        getReadyItems.parent = this;
    }

    public interface FutureAppointmentListener {
        void onFeatureSelected(CustomFeature feature, List<ContextItem> contextProviders);
        void onQuestionnaireSelected(String csn, OrganizationInfo info);
        void onAppointmentSelected(Appointment selected);
        void onAppointmentOption(Appointment appointment, CopaySelectionItemViewModel.PaymentMode option);
        void onCompositeCopaySelectionRequested(Appointment appointment);
        void onCheckInRequested(Appointment appointment);
        void onEVisitInProgress(Appointment appointment);
        void onCompositeTapped(Appointment appointment);
        void onConfirmError(ServiceResult result, Appointment appointment);
        void onCheckInComplete(Appointment appointment);
        void onVisitGuideSelected();
        void onHelloPatientAction();
    }

    @Override
    public void setListener(final Object parent) {
        if (parent instanceof FutureAppointmentListener) {
            listener = (FutureAppointmentListener) parent;
        }
    }

    @Override
    public void bind(final AppointmentWrapper apptParent) {
        // When no get-ready section would display, bind leaves the header and the items untouched.
        if (!hasDisplayableItems(apptParent)) {
            return;
        }

        final Appointment appointment = apptParent.appointment;
        boolean isEvisit = appointment.isEVisit();

        // The text source captures isEvisit and builds the string on each getText call, so it uses
        // that context's resources; e-visit appointments get the variant that embeds the branded
        // e-visit title.
        sectionHeader.setValue(new OrganizationPicker(new TextProvider.StringText(new TextProvider.StringText.StringSource() {
            @Override
            public String getText(Context context) {
                if (isEvisit) {
                    return context.getString(R.string.wp_future_appointment_get_ready_section_header_title_evisit,
                            BrandingStrings.getString(context, BrandingStrings.BrandingStringType.EVisitTitle)).toUpperCase();
                } else {
                    return context.getString(R.string.wp_future_appointment_get_ready_section_header_title).toUpperCase();
                }
            }
        })));

        // Whether items are rebuilt or refreshed depends on whether this layout object is the same
        // instance as the one from the previous bind.
        AppointmentLayout displayConfig = AppointmentLayout.displayConfigurationForAppointment(appointment);
        getReadyItems.updateItems(displayConfig, new AppointmentHolder(appointment));
    }

    /**
     * Returns true at the first section in the layout's get-ready order that would display for
     * this appointment; an empty order yields false.
     */
    public static boolean hasDisplayableItems(final AppointmentWrapper apptParent) {
        AppointmentLayout displayConfig = AppointmentLayout.displayConfigurationForAppointment(apptParent.appointment);

        for (AppointmentDetailSection section : displayConfig.getOrderedGetReadyItems()) {
            if (section.shouldDisplayItem(new AppointmentHolder(apptParent.appointment))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check-in requests are forwarded as onCheckInRequested; the methods below follow the same
     * null check and forward, several under other names, for example onComplete becomes
     * onCheckInComplete, onCopaySelected becomes onAppointmentOption and onFeatureReady becomes
     * onFeatureSelected.
     */
    @Override
    public void onCheckIn(Appointment appointment) {
        if (listener != null) {
            listener.onCheckInRequested(appointment);
        }
    }

    @Override
    public void onComplete(Appointment appointment) {
        if (listener != null) {
            listener.onCheckInComplete(appointment);
        }
    }

    @Override
    public void onInProgress(Appointment appointment) {
        if (listener != null) {
            listener.onEVisitInProgress(appointment);
        }
    }

    @Override
    public void onCompositeTapped(Appointment appointment) {
        if (listener != null) {
            listener.onCompositeTapped(appointment);
        }
    }

    @Override
    public void onConfirmError(ServiceResult result, Appointment appointment) {
        if (listener != null) {
            listener.onConfirmError(result, appointment);
        }
    }

    @Override
    public void onCopaySelected(Appointment appointment, CopaySelectionItemViewModel.PaymentMode option) {
        if (listener != null) {
            listener.onAppointmentOption(appointment, option);
        }
    }

    @Override
    public void launchCompositeCopaySelectionDialog(Appointment appointment) {
        if (listener != null) {
            listener.onCompositeCopaySelectionRequested(appointment);
        }
    }

    @Override
    public void onFeatureReady(CustomFeature feature, List<ContextItem> contextProviders) {
        if (listener != null) {
            listener.onFeatureSelected(feature, contextProviders);
        }
    }

    @Override
    public void onHelloPatientAction() {
        if (listener != null) {
            listener.onHelloPatientAction();
        }
    }

    @Override
    public void onQuestionnaireSelected(String csn, OrganizationInfo organizationInfo) {
        if (listener != null) {
            listener.onQuestionnaireSelected(csn, organizationInfo);
        }
    }

    @Override
    public void onAppointmentSelected(Appointment selected) {
        if (listener != null) {
            listener.onAppointmentSelected(selected);
        }
    }

    @Override
    public void onVisitGuideSelected() {
        if (listener != null) {
            listener.onVisitGuideSelected();
        }
    }

    /**
     * Holds the get-ready items of an appointment. Items that are hidden keep an entry without a
     * view model.
     */
    public static class GetReadyItems {
        /**
         * Set by the enclosing view model's constructor and passed to every created item through
         * setListener.
         */
        private FutureAppointmentViewModel parent;
        /**
         * Layout last used to build the items, compared by identity in updateItems to choose
         * between rebuilding and refreshing.
         */
        private AppointmentLayout displayConfig;
        /**
         * One entry per section in layout order, hidden ones included, so positions line up with
         * the layout's get-ready list.
         */
        public final PEListObservable<GetReadyItemEntry> items;

        // Pairs a get-ready item with its view model, which is null while the item is hidden.
        public static class GetReadyItemEntry {
            /**
             * Private, so entries are created only inside the enclosing top-level class.
             */
            private GetReadyItemEntry(AppointmentDetailSection item, FutureDetailItemViewModel viewModel) {
                this.item = item;
                this.viewModel = viewModel;
            }

            public final AppointmentDetailSection item;
            public final FutureDetailItemViewModel viewModel;
        }

        // Starts with an empty item list.
        public GetReadyItems() {
            items = new PEListObservable<>(new ArrayList<GetReadyItemEntry>());
        }

        /**
         * Replaces, adds, remove, or creates any missing items according to the provided display
         * configuration. Allocations only occur when new items become available, or the display
         * configuration changes.
         *
         * @param displayConfig the desired set of items, visible and collapsed
         * @param holder the underlying appointment
         */
        private void updateItems(AppointmentLayout displayConfig, AppointmentHolder holder) {
            // Same layout instance: update existing entries in place. A different instance: build
            // a fresh list and publish it with a single setItems call.
            if (this.displayConfig == displayConfig) {
                refreshItems(displayConfig.getOrderedGetReadyItems(), holder);
            } else {
                this.displayConfig = displayConfig;
                List<GetReadyItemEntry> newItemList = new ArrayList<>();

                for (AppointmentDetailSection item : displayConfig.getOrderedGetReadyItems()) {
                    FutureDetailItemViewModel viewModel;

                    try {
                        // A view model is instantiated for every section, even a hidden one, but
                        // only displayed sections get the listener, are bound and kept; hidden
                        // sections get an entry with a null view model. For example, with sections
                        // A, B and C where only B is hidden, the list becomes A with its model, B
                        // with null, and C with its model.
                        viewModel = item.getItemViewModelClass().newInstance();
                    } catch (Exception e) {
                        // This can only throw if an item does not have a public constructor with no parameters
                        throw new Error("Each FutureDetailItemViewModel should implement a constructor with no parameters");
                    }

                    if (item.shouldDisplayItem(holder)) {
                        viewModel.setListener(parent);
                        viewModel.bind(holder);
                        newItemList.add(new GetReadyItemEntry(item, viewModel));
                    } else {
                        newItemList.add(new GetReadyItemEntry(item, null));
                    }
                }

                items.setItems(newItemList);
            }
        }

        /**
         * Walks the current entries by index and, for each section still in the given list, either
         * hides it by swapping in a null-model entry, creates and binds a model when a hidden
         * section becomes visible, or rebinds the existing model.
         */
        private void refreshItems(List<AppointmentDetailSection> displayConfig, AppointmentHolder holder) {
            for (int i = 0; i < items.size(); i++) {
                GetReadyItemEntry entry = items.getItem(i);
                // Null entries are skipped rather than rebuilt.
                if (entry == null) {
                    continue;
                }
                AppointmentDetailSection item = entry.item;
                FutureDetailItemViewModel viewModel = entry.viewModel;

                // Only items still in the configuration are refreshed
                if (displayConfig.contains(item)) {
                    if (!item.shouldDisplayItem(holder)) {
                        // Item should be hidden
                        items.setItem(i, new GetReadyItemEntry(item, null));

                    } else if (viewModel == null) {
                        // Item should be shown, but doesn't exist
                        FutureDetailItemViewModel newViewModel;
                        try {
                            newViewModel = item.getItemViewModelClass().newInstance();
                        } catch (Exception e) {
                            // Throwing an Error rather than an Exception means ordinary catch
                            // (Exception) handlers in callers do not absorb it.
                            throw new Error("Each FutureDetailItemViewModel should implement a constructor with no parameters");
                        }

                        // New models get the listener before bind, the same order used when
                        // building a fresh list.
                        newViewModel.setListener(parent);
                        newViewModel.bind(holder);
                        items.setItem(i, new GetReadyItemEntry(item, newViewModel));

                    } else {
                        // Item should be shown and exists
                        viewModel.bind(holder);
                    }
                }
            }
        }
    }
}
