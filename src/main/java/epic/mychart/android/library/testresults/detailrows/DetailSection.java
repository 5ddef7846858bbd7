package epic.mychart.android.library.testresults.detailrows;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.testresults.listeners.SectionHeaderListener;
import epic.mychart.android.library.testresults.views.TestResultDetailSectionHeader;

import java.lang.ref.WeakReference;

/**
 * Base class for the sections shown on a test result's detail page.
 */
public abstract class DetailSection<T> {
    /**
     * Package-visible so subclasses can read the data they render.
     */
    T item;
    /**
     * Built once and returned again on every later call, so one section instance is tied to the
     * first context it was built with.
     */
    private View cachedView;
    private TestResultDetailSectionHeader header;
    /**
     * Held weakly so that a section does not keep its listener alive.
     */
    private WeakReference<SectionHeaderListener> listener;

    /**
     * DetailSection constructor
     * @param item The item associated with the detail section
     */
    public DetailSection(T item) {
        this(item, null);
    }

    /**
     * DetailSection constructor
     * @param item The item associated with the detail section
     */
    public DetailSection(T item, SectionHeaderListener listener) {
        this.item = item;

        if (listener != null) {
            this.listener = new WeakReference<>(listener);
        }
    }

    /**
     * Returns a view associated with the passed in context to display all the item's information
     * @param context The current activity's context
     * @return A view to display the item's information
     */
    public View buildView(Context context) {
        // If there's a cached view, return that.
        if (cachedView != null) {
            return cachedView;
        }

        // Create the content view.
        View contentView = createContentView(context);

        // If there's no header, cache the contentView and return it.
        if (!hasHeader()) {
            cachedView = contentView;
            return cachedView;
        }

        // There is a header, create the header instance.
        header = createHeader(context);

        // Stack the header view on top of the content view, and cache that.
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        view.addView(header, params);
        view.addView(contentView);
        cachedView = view;
        return cachedView;
    }

    /**
     * Creates the header to be used for the section.
     * @param context The context to use to create the view.
     * @return A new instance of the header.
     */
    public TestResultDetailSectionHeader createHeader(Context context) {

        TestResultDetailSectionHeader headerView = new TestResultDetailSectionHeader(context, getListener());
        headerView.setHeaderText(getTitle(context), shouldShowDivider());
        return headerView;
    }

    /**
     * A vertical layout that draws the list divider only between its children, not before the
     * first or after the last.
     */
    protected final LinearLayout createDividedLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        Drawable divider = context.getDrawable(R.drawable.wp_list_divider);
        layout.setDividerDrawable(divider);
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    protected abstract View createContentView(Context context);

    /**
     * Returns the title text for this section.
     * @param context The current activity's context
     * @return The title text for this section.
     */
    public abstract String getTitle(Context context);

    /**
     * @return true if the given header is the one this section created; false otherwise.
     */
    public final boolean isHeader(TestResultDetailSectionHeader header) {
        // Compares by reference, so only the exact header instance this section built matches.
        return header == this.header;
    }

    /**
     * @return true if this section should display a divider; false otherwise.
     */
    public boolean shouldShowDivider() {
        return false;
    }

    /**
     * Returns true if TestResultDetail that this section would display is populated; false otherwise.
     * @return true if TestResultDetail that this section would display is populated; false otherwise
     */
    public abstract boolean hasContent();

    public final TestResultDetailSectionHeader getHeader() {
        return header;
    }

    public final View getCachedView() {
        return cachedView;
    }

    /**
     * Returns true if this section should have a header associated with it.
     * @return true if this section should have a header; false otherwise.
     */
    public abstract boolean hasHeader();

    /**
     * Returns null when no listener was given or when it has already been garbage collected, so
     * check the result each time.
     */
    public final SectionHeaderListener getListener() {
        if (listener == null) {
            return null;
        }

        return listener.get();
    }
}
