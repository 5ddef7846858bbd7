package epic.mychart.android.library.appointments;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import epic.mychart.android.library.adapters.sticky.StickySectionAdapter;
import epic.mychart.android.library.appointments.Views.VisitGuideItemBindable;
import epic.mychart.android.library.appointments.viewmodels.AppointmentViewType;
import epic.mychart.android.library.appointments.viewmodels.EmptyWaitListItem;
import epic.mychart.android.library.appointments.viewmodels.IntChangeHolder;
import epic.mychart.android.library.appointments.viewmodels.PastSectionPresenter;
import epic.mychart.android.library.appointments.viewmodels.SectionItem;
import epic.mychart.android.library.appointments.viewmodels.SectionViewModel;
import epic.mychart.android.library.shared.Views.SectionHeaderView;
import epic.mychart.android.library.shared.picker.OrganizationPicker;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * Sticky-section adapter whose row views are created reflectively from AppointmentViewType.
 */
public class AppointmentListAdapter extends StickySectionAdapter {

    public static class AppointmentViewHolder extends RecyclerView.ViewHolder {
        AppointmentViewHolder(View view) {
            super(view);
        }
    }

    /**
     * A section holding exactly one row, an IntChangeHolder used as a footer spacer.
     */
    public static class FooterSpacerSection extends ObservableSection<SectionItem> {

        private final IntChangeHolder footerModel = new IntChangeHolder(0);

        public FooterSpacerSection(int initialValue) {
            // Field initializers run only after super returns, so footerModel cannot go to super.
            // An empty list is passed there and replaced below.
            super(new PEListObservable<>(new ArrayList<SectionItem>()));
            footerModel.valueObservable.setValue(initialValue);
            // Double-brace initialization makes an anonymous ArrayList subclass holding the single
            // footer model.
            setItems(new PEListObservable<SectionItem>(new ArrayList<SectionItem>(){{
                add(footerModel);
            }}));
        }

        /**
         * Returns the view type integer to use for row at <code>rowIndex</code> in this section.
         */
        @Override
        public int getViewType(int rowIndex, SectionItem item) {
            // Every row here is the spacer type, regardless of index or item.
            return AppointmentViewType.FOOTER_SPACER.intValue();
        }

        @Override
        public void bindRow(RecyclerView.ViewHolder holder, int id, SectionItem sectionItem) {
            View itemView = holder.itemView;
            if (itemView instanceof VisitGuideItemBindable) {
                ((VisitGuideItemBindable)itemView).setViewModel(sectionItem);
            }
        }

        @Override
        public boolean hasHeader() {
            return false;
        }

        /**
         * The argument is stored as the footer model's value and pushed through its observable,
         * only when it differs, since each push lays the spacer out again.
         */
        public void setFooterValue(int height){
            if (footerModel.valueObservable.getValue() != height) {
                footerModel.valueObservable.setValue(height);
            }

        }


    }

    public static class AppointmentSection extends ObservableSection<SectionItem> {

        protected SectionViewModel sectionModel;

        public AppointmentSection() {
            this(new PEListObservable<>(new ArrayList<SectionItem>()));
        }

        public AppointmentSection(PEListObservable<SectionItem> initialItems){
            super(initialItems);
        }

        /**
         * Sets section model.
         * @param sectionModel The section view model.
         */
        public void setSectionModel(SectionViewModel sectionModel) {
            // Rows come from the model's observable list. A change of the header model triggers
            // notifySectionChanged so the sticky header rebinds.
            this.sectionModel = sectionModel;
            this.setItems(sectionModel.itemsObservable);
            sectionModel.organizationPickerObservable.subscribe(this, new IPEChangeEventListener<AppointmentSection, OrganizationPicker>() {
                @Override
                public void onChange(AppointmentSection sender, OrganizationPicker fromValue, OrganizationPicker toValue) {
                    sender.notifySectionChanged();
                }
            });
        }

        /**
         * Returns the view type integer to use for row at <code>rowIndex</code> in this section.
         */
        @Override
        public int getViewType(int rowIndex, SectionItem item) {
            // Every item must map to a view type. An unmapped item throws an Error instead of
            // falling back.
            AppointmentViewType viewType = AppointmentViewType.typeForItemViewModel(item);
            if (viewType != null) {
                return viewType.intValue();
            } else {
                throw new Error("Unexpected AppointmentListItemViewModel type in getRowViewType in AppointmentListAdapterSection");
            }
        }

        /**
         * Binds the row's view model to the item view of <code>holder</code>.
         */
        @Override
        public void bindRow(RecyclerView.ViewHolder holder, int id, SectionItem sectionItem) {
            View itemView =  holder.itemView;
            if (itemView instanceof VisitGuideItemBindable) {
                ((VisitGuideItemBindable) itemView).setViewModel(sectionItem);
            } else {
                // Only logs; the row is left unbound.
                Log.e("MyChartError", "AppointmentListAdapter - invalid view holder item view");
            }
        }

        /**
         * @return <code>true</code> if a sticky header should be displayed for this section
         */
        @Override
        public boolean hasHeader() {
            // A header shows only when the model has items and also reports an error. Before
            // setSectionModel there is never a header.
            if (sectionModel == null) {
                return false;
            }

            return sectionModel.hasItems() && sectionModel.hasError();
        }

        /**
         * Returns the sticky header view type for this section.
         *
         * @return sectionHeaderViewType for this section header
         */
        @Override
        public int getHeaderViewType() {
            return AppointmentViewType.SECTION_HEADER.intValue();
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder headerView) {
            View itemView = headerView.itemView;
            if (itemView instanceof SectionHeaderView) {
                updateHeader((SectionHeaderView) itemView);
            }
        }

        @Override
        public void onHeaderViewAttached(View sectionHeaderView) {
            if (sectionHeaderView instanceof SectionHeaderView) {
                updateHeader((SectionHeaderView) sectionHeaderView);
            }
        }

        private void updateHeader(SectionHeaderView view) {
            if (sectionModel == null) {
                return;
            }

            // If organizationPickerObservable holds no OrganizationPicker, the header view keeps whatever
            // it showed before.
            OrganizationPicker headerModel = sectionModel.organizationPickerObservable.getValue();
            if (headerModel == null) {
                return;
            }

            view.setViewModel(headerModel);
        }
    }

    public static class AppointmentItemSection extends AppointmentSection {
        @Override
        public void bindRow(RecyclerView.ViewHolder holder, int id, SectionItem sectionItem) {
            super.bindRow(holder, id, sectionItem);
            // Binding an EmptyWaitListItem at any id other than 0 in a past section asks the
            // presenter for the next page. Id 0 never triggers it.
            if (sectionItem instanceof EmptyWaitListItem) {
                if (id != 0 && sectionModel instanceof PastSectionPresenter) {
                    PastSectionPresenter pastSection = (PastSectionPresenter) sectionModel;
                    pastSection.requestNextPage();
                }
            }
        }
    }

    /**
     * Main constructor for the adapter.
     * @param context The context in which the main RecyclerView will live.
     */
    public AppointmentListAdapter(Context context) {
        super(context);
    }

    /**
     * Method that will be called when a new view holder is created. The type of the view is dependant on
     * the viewType and will be used to find the proper view class to create.
     *
     * @param parent The view's parent.
     * @param viewType The type of view that should be created.
     * @return The view holder wrapping the created view based on the view type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unknown view type gets an empty View, so the list keeps rendering instead of
        // crashing.
        AppointmentViewType view = AppointmentViewType.get(viewType);
        if (view == null) {
            Log.e("MyChartError", "AppointmentListAdapter - invalid view type");
            return new AppointmentViewHolder(new View(parent.getContext()));
        }

        // Each view class must extend View and declare a constructor taking exactly one Context.
        // Otherwise the catch below substitutes a blank View.
        Class appointmentClass = view.getViewClass();
        try {
            Constructor constructor = appointmentClass.getDeclaredConstructor(Context.class);
            View appointmentView = (View) constructor.newInstance(parent.getContext());
            // Width matches the list, and height wraps content.
            appointmentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new AppointmentViewHolder(appointmentView);
        } catch (Exception e) {
            Log.e("MyChartError", "AppointmentListAdapter - classes that implement IAppointmentListItemView must extend from View and they must include the constructor that accepts a single Context parameter. This is needed for abstract instantiation via reflection.");
            return new AppointmentViewHolder(new View(parent.getContext()));
        }

    }

    @Override
    protected void bindHeaderView(int id, View headerView) {
        if (headerView instanceof SectionHeaderView) {
            ((SectionHeaderView)headerView).showOrganizationInfo();
        }
    }

    /**
     * Creates a view to be used as a sticky header for this sticky section
     *
     * @param context context for creating this view
     * @return the view to display as a sticky header for this section
     */
    @Override
    protected View createHeader(Context context) {
        return new SectionHeaderView(context);
    }
}
