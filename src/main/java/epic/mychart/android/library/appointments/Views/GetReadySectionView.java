/*
 * Builds the get ready section: a section header on top and a vertical list of detail rows below
 * it. Each row is a view created by reflection from the class its entry names, and wrapped
 * together with a separator. Binding subscribes to the model's header picker and to its list of
 * ready items. List events arrive either as full replacements or as index-range inserts, deletes
 * and replaces, and this view applies each one to its container. The container's children must
 * stay in the same order and count as the model's list, which is why entries without a view model
 * are still added, only hidden.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailItem;
import epic.mychart.android.library.appointments.viewmodels.AppointmentDetailSection;
import epic.mychart.android.library.appointments.viewmodels.FutureAppointmentViewModel;
import epic.mychart.android.library.shared.Views.SectionHeaderView;
import epic.mychart.android.library.shared.picker.OrganizationPicker;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Shows the get ready section of future appointment details. This is constructed with a section header at the top, and then
 * a collection of detail items below this.
 */
public class GetReadySectionView extends LinearLayout implements VideoVisitBindable {
    private SectionHeaderView sectionHeader;
    private LinearLayout detailContainer;

    @Keep
    public GetReadySectionView(Context context) {
        super(context);
        initViews();
    }

    public GetReadySectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GetReadySectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.wp_get_ready_section_view, this);
        sectionHeader = findViewById(R.id.wp_section_header_view);
        detailContainer = findViewById(R.id.wp_detail_view_container);
    }

    @Override
    public void setViewModel(AppointmentDetailItem item) {
        // Items that are not a FutureAppointmentViewModel are ignored.
        if (!(item instanceof FutureAppointmentViewModel)) return;

        FutureAppointmentViewModel viewModel = (FutureAppointmentViewModel) item;
        // Subscriptions from an earlier bind are dropped so the header and rows follow only this
        // model.
        PEBindingManager.unbind(this);
        viewModel.sectionHeader.subscribe(this, new IPEChangeEventListener<GetReadySectionView, OrganizationPicker>() {
            @Override
            public void onChange(GetReadySectionView interestedParty, OrganizationPicker oldVal, OrganizationPicker newVal) {
                // A null picker hides the header with GONE, removing its space; a non-null picker
                // shows the header and is bound to it.
                if (newVal == null) {
                    sectionHeader.setVisibility(GONE);
                } else {
                    sectionHeader.setVisibility(VISIBLE);
                    sectionHeader.setViewModel(newVal);
                }
            }
        });
        viewModel.getReadyItems.items.subscribe(this, new IPEListEventListener<GetReadySectionView, FutureAppointmentViewModel.GetReadyItems.GetReadyItemEntry>() {
            @Override
            public void onChange(GetReadySectionView bindable,
                          List<FutureAppointmentViewModel.GetReadyItems.GetReadyItemEntry> allItems,
                          List<FutureAppointmentViewModel.GetReadyItems.GetReadyItemEntry> newItems) {
                // Replace all the views in this collection
                detailContainer.removeAllViews();
                // Every row is rebuilt from newItems, and each entry yields exactly one wrapper,
                // so child index i matches list index i.
                for (FutureAppointmentViewModel.GetReadyItems.GetReadyItemEntry entry : newItems) {
                    VisitGuideDetailBindable itemView = createItemView(entry.item);
                    ItemWrapper wrapper = new ItemWrapper(getContext(), itemView);
                    // An entry without a view model still gets a wrapper, only hidden, which keeps
                    // the index match that the range handlers below rely on.
                    if (entry.viewModel == null) {
                        wrapper.setVisibility(GONE);
                    } else {
                        itemView.setViewModel(entry.viewModel);
                    }
                    detailContainer.addView(wrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

            @Override
            public void onInsert(GetReadySectionView bindable,
                          List<FutureAppointmentViewModel.GetReadyItems.GetReadyItemEntry> beforeList,
                          List<FutureAppointmentViewModel.GetReadyItems.GetReadyItemEntry> afterList,
                          PEIndexRange range) {
                // Ranges are read as start inclusive and end exclusive. Inserting in ascending
                // order puts each wrapper at its final index; for example, start 2 and end 4 add
                // at 2 and then at 3.
                for (int i = range.getStart(); i < range.getEnd(); i++) {
                    FutureAppointmentViewModel.GetReadyItems.GetReadyItemEntry entry = afterList.get(i);
                    VisitGuideDetailBindable itemView = createItemView(entry.item);
                    ItemWrapper wrapper = new ItemWrapper(getContext(), itemView);
                    if (entry.viewModel == null) {
                        wrapper.setVisibility(GONE);
                    } else {
                        itemView.setViewModel(entry.viewModel);
                    }
                    detailContainer.addView(wrapper, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

            @Override
            public void onDelete(GetReadySectionView bindable,
                          List<FutureAppointmentViewModel.GetReadyItems.GetReadyItemEntry> beforeList,
                          List<FutureAppointmentViewModel.GetReadyItems.GetReadyItemEntry> afterList,
                          PEIndexRange range) {
                // Remove the children from the end of the range backwards
                for (int i = range.getEnd() - 1; i >= range.getStart(); i--) {
                    // Removing from the end backwards keeps the lower indices valid. For start 1
                    // and end 3 this removes child 2 and then child 1; going forwards would remove
                    // child 1 and then the old child 3.
                    detailContainer.removeViewAt(i);
                }
            }

            @Override
            public void onReplace(GetReadySectionView bindable,
                          List<FutureAppointmentViewModel.GetReadyItems.GetReadyItemEntry> beforeList,
                          List<FutureAppointmentViewModel.GetReadyItems.GetReadyItemEntry> afterList,
                          PEIndexRange oldRange, PEIndexRange newRange) {
                // Remove the children prior to adding
                for (int i = oldRange.getEnd() - 1; i >= oldRange.getStart(); i--) {
                    // Old children are removed first, backwards for the same reason as in
                    // onDelete, so the new range's indices refer to positions in the shortened
                    // container, matching afterList.
                    detailContainer.removeViewAt(i);
                }
                // Add the items
                for (int i = newRange.getStart(); i < newRange.getEnd(); i++) {
                    // Each new entry is read from afterList and inserted at its own index, as in
                    // onInsert.
                    FutureAppointmentViewModel.GetReadyItems.GetReadyItemEntry entry = afterList.get(i);
                    VisitGuideDetailBindable itemView = createItemView(entry.item);
                    ItemWrapper wrapper = new ItemWrapper(getContext(), itemView);
                    if (entry.viewModel == null) {
                        wrapper.setVisibility(GONE);
                    } else {
                        itemView.setViewModel(entry.viewModel);
                    }
                    detailContainer.addView(wrapper, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        });
    }

    /**
     * Creates the item view from the section item class
     *
     * @param sectionItem The item to create the view for
     * @return The created view
     */
    private VisitGuideDetailBindable createItemView(AppointmentDetailSection sectionItem) {
        // Pull the class out
        Class<? extends VisitGuideDetailBindable> itemViewClass = sectionItem.getItemViewClass();
        try {
            // The item class must declare a constructor that takes only a Context. Any failure to
            // find or call it, including an exception thrown inside that constructor, is rethrown
            // as an Error rather than the row being skipped.
            Constructor<? extends VisitGuideDetailBindable> constructor = itemViewClass.getDeclaredConstructor(Context.class);
            return constructor.newInstance(getContext());
        } catch (Exception e) {
            throw new Error("GetReadySectionView - classes that implement IGetReadyItemView must extend from View and " +
                    "they must include the constructor that accepts a single Context parameter. This is needed for " +
                    "abstract instantiation via reflection.");
        }
    }

    /**
     * Wraps items in a layout to surround them and add a divider at the bottom.
     */
    private static class ItemWrapper extends LinearLayout {
        private View separator;

        public ItemWrapper(Context context, VisitGuideDetailBindable detailBindable) {
            super(context);
            setOrientation(VERTICAL);
            // A blank placeholder View is used when the bindable is not itself a View, so the
            // wrapper still holds an item above its separator.
            View item = new View(context);
            if (detailBindable instanceof View) {
                item = (View) detailBindable;
            }
            // The separator is inflated without a parent and then added with its height set from
            // the separator height dimension, rounded to whole pixels.
            separator = inflate(context, R.layout.wp_thin_separator, null);
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(separator, new LayoutParams(LayoutParams.MATCH_PARENT, Math.round(getResources().getDimension(R.dimen.wp_separator_height))));
        }
    }
}
